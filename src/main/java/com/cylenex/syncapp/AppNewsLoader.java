package com.cylenex.syncapp;

import android.app.Activity;
import android.content.Context;

/**
 * Loads the app news for the main screen. AppNews fetches at most once per check interval and announces a fresh
 * result with Events.AppNewsUpdated, which the status tab shows.
 */
class AppNewsLoader {
    private final Context context;

    AppNewsLoader(Activity activity) {
        context = activity.getApplicationContext();
    }

    void update() {
        // the fetch is network I/O, which must not run on the main thread
        new Thread(() -> AppNews.checkAppNews(context)).start();
    }
}
