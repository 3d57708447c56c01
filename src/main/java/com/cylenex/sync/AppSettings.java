package com.cylenex.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.cylenex.autosync.sync.PathMatcher;
import com.cylenex.autosync.sync.SyncPair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tt.AppGlobals;

/**
 * The global settings, read from the default preferences on every call.
 */
public class AppSettings {
    private static final String PREF_AUTOSYNC_ENABLED = "PREF_AUTOSYNC_ENABLED";
    private static final String PREF_EXCLUDE_PATTERNS = "PREF_EXCLUDE_PATTERNS";
    private static final String PREF_UPLOAD_MAX_FILE_SIZE = "PREF_UPLOAD_MAX_FILE_SIZE";
    private static final String PREF_UPLOAD_SKIP_HIDDEN = "PREF_UPLOAD_SKIP_HIDDEN";
    private static final String PREF_HIDE_FILE_EXCLUSIONS = "PREF_HIDE_FILE_EXCLUSIONS";
    private static final String PREF_LAST_SCAN_TIME = "PREF_LAST_SCAN_TIME";
    private static final String PREF_FIRST_SYNC_TIME = "PREF_FIRST_SYNC_TIME";
    private static final String PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED = "PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED";
    private static final String PREF_LOCAL_FS_MONITOR_FOREGROUND = "PREF_LOCAL_FS_MONITOR_FOREGROUND";
    private static final String PREF_UI_THEME = "PREF_UI_THEME";
    private static final String PREF_SD_CARD_PATH = "PREF_SD_CARD_PATH";
    private static final String PREF_SD_CARD_URI = "PREF_SD_CARD_URI";

    private static final AppSettings instance = new AppSettings();

    // the power state as the battery broadcasts last reported it
    private volatile boolean powerConnected = true;
    private volatile int batteryLevel = 100;

    public static AppSettings getInstance() {
        return instance;
    }

    public boolean isAutosyncEnabled() {
        return AppGlobals.prefs().getBoolean(PREF_AUTOSYNC_ENABLED, false);
    }

    public void setAutosyncEnabled(boolean enabled) {
        AppGlobals.prefs().edit().putBoolean(PREF_AUTOSYNC_ENABLED, enabled).apply();
    }

    public boolean isInstantUploadEnabled() {
        return AppGlobals.prefs().getBoolean(PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED, false);
    }

    public boolean isLocalFsMonitorForeground() {
        return AppGlobals.prefs().getBoolean(PREF_LOCAL_FS_MONITOR_FOREGROUND, false);
    }

    /**
     * Reading the Wi-Fi name needs location access; it is needed only when an enabled pair limits
     * autosync to listed Wi-Fi networks.
     */
    public boolean needsWifiNameAccess() {
        for (SyncPair pair : SyncPair.getSyncPairs()) {
            if (pair.isEnabled() && pair.getAutosyncWifiAllowlist().length > 0)
                return true;
        }
        return false;
    }

    /**
     * No setting turns the charger and battery checks off in this version.
     */
    public boolean isPowerSourceCheckEnabled() {
        return true;
    }

    public boolean isPowerConnected() {
        return powerConnected;
    }

