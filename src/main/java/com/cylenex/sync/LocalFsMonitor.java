/*
 * Runs a service that watches the local folder of each eligible sync pair and turns file changes
 * into upload and sync requests on SyncScheduler. onStartCommand and preference changes both hand
 * restartWatchers to one shared single-thread executor, so rebuilds run one at a time. Each
 * rebuild stops the old watchers and creates new ones only while autosync and instant upload are
 * enabled. checkFileDetection writes a test file and restarts the service if no watcher reported
 * it within two seconds.
 */
package com.cylenex.sync;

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

import tt.AppLog;

import com.cylenex.autosync.sync.EventWatcher;
import com.cylenex.autosync.sync.StorageObserverHelper;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.util.AppState;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalFsMonitor extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set from outside through setForegroundNotification. The service goes to the foreground only
     * when both are set and the id is above zero.
     */
    private static Notification foregroundNotification;
    private static int notificationId;
    /**
     * Set true by start before the service exists, so repeated start calls issue startService only
     * once. onDestroy clears it.
     */
    private static boolean serviceRunning = false;
    /**
     * Static, so all service instances share one worker thread and watcher rebuilds never overlap.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Cleared by checkFileDetection before it writes its test file, and set by a watcher that sees
     * that file written or moved in.
     */
    private static boolean newFileDetected;

    private AppSettings settings;
    private SyncScheduler scheduler;
    private ContentObserver contentObserver;
    /**
     * Replaced as a whole under this instance's lock. Readers get a copy from getWatchers and
     * iterate that copy outside the lock.
     */
    private List<FileEventObserver> watchers;

    static public void setForegroundNotification(int id, Notification notification) {
        notificationId = id;
        foregroundNotification = notification;
    }

    public static void start(Context context) {
        if (!isServiceRunning()) {
            setServiceRunning(true);
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent(context, LocalFsMonitor.class);
            appContext.startService(intent);
        }
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach the watchers held here.
     * Null stores an empty list.
     */
    private synchronized void setWatchers(List<FileEventObserver> list) {
        if (list == null) {
            watchers = Collections.emptyList();
        } else {
            watchers = new ArrayList<>(list);
        }
    }

    private static boolean isServiceRunning() {
        synchronized (LocalFsMonitor.class) {
            return serviceRunning;
        }
    }

    private static boolean isWatchable(final SyncPair pair) {
        // A pair qualifies only when it is enabled and its sync method code is 0, 10, 11, 12 or
        // 22. This same test picks both the folders watched and the folders probed by
        // checkFileDetection.
        return pair.isEnabled() && (pair.getSyncMethod().toInt() == 0 ||
                pair.getSyncMethod().toInt() == 10 ||
                pair.getSyncMethod().toInt() == 11 ||
                pair.getSyncMethod().toInt() == 12 ||
                pair.getSyncMethod().toInt() == 22);
    }

    private boolean isPathAllowed(final String rootPath, File pathname) {
        // Walks up from the path through its parents, requiring each to be included by the
        // settings, and stops at the first one equal to rootPath ignoring case; the root itself is
        // not checked. For root /sdcard/DCIM and path /sdcard/DCIM/Camera/a.jpg, it checks a.jpg
        // and Camera, then stops.
        while (pathname != null && !pathname.getPath().equalsIgnoreCase(rootPath)) {
            if (!settings.isIncluded(pathname)) {
                return false;
            }
            pathname = pathname.getParentFile();
        }
        return true;
    }

    private synchronized List<FileEventObserver> getWatchers() {
        return watchers == null ? Collections.<FileEventObserver>emptyList() : new ArrayList<>(watchers);
    }

    public static void checkFileDetection(Context mContext) {
        // Only the first watchable pair is ever tested, because the method returns on success and
        // breaks after a restart.
        for (SyncPair pair : SyncPair.getSyncPairs()) {
            if (!isWatchable(pair)) continue;

            // Make sure LocalFsMonitor is tracking this local folder.
            // For that, create a new test file, wait for 2 seconds, and check if LocalFsMonitor detected the new file.
            // If it did then we're all set.
            // If it did not then we restart LocalFsMonitor.
            File testFile = new File(pair.getLocalFolder(), ".#sync_test.dat");
            AppLog.info("LocalFsMonitor: test if we can detect new file {}", testFile.getPath());
            try {
                synchronized (LocalFsMonitor.class) {
                    newFileDetected = false;
                }
                StorageUtils.createFile(mContext, testFile);
                // A watcher sets newFileDetected from its own thread, so two seconds is the window
                // allowed for that event.
                Thread.sleep(2000);
                StorageUtils.deleteFile(mContext, testFile);
                synchronized (LocalFsMonitor.class) {
                    if (newFileDetected) {
                        AppLog.info("LocalFsMonitor: new file detected");
                        return;
                    }
                }
            } catch (Exception e) {
                // just restart LocalFsMonitor
            }

            AppLog.info("LocalFsMonitor: failed to detect a new file, restart LocalFsMonitor");
            Context appContext = mContext.getApplicationContext();
            // Stopping then starting makes onDestroy stop all watchers and onStartCommand rebuild
            // them from scratch.
            appContext.stopService(new Intent(mContext, LocalFsMonitor.class));
            appContext.startService(new Intent(mContext, LocalFsMonitor.class));
            break;
        }
    }

    private static void setServiceRunning(boolean running) {
        synchronized (LocalFsMonitor.class) {
            serviceRunning = running;
        }
    }

    private void restartWatchers() {
        // Watchers exist only while both autosync and instant upload are on. Otherwise the rebuild
        // only tears down.
        final boolean scheduleNew = settings.isAutosyncEnabled() && settings.isInstantUploadEnabled();

        // clear existing watchers
        List<FileEventObserver> allWatchers = getWatchers();
        for (FileEventObserver watcher : allWatchers) watcher.stopWatching();

        // The storage content observer is used only on Android M and later, and the old one is
        // removed before a new one is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && contentObserver != null) {
            StorageObserverHelper.unregisterObserver(this, contentObserver);
            contentObserver = null;
        }

        if (!scheduleNew) {
            setWatchers(null);
            return;
        }

        // setup new watchers
        List<FileEventObserver> newWatchers = new ArrayList<>();
        for (SyncPair pair : SyncPair.getSyncPairs()) {
            if (!isWatchable(pair)) continue;

            final String rootPath = pair.getLocalFolder();
            FileEventObserver watcher = new FileEventObserver(rootPath, new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return isPathAllowed(rootPath, pathname);
                }
            });
            watcher.startWatching();
            newWatchers.add(watcher);
        }
        setWatchers(newWatchers);
        scheduler.scheduleSync(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentObserver = StorageObserverHelper.registerObserver(this);
        }
    }

    private void setRunInForeground(boolean runInForeground) {
        AppLog.info("LocalFsMonitor.runInForeground: {}", runInForeground);
        // startForeground needs a prepared notification and a positive id. Any other case,
        // including a request to run in the foreground, ends in stopForeground(true), which also
        // removes the notification.
        if (runInForeground && foregroundNotification != null && notificationId > 0) {
            startForeground(notificationId, foregroundNotification);
        } else {
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AppLog.info("LocalFsMonitor.onCreate");
        // settings and scheduler are assigned only when AppState is ready, and the preference
        // listener is registered only in that case.
        if (AppState.isReady()) {
            settings = AppSettings.getInstance();
            scheduler = SyncScheduler.getInstance();
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        AppLog.info("LocalFsMonitor.onDestroy");
        // Teardown mirrors restartWatchers: stop the watchers, empty the list, drop the content
        // observer, then clear the running flag so start can launch the service again.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        List<FileEventObserver> allWatchers = getWatchers();
        for (FileEventObserver watcher : allWatchers) watcher.stopWatching();
        setWatchers(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && contentObserver != null) {
            StorageObserverHelper.unregisterObserver(this, contentObserver);
            contentObserver = null;
        }
        setServiceRunning(false);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The first group of keys only recomputes foreground mode. The second group resets the
        // scheduler state, schedules a sync and rebuilds the watchers on the executor. The
        // autosync and instant upload keys are in both groups.
        if ("PREF_AUTOSYNC_ENABLED".equals(key) ||
                "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key) ||
                "PREF_LOCAL_FS_MONITOR_FOREGROUND".equals(key)) {
            setRunInForeground(settings.isAutosyncEnabled() && settings.isInstantUploadEnabled() && settings.isLocalFsMonitorForeground());
        }
        if (SyncPair.PREF_SYNC_FOLDERS.equals(key) ||
                "PREF_AUTOSYNC_ENABLED".equals(key) ||
                "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED".equals(key) ||
                "PREF_EXCLUDE_PATTERNS".equals(key) ||
                "PREF_UPLOAD_MAX_FILE_SIZE".equals(key) ||
                "PREF_UPLOAD_SKIP_HIDDEN".equals(key)) {
            scheduler.setState(-1);
            scheduler.scheduleSync(true);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    restartWatchers();
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppState.isReady()) {
            setServiceRunning(true);
            setRunInForeground(settings.isAutosyncEnabled() && settings.isInstantUploadEnabled() && settings.isLocalFsMonitorForeground());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    restartWatchers();
                }
            });
        }
        // START_STICKY asks Android to recreate the service after it is killed. The running flag
        // is set again here for that case.
        return START_STICKY;
    }

    class FileEventObserver extends EventWatcher {
        private String rootPath;

        public FileEventObserver(String path, FileFilter filter) {
            super(path, EventWatcher.eventMask, filter);
            rootPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            if (path == null) return;

            // 0x40000000 is the inotify IN_ISDIR flag
            boolean isDir = (event & 0x40000000) != 0;
            AppLog.info("{} {} {}", isDir ? "Dir" : "File", EventWatcher.eventName(event), path);

            // Detect if event occured on directory. If it does we need to rescan the directory,
            // that is we need to stop observing and start observing again.
            if (isDir) {
                // Only directory events are masked to the low 16 bits. The checks below then see
                // the plain code for directories, while file events are compared as received.
                event &= 0xffff;
                if (event == FileObserver.MOVED_FROM || event == FileObserver.MOVED_TO || event == FileObserver.CREATE || event == FileObserver.DELETE) {
                    stopWatching();
                    startWatching();
                }
            }

            if (event == FileObserver.CLOSE_WRITE || event == FileObserver.MOVED_TO) {
                // The probe file only flags detection and is never scheduled for upload or sync.
                if (".#sync_test.dat".equalsIgnoreCase(new File(path).getName())) {
                    synchronized (LocalFsMonitor.class) {
                        newFileDetected = true;
                    }
                } else if (isPathAllowed(rootPath, new File(path))) {
                    // With instant upload on, the file is queued and a sync is triggered at once.
                    // A sync is scheduled in every allowed case.
                    if (settings.isInstantUploadEnabled()) {
                        scheduler.scheduleUpload(path);
                        SyncScheduler.triggerSync();
                    }
                    scheduler.scheduleSync(true);
                }
            } else if (event == FileObserver.MOVED_FROM || event == FileObserver.CREATE || event == FileObserver.DELETE) {
                // Creations, deletions and moves out only schedule a sync, again ignoring the
                // probe file and disallowed paths.
                if (!".#sync_test.dat".equalsIgnoreCase(new File(path).getName()) &&
                        isPathAllowed(rootPath, new File(path))) {
                    scheduler.scheduleSync(true);
                }
            }
        }
    }
}
