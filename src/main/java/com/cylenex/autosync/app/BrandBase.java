/*
 * Holds the one brand of the build in a static field. Install stores it and get returns it.
 * Subclasses supply the names, addresses, folders, login screen and licence checks that other code
 * reads through get.
 */
package com.cylenex.autosync.app;

import android.content.Context;

/**
 * The brand of this build: names, addresses and licence rules. App installs the one brand at start.
 */
public abstract class BrandBase {
    private static BrandBase brand;

    /**
     * A later call replaces the brand. Until the first call, get answers null.
     */
    public static void install(BrandBase brandBase) {
        brand = brandBase;
    }

    public static BrandBase get() {
        return brand;
    }

    public abstract String getLogFileName();

    public abstract String getSupportEmail();

    public abstract String getUserGuideUrl();

    public abstract String getUpgradeUrl();

    public abstract String getNewsUrl();

    public abstract String getSdcardLollipopUrl();

    public abstract String getSdcardKitkatUrl();

    public abstract String getBackupFolder();

    public abstract String getSettingsBackupFileName();

    public abstract String getFilesFolderName();

    public abstract Class getLoginActivity();

    protected abstract boolean isBackupAllowed(Context context);

    protected abstract boolean isAdvancedAllowed(Context context);

    protected abstract boolean isPremiumAllowed(Context context);

    /**
     * Empty by default; a brand overrides it to add its own text.
     */
    public String getAdditionalInfo() {
        return "";
    }
}
