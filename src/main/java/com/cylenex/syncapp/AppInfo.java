package com.cylenex.syncapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cylenex.autosync.app.LicenseManager;
import com.cylenex.drivesync.R;

import java.util.UUID;

import tt.AppGlobals;

public class AppInfo {
    private static final String PREF_INSTALL_ID = "PREF_INSTALL_ID";

    private static AppInfo instance;

    private final Context context;
    /**
     * Made once per installation and kept in the preferences. The sync item database's install key
     * is derived from it.
     */
    public final String installId;
    public final String versionName;
    public final int versionCode;
    public final int sdkVersion = Build.VERSION.SDK_INT;

    private AppInfo(Context context) {
        this.context = context;
        SharedPreferences prefs = AppGlobals.prefs();
        String id = prefs.getString(PREF_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_INSTALL_ID, id).apply();
        }
        installId = id;

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        versionName = info != null ? info.versionName : null;
        versionCode = info != null ? info.versionCode : 0;
    }

    public static synchronized AppInfo getInstance() {
        // A new application context (a new process) reads its own preferences.
        if (instance == null || instance.context != AppGlobals.getContext())
            instance = new AppInfo(AppGlobals.getContext());
        return instance;
    }

    public static AppInfo getInstance(Context context) {
        return getInstance();
    }

    public boolean isPro() {
        return LicenseManager.getInstance().isLicensed();
    }

    public String getAppName() {
        return context.getString(R.string.app_name);
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isFolderPickerGuideSeen() {
        return AppGlobals.prefs().getBoolean("PREF_FOLDER_PICKER_GUIDE_SEEN", false);
    }

    /**
     * The analytics dimension of the installation: which version it runs.
     */
    public static String getAnalyticsDimension(Context context) {
        return getInstance().isPro() ? "pro" : "free";
    }

    /**
     * No ads once ad removal (or any paid version) was bought.
     */
    public boolean shouldShowAds() {
        return !LicenseManager.getInstance().isNoAds();
    }
}
