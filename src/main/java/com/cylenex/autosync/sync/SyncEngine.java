package com.cylenex.autosync.sync;

import com.cylenex.autosync.sync.remote.RemoteException;
import com.cylenex.autosync.sync.remote.UserCancelException;
import com.cylenex.autosync.syncevent.SyncEventDb;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tt.AppGlobals;
import tt.AppLog;
import tt.LocalFile;
import tt.RemoteEntry;
import tt.RemoteStorage;

/**
 * Syncs one folder pair: compares the local and remote trees (SyncAnalysis), then transfers and
 * deletes (SyncExecution). Downloads run before uploads, because a download can resolve a
 * conflict and drop its copy from the upload list.
 */
public class SyncEngine {
    private final SyncPair pair;
    private final RemoteStorage remoteStorage;
    private final SyncState syncState = SyncState.getInstance();
    private SyncAnalysis analysis;

    public SyncEngine(SyncPair pair, RemoteStorage remoteStorage) {
        this.pair = pair;
        this.remoteStorage = remoteStorage;
    }

    /**
     * @param metered true to apply the pair's size limits for mobile data
     */
    public void run(boolean metered) throws Exception {
        // The licence check runs first: a pair of an account type that is no longer available is
        // disabled and not synced.
        SyncPair.disableSyncPairIfTrialExpired();
        if (!isEnabled()) {
            AppLog.info("Sync pair {} is disabled, skip", pair.getLocalFolder());
            return;
        }

        // A run of its own marks the sync state; within a sync of several pairs the caller does.
        boolean ownRun = !syncState.isSyncRunning();
        if (ownRun)
            syncState.syncStarted();
        EventBus.getDefault().post(new SyncState.SyncStartStopEvent());
        syncState.publish();
        try {
            AppLog.info("Sync {} <=> {} ({})", pair.getLocalRoot(), pair.getRemoteRoot(), pair.getSyncMethod());
            SyncItemDb syncItemDb = pair.openOrCreateSyncItemDb();
            SyncEventDb syncEventDb = SyncEventDb.getInstance();

            analysis = new SyncAnalysis(this, pair, syncItemDb, syncEventDb);
            analysis.syncFolders(pair.getLocalRoot(), pair.getRemoteRoot());

            SyncExecution execution = new SyncExecution(this, pair, syncItemDb, syncEventDb, metered);
            execution.runDownloads(analysis.getToDownload(), analysis.getToUpload(), analysis.getConflictRenames());
            execution.runUploads(analysis.getToUpload());
            execution.deleteLocalFiles(analysis.getToDeleteLocal());
            execution.deleteRemoteFiles(analysis.getToDeleteRemote());

            if (pair.getDeleteEmptySubdirs())
                deleteEmptySubdirs();
            // the history keeps the entries of the age chosen in the settings (days)
            syncEventDb.purge(TimeUnit.DAYS.toMillis(
                    Long.parseLong(AppGlobals.prefs().getString("PREF_SYNC_LOG_MAX_AGE", "30"))));
        } catch (Exception e) {
            // the status screen shows how the last run ended
            syncState.setLastResult(e instanceof UserCancelException || e instanceof InterruptedException ? 2 : 1);
            throw e;
        } finally {
            if (ownRun)
                syncState.syncStopped();
            EventBus.getDefault().post(new SyncState.SyncStartStopEvent());
            syncState.publish();
        }
    }

    /**
     * The pair as stored now, after the licence check may have disabled it.
     */
    private boolean isEnabled() {
        for (SyncPair stored : SyncPair.getSyncPairs()) {
            if (stored.getId() == pair.getId())
                return stored.isEnabled();
        }
        return false;
    }

    /**
     * Deletes the local subfolders seen in this run that are now empty. The deepest come first, so
     * a folder holding only empty folders goes too.
     */
    private void deleteEmptySubdirs() {
        for (String subdir : analysis.getSubdirs()) {
            File dir = new File(pair.getLocalRoot() + subdir);
            String[] children = dir.list();
            if (children != null && children.length == 0 && dir.delete())
                AppLog.info("Deleted empty local folder {}", dir.getPath());
        }
    }

    public RemoteStorage cloud() {
        return remoteStorage;
    }

    public RemoteStorage remoteStorage() {
        return remoteStorage;
    }

    /**
     * @throws InterruptedException when a stop was requested
     */
    public void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted() || syncState.isSyncStopping())
            throw new InterruptedException("Sync stopped");
    }

    public void checkCancelled() throws InterruptedException {
        checkInterrupted();
    }

    /**
     * This run's analysis.
     */
    public SyncAnalysis analysis() {
        return analysis;
    }

    /**
     * The children of a local folder; an empty list when it does not exist. Filtered, it leaves out
     * the files whose local or remote name the pair rejects.
     */
    public List<LocalFile> listLocal(LocalFile dir, String remotePath, boolean filtered) {
        List<LocalFile> result = new ArrayList<>();
        LocalFile[] files = dir.listFiles();
        if (files == null)
            return result;

        String remoteFolder = remotePath.endsWith("/") ? remotePath : remotePath + "/";
        for (LocalFile file : files) {
            if (filtered && (pair.isNameRejected(file.path()) ||
                    pair.isNameRejected(remoteFolder + file.name()) ||
                    pair.hasRejectedName(file)))
                continue;
            result.add(file);
        }
        return result;
    }

    /**
     * The entries of a remote folder; empty when it does not exist. Filtered, it leaves out the
     * entries whose name the pair rejects.
     */
    public List<RemoteEntry> listRemote(String remotePath, boolean filtered) throws RemoteException {
        List<RemoteEntry> entries = remoteStorage.listEntries(remotePath, false);
        if (!filtered)
            return entries;

        List<RemoteEntry> result = new ArrayList<>();
        for (RemoteEntry entry : entries) {
            if (!pair.isNameRejected(entry.path()))
                result.add(entry);
        }
        return result;
    }

    /**
     * A fresh LocalFile for the same path.
     */
    public LocalFile resolveLocalFile(LocalFile file) {
        return new LocalFile(file.path());
    }
}
