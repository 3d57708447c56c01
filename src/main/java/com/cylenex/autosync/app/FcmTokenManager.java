package com.cylenex.autosync.app;

import tt.AppGlobals;
import tt.AppLog;

/**
 * Keeps the push token Firebase issued. No push server is known to the app, so a refresh only
 * logs whether a token is held.
 */
public class FcmTokenManager {
    private static final String PREF_FCM_TOKEN = "PREF_FCM_TOKEN";

    public static void setToken(String token) {
        AppGlobals.prefs().edit().putString(PREF_FCM_TOKEN, token).apply();
    }

    public static void refresh() {
        String token = AppGlobals.prefs().getString(PREF_FCM_TOKEN, null);
        // The token is a credential, so only whether one is held is logged.
        AppLog.info("FcmTokenManager.refresh: token {}", token != null ? "(received)" : null);
    }
}
