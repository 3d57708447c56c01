package com.cylenex.autosync.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cylenex.sync.AppSettings;

import tt.AppGlobals;
import tt.AppLog;

/**
 * The autosync policy: when autosync is due, whether the device conditions allow it now, and which
 * monitors and jobs run while it is on.
 */
public class AutoSyncPrefs {
    /** Autosync runs at most once per period of the monitor job. */
    static final long AUTOSYNC_INTERVAL = 60 * 60 * 1000L;
    /** WorkManager may run a periodic job up to a few minutes early. */
    private static final long AUTOSYNC_TOLERANCE = 5 * 60 * 1000L;

    /**
     * Due when autosync is on, no sync is running and the last sync ended at least one period ago.
     */
    public static boolean isAutosyncDue() {
        if (!AppSettings.getInstance().isAutosyncEnabled())
            return false;
        SyncState state = SyncState.getInstance();
        if (state.isSyncRunning())
            return false;
        return System.currentTimeMillis() - state.endTime >= AUTOSYNC_INTERVAL - AUTOSYNC_TOLERANCE;
    }

    /**
     * Starts an autosync through SyncJob when it is due and the conditions are met; the wait jobs
     * are then no longer needed.
     */
    public static void runAutosyncIfNeeded() {
        if (!isAutosyncDue())
            return;
        if (!areConditionsMet()) {
            AppLog.debug("AutoSyncPrefs: autosync is due, but the conditions are not met");
            return;
        }
        AppLog.info("AutoSyncPrefs: run autosync");
        WaitForChargerJob.unscheduleSelf();
        WaitForNetworkJob.unscheduleSelf();
        WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
        workManager.cancelAllWorkByTag("AutosyncJob");
        workManager.enqueue(new OneTimeWorkRequest.Builder(SyncJob.class).addTag("AutosyncJob").build());
    }

    /**
     * True when at least one enabled pair with autosync on may sync now: network type and Wi-Fi
     * allowlist, roaming, slow 2G, charger and battery level, as the pair's options say.
     */
    public static boolean areConditionsMet() {
        Context ctx = AppGlobals.getContext();
        // the battery state is read afresh, since the receivers may not run (usesJobConstraints)
        PowerSourceMonitor.refreshPowerStateQuietly(ctx, true);
        AppSettings settings = AppSettings.getInstance();

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            return false;
        boolean wifi = network.getType() == ConnectivityManager.TYPE_WIFI
                || network.getType() == ConnectivityManager.TYPE_ETHERNET;
        boolean metered = cm.isActiveNetworkMetered();

        for (SyncPair pair : SyncPair.getSyncPairs()) {
            if (!pair.isEnabled() || !pair.getAutosyncEnabled())
                continue;
            if (wifi) {
                if (metered && !pair.getAutosyncMeteredWifi())
                    continue;
                if (!isWifiAllowed(ctx, pair.getAutosyncWifiAllowlist()))
                    continue;
            } else {
                if (pair.getAutosyncNetworkType() != SyncPair.AUTOSYNC_WIFI_AND_3G)
                    continue;
                if (network.isRoaming() && !pair.getAutosync3gRoaming())
                    continue;
                if (!pair.getAutosyncSlow2g() && isSlow2g(network))
                    continue;
            }
            if (!settings.isPowerConnected()) {
                if (pair.getAutosyncChargingOnly())
                    continue;
                if (settings.getBatteryLevel() < pair.getAutosyncMinBat())
                    continue;
            }
            return true;
        }
        return false;
    }

    private static boolean isSlow2g(NetworkInfo network) {
        int type = network.getSubtype();
        return type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE
                || type == TelephonyManager.NETWORK_TYPE_CDMA || type == TelephonyManager.NETWORK_TYPE_1xRTT;
    }

    /**
     * An empty allowlist allows every Wi-Fi network; otherwise the current SSID must be listed.
     */
    @SuppressWarnings("deprecation")
    private static boolean isWifiAllowed(Context ctx, String[] allowlist) {
        if (allowlist.length == 0)
            return true;
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null)
            return false;
        ssid = ssid.replaceAll("^\"|\"$", "");
        for (String name : allowlist) {
            if (ssid.equals(name))
                return true;
        }
        return false;
    }

    /**
     * From Android 8.0 on, background services are not kept alive, so the wait jobs' WorkManager
     * constraints take the place of the battery and connectivity receivers.
     */
    static boolean usesJobConstraints() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Brings the monitor job, the monitor service and the wait jobs in line with the autosync
     * setting.
     */
    public static void onAutoSyncChanged() {
        if (AppSettings.getInstance().isAutosyncEnabled()) {
            AutosyncMonitorJob.scheduleSelf();
            AutosyncMonitorService.startMonitoring();
        } else {
            AutosyncMonitorJob.unscheduleSelf();
            WaitForChargerJob.unscheduleSelf();
            WaitForNetworkJob.unscheduleSelf();
            AutosyncMonitorService.stopMonitoring();
        }
        SyncScheduler.reschedule();
    }
}
