/*
 * Builds the backup settings screen from an XML resource and wires its two entries. The first
 * shows a summary with the cloud name filled into a template and starts a settings backup. The
 * second starts a restore. Both handlers pass the injected activity to IntentHelper and return
 * true to mark the click consumed.
 */
package com.cylenex.autosync.settings;

import android.app.Activity;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.cylenex.autosync.util.IntentHelper;
import com.squareup.phrase.Phrase;
import com.cylenex.drivesync.R;

import javax.inject.Inject;

public class SettingsBackupFragment extends SettingsBaseFragment {

  /**
   * Set by the member injector, so it must be filled before any preference click fires.
   */
  @Inject Activity activity;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.settings_backup);

    PreferenceScreen screen = getPreferenceScreen();

    Preference backupSettings = screen.findPreference("PREF_BACKUP_SETTINGS");
    // Phrase fills the cloud_name placeholder in the hint template, and format() comes after put
    // because Phrase requires every key to be filled first.
    Phrase summaryFormatter = Phrase.from(requireContext(), R.string.hint_backup_settings);
    summaryFormatter.put("cloud_name", getString(R.string.cloud_name));
    CharSequence summary = summaryFormatter.format();
    backupSettings.setSummary(summary);
    backupSettings.setOnPreferenceClickListener(preference -> {
      IntentHelper.backupSettings(activity);
      return true;
    });

    Preference restoreSettings = screen.findPreference("PREF_RESTORE_SETTINGS");
    restoreSettings.setOnPreferenceClickListener(preference -> {
      IntentHelper.restoreSettings(activity);
      return true;
    });
  }
}
