/*
 * Builds the user-interface settings screen. It fills the language list with locale codes and
 * names written in each language. On Android O and later it removes three notification toggles. It
 * also sets summaries for language, theme and log age, and links an entry to TranslationActivity.
 * While resumed, it listens to the inherited prefs: it reapplies theme or language when those keys
 * change and refreshes the log-age summary on any change.
 */
package com.cylenex.autosync.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.cylenex.autosync.app.LanguageHelper;
import com.cylenex.autosync.app.UiHelper;
import com.cylenex.drivesync.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class SettingsUserInterfaceFragment extends SettingsBaseFragment implements
    SharedPreferences.OnSharedPreferenceChangeListener {
  @Inject Context context;
  @Inject Activity activity;

  /**
   * Kept so the change listener can refresh its summary. It is null until onCreatePreferences
   * runs.
   */
  private ListPreference syncLogMaxAgePref;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.settings_ui);

    List<String> languages = LanguageHelper.getLanguages(context);

    // The extra slot leaves room for the optional system-default entry.
    List<String> languageValues = new ArrayList<>(languages.size() + 1);
    // When added, the empty code comes first and is later given the system-default label instead
    // of a locale name.
    if (LanguageHelper.shouldAddSystemDefault(context, Locale.getDefault())) {
      languageValues.add("");
    }
    languageValues.addAll(languages);
    List<String> languageNames = new ArrayList<>(languageValues.size());
    for (String code : languageValues) {
      // Splitting on hyphen or underscore with limit -1 keeps empty parts. For example, "pt-BR"
      // gives lang "pt" and country "BR", while "de" gives only "de".
      String[] parts = code.split("[-_]", -1);
      String lang = parts[0];
      if (lang.equals("")) {
        languageNames.add(getString(R.string.language_system_default));
      } else {
        String country = parts.length > 1 ? parts[1] : "";
        Locale locale = new Locale(lang, country);
        // Each language is named in its own locale, so "de" shows as "Deutsch". The first letter
        // is uppercased because a name such as "français" comes back in lowercase.
        String lname = locale.getDisplayName(locale);
        if (lname.length() > 0) {
          lname = lname.substring(0, 1).toUpperCase(locale) + lname.substring(1);
        }
        languageNames.add(lname);
      }
    }

    PreferenceScreen screen = getPreferenceScreen();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Preference preference;
      preference = screen.findPreference("PREF_NOTIFY_PROGRESS");
      screen.removePreference(preference);
      preference = screen.findPreference("PREF_NOTIFY_ABOUT_CHANGES");
      screen.removePreference(preference);
      preference = screen.findPreference("PREF_NOTIFY_ABOUT_SYNC_ERRORS");
      screen.removePreference(preference);
    }

    ListPreference prefLanguage = screen.findPreference("PREF_LANGUAGE");
    // Values and names are built in the same order, so index i in both arrays refers to the same
    // language.
    prefLanguage.setEntryValues(languageValues.toArray(new String[0]));
    prefLanguage.setEntries(languageNames.toArray(new String[0]));
    // The stored language is selected before the summary is built, because getEntry returns the
    // label matching the current value.
    prefLanguage.setValue(LanguageHelper.getLanguage(context));
    prefLanguage.setSummary(String.format(getString(R.string.hint_language),
        prefLanguage.getEntry()));

    ListPreference prefUiTheme = screen.findPreference("PREF_UI_THEME");
    prefUiTheme.setSummary(String.format(getString(R.string.hint_ui_theme), prefUiTheme.getEntry()));

    syncLogMaxAgePref = screen.findPreference("PREF_SYNC_LOG_MAX_AGE");

    addActivityPreference("PREF_TRANSLATE", TranslationActivity.class);

    // Called here so the summary text exists before the listener can fire.
    updateSyncLogMaxAgeSummary();
  }

  @Override
  public void onPause() {
    // Paired with the registration in onResume, so changes are handled only while this screen is
    // resumed.
    prefs.unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    prefs.registerOnSharedPreferenceChangeListener(this);
  }

  // implements OnSharedPreferenceChangeListener
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    if ("PREF_UI_THEME".equals(s)) {
      UiHelper.applyTheme(activity);
    }
    // A language change first applies the stored language to the activity and then calls
    // applyTheme, the same call the theme branch makes.
    if ("PREF_LANGUAGE".equals(s)) {
      LanguageHelper.setLanguage(activity, LanguageHelper.getLanguage(activity));
      UiHelper.applyTheme(activity);
    }
    // Runs for every changed key, not just the log-age key, so the summary always matches the
    // list's current entry.
    updateSyncLogMaxAgeSummary();
  }

  private void updateSyncLogMaxAgeSummary() {
    // The selected entry's label fills the placeholder in the hint template.
    String summary = String.format(getString(R.string.hint_delete_records_older_than),
        syncLogMaxAgePref.getEntry());
    syncLogMaxAgePref.setSummary(summary);
  }

  private void addActivityPreference(String key,
      Class<? extends Activity> activityClass) {
    // The key must exist in the loaded XML, because the listener is attached directly to what
    // findPreference returns. The listener then starts the given activity class and consumes the
    // click.
    Preference preference = getPreferenceScreen().findPreference(key);
    preference.setOnPreferenceClickListener(p -> {
      startActivity(new Intent(activity, activityClass));
      return true;
    });
  }
}
