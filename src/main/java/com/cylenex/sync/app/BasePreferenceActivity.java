package com.cylenex.sync.app;

import android.os.Bundle;

import com.cylenex.autosync.app.UiHelper;
import com.cylenex.drivesync.R;

/**
 * The main settings screen: the theme from the settings and the preferences of xml/settings.
 */
public class BasePreferenceActivity extends common.support.core.BasePreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
