/*
 * Supplies a branded variant's file names, folder names, help links and login screen on top of
 * BrandBase, and decides which feature tiers are enabled. The three permission hooks delegate to a
 * lazily created singleton, UnlockState. It first asks LicenseManager and otherwise falls back to
 * an unlock code kept in the default shared preferences. A stored code must match a pattern that
 * the static initializer decodes once, and the trial check adds fixed prefix and suffix tests on
 * top of that match.
 */
package com.cylenex.autosync.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cylenex.drive.DriveLoginActivity;
import com.cylenex.util.TextCodec;

import java.io.UnsupportedEncodingException;

import tt.AppGlobals;

public class AppBrand extends BrandBase {

    // Regular expression that a stored unlock code must match
    private static String unlockCodePattern = "";
    static {
        // If decoding or the charset conversion throws, the exception is swallowed and the field
        // keeps the value assigned above.
        try { unlockCodePattern = new String(TextCodec.decode("lrjxwnd5mvofg6ztpu"), "US-ASCII"); } catch (UnsupportedEncodingException e) { }
    }

    @Override
    public String getLogFileName() {
        return "drivesync.log";
    }

    @Override
    public String getSupportEmail() {
        return "support@vendor.example";
    }

    @Override
    public String getUserGuideUrl() {
        return "https://vendor.example/userguide/?app=drivesync";
    }

    @Override
    public String getUpgradeUrl() {
        return "https://vendor.example/docs/upgrades/?app=drivesync";
    }

    @Override
    public String getNewsUrl() {
        return "https://vendor.example/appnews/drivesync/app-news";
    }

    @Override
    public String getSdcardLollipopUrl() {
        return "https://vendor.example/docs/sdcard-on-lollipop/";
    }

    @Override
    public String getSdcardKitkatUrl() {
        return "https://vendor.example/docs/sdcard-on-kitkat/";
    }

    @Override
    public String getBackupFolder() {
        return "DriveSync/backup";
    }

    @Override
    public String getSettingsBackupFileName() {
        return "DriveSyncSettings.bkp";
    }

    @Override
    public String getFilesFolderName() {
        return "DriveSyncFiles";
    }

    @Override
    public String getAdditionalInfo() {
        return "";
    }

    @Override
    protected boolean isBackupAllowed(Context context) {
        // Either a purchase-level or a trial-level result enables backup, so a trial code alone is
        // enough.
        return UnlockState.getInstance().isUnlockCodeValid() || UnlockState.getInstance().isTrialCodeValid();
    }

    @Override
    protected boolean isAdvancedAllowed(Context context) {
        // Advanced features depend only on the license manager's answer, never on a stored code.
        return UnlockState.getInstance().isUnlocked();
    }

    @Override
    protected boolean isPremiumAllowed(Context context) {
        // Premium follows the trial check alone; on the stored-code path every code passing it
        // also passes isUnlockCodeValid, since both require the same pattern match.
        return UnlockState.getInstance().isTrialCodeValid();
    }

    @Override
    public Class getLoginActivity() {
        return DriveLoginActivity.class;
    }

    private static class UnlockState {
        @SuppressLint("StaticFieldLeak")
        private static UnlockState instance;
        /**
         * Application context taken from AppGlobals at construction and used only to reach the
         * default shared preferences.
         */
        private Context appContext;

        private UnlockState() {
            appContext = AppGlobals.getContext();
        }

        static UnlockState getInstance() {
            UnlockState result;
            // Creation and read both happen under the class lock, so concurrent first callers
            // share one instance.
            synchronized (UnlockState.class) {
                if (instance == null) instance = new UnlockState();
                result = instance;
            }
            return result;
        }

        boolean isUnlocked() {
            return LicenseManager.getInstance().isLicensed();
        }

        boolean isUnlockCodeValid() {
            // A purchase reported by LicenseManager returns at once; otherwise a missing
            // preference yields false.
            if (LicenseManager.getInstance().isPurchased()) return true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            String unlockCode = prefs.getString("PREF_UNLOCK_CODE", null);
            if (unlockCode == null) return false;
            // String.matches needs the whole stored code to match the pattern, not just a part of
            // it.
            if (!unlockCode.matches(unlockCodePattern)) return false;
            return true;
        }

        boolean isTrialCodeValid() {
            if (LicenseManager.getInstance().isTrial()) return true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            String unlockCode = prefs.getString("PREF_UNLOCK_CODE", null);
            if (unlockCode == null) return false;
            if (!unlockCode.matches(unlockCodePattern)) return false;
            // For example, a code that matches the pattern and starts with "ma" and ends with "u"
            // passes, while the same code starting with "mb" fails here.
            if (!unlockCode.startsWith("ma")) return false;
            if (!unlockCode.endsWith("u")) return false;
            return true;
        }
    }
}
