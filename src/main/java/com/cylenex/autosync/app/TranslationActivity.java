/*
 * Shows a translation help screen whose text is an HTML string resource followed by the raw
 * translators list. Its buttons open the pro version page, open app rating, or just close the
 * screen.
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

public class TranslationActivity extends BaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_translate_this_app);

        setContentView(R.layout.ttx_changelog);
        final TextView textView = (TextView) findViewById(R.id.textbox);
        // The two parts are joined before Html.fromHtml parses them, so the raw translators text
        // is read as HTML too. LinkMovementMethod below makes the links in it clickable.
        textView.setText(Html.fromHtml(getString(R.string.html_translation) + readRawText(this, R.raw.translators)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        final AppInfo controller = AppInfo.getInstance();
        if (controller.isPro()) {
            final Button proButton = (Button) findViewById(R.id.proButton);
            // The null check covers a layout that has no proButton id.
            if (proButton != null) {
                proButton.setVisibility(View.GONE);
            }
        }
    }

    public void doProVersion(final View view) {
        HelpLinks.openProVersion(this);
        finish();
    }

    public void doRateApp(final View view) {
        RateAppHelper.openRateApp(this);
        finish();
    }

    public void doCancel(final View view) {
        finish();
    }
}
