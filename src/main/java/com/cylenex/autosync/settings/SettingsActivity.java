/*
 * Shows the settings screen, with the user-interface and backup fragments placed in their two
 * containers.
 */
package com.cylenex.autosync.settings;

import android.os.Bundle;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.drivesync.R;

/**
 * Hosts the user-interface and the backup/restore settings.
 */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_settings);
        setContentView(R.layout.settings_activity);
        // This runs only on first creation. After a recreation the fragment manager restores both
        // fragments itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settingsUserInterface, new SettingsUserInterfaceFragment())
                    .add(R.id.settingsBackup, new SettingsBackupFragment())
                    .commit();
        }
    }
}
