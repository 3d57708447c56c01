package com.cylenex.syncapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import c.t.t.ps;
import c.t.t.pu;
import c.t.t.tg;
import c.t.t.tj;
import c.t.t.tl;
import c.t.t.xc;

import com.cylenex.drive.CloudAccount;
import com.cylenex.util.ByteEncoder;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Field names must match the JSON keys of the news response, because gson fills them by name.
 */
@SuppressWarnings({"CanBeFinal"})
public class AppNews {
    // 30 minutes. This is the minimum gap between fetches. lastCheck is static, so the gap is
    // shared by every caller in the process.
    private static final long CHECK_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 30;
    private static AppNews lastAppNews;
    private static long lastCheck;

    public int versionCode;
    public String versionName;
    public String message;
    public boolean messageClickable;
    public String nukeIt;
    public String nukeId;
    public String unlockCode;
    public String unlockCodeValidity;
    public String oneSyncMessage;
    public long showAfter;
    public long showUntil;
    public boolean onlyLiteVersion;
    public boolean onlyIfDropsyncProInstalled;
    public boolean canShowAds;
    public boolean interstitialAd;
    public long minTimeBetweenInterstitialAds;
    public String boxSyncMessage;

    // Returns null on any failure: a non-success response, a parse error or a network error.
    private static AppNews fetchAppNews(Context context) {
        AppInfo appInfo = AppInfo.get(context);
        String url = "https://app.example/drivesync/app-news?v="+appInfo.versionName;
        url += "&vc="+appInfo.versionCode;
        url += "&i="+appInfo.installId;
        url += "&s="+appInfo.sdkVersion;
        if (appInfo.isPro()) {
            url += "&pl=1";
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        CloudAccount cloudAccount = CloudAccount.get(context);
        // A missing account name becomes "@". A space always follows it, so with no account and no
        // code the value is "@ " rather than empty.
        String accountName = cloudAccount.accountName != null ? cloudAccount.accountName : "@";
        accountName += " ";
        String unlockCode = prefs.getString("PREF_UNLOCK_CODE", null);
        unlockCode = accountName + (unlockCode != null ? unlockCode : "");
        // If US-ASCII encoding is unavailable, the "p" parameter is simply left off the URL.
        try {
            url += "&p="+ ByteEncoder.encode(unlockCode.getBytes("US-ASCII")).toLowerCase(Locale.US);
        }
        catch (UnsupportedEncodingException ign) {
        }

        AppNews appNews = null;
        try {
            xc.b("Fetching app news");
            tg client = new tg();
            ps gson = new pu().a();

            tl response = client.a(new tj().a(url).a()).a();
            // Only a successful response is parsed. Any other response leaves appNews null.
            if (response.d())
                appNews = gson.a(response.g().e(), AppNews.class);
        }
        catch (Exception e) {
            xc.b("Fail to fetch app news");
        }

        return appNews;
    }

    static void checkAppNews(Context context) {
        long now = System.currentTimeMillis();
        // lastCheck is set before the fetch, so a failed fetch still waits the full interval
        // before retrying. Its null result also replaces any news stored earlier.
        if ((now - getLastCheck()) > CHECK_INTERVAL) {
            setLastCheck(now);
            setAppNews(fetchAppNews(context));
        }
    }

    private static void setLastCheck(long t) {
        synchronized (AppNews.class) {
            lastCheck = t;
        }
    }

    private static synchronized long getLastCheck() {
        return lastCheck;
    }

    private static void setAppNews(AppNews appNews) {
        synchronized (AppNews.class) {
            lastAppNews = appNews;
        }
    }

    static synchronized AppNews getAppNews() {
        return lastAppNews;
    }

    @SuppressWarnings("unused")
    private static boolean isDropsyncProInstalled(Context context) {
        return isInstalled(context, "com.cylenex.dropsync.pro");
    }

    // Only NameNotFoundException is caught. That case means the package is not installed.
    private static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
