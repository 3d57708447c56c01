package com.cylenex.autosync.app;

import com.cylenex.drive.DriveAccount;
import com.cylenex.syncapp.SyncActivityConfig;

import tt.AppGlobals;

/**
 * The one licence answer of the app. It comes from the billing helper.
 */
public class LicenseManager {
    private static final LicenseManager instance = new LicenseManager();

    public static LicenseManager getInstance() {
        return instance;
    }

    public boolean isLicensed() {
        return SyncActivityConfig.isPurchaseUnlocked(AppGlobals.getContext());
    }

    /**
     * True when the ultimate version was bought.
     */
    public boolean isUltimate() {
        return SyncActivityConfig.isPremiumUnlocked(AppGlobals.getContext());
    }

    /**
     * True when ad removal was bought; every paid version includes it.
     */
    public boolean isNoAds() {
        return SyncActivityConfig.isNoAdsUnlocked(AppGlobals.getContext()) || isLicensed();
    }

    /**
     * The Drive account is free; any other account type needs a licence.
     */
    public boolean isAccountTypeAvailable(String type) {
        return DriveAccount.ACCOUNT_TYPE.equals(type) || isLicensed();
    }
}
