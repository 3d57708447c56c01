package com.cylenex.autosync.settings;

import android.content.Intent;
import android.os.Bundle;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.syncapp.AppInfo;
import com.cylenex.syncapp.SettingsSupportActivity;

/**
 * The support screen of this build is SettingsSupportActivity; this one passes on to it.
 */
public class ContactSupportActivity extends BaseActivity {
    AppInfo systemInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SettingsSupportActivity.class));
        finish();
    }
}
