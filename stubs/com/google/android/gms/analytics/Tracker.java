// Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker): hits are only logged,
// nothing is sent.
package com.google.android.gms.analytics;

import java.util.Map;

import tt.AppLog;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        AppLog.debug("Analytics hit on {}: {}", screenName, params);
    }
}
