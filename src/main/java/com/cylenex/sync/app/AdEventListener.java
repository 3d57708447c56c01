/*
 * Writes a debug log line when an ad loads or fails to load, tagged so each ad's events can be
 * told apart.
 */
package com.cylenex.sync.app;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

import tt.AppLog;

/**
 * Logs what happens to an ad, named by its tag.
 */
public class AdEventListener extends AdListener {
    private final String tag;

    public AdEventListener(Context context, String tag) {
        this.tag = tag;
    }

    @Override
    public void onAdLoaded() {
        AppLog.debug("Ad {} loaded", tag);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The error code is logged as the raw integer the ads library passes.
        AppLog.debug("Ad {} failed to load: {}", tag, errorCode);
    }
}
