/*
 * Removes one entry from the preference screen the base activity sets up, leaving the rest
 * unchanged.
 */
package com.cylenex.syncapp;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import com.cylenex.sync.app.BasePreferenceActivity;

public class SettingsActivity extends BasePreferenceActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the smart change detection option from the files and folders group
        PreferenceScreen prefScreen = getPreferenceScreen();
        PreferenceGroup prefGroup = (PreferenceGroup) prefScreen.findPreference("PREF_FILES_AND_FOLDERS_GROUP");
        // findPreference searches nested groups, so this finds the entry inside that group.
        Preference pref = prefScreen.findPreference("PREF_SMART_CHANGE_DETECTION");
        // Removal goes through the parent group because removePreference only detaches direct
        // children; a missing key leaves a null here and throws.
        prefGroup.removePreference(pref);
    }
}
