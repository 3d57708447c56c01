package com.cylenex.autosync.sync;

import android.app.Activity;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cylenex.sync.AppSettings;
import com.cylenex.sync.app.BaseSyncService;

import java.util.concurrent.TimeUnit;

import tt.AppGlobals;
import tt.AppLog;
import tt.LocalFile;

/**
 * Schedules syncs through WorkManager's SyncJob: "AutosyncJob" (AutoSyncPrefs), "InstantUploadJob"
 * for a file closed in a pair's folder, and "RetrySyncJob" after a sync failed on the network.
 * The periodic autosync monitor is AutosyncMonitorJob.
 */
public class SyncScheduler {
    private static final SyncScheduler instance = new SyncScheduler();

    public static SyncScheduler getInstance() {
        return instance;
    }

    /**
     * Sets when autosync runs next: one monitor period after the last sync ended, or 0 while
     * autosync is off.
     */
    public static void reschedule() {
        SyncState syncState = SyncState.getInstance();
        if (AppSettings.getInstance().isAutosyncEnabled())
            syncState.nextRunTime = Math.max(syncState.endTime + AutoSyncPrefs.AUTOSYNC_INTERVAL, System.currentTimeMillis());
        else
            syncState.nextRunTime = 0;
    }

    /** Re-evaluates the schedule after the power state changed. */
    static void prepareSync() {
        reschedule();
    }

    /**
     * Syncs the given pairs now (a manual sync of each); onDone, if given, runs once they are requested.
     */
    public static void syncNow(Activity activity, Long[] pairIds, Runnable onDone) {
        for (Long pairId : pairIds)
            BaseSyncService.requestSync(SyncMode.MANUAL_SYNC, pairId.intValue());
        if (onDone != null)
            onDone.run();
    }

    /** Runs autosync now if it is due and the conditions allow it. */
    public static void triggerSync() {
        AutoSyncPrefs.runAutosyncIfNeeded();
    }

    /**
     * The local folders changed (or may have); autosync picks the changes up when it runs next.
     */
    public void scheduleSync(boolean changed) {
        reschedule();
    }

    /**
     * A file was closed after writing: when instant upload takes it (SyncPair.shouldInstantUpload),
     * an instant-upload SyncJob runs.
     */
    public void scheduleUpload(String path) {
        if (!SyncPair.shouldInstantUpload(new LocalFile(path)))
            return;
        AppLog.debug("SyncScheduler.scheduleUpload: {}", path);
        WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
        workManager.cancelAllWorkByTag("InstantUploadJob");
        workManager.enqueue(new OneTimeWorkRequest.Builder(SyncJob.class).addTag("InstantUploadJob").build());
    }

    /**
     * A sync failed on the network: it is tried again once a network is up, 15 minutes on.
     */
    public static void scheduleRetry() {
        AppLog.info("SyncScheduler.scheduleRetry");
        WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
        workManager.cancelAllWorkByTag("RetrySyncJob");
        workManager.enqueue(new OneTimeWorkRequest.Builder(SyncJob.class)
                .addTag("RetrySyncJob")
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build());
    }

    /**
     * -1: the next run rescans all folders, as every run does.
     */
    public void setState(int state) {
    }
}
