package com.cylenex.autosync.settings;

import android.content.Intent;
import android.os.Bundle;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.drive.DriveLoginActivity;
import com.cylenex.syncapp.AppInfo;

/**
 * The connect screen of this build is DriveLoginActivity; this one passes on to it.
 */
public class ConnectAccountActivity extends BaseActivity {
    AppInfo systemInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, DriveLoginActivity.class));
        finish();
    }
}
