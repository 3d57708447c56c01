package com.cylenex.syncapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.cylenex.autosync.ads.AppOpenManager;
import com.cylenex.autosync.app.AppBrand;
import com.cylenex.autosync.app.BrandBase;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.ServiceLauncher;
import com.cylenex.sync.app.ActivityTracker;
import com.cylenex.sync.app.BaseSyncService;
import com.cylenex.util.AppState;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import toothpick.Toothpick;
import toothpick.config.Module;
import tt.AppGlobals;
import tt.AppLog;

/**
 * WorkManager is initialised on demand with the configuration given here (its own initializer is
 * a library manifest entry, which the build does not merge).
 */
public class App extends Application implements Configuration.Provider {
    private static final String PREF_CHANGELOG_VERSION = "PREF_CHANGELOG_VERSION";

    private static Tracker tracker;
    private long lastActivityTime;

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.setContext(this);
        BrandBase.install(new AppBrand());
        setLogFileEnabled(AppGlobals.prefs().getBoolean("PREF_LOGFILE_ENABLED", false));

        // the root scope of the injected screens (each activity opens a child scope that binds itself)
        final SharedPreferences prefs = AppGlobals.prefs();
        Toothpick.openScope(this).installModules(new Module() {{
            bind(Context.class).toInstance(App.this);
            bind(SharedPreferences.class).toInstance(prefs);
            bind(AppInfo.class).toInstance(AppInfo.getInstance());
            bind(AppSettings.class).toInstance(AppSettings.getInstance());
            bind(SyncState.class).toInstance(SyncState.getInstance());
        }});

        BaseSyncService.setServiceClass(SyncService.class);
        registerActivityLifecycleCallbacks(new ActivityTracker());
        // the app-open ad (it asks the ad policy before any ad is loaded or shown)
        new AppOpenManager(this);

        // last: receivers and services drop their work until the app is ready
        AppState.setReady(true);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * After a reboot or an app update: the monitors and the schedule are launched again.
     */
    public void onAppRestarted() {
        ServiceLauncher.launchAll();
    }

    /**
     * Schedules the automatic sync runs as the settings say (autosync on or off).
     */
    public void scheduleSync(boolean enabled) {
        SyncScheduler.reschedule();
    }

    public static synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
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
