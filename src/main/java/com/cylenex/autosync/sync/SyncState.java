package com.cylenex.autosync.sync;

import com.cylenex.autosync.sync.remote.UserCancelException;
import com.cylenex.sync.AppSettings;

import org.greenrobot.eventbus.EventBus;

/**
 * The progress of the running sync, shared by the whole process. publish() posts it on the
 * EventBus for the screens that show it.
 */
public class SyncState {
    private static final SyncState instance = new SyncState();

    public long startTime;
    public long endTime;
    /** When autosync runs next; 0 while autosync is off. */
    public long nextRunTime;
    public int uploadCount;
    public int downloadCount;
    public int localDeletedCount;
    public int remoteDeletedCount;
    public String statusMessage;
    public String statusDetail;
    public int percentDone;

    public long uploadStartTime;
    public long uploadElapsedTime;
    public long uploadTotalBytes;
    public long uploadedBytes;
    public long totalUploadedBytes;
    public long lastReportedUploadBytes;

    public long downloadStartTime;
    public long downloadElapsedTime;
    public long downloadTotalBytes;
    public long downloadedBytes;
    public long totalDownloadedBytes;
    public long lastReportedDownloadBytes;
    /** Sync errors are shown to the user (set while the app is in the foreground). */
    public boolean showErrors;
    public int syncedFileCount;

    private volatile boolean paused;
    private boolean running;
    private volatile boolean stopping;
    private volatile boolean pending;
    /** 0 completed, 1 error, 2 canceled, 3 network error. */
    private int lastResult;
    private Thread runThread;

    public static SyncState getInstance() {
        return instance;
    }

    /**
     * Marks a run started on the calling thread and clears the counters of the previous run.
     */
    public synchronized void syncStarted() {
        startTime = System.currentTimeMillis();
        endTime = 0;
        uploadCount = 0;
        downloadCount = 0;
        localDeletedCount = 0;
        remoteDeletedCount = 0;
        totalUploadedBytes = 0;
        totalDownloadedBytes = 0;
        lastReportedUploadBytes = 0;
        lastReportedDownloadBytes = 0;
        lastResult = 0;
        if (AppSettings.getInstance().getFirstSyncTime() == 0)
            AppSettings.getInstance().setFirstSyncTime(startTime);
        running = true;
        runThread = Thread.currentThread();
    }

    /**
     * Forgets the status of the last run (its counters and messages).
     */
    public synchronized void clear() {
        uploadCount = 0;
        downloadCount = 0;
        localDeletedCount = 0;
        remoteDeletedCount = 0;
        syncedFileCount = 0;
        statusMessage = null;
        statusDetail = null;
        percentDone = 0;
    }

    public synchronized void syncStopped() {
        endTime = System.currentTimeMillis();
        // no status message: the status screen shows the idle view again
        statusMessage = null;
        statusDetail = null;
        running = false;
        stopping = false;
        runThread = null;
        notifyAll();
    }

    public synchronized boolean isSyncRunning() {
        return running;
    }

    /** True while a requested sync waits in the sync service's queue. */
    public boolean isSyncPending() {
        return pending;
    }

    public void setSyncPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isSyncStopping() {
        return stopping;
    }

    public synchronized void requestStop() {
        if (running)
            stopping = true;
    }

    /**
     * Waits until the run has stopped. On the sync's own thread (the run changes the pairs) it
     * returns at once; the run then stops at its next cancel check.
     */
    public synchronized void awaitStopped() {
        while (running && runThread != Thread.currentThread()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Nothing runs or waits: the status screen then shows no reason for a missing next run.
     */
    public boolean isIdle() {
        return !isSyncRunning() && !isSyncPending();
    }

    public int getLastResult() {
        return lastResult;
    }

    public void setLastResult(int result) {
        lastResult = result;
    }

    public void checkCancelled(Object source) throws UserCancelException {
        if (stopping)
            throw new UserCancelException();
    }

    /**
     * Paused: sync waits (backs off) before talking to the cloud again.
     */
    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setStatusMessage(String message) {
        statusMessage = message;
    }

    public void setStatusPath(String path) {
        statusDetail = path;
    }

    public void publish() {
        EventBus.getDefault().post(this);
    }

    public int uploadedCount() {
        return uploadCount;
    }

    public void setUploadedCount(int count) {
        uploadCount = count;
    }

    public int downloadedCount() {
        return downloadCount;
    }

    public void setDownloadedCount(int count) {
        downloadCount = count;
    }

    public int localDeletedCount() {
        return localDeletedCount;
    }

    public void setLocalDeletedCount(int count) {
        localDeletedCount = count;
    }

    public int remoteDeletedCount() {
        return remoteDeletedCount;
    }

    public void setRemoteDeletedCount(int count) {
        remoteDeletedCount = count;
    }

    public void setUploadStartTime(long time) {
        uploadStartTime = time;
    }

    public void setDownloadStartTime(long time) {
        downloadStartTime = time;
    }

    public void setUploadTotalBytes(long bytes) {
        uploadTotalBytes = bytes;
    }

    public void setDownloadTotalBytes(long bytes) {
        downloadTotalBytes = bytes;
    }

    public void setUploadedBytes(long bytes) {
        uploadedBytes = bytes;
    }

    public void setDownloadedBytes(long bytes) {
        downloadedBytes = bytes;
    }

    /**
     * Posted when a sync run starts and when it ends; isSyncRunning() tells which.
     */
    public static class SyncStartStopEvent {
    }
}
