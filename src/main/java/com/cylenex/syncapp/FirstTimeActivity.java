/*
 * Shows a first-run intro page whose HTML text has working links. Back does nothing, so the button
 * handler is the only way out, and it always returns RESULT_OK to the caller.
 */
package com.cylenex.syncapp;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;

public class FirstTimeActivity extends BaseActivity
{
  public FirstTimeActivity()
  {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.firsttime);

    TextView text = (TextView) findViewById(R.id.textbox);
    text.setText(Html.fromHtml(getString(R.string.html_first_time_intro)));
    // Without this, the links parsed from the HTML would show but would not respond to taps.
    text.setMovementMethod(LinkMovementMethod.getInstance());
  }

  // Back is ignored; the user has to confirm with the button
  @Override
  public void onBackPressed()
  {
  }

  public void doButton(View view)
  {
    setResult(RESULT_OK);
    finish();
  }
}
