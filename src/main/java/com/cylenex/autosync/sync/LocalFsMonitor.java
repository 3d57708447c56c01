/*
 * Runs a background service that watches the local folders of enabled sync pairs and turns file
 * events into scheduled syncs and uploads. Starting the service, or changing a relevant
 * preference, posts a ChangeEvent. updateWatchers receives it, stops the old watchers and starts
 * one DirectoryWatcher per watchable pair. Each watcher filters events through the settings'
 * include rules and calls SyncScheduler. A static running flag, guarded by the class lock, keeps
 * ensureStarted from re-sending start requests. A static newFileDetected flag lets
 * verifyNewFileDetection check that the watchers really fire.
 */
package com.cylenex.autosync.sync;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.FileObserver;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.cylenex.autosync.app.AppInitializer;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tt.AppGlobals;
import tt.AppLog;

public class LocalFsMonitor extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Guarded by the class lock through setRunning and isRunning. It is set before the start
     * request is sent and cleared in onDestroy, so ensureStarted only sends a request while it is
     * false.
     */
    private static boolean running = false;

    /**
     * Written by a watcher thread when the test file appears and read by verifyNewFileDetection;
     * both sides take the class lock.
     */
    private static boolean newFileDetected;
    private AppSettings settings;
    private SyncScheduler syncScheduler;
    private ContentObserver storageObserver;
    private List<DirectoryWatcher> watchers;
    /**
     * Stored by setForegroundNotification. updateForeground only goes foreground when both values
     * are set and the id is positive, so they must be supplied before the service starts or a
     * foreground preference changes.
     */
    private static int foregroundId;
    private static Notification foregroundNotification;

    public static void ensureStarted() {
        if (!isRunning()) {
            setRunning(true);
            Context ctx = AppGlobals.getContext();
            ctx.startService(new Intent(ctx, LocalFsMonitor.class));
        }
    }

    public static void setForegroundNotification(int id, Notification notification) {
        LocalFsMonitor.foregroundId = id;
        LocalFsMonitor.foregroundNotification = notification;
    }

    /**
     * Stores a copy so callers cannot change the watcher set afterwards, and null becomes an empty
     * list. It is synchronized with getWatchers, which hands out copies, so loops that stop
     * watchers never iterate the live list.
     */
    private synchronized void setWatchers(List<DirectoryWatcher> list) {
        if (list == null) {
            watchers = Collections.emptyList();
        } else {
            watchers = new ArrayList<>(list);
        }
    }

    /**
     * Only enabled pairs whose sync method code is one of the listed values are watched. Both
     * updateWatchers and verifyNewFileDetection use this same test.
     */
    private static boolean isWatchable(SyncPair pair) {
        return pair.isEnabled() && (
                pair.getSyncMethod().toInt() == 0
                || pair.getSyncMethod().toInt() == 10
                || pair.getSyncMethod().toInt() == 11
                || pair.getSyncMethod().toInt() == 12
                || pair.getSyncMethod().toInt() == 22
        );
    }

    /**
     * Walks from the file up its parents, asking settings whether each is included, and stops at
     * the first path equal to root ignoring case; the root itself is never checked. For root
     * /sdcard/A and file /sdcard/A/b/c.txt it checks c.txt, then b, and returns true only if both
     * are included. If root is not an ancestor, the walk ends when getParentFile returns null, and
     * the result is true if every ancestor passed.
     */
    private boolean isUnderWatchedRoot(String root, File file) {
        File parent = file;
        while (parent != null && !parent.getPath().equalsIgnoreCase(root)) {
            if (!settings.isIncluded(parent))
                return false;
            parent = parent.getParentFile();
        }
        return true;
    }

    /**
     * Create a test file in the first watchable local folder and verify we detect it.
     * Restart local file system monitoring service if can't detect the file.
     */
    public static void verifyNewFileDetection() {
        Context ctx = AppGlobals.getContext();
        for (SyncPair pair : SyncPair.getSyncPairs()) {
            if (!isWatchable(pair))
                continue;

            // The name matches the one DirectoryWatcher.onEvent recognizes, so this file only sets
            // the flag and is never scheduled for upload or sync.
            File file = new File(pair.getLocalFolder(), ".#sync_test.dat");
            AppLog.debug("LocalFsMonitor: test if we can detect new file {}", file.getPath());

            try {
                synchronized (LocalFsMonitor.class) {
                    // Cleared under the lock before the file is created, so only an event from
                    // this test can set it.
                    newFileDetected = false;
                }
                StorageUtils.createFile(ctx, file);
                // Blocks the calling thread for two seconds so the watcher can report CLOSE_WRITE
                // or MOVED_TO before the file is removed.
                Thread.sleep(2000);
                StorageUtils.deleteFile(ctx, file);

                boolean detected;
                synchronized (LocalFsMonitor.class) {
                    detected = newFileDetected;
                }

                if (detected) {
                    AppLog.debug("LocalFsMonitor: new file detected");
                    return;
                }

            } catch (Exception e) {
            }

            // Reached when the flag stayed false or any step threw, since the exception is
            // swallowed. Stopping and starting the service rebuilds all watchers through
            // onStartCommand.
            AppLog.debug("LocalFsMonitor: failed to detect a new file, restart LocalFsMonitor");
            ctx.stopService(new Intent(ctx, LocalFsMonitor.class));
            ctx.startService(new Intent(ctx, LocalFsMonitor.class));

            // Only the first watchable pair is tested: a detection returns, and a failure restarts
            // the service once and leaves the loop.
            break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void setRunning(boolean running) {
        synchronized (LocalFsMonitor.class) {
            LocalFsMonitor.running = running;
        }
    }

    private void updateForeground(boolean runInForeground) {
        AppLog.debug("LocalFsMonitor.runInForeground: {}", runInForeground);
        // Foreground mode needs the id and notification from setForegroundNotification. Otherwise,
        // or when it is turned off, foreground state is dropped and its notification removed.
        if (runInForeground && foregroundNotification != null && foregroundId > 0)
            startForeground(foregroundId, foregroundNotification);
        else
            stopForeground(true);
    }

    private static boolean isRunning() {
        synchronized (LocalFsMonitor.class) {
            return running;
        }
    }

    @Override
    public void onCreate() {
        // The settings and syncScheduler fields assigned here are used by onStartCommand, which
        // the platform calls after onCreate.
        AppInitializer.initialize(this);

        AppLog.debug("LocalFsMonitor.onCreate");

        settings = AppSettings.getInstance();
        syncScheduler = SyncScheduler.getInstance();

        // Registration lets updateWatchers receive ChangeEvent posts; it is undone in onDestroy
        // together with the preference listener.
        EventBus.getDefault().register(this);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        AppLog.debug("LocalFsMonitor.onDestroy");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.unregisterOnSharedPreferenceChangeListener(this);

        // stop watchers
        for (DirectoryWatcher watcher : getWatchers()) {
            watcher.stopWatching();
        }
        // Clearing the list after stopping means a later getWatchers has nothing left to stop.
        setWatchers(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && storageObserver != null) {
            StorageObserverHelper.unregisterObserver(this, storageObserver);
            storageObserver = null;
        }

        EventBus.getDefault().unregister(this);
        // Clearing the flag lets ensureStarted start the service again after the platform or
        // verifyNewFileDetection stops it.
        setRunning(false);

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // These three keys feed the foreground decision, which needs autosync, instant upload and
        // the foreground preference all on.
        if ("PREF_AUTOSYNC_ENABLED".equals(key) ||
                "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key) ||
                "PREF_LOCAL_FS_MONITOR_FOREGROUND".equals(key)) {
            updateForeground(settings.isAutosyncEnabled() && settings.isInstantUploadEnabled() && settings.isLocalFsMonitorForeground());
        }

        // A change to the folder list, the main switches or the upload filters can change the
        // watched roots or the included set. So it reschedules a sync and rebuilds the watchers.
        if (SyncPair.PREF_SYNC_FOLDERS.equals(key) ||
                "PREF_AUTOSYNC_ENABLED".equals(key) ||
                "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key) ||
                "PREF_EXCLUDE_PATTERNS".equals(key) ||
                "PREF_UPLOAD_MAX_FILE_SIZE".equals(key) ||
                "PREF_UPLOAD_SKIP_HIDDEN".equals(key)) {

            syncScheduler.scheduleSync(true);

            // notify updateWatchers to prepare new set of watchers
            EventBus.getDefault().post(new ChangeEvent());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppInitializer.initialize(this);

        // Marked running again because the platform can restart a sticky service without
        // ensureStarted.
        setRunning(true);
        updateForeground(settings.isAutosyncEnabled() && settings.isInstantUploadEnabled() && settings.isLocalFsMonitorForeground());

        // notify updateWatchers so we monitor immediately after we started
        EventBus.getDefault().post(new ChangeEvent());

        // START_STICKY asks the platform to recreate the service after it is killed, which posts
        // ChangeEvent again and restores monitoring.
        return Service.START_STICKY;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void updateWatchers(ChangeEvent event) {
        // Watching is needed only when autosync and instant upload are both on; otherwise the old
        // watchers are stopped and the list is emptied.
        boolean watch = settings.isAutosyncEnabled() && settings.isInstantUploadEnabled();

        // stop previous watchers
        for (DirectoryWatcher watcher : getWatchers()) {
            watcher.stopWatching();
        }

        // The storage observer is dropped before the rebuild and registered again at the end, on
        // API 23 and newer only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && storageObserver != null) {
            StorageObserverHelper.unregisterObserver(this, storageObserver);
            storageObserver = null;
        }

        if (!watch) {
            setWatchers(null);
            return;
        }

        // create and start new watchers
        List<DirectoryWatcher> watcherList = new ArrayList<>();
        for (SyncPair pair : SyncPair.getSyncPairs()) {
            if (!isWatchable(pair))
                continue;
            final String root = pair.getLocalFolder();
            // Passed as the subfolder filter. It captures this pair's root so isUnderWatchedRoot
            // stops at the right folder.
            DirectoryWatcher watcher = new DirectoryWatcher(root, new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return isUnderWatchedRoot(root, file);
                }
            });
            watcher.startWatching();
            watcherList.add(watcher);
        }
        setWatchers(watcherList);

        // schedule a sync once the new watchers are in place
        syncScheduler.scheduleSync(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Registered after the watchers are running and kept in the field so the next rebuild
            // or onDestroy can unregister it.
            storageObserver = StorageObserverHelper.registerObserver(this);
        }
    }

    private synchronized List<DirectoryWatcher> getWatchers() {
        // Returns a copy under the lock so callers can stop watchers while setWatchers replaces
        // the list.
        return (watchers == null) ? Collections.<DirectoryWatcher>emptyList() : new ArrayList<>(watchers);
    }

    /**
     * Watches one pair's local folder and turns events for files under it into SyncScheduler
     * calls; path is kept for the include check.
     */
    class DirectoryWatcher extends EventWatcher {

        private String path;

        DirectoryWatcher(String path, FileFilter subFolderFilter) {
            super(path, eventMask, subFolderFilter);
            this.path = path;
        }

        @Override public void onEvent(int event, String filePath) {
            // A null path gives no file to test, so the event is dropped.
            if (filePath == null) {
                return;
            }

            // 0x40000000 is the inotify IN_ISDIR flag
            boolean folder = 0 != (event & 0x40000000);

            AppLog.debug("{} {} {}", folder ? "Dir" : "File", eventName(event), filePath);

            // only directory events are masked down to the event bits
            int eventType = event;
            if (folder) {
                eventType = event & 0xffff;
                switch (eventType) {
                    case FileObserver.CREATE:
                    case FileObserver.DELETE:
                    case FileObserver.MOVED_FROM:
                    case FileObserver.MOVED_TO:
                        // recreate watcher upon directory change
                        stopWatching();
                        startWatching();
                        break;
                }
            }

            // A finished write or a move into the folder triggers work here. If instant upload is
            // on, this exact file is queued and a sync is triggered; a full sync is scheduled
            // either way.
            if (eventType == FileObserver.CLOSE_WRITE || eventType == FileObserver.MOVED_TO) {
                // The detection test file only sets the flag read by verifyNewFileDetection.
                if (".#sync_test.dat".equalsIgnoreCase(new File(filePath).getName())) {
                    synchronized (LocalFsMonitor.class) {
                        newFileDetected = true;
                    }
                } else if (isUnderWatchedRoot(path, new File(filePath))) {
                    if (settings.isInstantUploadEnabled()) {
                        syncScheduler.scheduleUpload(filePath);
                        SyncScheduler.triggerSync();
                    }

                    syncScheduler.scheduleSync(true);
                }
            } else if (eventType == FileObserver.CREATE || eventType == FileObserver.MOVED_FROM || eventType == FileObserver.DELETE) {
                if (!".#sync_test.dat".equalsIgnoreCase(new File(filePath).getName()) && isUnderWatchedRoot(path, new File(filePath))) {
                    syncScheduler.scheduleSync(true);
                }
            }
        }
    }

    /**
     * Marker type with no data; posting it to EventBus makes updateWatchers rebuild the watcher
     * set.
     */
    public static class ChangeEvent {}
}
