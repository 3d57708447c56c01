package com.cylenex.syncapp;

import android.app.Application;

import com.cylenex.util.AppState;

import tt.AppGlobals;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.setContext(this);

        // last: receivers and services drop their work until the app is ready
        AppState.setReady(true);
    }
}
