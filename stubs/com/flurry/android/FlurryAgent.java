// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): sessions, page views and events are only
// logged; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;

import tt.AppLog;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        AppLog.debug("Flurry session started");
    }

    public static void onEndSession(Context context) {
        AppLog.debug("Flurry session ended");
    }

    public static void onPageView() {
        AppLog.debug("Flurry page view");
    }

    public static void logEvent(String eventId) {
        AppLog.debug("Flurry event {}", eventId);
    }
}
