/*
 * Lets the user pick a local folder and returns its path to the caller, reusing the navigation,
 * caching and list handling of DirChooserBase through the shared state object. When
 * StorageVolumes.isSupported() is true, the root is the empty path and lists mounted volumes.
 * Otherwise the root is "/" and plain filesystem folders are listed. Entering a volume that isn't
 * writable, or Android/data or Android/obb on primary storage above Q, is held back and a
 * document-tree grant is requested. onActivityResult then stores that grant and finishes the
 * navigation. loadEntries posts a DirectoryListEvent, which onFillEntries handles on the main
 * thread to refresh the write state.
 */
package com.cylenex.autosync.dirchooser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylenex.autosync.util.SnackbarUtil;
import com.cylenex.autosync.util.StorageVolume;
import com.cylenex.autosync.util.StorageVolumes;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tt.AppLog;
import tt.LocalFile;
import tt.RemoteAccount;

public class LocalDirChooser extends DirChooserBase {

    /**
     * Built on first call from the lower-cased account names and reused from state afterwards.
     */
    @Override
    protected List<String> getSyncFolderNames() {
        if (state.syncFolderNames == null) {
            state.syncFolderNames = new ArrayList<>();
            for (RemoteAccount account : RemoteAccount.getAccounts())
                state.syncFolderNames.add(account.getName().toLowerCase());
        }

        return state.syncFolderNames;
    }

    @Override
    protected boolean isAccessible(String path) {
        // With volume support, every path counts as accessible and write access is settled through
        // tree grants; without it, only writable folders pass.
        if (StorageVolumes.isSupported()) {
            return true;
        }
        else {
            boolean isWritable = isWritableFolder(path);
            return isWritable;
        }
    }

    @Override
    protected boolean isValidDirectory(String path) {
        return !TextUtils.isEmpty(path) && isAccessible(path);
    }

    /**
     * A cached true is reused, but a missing or false entry is checked again each time, so a
     * folder that becomes writable after a grant is noticed.
     */
    private boolean isWritableFolder(String path) {
        Boolean writable = state.writableCache.get(path);
        if (writable == null || !writable) {
            writable = StorageUtils.isWritable(path);
            state.writableCache.put(path, writable);
        }

        return writable;
    }

