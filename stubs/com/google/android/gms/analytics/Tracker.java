// Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker): hits are kept in memory
// instead of being sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        sentHits.add(hit);
    }

    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}
