package com.cylenex.util;

/**
 * Set once App.onCreate has finished, so receivers and services know the app is initialised.
 */
public class AppState {
    private static volatile boolean ready;

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean ready) {
        AppState.ready = ready;
    }
}
