/*
 * Keeps a direct reference to each view of the sync-folder edit form, each found once by id under
 * the inflated root. setSyncPair copies the pair's name, folders, folder errors, enabled flag,
 * hidden, subfolder and empty-folder options and name patterns into the widgets. setAccentColor
 * tints the links and the options header. The spinners, the autosync widgets and the size-limit
 * rows are not touched by setSyncPair, so the caller sets them up itself.
 */
package tt;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.drivesync.R;

/**
 * Binding of layout sync_pair_edit_activity, written by hand. BaseActivity.inflateContentView makes it. setSyncPair
 * fills the form from the pair; the editor reads the fields back when it saves.
 */
public class SyncPairEditBinding {
    /**
     * The fields are grouped by widget type. Each is final and assigned once in the constructor,
     * so each refers to the same view for the whole life of the binding.
     */
    public final EditText syncPairName, includeNamePatterns, excludeNamePatterns, waitBeforeDeleteCustomDays;
    public final TextView helpLink, remoteFolderLabel, localFolder, remoteFolder, localFolderError, remoteFolderError,
            duplicateSyncPairWarning, syncMethodHint, namePatternsToggle, namePatternsHelp, defaultSyncOptionsLink,
            autosyncWifiAllowlist, uploadSizeLimitWifiLabel, downloadSizeLimitWifiLabel, uploadSizeLimit3gLabel,
            downloadSizeLimit3gLabel, waitBeforeDeleteCustomDaysLabel, syncOptionsHeader;
    public final Spinner syncMethod, waitBeforeDeleteDays, uploadSizeLimitWifi, downloadSizeLimitWifi, uploadSizeLimit3g,
            downloadSizeLimit3g, autosyncNetworkType, autosyncMinBattery;
    public final CompoundButton syncPairEnabled, waitBeforeDelete, excludeHiddenFiles, excludeSubdirs,
            deleteEmptySubdirs, namePatternsEnabled, useDefaultSyncOptions, sizeLimits3gSameAsWifi, autosyncEnabled,
            autosyncWifiAllowlistEnabled, autosync3gRoaming, autosyncChargingOnly;
    public final View includeNamePatternsLayout, excludeNamePatternsLayout, syncOptions, autosyncMinBatteryLayout;