    @Override
    public void doSelect(View view) {
        Intent intent = new Intent();
        // The caller reads the chosen path from the "selectedDir" extra.
        intent.putExtra("selectedDir", state.currentPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        AppLog.debug("LocalDirChooser.onActivityResult: requestCode: {}, resultCode: {}", requestCode, resultCode);
        if (requestCode == StorageVolumes.REQUEST_TREE_ACCESS) {
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = resultData.getData();
                AppLog.debug("LocalDirChooser.onActivityResult: treeUri: {}", treeUri);
                if (treeUri == null)
                    return;

                // next navigation path (without parent)
                final String nextPath = state.pendingPath.substring(state.currentPath.length() + 1);
                // At the root any returned tree is considered; deeper down, the tree URI must end
                // with the folder being entered, such as "data".
                if (TextUtils.equals(getRootPath(), state.currentPath)
                        || treeUri.toString().endsWith(nextPath)) {

                    if (state.pendingPath != null
                            && StorageVolumes.getMatchingTreeUri(state.pendingPath, treeUri)) {
                        // Keeps the read and write grant beyond this activity's lifetime so the
                        // folder stays usable later.
                        getContentResolver().takePersistableUriPermission(treeUri,
                                (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

                        AppSettings.getInstance().saveSdCardAccess(state.pendingPath, treeUri);
                        // Calls the base navigation directly so this override doesn't intercept
                        // the same folder again; the snackbar below is therefore not shown on this
                        // path.
                        super.navigateTo(nextPath);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Positive-button handler of the Android/data or obb dialog; if no activity handles the
     * intent, the failure is only logged and no navigation happens.
     */
    private void launchDocumentTree(Intent intent, String nextPath, DialogInterface dialog, int which) {
        try {
            startActivityForResult(intent, StorageVolumes.REQUEST_TREE_ACCESS);
        }
        catch (ActivityNotFoundException e) {
            AppLog.error("ACTION_OPEN_DOCUMENT_TREE not implemented for Android/{} folder", nextPath, e);
        }
    }

    @Override
    protected void navigateTo(String nextPath) {
        String emulatedPrimary = Environment.getExternalStorageDirectory().getPath();
        // Intercepts only two cases: leaving the volume root for a volume, or, above Q, opening
        // data or obb directly under the primary Android folder.
        if (StorageVolumes.isSupported()
                && (TextUtils.equals(getRootPath(), state.currentPath)
                    || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
                        && TextUtils.equals(emulatedPrimary + "/Android", state.currentPath)
                        && (TextUtils.equals(nextPath, "data") || TextUtils.equals(nextPath, "obb")) ) ) {

            // Joins parent and child with a single slash: current "/storage/emulated/0/Android"
            // and "obb" give "/storage/emulated/0/Android/obb", while the empty root and "x" give
            // "/x".
            String pendingPath = state.currentPath;
            if (!pendingPath.endsWith("/"))
                pendingPath = pendingPath + "/";
            pendingPath = pendingPath + nextPath;

            StorageVolume  volume = StorageVolumes.find(pendingPath);
            AppLog.debug("Enter storage {}, newPath: {}", volume, pendingPath);
            state.volume = volume;
            // Kept in state so onActivityResult can match the granted tree against it.
            state.pendingPath = pendingPath;
            // A null volume or an already writable folder skips the grant and falls through to
            // normal navigation.
            if (volume != null && !isWritableFolder(pendingPath)) {
                Intent intent = volume.getIntent();
                if (intent != null) {
                    // Not at the root means the data or obb case, which needs an explanatory
                    // dialog and a starting location inside the picker.
                    if (!TextUtils.equals(getRootPath(), state.currentPath)) {
                        Uri uri = Uri.parse(
                                "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2F" + nextPath
                        );
                        intent.putExtra("android.provider.extra.INITIAL_URI",
                                DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)));

                        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_storage_access_android_data, null);
                        TextView message1 = dialogView.findViewById(R.id.message1);
                        Phrase builder = Phrase.from("App needs special permission to access files inside Android/{folder_name} folder");
                        builder.put("folder_name", nextPath);
                        message1.setText(builder.format());

                        ImageView imageView = dialogView.findViewById(R.id.image1);
                        imageView.setImageResource(TextUtils.equals(nextPath, "data")
                                ? R.drawable.storage_access_android_data
                                : R.drawable.storage_access_android_obb);

                        new AlertDialog.Builder(this)
                                .setTitle(R.string.label_lollipop_enable_sd_card_write_access)
                                .setView(dialogView)
                                .setPositiveButton(R.string.label_lollipop_enable_sd_card_write_access,
                                        (dialog, which) -> launchDocumentTree(intent, nextPath, dialog, which))
                                .setNegativeButton(R.string.label_cancel, null)
                                .setCancelable(false)
                                .show();

                        // Navigation waits for the tree result; cancelling the dialog leaves the
                        // current folder unchanged.
                        return;
                    }

                    try {
                        startActivityForResult(intent, StorageVolumes.REQUEST_TREE_ACCESS);
                        return;
                    } catch (ActivityNotFoundException e) {
                        AppLog.error("Can't launch storage access intent", e);
                    }
                }

                // Fallback when the volume offers no intent or its launch failed; state.volume is
                // non-null here because of the check above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !StorageUtils.isWritable(state.volume.getPath())) {
                    StorageVolumes.requestAccess(this, state.volume.getUuid());
                }

                // The folder isn't entered here, even after requesting access.
                return;
            }
        }

        super.navigateTo(nextPath);

        // Shows the message that StorageVolumes picks for the folder just entered.
        int msgId = StorageVolumes.getMessageResId(state.currentPath);
        SnackbarUtil.show(ui.rootView, msgId, 0);
    }

    @Override
    protected CharSequence getEmptyMessage() {
        // No message at the empty volume root; any other empty listing is explained as an
        // unwritable folder.
        return TextUtils.isEmpty(state.currentPath)
                ? null
                : getResources().getString(R.string.message_cannot_sync_unwriteable_folder);
    }

    @Override
    protected void updateWriteState(String path) {
        super.updateWriteState(path);

        // Only without volume support, and only for a current path that fails isValidDirectory.
        if (!StorageVolumes.isSupported() && !isValidDirectory(state.currentPath)) {
            File file = new File(state.currentPath);
            // SD card folders stay selectable even though the write check failed.
            if (StorageUtils.isSdCardPath(state.currentPath) || StorageUtils.isSdCardPath(file)) {
                AppLog.debug("Unwriteable folder but it's on KitKat/Lollipop SD card, allow sync {}", state.currentPath);
                ui.selectButton.setEnabled(true);
            } else {
                AppLog.debug("Unwriteable folder and it's not on KitKat/Lollipop SD card, don't allow sync {}", state.currentPath);
            }

            // Both flags only ever go from false to true here, so once raised they stay set.
            if (!state.sdCardWriteNeeded && StorageUtils.checkSdCardWrite(this, file)) {
                state.sdCardWriteNeeded = true;
            }

            if (!state.writePermissionNeeded && StorageUtils.checkWritePermission(this, file)) {
                state.writePermissionNeeded = true;
            }
        }
    }

    @Override
    protected String getParentPath() {
        String parent;

        // Backslashes are normalised only for searching; substring still uses currentPath, which
        // has the same length, so the index still lines up.
        String path = state.currentPath.replace('\\', '/');
        if (StorageVolumes.isSupported()) {
            // if current path is volume path then return empty string (back to volume list)
            for (StorageVolume volume : StorageVolumes.getAll()) {
                if (TextUtils.equals(path, volume.getPath())) {
                    return getRootPath();
                }
            }
        }

        // "/storage/emulated/0" gives position 17 and parent "/storage/emulated"; "/foo" gives
        // position 0 and the root.
        int pos = path.lastIndexOf('/');
        if (pos <= 0)
            parent = getRootPath();
        else
            parent = state.currentPath.substring(0, pos);
        return parent;
    }

    @Override
    protected String getRootPath() {
        return StorageVolumes.isSupported() ? "" : "/";
    }

    @Override
    protected void loadEntries(String path) {
        // The volume list holds StorageVolume objects instead of names, includes only mounted
        // volumes, and has neither sorting nor a ".." entry.
        if (StorageVolumes.isSupported() && getRootPath().equals(path)) {
            List<Object> entries = new ArrayList<>();
            for (StorageVolume volume : StorageVolumes.getAll()) {
                if (TextUtils.equals(volume.getState(), Environment.MEDIA_MOUNTED)
                ) {
                    entries.add(volume);
                }
            }

            getDirectoryCache().put(path, entries);
            EventBus.getDefault().post(new DirectoryListEvent(path, entries, null));
            return;
        }

        List<Object> entries = new ArrayList<>();
        LocalFile localPath = new LocalFile(path);
        // Only children accepted by LocalFile::isListable are listed; the LocalFile cache is reset
        // right after.
        LocalFile[] fileList = localPath.listChildren(LocalFile::isListable);
        LocalFile.resetCache();
        if (fileList != null) {
            // build filename only list
            for (LocalFile file : fileList)
                entries.add(file.getName());
            // sort filename list
            Collections.sort(entries, (o1, o2) -> o1.toString().compareToIgnoreCase(o2.toString()));
        }

        String emulatedPrefix = "/storage/emulated" + "/";
        // From M on, the primary user folder is added when listing /storage/emulated if the
        // listing lacks it: "/storage/emulated/0" minus the 18-character prefix gives "0",
        // inserted first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && localPath.getPath().equalsIgnoreCase("/storage/emulated")) {
            // check for emulated/0 folder
            String emulatedPrimary = Environment.getExternalStorageDirectory().getPath();
            if (emulatedPrimary.regionMatches(true, 0, emulatedPrefix, 0, emulatedPrefix.length())) {
                String emulatedPrimaryName = emulatedPrimary.substring(emulatedPrefix.length());
                if (!entries.contains(emulatedPrimaryName))
                    entries.add(0, emulatedPrimaryName);
            }
        }

        // Inserted at index 0 after the primary folder, so ".." always heads the list; the "/"
        // root gets none.
        if (!localPath.getPath().equalsIgnoreCase(getRootPath()))
            entries.add(0, "..");

        getDirectoryCache().put(path, entries);
        EventBus.getDefault().post(new DirectoryListEvent(path, entries, null));
    }

    @Override
    protected ArrayAdapter<Object> createAdapter(List<Object> entries, Set<String> syncFolderNames) {
        // The volume list needs its own adapter because its entries are StorageVolume objects.
        return StorageVolumes.isSupported() && getRootPath().equals(state.currentPath)
                ? new DirectoryAdapter(this, entries)
                : super.createAdapter(entries, syncFolderNames);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_select_local_folder);

        // Shows the storage message for the starting folder as soon as the chooser opens.
        int msgId = StorageVolumes.getMessageResId(state.currentPath);
        SnackbarUtil.show(ui.rootView, msgId, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks SD card write state on return, for example after the user grants access
        // elsewhere.
        if (!StorageVolumes.isSupported() && StorageUtils.isSdCardPath(state.currentPath))
            updateWriteState(state.currentPath);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFillEntries(DirectoryListEvent event) {
        List<Object> entries = event.entries;
        String dirPath = event.path;

        if (entries != null) {
            // Write state is refreshed only for the folder still shown; late results for other
            // folders are ignored here.
            if (dirPath.equals(state.currentPath)) {
                updateWriteState(dirPath);
            }

        } else {
            // Null entries mean a failed listing, so the list is cleared and the event's error is
            // shown.
            clearList();

            showError(event.error);
        }
    }
}
