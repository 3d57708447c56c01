package com.cylenex.syncapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import com.cylenex.autosync.ads.AppOpenManager;
import com.cylenex.autosync.app.AppBrand;
import com.cylenex.autosync.app.BrandBase;
import com.cylenex.sync.app.ActivityTracker;
import com.cylenex.sync.app.BaseSyncService;
import com.cylenex.util.AppState;

import java.io.File;

import tt.AppGlobals;
import tt.AppLog;

public class App extends Application {
    private static final String PREF_CHANGELOG_VERSION = "PREF_CHANGELOG_VERSION";

    private long lastActivityTime;

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.setContext(this);
        BrandBase.install(new AppBrand());
        setLogFileEnabled(AppGlobals.prefs().getBoolean("PREF_LOGFILE_ENABLED", false));

        BaseSyncService.setServiceClass(SyncService.class);
        registerActivityLifecycleCallbacks(new ActivityTracker());
        new AppOpenManager(this);

        // last: receivers and services drop their work until the app is ready
        AppState.setReady(true);
    }

    /**
     * True once after an update: the version that showed its change log is stored. A new installation has
     * nothing to show.
     */
    public boolean shouldShowChangeLog() {
        SharedPreferences prefs = AppGlobals.prefs();
        int versionCode = AppInfo.getInstance().versionCode;
        boolean updated = prefs.contains(PREF_CHANGELOG_VERSION) && prefs.getInt(PREF_CHANGELOG_VERSION, 0) != versionCode;
        prefs.edit().putInt(PREF_CHANGELOG_VERSION, versionCode).apply();
        return updated;
    }

    public void setLastActivityTime(long time) {
        lastActivityTime = time;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    /**
     * The log is written to the brand's log file at the external storage root while this is on.
     */
    public void setLogFileEnabled(boolean enabled) {
        File logFile = new File(Environment.getExternalStorageDirectory(), BrandBase.get().getLogFileName());
        AppLog.setLogFile(enabled ? logFile.getPath() : null);
    }
}
