/*
 * Shows the "what's new" screen. onCreate renders a raw text resource as HTML with tappable links.
 * onResume hides the upgrade button when LicenseManager reports a license. The three click
 * handlers either open an external page and then close the screen, or just close it.
 */
package com.cylenex.autosync.settings;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.HelpLinks;
import com.cylenex.autosync.app.LicenseManager;
import com.cylenex.autosync.app.RateAppHelper;
import com.cylenex.drivesync.R;

public class ChangeLogActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.label_whats_new);

    setContentView(R.layout.changelog);

    // The raw resource text is treated as HTML markup by the lines that follow.
    String text = readRawText(this, R.raw.changelog);
    TextView textBox = findViewById(R.id.textbox);
    textBox.setText(Html.fromHtml(text));
    // Without LinkMovementMethod, anchors in the HTML would show as styled text but would not
    // respond to taps.
    textBox.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This check runs on every resume, so a license gained while the screen was in the background
    // is reflected when it returns. The null check tolerates a layout without the button.
    if (LicenseManager.getInstance().isLicensed()) {
      Button upgradeBtn = findViewById(R.id.upgradeButton);
      if (upgradeBtn != null) {
        upgradeBtn.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The public signature with a View parameter matches what a layout onClick attribute needs. The
   * screen closes right after the pro page is launched.
   */
  public void doUpgrade(View view) {
    HelpLinks.openProVersion(this);
    finish();
  }

  public void doCancel(View view) {
    finish();
  }

  public void doRateApp(View view) {
    RateAppHelper.openRateApp(this);
    finish();
  }

}
