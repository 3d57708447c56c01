package com.cylenex.syncapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.autosync.ads.AppOpenManager;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.ServiceLauncher;
import com.cylenex.util.AppState;
import com.google.android.gms.analytics.Tracker;

import toothpick.Toothpick;
import toothpick.config.Module;
import tt.AppGlobals;

/**
 * WorkManager is initialised on demand with the configuration given here (its own initializer is
 * a library manifest entry, which the build does not merge).
 */
public class App extends Application implements Configuration.Provider {
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.setContext(this);

        // the root scope of the injected screens (each activity opens a child scope that binds itself)
        final SharedPreferences prefs = AppGlobals.prefs();
        Toothpick.openScope(this).installModules(new Module() {{
            bind(Context.class).toInstance(App.this);
            bind(SharedPreferences.class).toInstance(prefs);
            bind(AppInfo.class).toInstance(AppInfo.getInstance());
            bind(AppSettings.class).toInstance(AppSettings.getInstance());
        }});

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
}
