/*
 * Shows the support preferences: the app name and version, a contact-the-developer entry and a
 * send-log-file entry. Both mail entries build a body that starts with a request to write in
 * English, followed by the app name, version, device model and Android release. The log entry
 * attaches drivesync.log through the app's FileProvider. While the screen is resumed it listens
 * for preference changes and passes the log-file toggle to the App. onStart and onStop bracket an
 * analytics session, and onResume and onPause record the last activity time.
 */
package com.cylenex.syncapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import common.support.core.BasePreferenceActivity;

import androidx.core.content.FileProvider;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.cylenex.drivesync.R;
import com.cylenex.sync.ThemeType;
import com.cylenex.sync.AppSettings;
import com.squareup.phrase.Phrase;

import java.io.File;

public class SettingsSupportActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate so that it applies when the window content is
    // created.
    setTheme(AppSettings.getInstance().getThemeType() == ThemeType.LIGHT_THEME ?
        R.style.Theme_Dropsync_Light : R.style.Theme_Dropsync);

    // The translucent bar flags exist only from KitKat (API 19), so they are cleared only on those
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // disable translucent status and navigation bars on KitKat and later
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
    super.onCreate(savedInstanceState);

    setContentView(R.layout.settings);
    addPreferencesFromResource(R.xml.settings_support);
    
    PreferenceScreen screen = getPreferenceScreen();
    final AppInfo appInfo = AppInfo.getInstance(this);

    Preference versionPref = screen.findPreference("PREF_VERSION");
    versionPref.setTitle(appInfo.getAppName());
    // The version label is a format string that gets the version name.
    versionPref.setSummary(String.format(getString(R.string.label_version), appInfo.getVersionName()));

    Preference emailPref = screen.findPreference("PREF_EMAIL_DEV");
    CharSequence message = Phrase.from(this, R.string.hint_contact_developer)
        .put("support_email", "support@vendor.example")
        .format();
    emailPref.setSummary(message);
    emailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        String subject = appInfo.getAppName();
        Uri uri = Uri.parse("mailto:support@vendor.example");
        // ACTION_SENDTO with a mailto URI narrows the choice of apps to mail clients.
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        StringBuilder message = new StringBuilder();
        // The blank lines leave room for the user's text above the app name, version, device model
        // and Android release.
        message.append("(Please write in English)").append("\n\n\n\n\n");
        message.append("\n").append(subject);
        message.append("\n").append(appInfo.getVersionName());
        message.append("\n").append(Build.MODEL).append(" ").append("Android").append(" ").append(Build.VERSION.RELEASE);
        intent.putExtra(Intent.EXTRA_TEXT, message.toString());

        try {
          startActivity(intent);
        } catch (ActivityNotFoundException ex) {
          // Without a mail app, a toast explains the failure and the click still counts as
          // handled.
          Toast.makeText(SettingsSupportActivity.this, R.string.message_cannot_find_app_to_send_mail, Toast.LENGTH_LONG).show();
        }

        return true;
      }
    });

    Preference logFilePref = screen.findPreference("PREF_SEND_LOGFILE");
    logFilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        AppInfo info = AppInfo.getInstance(SettingsSupportActivity.this);
        String subject = info.getAppName();
        // ACTION_SEND is used here because it can carry the log file as an attachment, which a
        // mailto URI cannot.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject + " log file");

        StringBuilder message = new StringBuilder();
        message.append("(Please write in English)").append("\n\n\n\n\n");
        message.append("\n").append(subject);
        message.append("\n").append(info.getVersionName());
        message.append("\n").append(Build.MODEL).append(" ").append("Android").append(" ").append(Build.VERSION.RELEASE);
        intent.putExtra(Intent.EXTRA_TEXT, message.toString());

        // The log is read from drivesync.log at the external storage root and passed through the
        // app's FileProvider (a file URI would throw on API 24 and later).
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard, "drivesync.log");
        // The authority is the package name plus ".fileprovider", and it has to match the
        // authority declared for the app's FileProvider or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(SettingsSupportActivity.this, getPackageName() + ".fileprovider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving mail app read the attached log through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/plain");
        
        try {
          // A chooser is shown every time, so the user picks which app sends the log.
          startActivity(Intent.createChooser(intent, getString(R.string.label_choose_email_app)));
        } catch (ActivityNotFoundException ex) {
          Toast.makeText(SettingsSupportActivity.this, R.string.message_cannot_find_app_to_send_mail, Toast.LENGTH_LONG).show();
        }

        return true;
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, AnalyticsConfig.FLURRY_API_KEY);
    App.getTracker().setScreenName(getClass().getSimpleName());
    HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();
    App.getTracker().send(hitBuilder
        .setCustomDimension(1, AppInfo.getAnalyticsDimension(this))
        .build());
  }

  @Override
  public void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
    App.getTracker().setScreenName(null);
  }

  @Override
  protected void onResume() {
    // The resume is tracked and the last activity time stamped before super.onResume.
    AnalyticsTracker.trackResume(this);
    
    App app = (App) getApplication();
    app.setLastActivityTime(System.currentTimeMillis());

    super.onResume();
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    // The listener is registered here and unregistered in onPause, so changes are handled only
    // while this screen is in the foreground.
    sp.registerOnSharedPreferenceChangeListener(this);
    FlurryAgent.onPageView();
  }

  @Override
  protected void onPause() {
    super.onPause();
    App app = (App) getApplication();
    // A last activity time of 0 is left as it is; any positive value is moved forward to now.
    if (app.getLastActivityTime() > 0) {
      app.setLastActivityTime(System.currentTimeMillis());
    }
    
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    sp.unregisterOnSharedPreferenceChangeListener(this);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent intent = new Intent(this, MainActivity.class);
        // Returns to MainActivity with CLEAR_TOP, which removes the activities stacked above it,
        // this one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the log-file toggle is acted on; a missing value counts as disabled.
    if ("PREF_LOGFILE_ENABLED".equals(key)) {
      App app = (App) getApplication();
      app.setLogFileEnabled(sharedPreferences.getBoolean(key, false));
    }
  }
}
