/*
 * Stores one mapping between a local folder and a folder on a remote account, with its filters,
 * size limits and autosync options, and keeps the whole list as one Gson JSON array in the default
 * SharedPreferences. The static methods load that list, migrating it once from an older key, drop
 * pairs whose account no longer resolves, and write the full list back through setSyncPairs, which
 * first stops a running sync and then notifies listeners and reschedules. Instance methods map
 * paths between the local and remote roots by a case-insensitive prefix, and decide which local
 * files a pair includes. The option getters return global preferences unless the pair overrides
 * them under a valid license. Nothing saves a single pair: callers edit a loaded list and pass all
 * of it back.
 */
package com.cylenex.autosync.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cylenex.autosync.app.LicenseManager;
import com.cylenex.sync.AppSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import tt.AppGlobals;
import tt.AppLog;
import tt.LocalFile;
import tt.RemoteAccount;
import tt.SyncPairPostLoad;

public class SyncPair implements Serializable {
    public static final String PREF_SYNC_FOLDERS = "PREF_SYNC_FOLDERS";
    public static final int AUTOSYNC_WIFI_ONLY = 0;
    public static final int AUTOSYNC_WIFI_AND_3G = 1;
    private static final long serialVersionUID = 1L;
    /**
     * Seeded from the current epoch seconds minus one billion, so ids made in a new process tend
     * to start above ids made earlier; getRawSyncPairs also raises it to the largest id it loads.
     */
    private static long lastId = Math.abs(System.currentTimeMillis() / 1000 - 1000000000);
    @SerializedName("id")
    private long id = ++lastId;
    /**
     * Transient, so neither Gson nor Java serialization stores it; Gson objects get it from the
     * constructor, and readObject restores it after Java deserialization.
     */
    private transient AppSettings settings = AppSettings.getInstance();

    /**
     * A null account leaves the account type and id null; the Gson instance creators use this form
     * and then fill the fields from JSON.
     */
    public SyncPair(RemoteAccount account) {
        if (account != null) {
            remoteAccountType = account.getType();
            remoteAccountId = account.getId();
        }
    }

    /**
     * Turns off enabled pairs whose account type the license no longer allows. The list is written
     * back only when at least one pair changed, because setSyncPairs stops a running sync and
     * reschedules.
     */
    public static void disableSyncPairIfTrialExpired() {
        LicenseManager accountRegistry = LicenseManager.getInstance();
        List<SyncPair> pairs = getSyncPairs();
        boolean accountDisabled = false;

        for (SyncPair syncPair : pairs) {
            if (!syncPair.isEnabled())
                continue;
            RemoteAccount remoteAccount = syncPair.findRemoteAccount();
            if (remoteAccount != null && !accountRegistry.isAccountTypeAvailable(remoteAccount.getType())) {
                syncPair.setEnabled(false);
                accountDisabled = true;
            }
        }

        if (accountDisabled)
            setSyncPairs(pairs);
    }

    /**
     * Reads the raw list rather than getSyncPairs, so pairs whose old account id no longer
     * resolves are still found. Each moved pair is also disabled. Nothing is saved when ids are
     * null, equal, or unused.
     */
    public static void fixAccountId(String oldId, String newId) {
        if (oldId == null || newId == null || oldId.equals(newId))
            return;
        List<SyncPair> newPairs = new ArrayList<>();
        List<SyncPair> oldPairs = getRawSyncPairs();
        boolean hasAccountId = false;
        for (SyncPair pair : oldPairs) {
            if (oldId.equals(pair.getRemoteAccountId())) {
                pair.setRemoteAccountId(newId);
                pair.setEnabled(false);
                hasAccountId = true;
            }
            newPairs.add(pair);
        }

        if (hasAccountId)
            setSyncPairs(newPairs);
    }

    /**
     * TextUtils.equals is null-safe, so a null accountId matches pairs whose account id is null;
     * those pairs have already been dropped, though, unless the lookup resolves a null id.
     */
    @NonNull
    public static List<SyncPair> getEnabledSyncPairsForAccountId(String accountId) {
        List<SyncPair> pairs = new ArrayList<>();
        for (SyncPair pair : getSyncPairs()) {
            if (pair.isEnabled() && TextUtils.equals(pair.getRemoteAccountId(), accountId))
                pairs.add(pair);
        }

        return pairs;
    }

