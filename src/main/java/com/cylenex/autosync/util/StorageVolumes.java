package com.cylenex.autosync.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.cylenex.drivesync.R;

import java.util.ArrayList;
import java.util.List;

import tt.AppGlobals;
import tt.AppLog;

/**
 * The device's storage volumes. With them (Android 11+) the local folder chooser starts at a list
 * of volumes and asks for access to a volume through the system folder picker.
 */
public class StorageVolumes {
    /** The request code of the folder picker; LocalDirChooser.onActivityResult handles it. */
    public static final int REQUEST_TREE_ACCESS = 781;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static List<StorageVolume> getAll() {
        List<StorageVolume> volumes = new ArrayList<>();
        if (!isSupported())
            return volumes;
        StorageManager storageManager = (StorageManager) AppGlobals.getContext().getSystemService(Context.STORAGE_SERVICE);
        for (android.os.storage.StorageVolume volume : storageManager.getStorageVolumes())
            volumes.add(new StorageVolume(volume));
        return volumes;
    }

    /**
     * The volume that holds the path, or null.
     */
    public static StorageVolume find(String path) {
        for (StorageVolume volume : getAll()) {
            String root = volume.getPath();
            if (root != null && (path.equals(root) || path.startsWith(root + "/")))
                return volume;
        }
        return null;
    }

    /**
     * True when the folder tree the user picked is the folder at path: the tree's document id is
     * "<volume id>:<path inside the volume>", where the volume id is "primary" for internal storage.
     */
    public static boolean getMatchingTreeUri(String path, Uri treeUri) {
        StorageVolume volume = find(path);
        if (volume == null)
            return false;
        String relative = path.substring(volume.getPath().length());
        if (relative.startsWith("/"))
            relative = relative.substring(1);
        String volumeId = volume.isPrimary() ? "primary" : volume.getUuid();
        return TextUtils.equals(volumeId + ":" + relative, DocumentsContract.getTreeDocumentId(treeUri));
    }

    /**
     * Opens the system folder picker so the user can grant access to the volume.
     */
    public static void requestAccess(Activity activity, String uuid) {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE_ACCESS);
        } catch (ActivityNotFoundException e) {
            AppLog.error("Can't request access to storage volume {}", uuid, e);
        }
    }

    /**
     * The hint shown for a folder: at the volume list it tells the user to choose a storage; 0 means
     * no hint.
     */
    public static int getMessageResId(String path) {
        return isSupported() && TextUtils.isEmpty(path) ? R.string.message_choose_storage : 0;
    }
}
