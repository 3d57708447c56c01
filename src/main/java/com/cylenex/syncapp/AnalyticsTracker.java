/*
 * Reports a screen view to both analytics services when an activity resumes, and logs named steps
 * as Flurry events.
 */
package com.cylenex.syncapp;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Front of the analytics services (Flurry events, Google Analytics screen views).
 */
public class AnalyticsTracker {
    public static void trackResume(Activity activity) {
        Tracker tracker = App.getTracker();
        // The screen is named by the activity's simple class name, e.g. MainActivity.
        tracker.setScreenName(activity.getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        FlurryAgent.onPageView();
    }

    public static void trackStep(Context context, String step) {
        FlurryAgent.logEvent(step);
    }
}
