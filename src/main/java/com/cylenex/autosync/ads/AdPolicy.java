package com.cylenex.autosync.ads;

import com.cylenex.drivesync.R;
import com.cylenex.syncapp.AppInfo;
import com.google.android.gms.ads.AdRequest;

import tt.AppGlobals;

/**
 * Whether ads may be requested and shown: only for users who have not bought ad removal, and only
 * when an ad unit is configured.
 */
public class AdPolicy {
    private static final AdPolicy instance = new AdPolicy();

    private long lastAdShown;

    public static AdPolicy getInstance() {
        return instance;
    }

    public boolean canLoadAds() {
        return AppInfo.getInstance().shouldShowAds()
                && !AppGlobals.getContext().getString(R.string.admob_app_open_id).trim().isEmpty();
    }

    public boolean canShowAds() {
        return canLoadAds();
    }

    public synchronized void setLastAdShown(long timestamp) {
        lastAdShown = timestamp;
    }

    public AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }
}
