package com.cylenex.syncapp;

import android.content.Context;

import com.cylenex.autosync.app.BrandBase;

/** The brand a test installs while the app's own brand is not joined yet. */
class TestBrand extends BrandBase {
    static void install() {
        BrandBase.install(new TestBrand());
    }

    @Override public String getLogFileName() { return "drivesync.log"; }
    @Override public String getSupportEmail() { return "support@vendor.example"; }
    @Override public String getUserGuideUrl() { return "https://vendor.example/userguide/?app=drivesync"; }
    @Override public String getUpgradeUrl() { return "https://vendor.example/docs/upgrades/?app=drivesync"; }
    @Override public String getNewsUrl() { return "https://vendor.example/appnews/drivesync/app-news"; }
    @Override public String getSdcardLollipopUrl() { return "https://vendor.example/docs/sdcard-on-lollipop/"; }
    @Override public String getSdcardKitkatUrl() { return "https://vendor.example/docs/sdcard-on-kitkat/"; }
    @Override public String getBackupFolder() { return "DriveSync/backup"; }
    @Override public String getSettingsBackupFileName() { return "DriveSyncSettings.bkp"; }
    @Override public String getFilesFolderName() { return "DriveSyncFiles"; }
    @Override public Class getLoginActivity() { return null; }
    @Override protected boolean isBackupAllowed(Context context) { return false; }
    @Override protected boolean isAdvancedAllowed(Context context) { return false; }
    @Override protected boolean isPremiumAllowed(Context context) { return false; }
}
