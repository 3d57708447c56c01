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
     * The Drive account is free; any other account type needs a licence.
     */
    public boolean isAccountTypeAvailable(String type) {
        return DriveAccount.ACCOUNT_TYPE.equals(type) || isLicensed();
    }
}
