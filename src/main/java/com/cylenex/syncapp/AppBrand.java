/*
 * Supplies the app's branding and licence answers to the shared HelpLinks base: fixed names for
 * the log, backup and sync folders, help and news addresses, the analytics ID and the login
 * activity, plus three licence checks. Every licence check goes through one lazily created
 * LicenseGate. The gate reads purchase state from SyncActivityConfig. For the code unlock, it also
 * compares a stored preference against a regular expression decoded once when the class loads.
 */
package com.cylenex.syncapp;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cylenex.drive.DriveLoginActivity;
import com.cylenex.sync.app.HelpLinks;
import com.cylenex.util.TextCodec;

import java.io.UnsupportedEncodingException;

public class AppBrand extends HelpLinks {
    private static String unlockCodePattern = "";
    static {
        try {
            // Decoded into the unlock regular expression once, at class load; if the charset is
            // rejected, the field keeps its initial value.
            unlockCodePattern = new String(TextCodec.decode("lrjxwnd5mvofg6ztpu"), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
        }
    }

    @Override
    protected boolean hasBaseLicense(Context context) {
        // The base licence here means only that the device has remote drive access; no purchase is
        // checked.
        return LicenseGate.getInstance(context).hasDriveAccess();
    }

    @Override
    protected boolean hasAnyLicense(Context context) {
        // True when either a purchase or code unlock is present, or premium is unlocked; both
        // calls reach the same singleton.
        return LicenseGate.getInstance(context).isUnlockedByCode() ||
                LicenseGate.getInstance(context).isPremiumUnlocked();
    }

    @Override
    protected boolean hasPremiumLicense(Context context) {
        return LicenseGate.getInstance(context).isPremiumUnlocked();
    }

    /**
     * Keeps only the application context, so the cached singleton never holds on to an Activity
     * after that Activity is destroyed.
     */
    private static class LicenseGate {
        private static LicenseGate instance;
        private Context appContext;

        private LicenseGate(Context context) {
            appContext = context.getApplicationContext();
        }

        static LicenseGate getInstance(Context context) {
            // Locking on the class makes the null check and the creation one step, so concurrent
            // first callers still share one instance; the context passed on any later call is
            // ignored.
            synchronized (LicenseGate.class) {
                if (instance == null) {
                    instance = new LicenseGate(context);
                }
                return instance;
            }
        }

        boolean hasDriveAccess() {
            return SyncActivityConfig.hasDriveAccess(appContext);
        }

        boolean isUnlockedByCode() {
            // A purchase unlock answers first, without reading preferences.
            if (SyncActivityConfig.isPurchaseUnlocked(appContext)) {
                return true;
            }

            String unlockCode = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString("PREF_UNLOCK_CODE", null);
            // String.matches needs the whole stored code to fit the pattern, not just part of it;
            // a missing preference gives false.
            return unlockCode != null && unlockCode.matches(unlockCodePattern);
        }

        boolean isPremiumUnlocked() {
            return SyncActivityConfig.isPremiumUnlocked(appContext);
        }
    }

    @Override
    public String logFileName() {
        return "drivesync.log";
    }

    @Override
    public String supportEmail() {
        return "support@vendor.example";
    }

    @Override
    public String userGuideUrl() {
        return "https://vendor.example/userguide/?app=drivesync";
    }

    @Override
    public String upgradesUrl() {
        return "https://vendor.example/docs/upgrades/?app=drivesync";
    }

    @Override
    public String extSdCardUrl() {
        return "http://sync-app.example/kkextsd";
    }

    @Override
    public String sdCardOnLollipopUrl() {
        return "https://vendor.example/docs/sdcard-on-lollipop/";
    }

    @Override
    public String newsUrl() {
        return "https://vendor.example/appnews/drivesync/app-news";
    }

    @Override
    public String backupFolderName() {
        return "DriveSync/backup";
    }

    @Override
    public String settingsBackupFileName() {
        return "DriveSyncSettings.bkp";
    }

    @Override
    public String syncFolderName() {
        return "DriveSyncFiles";
    }

    @Override
    public String analyticsTrackingId() {
        return "YOUR_ANALYTICS_TRACKING_ID";
    }

    @Override
    public Class loginActivityClass() {
        return DriveLoginActivity.class;
    }

}
