/*
 * Stand-in for Crashlytics crash reporting: reported exceptions only go to the app's log.
 */
package com.crashlytics.android;

import tt.AppLog;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        AppLog.error("Crashlytics: {}", throwable.toString(), throwable);
    }
}
