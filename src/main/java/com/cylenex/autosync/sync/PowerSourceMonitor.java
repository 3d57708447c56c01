/*
 * Tracks whether the device is on external power and its battery percentage, storing both in
 * AppSettings. onBatteryEvent is the shared entry point, called by this service's battery receiver
 * and by ConnectivityChangeReceiver. When autosync is on, it starts file monitoring, refreshes the
 * power state, prepares and triggers a sync, and makes sure this service is running. The service
 * holds a battery-change receiver between onCreate and onDestroy. The static powerMonitorEnabled
 * flag decides whether it may be stopped when the power source check is off.
 */
package com.cylenex.autosync.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import com.cylenex.autosync.app.AppInitializer;
import com.cylenex.sync.AppSettings;

import tt.AppLog;

public class PowerSourceMonitor extends Service {

    private static boolean powerMonitorEnabled = false;
    private BroadcastReceiver batteryReceiver;

    public PowerSourceMonitor() {
    }

    public static void refreshPowerState(Context ctx) {
        refreshPowerStateQuietly(ctx, false);
    }

    /**
     * A null intent means the caller has no battery broadcast, so applyPowerState fetches the
     * sticky one. Nothing happens while autosync is disabled.
     */
    public static void onBatteryEvent(Context context, Intent intent) {
        AppSettings settings = AppSettings.getInstance();
        if (settings.isAutosyncEnabled()) {
            // monitor local file changes
            LocalFsMonitor.ensureStarted();

            // verify power state and check if we can continue sync given the current battery state
            applyPowerState(context, intent, false);

            SyncScheduler.prepareSync();
            SyncScheduler.triggerSync();

            // make sure the power monitoring service is running
            ensureServiceRunning(context);
        }
    }

    private static void applyPowerState(Context context, Intent intent, boolean quietMode) {
        AppSettings settings = AppSettings.getInstance();
        if (settings.isPowerSourceCheckEnabled()) {

            // check and update power source and battery level
            if (intent == null) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                try {
                    // Registering a null receiver returns the last sticky battery broadcast
                    // without subscribing. The exception is logged and treated as no data.
                    intent = context.getApplicationContext().registerReceiver(null, filter);
                } catch (IllegalArgumentException iee) {
                    AppLog.error("Unexpected exception", iee);
                    intent = null;
                }
            }

            if (intent != null) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (!quietMode)
                    AppLog.info("Power source: Intent.ACTION_BATTERY_CHANGED EXTRA_PLUGGED = {}, EXTRA_LEVEL = {}, EXTRA_SCALE = {}", status, batteryLevel, batteryScale);

                // EXTRA_PLUGGED is 0 on battery power, so any other value, including -1 when the
                // extra is missing, counts as connected.
                boolean plugged = status != 0;
                settings.setPowerConnected(plugged);

                // Integer percentage: level 45 of scale 100 gives 45, and level 3 of scale 5 gives
                // 60. A missing level or scale keeps 100.
                int percentage = 100;
                if (batteryScale > 0 && batteryLevel >= 0)
                    percentage = batteryLevel * 100 / batteryScale;

                settings.setBatteryLevel(percentage);
            } else {
                if (!quietMode)
                    AppLog.warn("Power source: cannot obtain Intent.ACTION_BATTERY_CHANGED");
                // Without battery data, the device is treated as plugged in and full.
                settings.setPowerConnected(true);
                settings.setBatteryLevel(100);
            }
        } else {
            if (!quietMode)
                AppLog.info("Power source: user disabled power source check");
            // With the check off, the service is stopped unless autosync is on and
            // powerMonitorEnabled is set.
            stopServiceIfUnneeded(context);
        }
    }

    public static void refreshPowerStateQuietly(Context ctx, boolean quietMode) {
        applyPowerState(ctx, null, quietMode);
    }

    public static void setPowerMonitorEnabled(boolean powerMonitorEnabled) {
        PowerSourceMonitor.powerMonitorEnabled = powerMonitorEnabled;
    }

    private static void ensureServiceRunning(Context ctx) {
        AppSettings settings = AppSettings.getInstance();
        if (settings.isPowerSourceCheckEnabled()) {
            AppLog.info("Ensure power source monitoring service is running");
            // startService can throw, for example when background starts are not allowed; the
            // failure is only logged.
            try {
                ctx.startService(new Intent(ctx, PowerSourceMonitor.class));
            } catch (Exception e) {
                AppLog.warn("Unexpected exception while starting PowerSourceMonitor service", e);
            }
        }
    }

    private static void stopServiceIfUnneeded(Context context) {
        AppSettings settings = AppSettings.getInstance();
        if (!settings.isAutosyncEnabled() || !powerMonitorEnabled) {
            AppLog.info("Stop power source monitoring service");
            context.stopService(new Intent(context, PowerSourceMonitor.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        // Registering for the sticky ACTION_BATTERY_CHANGED delivers the current battery state
        // right away. Each later change calls onBatteryEvent with the broadcast intent.
        batteryReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                AppInitializer.initialize(context);
                AppLog.info("Power source status changed");

                onBatteryEvent(context, intent);
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    @Override public void onDestroy() {
        // Removes the receiver registered in onCreate so the destroyed service keeps no
        // registration.
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the platform recreate the service, and with it the battery receiver,
        // after the process is killed.
        return START_STICKY;
    }
}