    public void setPowerConnected(boolean connected) {
        powerConnected = connected;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    /**
     * False for the sync's own temporary files and for paths the global exclude patterns match.
     */
    public boolean isIncluded(File file) {
        return !shouldAlwaysIgnore(file.getPath()) && !shouldIgnore(file.getPath());
    }

    public boolean isHideFileExclusions() {
        return AppGlobals.prefs().getBoolean(PREF_HIDE_FILE_EXCLUSIONS, false);
    }

    public void setHideFileExclusions(boolean hide) {
        AppGlobals.prefs().edit().putBoolean(PREF_HIDE_FILE_EXCLUSIONS, hide).apply();
    }

    /**
     * False while the device has no network connection, so autosync has to wait.
     */
    public boolean isNetworkAllowed() {
        ConnectivityManager cm = (ConnectivityManager) AppGlobals.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * When the first sync of this installation started; 0 before it.
     */
    public long getFirstSyncTime() {
        return AppGlobals.prefs().getLong(PREF_FIRST_SYNC_TIME, 0);
    }

    public void setFirstSyncTime(long time) {
        AppGlobals.prefs().edit().putLong(PREF_FIRST_SYNC_TIME, time).apply();
    }

    /**
     * No setting turns the Facebook ads off in this version.
     */
    public boolean isFacebookAdAllowed() {
        return true;
    }

    public long getLastScanTime() {
        return AppGlobals.prefs().getLong(PREF_LAST_SCAN_TIME, 0);
    }

    public void setLastScanTime(long lastScanTime) {
        AppGlobals.prefs().edit().putLong(PREF_LAST_SCAN_TIME, lastScanTime).apply();
    }

    public int downloadThreadCount() {
        return 3;
    }

    public int uploadThreadCount() {
        return 3;
    }

    public boolean getExcludeHiddenFilesDefault() {
        return AppGlobals.prefs().getBoolean(PREF_UPLOAD_SKIP_HIDDEN, true);
    }

    /**
     * Empty: autosync may use any Wi-Fi network.
     */
    public String[] getDefaultWifiAllowlist() {
        return new String[0];
    }

    /**
     * In bytes; 0 means no limit. The preference is a list choice, so it is stored as a string.
     */
    public long getDefaultUploadLimitWifi() {
        return Long.parseLong(AppGlobals.prefs().getString(PREF_UPLOAD_MAX_FILE_SIZE, "0"));
    }

    public long getDefaultUploadLimit3g() {
        return getDefaultUploadLimitWifi();
    }

    /**
     * There is no global download limit.
     */
    public long getDefaultDownloadLimitWifi() {
        return 0;
    }

    public long getDefaultDownloadLimit3g() {
        return 0;
    }

    /**
     * The sync's own temporary files (".#name.tmp" downloads, ".#tst" write tests), whatever the
     * settings.
     */
    public boolean shouldAlwaysIgnore(String path) {
        return new File(path).getName().startsWith(".#");
    }

    /**
     * Matches the global exclude patterns (one per line) against the name and against the whole
     * path. For example, "*.tmp" excludes "/sdcard/Sync/x.tmp".
     */
    public boolean shouldIgnore(String path) {
        String name = new File(path).getName();
        for (String pattern : AppGlobals.prefs().getString(PREF_EXCLUDE_PATTERNS, "").split("\n")) {
            pattern = pattern.trim();
            if (!TextUtils.isEmpty(pattern) && (PathMatcher.matches(pattern, name) || PathMatcher.matches(pattern, path)))
                return true;
        }
        return false;
    }

    /**
     * The theme chosen in the settings (PREF_UI_THEME holds the constant's name).
     */
    public ThemeType getThemeType() {
        return ThemeType.DARK_THEME.name().equals(AppGlobals.prefs().getString(PREF_UI_THEME, null))
                ? ThemeType.DARK_THEME : ThemeType.LIGHT_THEME;
    }

    /**
     * The global exclude patterns, as a list the caller may change and hand back to setExcludePatterns.
     */
    public List<String> getExcludePatterns() {
        List<String> patterns = new ArrayList<>();
        for (String pattern : AppGlobals.prefs().getString(PREF_EXCLUDE_PATTERNS, "").split("\n")) {
            if (!TextUtils.isEmpty(pattern)) patterns.add(pattern);
        }
        return patterns;
    }

    public void setExcludePatterns(List<String> patterns) {
        AppGlobals.prefs().edit().putString(PREF_EXCLUDE_PATTERNS, TextUtils.join("\n", patterns)).apply();
    }

    /**
     * Remembers the SD card root the user granted write access to, with the granted folder tree.
     */
    public void saveSdCardAccess(String path, Uri treeUri) {
        AppGlobals.prefs().edit().putString(PREF_SD_CARD_PATH, path).putString(PREF_SD_CARD_URI, treeUri.toString()).apply();
    }

    public String getSdCardAccessPath() {
        return AppGlobals.prefs().getString(PREF_SD_CARD_PATH, null);
    }

    public Uri getSdCardAccessUri() {
        String uri = AppGlobals.prefs().getString(PREF_SD_CARD_URI, null);
        return uri != null ? Uri.parse(uri) : null;
    }

    public boolean useTrash() {
        return true;
    }
}
