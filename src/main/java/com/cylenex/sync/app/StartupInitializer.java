package com.cylenex.sync.app;

import android.app.Activity;

import com.cylenex.autosync.sync.LocalFsMonitor;

/**
 * One-time work when the main screen first shows: checks, off the main thread, that the file watcher sees new
 * files in the pairs' folders (it is restarted when it does not).
 */
public class StartupInitializer {
    public static void initialize(Activity activity) {
        new Thread(LocalFsMonitor::verifyNewFileDetection).start();
    }
}
