package com.cylenex.autosync.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import tt.AppGlobals;
import tt.AppLog;

public class RateAppHelper {
    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    public static void openRateApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * The store page is also where the app is updated.
     */
    public static void openUpdatePage(Activity activity) {
        openRateApp(activity);
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            AppGlobals.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            AppLog.warn("No app to open {}", url, e);
        }
    }
}
