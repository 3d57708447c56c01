package com.cylenex.syncapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cylenex.autosync.ads.AppOpenManager;
import com.cylenex.sync.AppSettings;
import com.cylenex.util.AppState;
import com.google.android.gms.analytics.Tracker;

import toothpick.Toothpick;
import toothpick.config.Module;
import tt.AppGlobals;

public class App extends Application {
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

    public static synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
