/*
 * Tracks whether any of the app's activities is started by counting start and stop callbacks; all
 * other lifecycle callbacks do nothing.
 */
package com.cylenex.sync.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities; App registers it. The app is visible while one is started.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Static so isAppVisible works without the instance; when one activity starts before another
     * stops, the count briefly reaches 2 and never drops to 0.
     */
    private static int startedCount;

    public static boolean isAppVisible() {
        return startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
