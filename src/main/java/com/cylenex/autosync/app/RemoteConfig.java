package com.cylenex.autosync.app;

/**
 * Values the app would get from Firebase Remote Config. There is no remote configuration in this
 * build, so getInstance() answers null and the callers keep their stored values.
 */
public class RemoteConfig {
    public long secondsBetweenAds;

    public static RemoteConfig getInstance() {
        return null;
    }
}
