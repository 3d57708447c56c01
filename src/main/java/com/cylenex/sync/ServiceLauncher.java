package com.cylenex.sync;

import com.cylenex.autosync.sync.AppStarterJob;
import com.cylenex.autosync.sync.AutoSyncPrefs;

import tt.AppLog;

/**
 * (Re)launches the background parts after boot, an app update or a push: the autosync monitor
 * job and service as the settings say, and the hourly app starter job.
 */
public class ServiceLauncher {
    public static void launchAll() {
        AppLog.info("ServiceLauncher.launchAll");
        AutoSyncPrefs.onAutoSyncChanged();
        AppStarterJob.scheduleSelf();
    }
}
