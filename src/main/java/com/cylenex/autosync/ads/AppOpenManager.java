/*
 * Loads and shows one app-open ad each time the whole app returns to the foreground. Loading waits
 * until at least four days have passed since the first sync, and showing waits until a configured
 * number of seconds has passed since the last showing. Both also require a non-empty ad unit id
 * and approval from the ad policy. The process lifecycle observer triggers onStart, the activity
 * callbacks track the activity the ad is shown over, and the load and full-screen callbacks refill
 * the single cached ad. The spacing and the last-show time are kept in the "app_open_ads"
 * preferences, so they survive restarts.
 */
package com.cylenex.autosync.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.cylenex.autosync.app.RemoteConfig;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.syncapp.AnalyticsTracker;
import com.cylenex.syncapp.App;

import java.util.concurrent.TimeUnit;

import tt.AppGlobals;
import tt.AppLog;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Static, so it is shared by every instance; it is set only when the ad reports it is on
     * screen and cleared on dismissal, which stops a second show over it.
     */
    private static boolean adShowing = false;

    private final App syncApp;
    private Activity currentActivity;
    /**
     * Holds at most one ad; null means nothing is cached.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Load time in epoch milliseconds, used by isAdExpired.
     */
    private long loadedTime = 0;

    /**
     * Callbacks are registered before the first load attempt, and loadAd returns quietly if the
     * app is not yet eligible.
     */
    public AppOpenManager(App syncApp) {
        this.syncApp = syncApp;
        this.syncApp.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        loadAd();
    }

    /**
     * Gates loading, while isAdDue gates showing. For example, a first sync one day ago gives
     * elapsed under four days, so the result is false and no ad is requested.
     */
    private boolean isEligibleForAd() {
        String adUnitId = syncApp.getString(R.string.admob_app_open_id).trim();
        if (adUnitId.isEmpty()) return false;

        long secondsBetweenAds = getSecondsBetweenAds();
        if (secondsBetweenAds <= 0) return false;

        long firstSyncTime = AppSettings.getInstance().getFirstSyncTime();
        if (firstSyncTime <= 0) return false;

        long elapsed = System.currentTimeMillis() - firstSyncTime;
        if (elapsed < TimeUnit.DAYS.toMillis(4)) return false;

        return AdPolicy.getInstance().canLoadAds();
    }

    private long getLastShowTimestamp() {
        SharedPreferences prefs = AppGlobals.getContext().getSharedPreferences("app_open_ads", Context.MODE_PRIVATE);
        return prefs.getLong("last_show_timestamp", 0);
    }

    /**
     * The remote value wins and is saved whenever it differs from the stored one. Without
     * RemoteConfig the stored value is used, and the default -1 disables ads because callers
     * reject values of zero or less.
     */
    private long getSecondsBetweenAds() {
        SharedPreferences prefs = AppGlobals.getContext().getSharedPreferences("app_open_ads", Context.MODE_PRIVATE);
        long secondsBetweenAds = prefs.getLong("seconds_between_ads", -1);

        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        if (remoteConfig != null) {
         long remoteSecondsBetweenAds = remoteConfig.secondsBetweenAds;
         if (remoteSecondsBetweenAds != secondsBetweenAds) {
            prefs.edit().putLong("seconds_between_ads", remoteSecondsBetweenAds).apply();
            secondsBetweenAds = remoteSecondsBetweenAds;
         }
        }
      return secondsBetweenAds;
    }

    private boolean isAdLoaded() {
        return appOpenAd != null;
    }

    /**
     * Four hours is the limit; for example, an ad loaded five hours ago counts as expired and is
     * not shown.
     */
    private boolean isAdExpired() {
        return System.currentTimeMillis() - loadedTime > TimeUnit.HOURS.toMillis(4);
    }

    /**
     * Records the time both locally and in AdPolicy, so the policy sees the same last-show time.
     */
    private void markAdShown(long timestamp) {
        SharedPreferences prefs = AppGlobals.getContext().getSharedPreferences("app_open_ads", Context.MODE_PRIVATE);
        prefs.edit().putLong("last_show_timestamp", timestamp).apply();
        AdPolicy.getInstance().setLastAdShown(timestamp);
    }

    private boolean isAdDue() {
        String adUnitId = syncApp.getString(R.string.admob_app_open_id).trim();
        if (adUnitId.isEmpty()) return false;
        if (!AdPolicy.getInstance().canShowAds()) return false;
        long secondsBetweenAds = getSecondsBetweenAds();
        if (secondsBetweenAds <= 0) return false;
        long lastShowTimestamp = getLastShowTimestamp();
        long elapsed = System.currentTimeMillis() - lastShowTimestamp;
        // Seconds are converted to milliseconds, so 3600 becomes 3,600,000 ms. With no stored last
        // show (0), elapsed is the whole epoch time, so the first foregrounding is due.
        return elapsed > secondsBetweenAds * 1000;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // ON_START from ProcessLifecycleOwner fires when the app as a whole comes to the
        // foreground, not for every activity switch.
        if (!isAdDue()) return;
        showAd();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Keeps the most recently visible activity as the target for show.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drops the reference so a destroyed activity is not used to show the ad.
        currentActivity = null;
    }

    public void loadAd() {
        if (!isEligibleForAd()) return;

        String adUnitId = syncApp.getString(R.string.admob_app_open_id).trim();
        if (adUnitId.isEmpty()) return;

        // Keeps a fresh cached ad; an expired one falls through and is replaced.
        if (isAdLoaded() && !isAdExpired()) return;

        AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                // This stamp starts the four-hour expiry window.
                loadedTime = System.currentTimeMillis();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                AppLog.error("Cannot load open app ad: {}", loadAdError);
            }
        };

        AdRequest request = AdPolicy.getInstance().createAdRequest();
        AppOpenAd.load(syncApp, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public void showAd() {
        // If an ad is already on screen, the call returns without logging; otherwise the missing
        // or stale cause is logged and tracked. Either way it tries to load, so a later start has
        // an ad.
        if (adShowing || !isAdLoaded() || isAdExpired()) {
            if (!adShowing) {
                if (!isAdLoaded()) {
                    AppLog.error("AppOpenManager: open-app-ad-wanted-but-no-ad");
                    AnalyticsTracker.trackStep(AppGlobals.getContext(), "open-app-ad-wanted-but-no-ad");
                } else if (isAdExpired()) {
                    AppLog.error("AppOpenManager: open-app-ad-wanted-but-too-old");
                    AnalyticsTracker.trackStep(AppGlobals.getContext(), "open-app-ad-wanted-but-too-old");
                }
            }
            loadAd();
            return;
        }

        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing the cache lets loadAd fetch a new ad instead of treating the shown one
                // as still usable.
                appOpenAd = null;
                adShowing = false;
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                AppLog.error("AppOpenManager: cannot show open app ad: {}", adError);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                adShowing = true;
            }
        };

        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        appOpenAd.show(currentActivity);
        // The time is recorded as soon as show is called, before onAdShowedFullScreenContent
        // arrives.
        markAdShown(System.currentTimeMillis());
        AppLog.error("AppOpenManager: open-app-ad-show");
        AnalyticsTracker.trackStep(AppGlobals.getContext(), "open-app-ad-show");
    }
}
