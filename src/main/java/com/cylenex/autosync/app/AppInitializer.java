package com.cylenex.autosync.app;

import android.content.Context;

import tt.AppGlobals;
import tt.AppLog;

/**
 * Receivers and services call this first: they may be the first component to run in a fresh
 * process. The Application object has been created by then, so only its being set up is checked.
 */
public class AppInitializer {
    private static boolean initialized;

    public static synchronized void initialize(Context context) {
        if (initialized)
            return;
        initialized = true;
        AppLog.debug("AppInitializer.initialize: {}", AppGlobals.getContext() != null ? "ready" : context);
    }
}
