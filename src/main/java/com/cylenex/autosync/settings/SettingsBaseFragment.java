package com.cylenex.autosync.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceFragmentCompat;

import javax.inject.Inject;

import tt.Injector;

/**
 * Base of the settings screens: injected from the activity's scope when attached.
 */
public abstract class SettingsBaseFragment extends PreferenceFragmentCompat {
    @Inject SharedPreferences prefs;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Injector.inject(this);
    }
}
