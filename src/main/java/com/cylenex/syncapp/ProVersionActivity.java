/*
 * Shows an HTML page about upgrading, with tappable links, and two button handlers. One records a
 * buy step and starts the purchase through the inherited billing field. The other records a later
 * step and closes the screen.
 */
package com.cylenex.syncapp;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;

public class ProVersionActivity extends BaseActivity
{
  public ProVersionActivity()
  {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.proversion);

    TextView text = (TextView) findViewById(R.id.textbox);
    text.setText(Html.fromHtml(getString(R.string.html_why_upgrade_to_pro_version)));
    text.setMovementMethod(LinkMovementMethod.getInstance());
  }

  public void doBuyProKey(View view)
  {
    AnalyticsTracker.trackStep(this, "proversion-buy");
    // The screen is left open after this call, unlike in doCancel.
    billing.buyProKey();
  }

  public void doCancel(View view)
  {
    AnalyticsTracker.trackStep(this, "proversion-later");
    finish();
  }
}
