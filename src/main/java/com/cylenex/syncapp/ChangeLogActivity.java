/*
 * Shows the changelog screen: the raw changelog text followed by an intro with the app name and
 * support email filled in, rendered as HTML with tappable links. It also has buttons to close,
 * rate the app or open the pro upgrade screen, and each button closes this screen.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.drivesync.R;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.RateAppHelper;
import com.squareup.phrase.Phrase;

public class ChangeLogActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.changelog);

        TextView hello = (TextView) findViewById(R.id.textbox);
        // The intro is appended after the changelog and the combined string is parsed once, so
        // both parts may carry HTML markup.
        hello.setText(Html.fromHtml(readRawText(this, R.raw.changelog) +
                Phrase.from(this, R.string.html_whats_new_intro)
                        .put("app_name", getString(R.string.app_name))
                        .put("support_email", getString(R.string.support_email)).format()));
        // Without LinkMovementMethod, links in the HTML would be displayed but would not respond
        // to taps.
        hello.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume, so the button hides once isPro turns true after
        // ProVersionActivity. The null check allows layouts that have no proButton.
        if (AppInfo.getInstance(this).isPro()) {
            Button proButton = (Button) findViewById(R.id.proButton);
            if (proButton != null) {
                proButton.setVisibility(View.GONE);
            }
        }
    }

    public void doCancel(View v) {
        finish();
    }

    public void doRateApp(View v) {
        RateAppHelper.openRateApp(this);
        finish();
    }

    public void doProVersion(View v) {
        startActivity(new Intent(this, ProVersionActivity.class));
        finish();
    }

}
