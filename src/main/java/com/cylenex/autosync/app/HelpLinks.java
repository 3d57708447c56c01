/*
 * Looks up help, upgrade and news addresses in the brand held by BrandBase. It opens the news page
 * or the pro version screen from an activity.
 */
package com.cylenex.autosync.app;

import android.app.Activity;
import android.content.Intent;

import com.cylenex.syncapp.ProVersionActivity;

/**
 * Help addresses of the installed brand, and the way to the pro version.
 */
public class HelpLinks {
    /**
     * BrandBase.get() is null until a brand is installed, so these calls need that done first.
     */
    public static String getUserGuideUrl() {
        return BrandBase.get().getUserGuideUrl();
    }

    public static String getOnlineHelpUrl() {
        // The online help address is the brand's SD-card page for Lollipop.
        return BrandBase.get().getSdcardLollipopUrl();
    }

    public static String upgradesPageUrl() {
        return BrandBase.get().getUpgradeUrl();
    }

    public static void openNewsLink(Activity activity) {
        // If no app can open the link, openUrl logs it and does nothing more.
        RateAppHelper.openUrl(activity, BrandBase.get().getNewsUrl());
    }

    public static void openProVersion(Activity activity) {
        activity.startActivity(new Intent(activity, ProVersionActivity.class));
    }
}