    /**
     * Parses the stored list on every call, so each caller gets new objects that other callers do
     * not share. The returned list has a fixed size (Arrays.asList, or the immutable empty list),
     * so callers cannot add or remove entries.
     */
    private static List<SyncPair> getRawSyncPairs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext());
        String json = prefs.getString(PREF_SYNC_FOLDERS, null);

        //noinspection ConstantConditions
        if (json == null) {
            // When the key is missing, the migration result is saved even if it is empty. The key
            // then exists, so later calls take the JSON path and do not migrate again.
            List<SyncPair> pairs = migrateOldSyncPairs();
            if (pairs == null)
                pairs = Collections.emptyList();
            setSyncPairs(pairs);
            return pairs;
        }

        // The creator sets excludeHiddenFiles to null so that a pair saved without that key stays
        // null instead of taking the field's default of true. getExcludeHiddenFiles then fills it
        // from the AppSettings default.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SyncPair.class, (InstanceCreator<SyncPair>) type -> {
                    SyncPair sp = new SyncPair(null);
                    sp.excludeHiddenFiles = null;
                    return sp;
                }).registerTypeAdapter(SyncMethod.class, new SyncMethod.SyncMethodTypeAdapter()).create();

        SyncPair[] syncPairs = gson.fromJson(json, SyncPair[].class);

        for (SyncPair pair : syncPairs) {
            // Keeps lastId at least as large as every stored id, so a pair created after loading
            // gets an id no stored pair has.
            if (pair.id > lastId)
                lastId = pair.id;

            // Necessary to force a migration of default value for excludeHiddenFiles
            pair.setExcludeHiddenFiles(pair.getExcludeHiddenFiles());

            SyncPairPostLoad.process(pair);
        }

        return Arrays.asList(syncPairs);
    }

    @NonNull
    public static List<SyncPair> getSyncPairs() {
        List<SyncPair> pairs = new ArrayList<>();
        for (SyncPair pair : getRawSyncPairs()) {
            if (pair.findRemoteAccount() != null)
                pairs.add(pair);
        }

        return pairs;
    }

    @NonNull
    public static List<SyncPair> getSyncPairsForAccountId(String accountId) {
        List<SyncPair> syncPairs = new ArrayList<>();
        for (SyncPair syncPair : getSyncPairs()) {
            if (TextUtils.equals(syncPair.getRemoteAccountId(), accountId))
                syncPairs.add(syncPair);
        }

        return syncPairs;
    }

    private static boolean matches(String patterns, String path) {
        if (TextUtils.isEmpty(patterns))
            return false;

        String[] patternList = patterns.split("\n", -1);
        for (String pattern : patternList) {
            pattern = pattern.trim();

            if (TextUtils.isEmpty(pattern))
                continue;

            if (!pattern.startsWith("/"))
                pattern = "**/" + pattern;

            File file = new File(path);
            // For a path without a leading "/", getParentFile eventually returns null, which also
            // ends the loop.
            while (file != null && !("/".equals(file.getPath()))) {
                if (PathMatcher.matches(pattern, file.getPath()))
                    return true;
                file = file.getParentFile();
            }
        }

        return false;
    }

    /**
     * Migrates from the older preference key. The key is removed before the account check, so this
     * runs at most once. When the account count is not exactly one, null is returned and
     * getRawSyncPairs saves an empty list in its place.
     */
    private static List<SyncPair> migrateOldSyncPairs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext());
        String json = prefs.getString("PREF_SYNC_PAIRS", null);
        if (json == null) {
            return null;
        }

        prefs.edit().remove("PREF_SYNC_PAIRS").apply();

        if (RemoteAccount.getAccountCount() != 1)
            return null;

        // Unlike the creator in getRawSyncPairs, this one keeps the field default for
        // excludeHiddenFiles, so old entries without that key are migrated as true.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SyncPair.class, (InstanceCreator<SyncPair>) type -> new SyncPair(null))
                .registerTypeAdapter(SyncMethod.class, new SyncMethod.SyncMethodTypeAdapter()).create();

        SyncPair[] pairs = gson.fromJson(json, SyncPair[].class);

        if (RemoteAccount.getAccountCount() > 0) {
            // assign the account to all pairs
            RemoteAccount account = RemoteAccount.getFirstAccount();
            // Old entries have no account id, so every pair is assigned the single existing
            // account.
            for (SyncPair pair : pairs) {
                pair.remoteAccountId = account.getId();
                pair.setExcludeHiddenFiles(pair.getExcludeHiddenFiles());
            }
        }

        return Arrays.asList(pairs);
    }

    @SerializedName("name")
    private String name;
    /**
     * Stays null until set. getLocalRoot, and every path method built on it, dereference it, so a
     * pair must have both folders set before any path is mapped.
     */
    @SerializedName("localFolder")
    private String localFolder = null;

    @SerializedName("remoteAccountType")
    private String remoteAccountType;
    @SerializedName("remoteAccountId")
    private String remoteAccountId;
    @SerializedName("remoteFolder")
    private String remoteFolder = null;

    @SerializedName("enabled")
    private boolean enabled = false;
    @SerializedName("syncMethod")
    private SyncMethod syncMethod = SyncMethod.TWO_WAY;
    @SerializedName("waitBeforeDelete")
    private long waitBeforeDelete;
    /**
     * Boxed so that null can mean "not chosen yet, use the AppSettings default".
     * getExcludeHiddenFiles resolves the null and stores the result.
     */
    @SerializedName("excludeHiddenFiles")
    private Boolean excludeHiddenFiles = true;
    @SerializedName("excludeSubdirs")
    private boolean excludeSubdirs;
    @SerializedName("deleteEmptySubdirs")
    private boolean deleteEmptySubdirs;

    @SerializedName("includeNamePatterns")
    private String includeNamePatterns;
    @SerializedName("excludeNamePatterns")
    private String excludeNamePatterns;

    // sync options
    @SerializedName("overrideSyncOptions")
    private boolean overrideSyncOptions = false;
    /**
     * A limit of zero or below means no limit; includesLocal treats any value at or below 0 as
     * unlimited.
     */
    @SerializedName("uploadSizeLimit")
    private long uploadSizeLimit = 0;
    @SerializedName("downloadSizeLimit")
    private long downloadSizeLimit = 0;
    // use the same limits as uploadSizeLimit and downloadSizeLimit when null
    @SerializedName("uploadSizeLimit3g")
    private Long uploadSizeLimit3g = null;
    @SerializedName("downloadSizeLimit3g")
    private Long downloadSizeLimit3g = null;
    @SerializedName("autosyncEnabled")
    private boolean autosyncEnabled = true;
    /**
     * Holds AUTOSYNC_WIFI_ONLY or AUTOSYNC_WIFI_AND_3G; it is only read while override is in
     * effect.
     */
    @SerializedName("autosyncNetworkType")
    private int autosyncNetworkType = AUTOSYNC_WIFI_ONLY;
    /**
     * Reading also accepts the older key name. Writing always uses the current one, so the next
     * save converts the entry.
     */
    @SerializedName(value = "autosyncWifiAllowlist", alternate = {"autosyncWifiWhitelist"})
    private String[] autosyncWifiAllowlist;
    @SerializedName("autosync3gRoaming")
    private boolean autosync3gRoaming = false;
    @SerializedName("autosyncChargingOnly")
    private boolean autosyncChargingOnly = false;
    /**
     * Same default as the global PREF_AUTOSYNC_BATTERY_MIN fallback in getAutosyncMinBat.
     */
    @SerializedName("autosyncMinBat")
    private int autosyncMinBat = 50;

    /**
     * Transient, so error messages set while editing are neither saved nor compared in equals.
     */
    private transient String localFolderErrorMessage;
    private transient String remoteFolderErrorMessage;

    /**
     * Java serialization skips transient fields, so settings would be null after reading without
     * this reassignment.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        settings = AppSettings.getInstance();
    }

    /**
     * Replaces the whole stored list. The running sync is stopped and awaited before writing, so
     * no sync is still working from the old pairs when the new list takes over.
     * SharedPreferences.apply updates memory at once and writes to disk later, so getRawSyncPairs
     * right after this already sees the new JSON. Listeners are notified and the scheduler is
     * reset only after the write, so both read the new list.
     */
    public static void setSyncPairs(List<SyncPair> pairs) {
        // stop a running sync before the pairs change
        SyncState syncState = SyncState.getInstance();
        if (syncState.isSyncRunning()) {
            syncState.requestStop();
            syncState.awaitStopped();
        }

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SyncMethod.class, new SyncMethod.SyncMethodTypeAdapter())
                .create();
        String json = gson.toJson(pairs);
        PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext()).edit()
                .putString(PREF_SYNC_FOLDERS, json).apply();

        SyncPairNotifier.notifyChanged();
        SyncScheduler.reschedule();
    }

    /**
     * Returns true when at least one enabled pair with autosync on, whose method can upload, has
     * this file under its local root and both includes and accepts it. The root check comes first,
     * so pairs for other folders skip the costlier checks.
     */
    static boolean shouldInstantUpload(LocalFile skyDriveFile) {
        for (SyncPair pair : getSyncPairs()) {
            if (pair.isEnabled() && pair.getAutosyncEnabled() && pair.getSyncMethod().canUpload() &&
                    pair.localPathToRelativePath(skyDriveFile.getPath()) != null && pair.includesLocal(skyDriveFile) &&
                    pair.acceptsLocalPath(skyDriveFile)) {
                return true;
            }
        }

        return false;
    }

    boolean acceptsLocalPath(LocalFile skyDriveFile) {
        return acceptsLocalPath(skyDriveFile.getPath());
    }

    /**
     * Compares the stored fields directly, not the getters, so two pairs that differ only in
     * override values still differ while override is off.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncPair syncPair = (SyncPair) o;

        if (id != syncPair.id) return false;
        if (waitBeforeDelete != syncPair.waitBeforeDelete) return false;
        if (excludeSubdirs != syncPair.excludeSubdirs) return false;
        if (deleteEmptySubdirs != syncPair.deleteEmptySubdirs) return false;
        if (overrideSyncOptions != syncPair.overrideSyncOptions) return false;
        if (uploadSizeLimit != syncPair.uploadSizeLimit) return false;
        if (downloadSizeLimit != syncPair.downloadSizeLimit) return false;
        if (autosyncEnabled != syncPair.autosyncEnabled) return false;
        if (autosyncNetworkType != syncPair.autosyncNetworkType) return false;
        if (autosync3gRoaming != syncPair.autosync3gRoaming) return false;
        if (autosyncChargingOnly != syncPair.autosyncChargingOnly) return false;
        if (autosyncMinBat != syncPair.autosyncMinBat) return false;
        if (enabled != syncPair.enabled) return false;
        if (localFolder != null ? !localFolder.equals(syncPair.localFolder) : syncPair.localFolder != null)
            return false;
        if (remoteAccountType != null ? !remoteAccountType.equals(syncPair.remoteAccountType) : syncPair.remoteAccountType != null)
            return false;
        if (remoteAccountId != null ? !remoteAccountId.equals(syncPair.remoteAccountId) : syncPair.remoteAccountId != null)
            return false;
        if (remoteFolder != null ? !remoteFolder.equals(syncPair.remoteFolder) : syncPair.remoteFolder != null)
            return false;
        if (syncMethod != syncPair.syncMethod) return false;
        if (excludeHiddenFiles != null ? !excludeHiddenFiles.equals(syncPair.excludeHiddenFiles) : syncPair.excludeHiddenFiles != null)
            return false;
        if (includeNamePatterns != null ? !includeNamePatterns.equals(syncPair.includeNamePatterns) : syncPair.includeNamePatterns != null)
            return false;
        if (excludeNamePatterns != null ? !excludeNamePatterns.equals(syncPair.excludeNamePatterns) : syncPair.excludeNamePatterns != null)
            return false;
        if (uploadSizeLimit3g != null ? !uploadSizeLimit3g.equals(syncPair.uploadSizeLimit3g) : syncPair.uploadSizeLimit3g != null)
            return false;
        return downloadSizeLimit3g != null ? downloadSizeLimit3g.equals(syncPair.downloadSizeLimit3g) : syncPair.downloadSizeLimit3g == null;
    }

    /**
     * Applies only the exclude patterns, not the hidden-file or include rules. isLocalExcluded
     * uses it for folders, so include patterns that select files such as "*.jpg" do not drop the
     * folders that hold those files.
     */
    boolean excludesLocalPath(LocalFile file) {
        String relativePath = localPathToRelativePath(file.getPath());
        if (relativePath == null)
            return false;

        relativePath = "/" + relativePath;
        return matches(excludeNamePatterns, relativePath);
    }

    public boolean getAutosync3gRoaming() {
        if (!getOverrideSyncOptions())
            return AppGlobals.prefs().getBoolean("PREF_AUTOSYNC_ROAMING_3G", false);
        return autosync3gRoaming;
    }

    public boolean getAutosyncChargingOnly() {
        if (!getOverrideSyncOptions())
            return AppGlobals.prefs().getBoolean("PREF_AUTOSYNC_CHARGING_ONLY", false);
        return autosyncChargingOnly;
    }

    public boolean getAutosyncEnabled() {
        if (!getOverrideSyncOptions())
            return AppSettings.getInstance().isAutosyncEnabled();
        return autosyncEnabled;
    }

    public boolean getAutosyncMeteredWifi() {
        // a global preference
        return AppGlobals.prefs().getBoolean("PREF_AUTOSYNC_METERED_WIFI", true);
    }

    public int getAutosyncMinBat() {
        if (!getOverrideSyncOptions())
            return (int) AppGlobals.prefs().getLong("PREF_AUTOSYNC_BATTERY_MIN", 50);
        return autosyncMinBat;
    }

    public int getAutosyncNetworkType() {
        if (!getOverrideSyncOptions()) {
            // Only the global value "any" allows mobile networks. "wifi", any other value, or a
            // missing key gives AUTOSYNC_WIFI_ONLY.
            return "any".equals(AppGlobals.prefs().getString("PREF_AUTOSYNC_NETWORKS", "wifi")) ?
                    AUTOSYNC_WIFI_AND_3G : AUTOSYNC_WIFI_ONLY;
        }
        return autosyncNetworkType;
    }

    public boolean getAutosyncSlow2g() {
        // a global preference
        return AppGlobals.prefs().getBoolean("PREF_AUTOSYNC_SLOW_2G", true);
    }

    /**
     * Never returns null; a pair that overrides options but has no allowlist yields an empty
     * array.
     */
    @NonNull
    public String[] getAutosyncWifiAllowlist() {
        if (!getOverrideSyncOptions())
            return AppSettings.getInstance().getDefaultWifiAllowlist();

        return (autosyncWifiAllowlist == null) ? new String[0] : autosyncWifiAllowlist;
    }

    /**
     * Returns null when no remote folder is set. The account name followed by a newline is added
     * only when more than one account exists. The path goes through the account's path mapper only
     * when the account is found; otherwise the raw folder is shown.
     */
    public String getDisplayRemoteFolder() {
        String remoteFolder = getRemoteFolder();
        if (remoteFolder == null)
            return null;

        String title = "";
        if (RemoteAccount.getAccountCount() > 0) {
            RemoteAccount account = RemoteAccount.getAccountById(getRemoteAccountId());
            if (account != null) {
                if (RemoteAccount.getAccountCount() > 1)
                    title = account.getName() + "\n";
                remoteFolder = account.getPathMapper().toDisplayPath(remoteFolder);
            }
        }

        return title + remoteFolder;
    }

    /**
     * With override in effect, a null 3g limit means "same as Wi-Fi", so the Wi-Fi value is
     * returned. With override off, the global 3g default is returned.
     */
    public long getDownloadFileSizeLimit3g() {
        if (!getOverrideSyncOptions())
            return AppSettings.getInstance().getDefaultDownloadLimit3g();

        if (downloadSizeLimit3g == null)
            return getDownloadFileSizeLimitWifi();
        return downloadSizeLimit3g;
    }

    public long getDownloadFileSizeLimitWifi() {
        if (!getOverrideSyncOptions())
            return AppSettings.getInstance().getDefaultDownloadLimitWifi();
        return downloadSizeLimit;
    }

    /**
     * Storing the resolved default in the field fixes this pair's value. Later changes to the
     * AppSettings default no longer affect it, and the next setSyncPairs saves it explicitly.
     */
    public boolean getExcludeHiddenFiles() {
        if (excludeHiddenFiles == null)
            excludeHiddenFiles = settings.getExcludeHiddenFilesDefault();

        return excludeHiddenFiles;
    }

    /**
     * Requires both a valid license and the stored flag. Losing the license hides the pair's own
     * values without erasing them.
     */
    public boolean getOverrideSyncOptions() {
        return LicenseManager.getInstance().isLicensed() && overrideSyncOptions;
    }

    public long getUploadFileSizeLimit3g() {
        if (!getOverrideSyncOptions())
            return AppSettings.getInstance().getDefaultUploadLimit3g();

        if (uploadSizeLimit3g == null)
            return getUploadFileSizeLimitWifi();
        return uploadSizeLimit3g;
    }

    public long getUploadFileSizeLimitWifi() {
        if (!getOverrideSyncOptions())
            return AppSettings.getInstance().getDefaultUploadLimitWifi();
        return uploadSizeLimit;
    }

    /**
     * Combines exactly the fields that equals compares. A field added to one method must also be
     * added to the other, or equal pairs could hash differently in sets and maps.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (localFolder != null ? localFolder.hashCode() : 0);
        result = 31 * result + (remoteAccountType != null ? remoteAccountType.hashCode() : 0);
        result = 31 * result + (remoteAccountId != null ? remoteAccountId.hashCode() : 0);
        result = 31 * result + (remoteFolder != null ? remoteFolder.hashCode() : 0);
        result = 31 * result + (syncMethod != null ? syncMethod.hashCode() : 0);
        result = 31 * result + (int) (waitBeforeDelete ^ (waitBeforeDelete >>> 32));
        result = 31 * result + (excludeHiddenFiles != null ? excludeHiddenFiles.hashCode() : 0);
        result = 31 * result + (excludeSubdirs ? 1 : 0);
        result = 31 * result + (deleteEmptySubdirs ? 1 : 0);
        result = 31 * result + (includeNamePatterns != null ? includeNamePatterns.hashCode() : 0);
        result = 31 * result + (excludeNamePatterns != null ? excludeNamePatterns.hashCode() : 0);
        result = 31 * result + (overrideSyncOptions ? 1 : 0);
        result = 31 * result + (int) (uploadSizeLimit ^ (uploadSizeLimit >>> 32));
        result = 31 * result + (int) (downloadSizeLimit ^ (downloadSizeLimit >>> 32));
        result = 31 * result + (uploadSizeLimit3g != null ? uploadSizeLimit3g.hashCode() : 0);
        result = 31 * result + (downloadSizeLimit3g != null ? downloadSizeLimit3g.hashCode() : 0);
        result = 31 * result + (autosyncEnabled ? 1 : 0);
        result = 31 * result + autosyncNetworkType;
        result = 31 * result + (autosync3gRoaming ? 1 : 0);
        result = 31 * result + (autosyncChargingOnly ? 1 : 0);
        result = 31 * result + autosyncMinBat;
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    /**
     * Checks run in order: the file is under the root, then the always-ignore rule, then the
     * ignore list, then the subfolder rule. Folders pass once those checks succeed. Files must
     * also be uploadable and fit within at least one of the two upload limits. For example, with a
     * Wi-Fi limit of 10 MB and a 3g limit of 5 MB, an 8 MB file passes because it fits the Wi-Fi
     * limit. A limit of 0 lets any size through.
     */
    boolean includesLocal(LocalFile skyDriveFile) {
        String relativePath = localPathToRelativePath(skyDriveFile.getPath());
        if (relativePath == null)
            return false;

        if (shouldAlwaysIgnore(skyDriveFile))
            return false;

        if (shouldIgnore(skyDriveFile.getPath())) {
            AppLog.debug("Local file/folder {} matches exclude pattern, skip", skyDriveFile.getPath());
            return false;
        }

        // With subfolders excluded, only direct children of the local folder qualify. The parent
        // path is compared case-insensitively with localFolder as stored.
        if (getExcludeSubdirs()) {
            if (!localFolder.equalsIgnoreCase(skyDriveFile.getParentPath()))
                return false;
        }

        if (!skyDriveFile.isFile())
            return true;

        long wifiSizeLimit = getUploadFileSizeLimitWifi();
        long otherSizeLimit = getUploadFileSizeLimit3g();
        long fileSize = skyDriveFile.getSize();

        return skyDriveFile.isUploadable() &&
                (wifiSizeLimit <= 0 || fileSize <= wifiSizeLimit ||
                        otherSizeLimit <= 0 || fileSize <= otherSizeLimit);
    }

    /**
     * Matching ignores case using the default locale, but the returned suffix keeps the caller's
     * case. With root "/sdcard/Photos/": "/SDCARD/photos/a.jpg" gives "a.jpg", the root itself
     * without its slash gives "", and "/sdcard/PhotosX/b" gives null, because the root ends in "/"
     * and so only matches whole folder names.
     */
    String localPathToRelativePath(String filePath) {
        String filePathLowerCase = filePath.toLowerCase(Locale.getDefault());
        String localRoot = getLocalRoot();
        String localRootLowerCase = localRoot.toLowerCase(Locale.getDefault());

        if (localRootLowerCase.equals(filePathLowerCase + "/"))
            return "";

        if (filePathLowerCase.startsWith(localRootLowerCase))
            return filePath.substring(localRoot.length());

        return null;
    }

    /**
     * Expects a path inside the local root. localPathToRelativePath returns null for anything
     * else.
     */
    String localPathToRemotePath(String filePath) {
        String relativePath = localPathToRelativePath(filePath);
        return getRemoteRoot() + relativePath;
    }

    boolean rejectsLocalPath(LocalFile skyDriveFile) {
        return !acceptsLocalPath(skyDriveFile);
    }

    String remotePathToLocalPath(String filePath) {
        String pathRelativeToSyncFolder = remotePathToRelativePath(filePath);
        return getLocalRoot() + pathRelativeToSyncFolder;
    }

    /**
     * Mirrors localPathToRelativePath for the remote root: the prefix is matched without regard to
     * case, and the suffix keeps its original case.
     */
    String remotePathToRelativePath(String filePath) {
        String filePathLowerCase = filePath.toLowerCase(Locale.getDefault());
        String remoteRoot = getRemoteRoot();
        String remoteRootLowerCase = remoteRoot.toLowerCase(Locale.getDefault());

        if (remoteRootLowerCase.equals(filePathLowerCase + "/"))
            return "";

        if (filePathLowerCase.startsWith(remoteRootLowerCase))
            return filePath.substring(remoteRoot.length());

        return null;
    }

    /**
     * Passing true clears both 3g limits so they follow Wi-Fi. Passing false copies the current
     * effective Wi-Fi limits into any 3g limit that is still null, so the separate values start
     * out equal to what was in force.
     */
    public void set3gSizeLimitsSameAsWifi(boolean set) {
        if (set) {
            uploadSizeLimit3g = null;
            downloadSizeLimit3g = null;
        } else {
            if (uploadSizeLimit3g == null)
                uploadSizeLimit3g = getUploadFileSizeLimitWifi();
            if (downloadSizeLimit3g == null)
                downloadSizeLimit3g = getDownloadFileSizeLimitWifi();
        }
    }

    /**
     * On the first switch from off to on, the getters run while the flag is still false, so they
     * return the global values, and those become the pair's starting values. This is why the flag
     * is assigned last. Switching off keeps the stored values for the next time override is turned
     * on.
     */
    public void setOverrideSyncOptions(boolean overrideSyncOptions) {
        if (!this.overrideSyncOptions && overrideSyncOptions) {
            // initialize override options from global preferences on first enable
            uploadSizeLimit = getUploadFileSizeLimitWifi();
            downloadSizeLimit = getDownloadFileSizeLimitWifi();
            uploadSizeLimit3g = null;
            downloadSizeLimit3g = null;
            autosyncEnabled = getAutosyncEnabled();
            autosyncNetworkType = getAutosyncNetworkType();
            autosyncWifiAllowlist = getAutosyncWifiAllowlist();
            autosync3gRoaming = getAutosync3gRoaming();
            autosyncChargingOnly = getAutosyncChargingOnly();
            autosyncMinBat = getAutosyncMinBat();
        }
        this.overrideSyncOptions = overrideSyncOptions;
    }

    boolean shouldAlwaysIgnore(LocalFile skyDriveFile) {
        return settings.shouldAlwaysIgnore(skyDriveFile.getRelativePath());
    }

    public String toJson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(SyncMethod.class, new SyncMethod.SyncMethodTypeAdapter())
                .create();
        return gson.toJson(this);
    }

    private boolean acceptsLocalPath(String filePath) {
        String relativePath = localPathToRelativePath(filePath);
        if (relativePath == null)
            return false;
        relativePath = "/" + relativePath;

        // names starting with a dot are hidden
        if (getExcludeHiddenFiles() && matches(".*", relativePath))
            return false;

        // match only when include patterns are specified
        if (!TextUtils.isEmpty(includeNamePatterns) && !matches(includeNamePatterns, relativePath))
            return false;

        return !matches(excludeNamePatterns, relativePath);
    }

    boolean rejectsLocalPath(String filePath) {
        return !acceptsLocalPath(filePath);
    }

    boolean shouldAlwaysIgnore(String path) {
        return settings.shouldAlwaysIgnore(path);
    }

    /**
     * Returns null when no account has this id; getSyncPairs uses that result to drop the pair.
     */
    public RemoteAccount findRemoteAccount() {
        return RemoteAccount.getAccountById(getRemoteAccountId());
    }

    /**
     * True only while both 3g limits are null, which is the state set3gSizeLimitsSameAsWifi(true)
     * leaves.
     */
    public boolean get3gSizeLimitsSameAsWifi() {
        return uploadSizeLimit3g == null && downloadSizeLimit3g == null;
    }

    public boolean getDeleteEmptySubdirs() {
        return deleteEmptySubdirs;
    }

    public String getDisplaySyncMethod() {
        Context context = AppGlobals.getContext();
        // Throws NullPointerException when no application context is available, instead of passing
        // null on.
        Objects.requireNonNull(context);
        return SyncMethod.displayMethodName(context, getSyncMethod());
    }

    public String getExcludeNamePatterns() {
        return excludeNamePatterns;
    }

    public boolean getExcludeSubdirs() {
        return excludeSubdirs;
    }

    public long getId() {
        return id;
    }

    public String getIncludeNamePatterns() {
        return includeNamePatterns;
    }

    public String getLocalFolder() {
        return localFolder;
    }

    public String getLocalFolderErrorMessage() {
        return localFolderErrorMessage;
    }

    /**
     * Appending "/" when missing makes the prefix checks in the path mapping methods match only
     * whole folder names. Throws NullPointerException while localFolder is null.
     */
    String getLocalRoot() {
        return localFolder.endsWith("/") ? localFolder : localFolder + "/";
    }

    public String getName() {
        return name;
    }

    public String getRemoteAccountId() {
        return remoteAccountId;
    }

    public String getRemoteFolder() {
        return remoteFolder;
    }

    public String getRemoteFolderErrorMessage() {
        return remoteFolderErrorMessage;
    }

    String getRemoteRoot() {
        return remoteFolder.endsWith("/") ? remoteFolder : remoteFolder + "/";
    }

    public SyncMethod getSyncMethod() {
        return syncMethod;
    }

    public long getWaitBeforeDelete() {
        return waitBeforeDelete;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SyncItemDb openOrCreateSyncItemDb() {
        return SyncItemDb.open(this);
    }

    public void setAutosync3gRoaming(boolean autosync3gRoaming) {
        this.autosync3gRoaming = autosync3gRoaming;
    }

    public void setAutosyncChargingOnly(boolean autosyncChargingOnly) {
        this.autosyncChargingOnly = autosyncChargingOnly;
    }

    public void setAutosyncEnabled(boolean autosyncEnabled) {
        this.autosyncEnabled = autosyncEnabled;
    }

    public void setAutosyncMinBat(int autosyncMinBat) {
        this.autosyncMinBat = autosyncMinBat;
    }

    public void setAutosyncNetworkType(int autosyncNetworkType) {
        this.autosyncNetworkType = autosyncNetworkType;
    }

    public void setAutosyncWifiAllowlist(String[] autosyncWifiAllowlist) {
        this.autosyncWifiAllowlist = autosyncWifiAllowlist;
    }

    public void setDeleteEmptySubdirs(boolean deleteEmptySubdirs) {
        this.deleteEmptySubdirs = deleteEmptySubdirs;
    }

    /**
     * Storing any value makes the 3g limit explicit, so get3gSizeLimitsSameAsWifi returns false
     * from then on.
     */
    public void setDownloadFileSizeLimit3g(long downloadFileSizeLimit3g) {
        this.downloadSizeLimit3g = downloadFileSizeLimit3g;
    }

    public void setDownloadFileSizeLimitWifi(long downloadFileSizeLimitWifi) {
        this.downloadSizeLimit = downloadFileSizeLimitWifi;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExcludeHiddenFiles(boolean excludeHiddenFiles) {
        this.excludeHiddenFiles = excludeHiddenFiles;
    }

    public void setExcludeNamePatterns(String excludeNamePatterns) {
        this.excludeNamePatterns = excludeNamePatterns;
    }

    public void setExcludeSubdirs(boolean excludeSubdirs) {
        this.excludeSubdirs = excludeSubdirs;
    }

    public void setIncludeNamePatterns(String includeNamePatterns) {
        this.includeNamePatterns = includeNamePatterns;
    }

    public void setLocalFolder(String localFolder) {
        this.localFolder = localFolder;
    }

    public void setLocalFolderErrorMessage(String localFolderError) {
        this.localFolderErrorMessage = localFolderError;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemoteAccountId(String remoteAccountId) {
        this.remoteAccountId = remoteAccountId;
    }

    public void setRemoteFolder(String remoteFolder) {
        this.remoteFolder = remoteFolder;
    }

    public void setRemoteFolderErrorMessage(String remoteFolderError) {
        this.remoteFolderErrorMessage = remoteFolderError;
    }

    public void setSyncMethod(SyncMethod syncMethod) {
        this.syncMethod = syncMethod;
    }

    public void setUploadFileSizeLimit3g(long uploadFileSizeLimit3g) {
        this.uploadSizeLimit3g = uploadFileSizeLimit3g;
    }

    public void setUploadFileSizeLimitWifi(long uploadFileSizeLimitWifi) {
        this.uploadSizeLimit = uploadFileSizeLimitWifi;
    }

    public void setWaitBeforeDelete(long waitBeforeDelete) {
        this.waitBeforeDelete = waitBeforeDelete;
    }

    boolean shouldIgnore(String path) {
        return settings.shouldIgnore(path);
    }

    // The engine's names (SyncAnalysis, SyncExecution, SyncEngine), one delegate each.

    SyncMethod syncMethod() {
        return getSyncMethod();
    }

    String localRoot() {
        return getLocalRoot();
    }

    String remoteRoot() {
        return getRemoteRoot();
    }

    /**
     * Unlike getLocalFolder, this returns the root with a trailing "/".
     */
    String localFolder() {
        return getLocalRoot();
    }

    /**
     * Unlike getRemoteFolder, this returns the root with a trailing "/".
     */
    String remoteFolder() {
        return getRemoteRoot();
    }

    String localPathOf(String remotePath, SyncItemDb db) {
        return remotePathToLocalPath(remotePath);
    }

    String localPath(String remotePath, SyncItemDb db) {
        return remotePathToLocalPath(remotePath);
    }

    String remotePathOf(String localPath, SyncItemDb db) {
        return localPathToRemotePath(localPath);
    }

    String localNameOf(String remotePath) {
        return remotePathToRelativePath(remotePath);
    }

    String localRelativePath(String remotePath) {
        return remotePathToRelativePath(remotePath);
    }

    String relativeName(String localPath) {
        return localPathToRelativePath(localPath);
    }

    String remoteRelativePath(String localPath) {
        return localPathToRelativePath(localPath);
    }

    boolean excludeHidden() {
        return getExcludeHiddenFiles();
    }

    boolean excludeSubdirs() {
        return getExcludeSubdirs();
    }

    long deleteDelayMillis() {
        return getWaitBeforeDelete();
    }

    long deleteDelay() {
        return getWaitBeforeDelete();
    }

    long maxUploadSize() {
        return getUploadFileSizeLimitWifi();
    }

    long maxUploadSizeMetered() {
        return getUploadFileSizeLimit3g();
    }

    long maxDownloadSize() {
        return getDownloadFileSizeLimitWifi();
    }

    long maxDownloadSizeMetered() {
        return getDownloadFileSizeLimit3g();
    }

    /**
     * Applies the local hidden, include and exclude rules to the given path.
     */
    boolean isRemoteExcluded(String localPath) {
        return rejectsLocalPath(localPath);
    }

    /**
     * Include patterns select files; folders are only excluded.
     */
    boolean isLocalExcluded(LocalFile file) {
        // Files get the full accept rules (hidden, include and exclude) and folders only the
        // exclude patterns. Either kind is also excluded by the always-ignore rule or the ignore
        // list.
        return (file.isDirectory() ? excludesLocalPath(file) : rejectsLocalPath(file)) ||
                shouldAlwaysIgnore(file) || shouldIgnore(file.getPath());
    }

    /**
     * Relies on the file's own hidden flag rather than the ".*" pattern that acceptsLocalPath
     * uses.
     */
    boolean isFiltered(LocalFile file) {
        return excludeHidden() && file.isHidden();
    }

    boolean isNameRejected(String path) {
        return shouldAlwaysIgnore(path) || shouldIgnore(path);
    }

    boolean hasRejectedName(LocalFile file) {
        return shouldAlwaysIgnore(file);
    }

    boolean useTrash() {
        return settings.useTrash();
    }

    @Override
    public String toString() {
        return "SyncPair{" +
                "id=" + id +
                ", localFolder='" + localFolder + '\'' +
                ", remoteAccountType='" + remoteAccountType + '\'' +
                ", remoteAccountId='" + remoteAccountId + '\'' +
                ", remoteFolder='" + remoteFolder + '\'' +
                ", syncMethod=" + syncMethod +
                ", waitBeforeDelete=" + waitBeforeDelete +
                ", excludeHiddenFiles=" + excludeHiddenFiles +
                ", excludeSubdirs=" + excludeSubdirs +
                ", deleteEmptySubdirs=" + deleteEmptySubdirs +
                ", includeNamePatterns='" + includeNamePatterns + '\'' +
                ", excludeNamePatterns='" + excludeNamePatterns + '\'' +
                ", overrideSyncOptions=" + overrideSyncOptions +
                ", uploadSizeLimit=" + uploadSizeLimit +
                ", downloadSizeLimit=" + downloadSizeLimit +
                ", uploadSizeLimit3g=" + uploadSizeLimit3g +
                ", downloadSizeLimit3g=" + downloadSizeLimit3g +
                ", autosyncEnabled=" + autosyncEnabled +
                ", autosyncNetworkType=" + autosyncNetworkType +
                ", autosync3gRoaming=" + autosync3gRoaming +
                ", autosyncChargingOnly=" + autosyncChargingOnly +
                ", autosyncMinBat=" + autosyncMinBat +
                ", enabled=" + enabled +
                '}';
    }
}
