/*
 * Relaunches the monitoring services and scheduler through ServiceLauncher after this app's own
 * package is replaced by an update, provided AppState reports ready. Other actions are ignored.
 */
package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tt.AppLog;

import com.cylenex.util.AppState;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppState.isReady()) {
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                AppLog.info("App was updated, we need to relaunch monitoring services and scheduler");
                ServiceLauncher.launchAll();
            }
        }
    }
}
