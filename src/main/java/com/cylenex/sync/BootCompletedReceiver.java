/*
 * Relaunches the monitoring services and scheduler through ServiceLauncher when the device
 * finishes booting, but only once AppState reports ready. Any other action is ignored.
 */
package com.cylenex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tt.AppLog;

import com.cylenex.util.AppState;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppState.isReady()) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                AppLog.info("Device booted, launch monitoring services and scheduler");
                ServiceLauncher.launchAll();
            }
        }
    }
}
