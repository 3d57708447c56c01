package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tt.AppLog;

public class BootServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info("Device booted, launch monitoring services and scheduler");
        // Any intent delivered here starts the launch, since its action is never checked.
        ServiceLauncher.launchAll();
    }
}
