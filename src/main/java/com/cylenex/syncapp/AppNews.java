/*
 * Fetches a JSON news record from the brand's news server at most once every 30 minutes and keeps
 * the latest result in a static field that any screen can read. checkAppNews checks the shared
 * timestamp, calls fetchAppNews, stores the parsed object (null on any failure) and posts an
 * update event. getAppNews returns whatever was stored. Gson fills the public fields by name from
 * the response body, so they must match the server's JSON keys. Both statics are read and written
 * under the class lock.
 */
package com.cylenex.syncapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.cylenex.autosync.app.BrandBase;
import com.cylenex.autosync.app.Events;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base32;
import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import tt.AppLog;
import tt.RemoteAccount;

@SuppressWarnings({"CanBeFinal"})
public class AppNews {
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

    // Builds the query from the app version, install id, SDK level and a pro flag. It then appends
    // p: the default account name (or "@" if there is none), a space and the saved unlock code,
    // Base32-encoded and lowercased. OkHttp's execute() is synchronous, so the caller's thread
    // blocks for the whole request.
    private static AppNews fetchAppNews(Context context) {
        AppInfo appInfo = AppInfo.getInstance(context);
        // the address comes from the installed brand
        String url = BrandBase.get().getNewsUrl() + "?v="+appInfo.versionName;
        url += "&vc="+appInfo.versionCode;
        url += "&i="+appInfo.installId;
        url += "&s="+appInfo.sdkVersion;
        if (appInfo.isPro()) {
            url += "&pl=1";
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        RemoteAccount cloudAccount = RemoteAccount.getDefaultAccount();
        String accountName = cloudAccount.getAccountName() != null ? cloudAccount.getAccountName() : "@";
        accountName += " ";
        String unlockCode = prefs.getString("PREF_UNLOCK_CODE", null);
        unlockCode = accountName + (unlockCode != null ? unlockCode : "");
        // US-ASCII is a standard charset, so this catch is not expected to run; if it did, the p
        // parameter would just be left out.
        try {
            url += "&p="+ new Base32().encodeAsString(unlockCode.getBytes("US-ASCII")).toLowerCase(Locale.US);
        }
        catch (UnsupportedEncodingException ign) {
        }

        AppNews appNews = null;
        try {
            AppLog.info("Fetching app news");
            OkHttpClient client = new OkHttpClient();
            Gson gson = new GsonBuilder().create();

            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            // A non-2xx reply is closed and yields null. Network and parse errors are caught below
            // and also yield null.
            if (response.isSuccessful())
                appNews = gson.fromJson(response.body().string(), AppNews.class);
            else
                response.close();
        }
        catch (Exception e) {
            AppLog.info("Fail to fetch app news");
        }

        return appNews;
    }

    public static void checkAppNews(Context context) {
        long now = System.currentTimeMillis();
        // The timestamp is set before fetching, so a failed fetch still waits the full interval. A
        // check at minute 0 blocks further fetches until minute 30, and a call at minute 20 does
        // nothing.
        if ((now - getLastCheck()) > CHECK_INTERVAL) {
            setLastCheck(now);
            // A failed fetch stores null, replacing any earlier news, and the update event is
            // posted in that case too.
            setAppNews(fetchAppNews(context));
            // the news line and the main screen show the fresh news
            EventBus.getDefault().post(new Events.AppNewsUpdated());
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

    public static synchronized AppNews getAppNews() {
        return lastAppNews;
    }

    @SuppressWarnings("unused")
    private static boolean isDropsyncProInstalled(Context context) {
        return isInstalled(context, "com.cylenex.dropsync.pro");
    }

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
