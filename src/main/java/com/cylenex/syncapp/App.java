package com.cylenex.syncapp;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.cylenex.sync.ServiceLauncher;
import com.cylenex.util.AppState;

import tt.AppGlobals;

/**
 * WorkManager is initialised on demand with the configuration given here (its own initializer is
 * a library manifest entry, which the build does not merge).
 */
public class App extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.setContext(this);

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
}
