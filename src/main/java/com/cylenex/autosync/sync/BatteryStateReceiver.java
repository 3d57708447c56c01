/*
 * Hands each battery broadcast on to PowerSourceMonitor and logs its action. AppInitializer runs
 * first, so the handling does not depend on anything else having set up the app.
 */
package com.cylenex.autosync.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylenex.autosync.app.AppInitializer;

import tt.AppLog;

/**
 * Registered at run time by AutosyncMonitorService for ACTION_BATTERY_CHANGED.
 */
public class BatteryStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppInitializer.initialize(context);
        AppLog.debug("BatteryStateReceiver.onReceive: action={}", intent.getAction());
        PowerSourceMonitor.onBatteryEvent(context, intent);
    }
}
