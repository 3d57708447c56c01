/*
 * Keeps the power state recorded in AppSettings current and lets battery changes drive sync
 * scheduling. handleBatteryChange is the shared entry point for this service's battery receiver
 * and other callers. When autosync is on, it starts LocalFsMonitor, records the battery state,
 * reschedules and triggers a sync, and starts this service if power source checking is enabled.
 * The running service exists to hold a registered battery receiver.
 */
package com.cylenex.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import tt.AppLog;

import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.util.AppState;

public class PowerSourceMonitor extends Service {
    /**
     * Read only by stopIfUnneeded: along that path, the service is kept alive only while this is
     * true and autosync is enabled.
     */
    private static boolean forceRunning = false;
    private BroadcastReceiver batteryReceiver;

    public static void schedulePowerUpdate(Context context) {
        updatePowerState(context, false);
    }

    public static void handleBatteryChange(Context context, Intent intent) {
        if (AppSettings.getInstance().isAutosyncEnabled()) {
            LocalFsMonitor.start(context);
            applyBatteryStatus(context, intent, false);
            SyncScheduler.reschedule();
            SyncScheduler.triggerSync();
            ensureServiceRunning(context);
        }
    }

    private static void applyBatteryStatus(Context context, Intent intent, boolean silent) {
        AppSettings settings = AppSettings.getInstance();
        if (settings.isPowerSourceCheckEnabled()) {
            // With no intent supplied, registering a null receiver for the sticky battery
            // broadcast returns its last value without subscribing.
            if (intent == null) {
                IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                try {
                    intent = context.getApplicationContext().registerReceiver(null, iFilter);
                } catch (IllegalArgumentException e) {
                    AppLog.warn("Unexpected exception", e);
                    intent = null;
                }
            }
            if (intent != null) {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (!silent) {
                    AppLog.debug("Power source: Intent.ACTION_BATTERY_CHANGED EXTRA_PLUGGED = {}, EXTRA_LEVEL = {}, EXTRA_SCALE = {}", plugged, batteryLevel, batteryScale);
                }
                // A missing EXTRA_PLUGGED yields -1, which counts as connected.
                settings.setPowerConnected(plugged != 0);
                // Level becomes a percentage through integer division, e.g. level 45 of scale 200
                // gives 22. A missing level or scale gives 100.
                settings.setBatteryLevel(batteryScale > 0 && batteryLevel >= 0 ? batteryLevel * 100 / batteryScale : 100);
            } else {
                if (!silent) {
                    AppLog.error("Power source: cannot obtain Intent.ACTION_BATTERY_CHANGED");
                }
                // Without battery data, the state falls back to connected at 100 percent.
                settings.setPowerConnected(true);
                settings.setBatteryLevel(100);
            }
        } else {
            if (!silent) {
                AppLog.debug("Power source: user disabled power source check");
            }
            // Disabling the check stops this service, unless autosync is on and forceRunning is
            // set.
            stopIfUnneeded(context);
        }
    }

    public static void updatePowerState(Context context, boolean silent) {
        applyBatteryStatus(context, null, silent);
    }

    public static void setForceRunning(boolean forceRunning) {
        PowerSourceMonitor.forceRunning = forceRunning;
    }

    private static void ensureServiceRunning(Context context) {
        if (AppSettings.getInstance().isPowerSourceCheckEnabled()) {
            AppLog.debug("Ensure power source monitoring service is running");
            try {
                context.startService(new Intent(context, PowerSourceMonitor.class));
            } catch (Exception e) {
                AppLog.error("Unexpected exception while starting PowerSourceMonitor service", e);
            }
        }
    }

    private static void stopIfUnneeded(Context context) {
        AppSettings settings = AppSettings.getInstance();
        if (!settings.isAutosyncEnabled() || !forceRunning) {
            AppLog.debug("Stop power source monitoring service");
            context.stopService(new Intent(context, PowerSourceMonitor.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Registering for the sticky battery broadcast delivers the current state right away. Each
        // later change goes to handleBatteryChange once AppState is ready.
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.debug("Power source status changed");
                if (AppState.isReady()) {
                    handleBatteryChange(context, intent);
                }
            }
        };
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, iFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has Android recreate the service after it is killed, which re-registers the
        // receiver in onCreate.
        return START_STICKY;
    }
}
