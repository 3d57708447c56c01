/*
 * Shows the change log from a raw resource, followed by an intro text with the app name and
 * support email filled in, all rendered as HTML in one text box. Each of the three button handlers
 * opens its target or does nothing, then closes the activity. The pro button is hidden on each
 * resume once AppInfo reports the pro version.
 */
package com.cylenex.autosync.app;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.drivesync.R;
import com.cylenex.syncapp.AppInfo;
import com.squareup.phrase.Phrase;

public class ChangeLogActivity extends BaseActivity {

    public void doCancel(View view) {
        finish();
    }

    public void doProVersion(View view) {
        HelpLinks.openProVersion(this);
        finish();
    }

    public void doRateApp(View view) {
        RateAppHelper.openRateApp(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_whats_new);
        setContentView(R.layout.ttx_changelog);

        TextView textbox = (TextView) findViewById(R.id.textbox);
        String html = readRawText(this, R.raw.changelog);
        html += Phrase.from(this, R.string.html_whats_new_intro)
                .put("app_name", getString(R.string.app_name))
                .put("support_email", getString(R.string.support_email))
                .format();
        textbox.setText(Html.fromHtml(html));
        // Without this movement method the links in the HTML would be shown but not tappable.
        textbox.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppInfo.getInstance().isPro()) {
            Button proButton = (Button) findViewById(R.id.proButton);
            // A layout without this button is tolerated.
            if (proButton != null) {
                proButton.setVisibility(View.GONE);
            }
        }
    }
}