    /**
     * findViewById returns null for an id the layout lacks. Nothing here checks for that, so a
     * missing view shows up only later, as a NullPointerException at its first use.
     */
    public SyncPairEditBinding(View root) {
        syncPairName = root.findViewById(R.id.syncPairName);
        includeNamePatterns = root.findViewById(R.id.includeNamePatterns);
        excludeNamePatterns = root.findViewById(R.id.excludeNamePatterns);
        waitBeforeDeleteCustomDays = root.findViewById(R.id.waitBeforeDeleteCustomDays);
        helpLink = root.findViewById(R.id.helpLink);
        remoteFolderLabel = root.findViewById(R.id.remoteFolderLabel);
        localFolder = root.findViewById(R.id.localFolder);
        remoteFolder = root.findViewById(R.id.remoteFolder);
        localFolderError = root.findViewById(R.id.localFolderError);
        remoteFolderError = root.findViewById(R.id.remoteFolderError);
        duplicateSyncPairWarning = root.findViewById(R.id.duplicateSyncPairWarning);
        syncMethodHint = root.findViewById(R.id.syncMethodHint);
        namePatternsToggle = root.findViewById(R.id.namePatternsToggle);
        namePatternsHelp = root.findViewById(R.id.namePatternsHelp);
        defaultSyncOptionsLink = root.findViewById(R.id.defaultSyncOptionsLink);
        autosyncWifiAllowlist = root.findViewById(R.id.autosyncWifiAllowlist);
        uploadSizeLimitWifiLabel = root.findViewById(R.id.uploadSizeLimitWifiLabel);
        downloadSizeLimitWifiLabel = root.findViewById(R.id.downloadSizeLimitWifiLabel);
        uploadSizeLimit3gLabel = root.findViewById(R.id.uploadSizeLimit3gLabel);
        downloadSizeLimit3gLabel = root.findViewById(R.id.downloadSizeLimit3gLabel);
        waitBeforeDeleteCustomDaysLabel = root.findViewById(R.id.waitBeforeDeleteCustomDaysLabel);
        syncOptionsHeader = root.findViewById(R.id.syncOptionsHeader);
        syncMethod = root.findViewById(R.id.syncMethod);
        waitBeforeDeleteDays = root.findViewById(R.id.waitBeforeDeleteDays);
        uploadSizeLimitWifi = root.findViewById(R.id.uploadSizeLimitWifi);
        downloadSizeLimitWifi = root.findViewById(R.id.downloadSizeLimitWifi);
        uploadSizeLimit3g = root.findViewById(R.id.uploadSizeLimit3g);
        downloadSizeLimit3g = root.findViewById(R.id.downloadSizeLimit3g);
        autosyncNetworkType = root.findViewById(R.id.autosyncNetworkType);
        autosyncMinBattery = root.findViewById(R.id.autosyncMinBattery);
        syncPairEnabled = root.findViewById(R.id.syncPairEnabled);
        waitBeforeDelete = root.findViewById(R.id.waitBeforeDelete);
        excludeHiddenFiles = root.findViewById(R.id.excludeHiddenFiles);
        excludeSubdirs = root.findViewById(R.id.excludeSubdirs);
        deleteEmptySubdirs = root.findViewById(R.id.deleteEmptySubdirs);
        namePatternsEnabled = root.findViewById(R.id.namePatternsEnabled);
        useDefaultSyncOptions = root.findViewById(R.id.useDefaultSyncOptions);
        sizeLimits3gSameAsWifi = root.findViewById(R.id.sizeLimits3gSameAsWifi);
        autosyncEnabled = root.findViewById(R.id.autosyncEnabled);
        autosyncWifiAllowlistEnabled = root.findViewById(R.id.autosyncWifiAllowlistEnabled);
        autosync3gRoaming = root.findViewById(R.id.autosync3gRoaming);
        autosyncChargingOnly = root.findViewById(R.id.autosyncChargingOnly);
        includeNamePatternsLayout = root.findViewById(R.id.includeNamePatternsLayout);
        excludeNamePatternsLayout = root.findViewById(R.id.excludeNamePatternsLayout);
        syncOptions = root.findViewById(R.id.syncOptions);
        autosyncMinBatteryLayout = root.findViewById(R.id.autosyncMinBatteryLayout);
    }

    public void setSyncPair(SyncPair syncPair) {
        syncPairName.setText(syncPair.getName());
        // The local folder passes through FileUtils.getDisplayName instead of being shown as a raw
        // path, while the remote side uses the pair's own display form.
        localFolder.setText(FileUtils.getDisplayName(syncPair.getLocalFolder()));
        remoteFolder.setText(syncPair.getDisplayRemoteFolder());
        // Each error row appears only when the pair reports a message for that folder; see
        // setError.
        setError(localFolderError, syncPair.getLocalFolderErrorMessage());
        setError(remoteFolderError, syncPair.getRemoteFolderErrorMessage());
        // setChecked fires any checked-change listener already attached to a switch. If listeners
        // are set before this call, filling the form triggers them.
        syncPairEnabled.setChecked(syncPair.isEnabled());
        excludeHiddenFiles.setChecked(syncPair.getExcludeHiddenFiles());
        excludeSubdirs.setChecked(syncPair.getExcludeSubdirs());
        deleteEmptySubdirs.setChecked(syncPair.getDeleteEmptySubdirs());
        // Patterns are shown as stored. The include and exclude layouts keep whatever visibility
        // they had.
        includeNamePatterns.setText(syncPair.getIncludeNamePatterns());
        excludeNamePatterns.setText(syncPair.getExcludeNamePatterns());
    }

    /**
     * The links and the options header take the theme's accent colour.
     */
    public void setAccentColor(int color) {
        // setLinkTextColor only colours link spans inside the text, so the header, which is plain
        // text, takes setTextColor instead.
        helpLink.setLinkTextColor(color);
        defaultSyncOptionsLink.setLinkTextColor(color);
        autosyncWifiAllowlist.setLinkTextColor(color);
        syncOptionsHeader.setTextColor(color);
    }

    /**
     * The text is set even when the message is absent, so an error left over from an earlier pair
     * is cleared. A null or zero-length message hides the row with GONE, so it takes no space; any
     * other message shows it.
     */
    private static void setError(TextView view, String error) {
        view.setText(error);
        view.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
    }
}
