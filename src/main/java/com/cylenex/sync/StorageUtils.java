package com.cylenex.sync;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tt.AppGlobals;
import tt.AppLog;
import tt.LocalFile;

/**
 * Storage checks and file creation on device storage.
 */
public class StorageUtils {
    /**
     * True when files in the folder can't be written directly, so they must be written through the
     * storage access framework (a removable SD card on Android 5+).
     */
    public static boolean needsDocumentAccess(String path) {
        File dir = new File(path);
        return dir.exists() && !dir.canWrite();
    }

    /**
     * Creates an empty file (the file monitor's probe); throws when it can't.
     */
    public static void createFile(Context context, File file) throws IOException {
        if (!file.createNewFile() && !file.isFile())
            throw new IOException("Can't create " + file.getPath());
    }

    public static void deleteFile(Context context, File file) throws IOException {
        if (!file.delete() && file.exists())
            throw new IOException("Can't delete " + file.getPath());
    }

    /**
     * Creates an empty file. False when the file system refuses it (e.g. the name is not allowed).
     */
    public static boolean createFile(LocalFile file) {
        try {
            return new File(file.path()).createNewFile();
        } catch (IOException e) {
            AppLog.warn("Can't create {}", file.path(), e);
            return false;
        }
    }

    /**
     * The roots of the device's storage volumes, the primary one first (taken from the app's external files
     * folders, which lie at <root>/Android/data/<package>/files).
     */
    public static List<String> getStorageRoots(Context context) {
        List<String> roots = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            int end = path.indexOf("/Android/data/");
            if (end > 0) roots.add(path.substring(0, end));
        }
        return roots;
    }

    /**
     * The root of the first removable volume (the SD card), or null when there is none.
     */
    public static String getSdCardPath(Context context) {
        List<String> roots = getStorageRoots(context);
        return roots.size() > 1 ? roots.get(1) : null;
    }

    /**
     * True when a file can be created in the folder.
     */
    public static boolean isWritable(Context context, File folder) {
        File testFile = new File(folder, ".#testwrite");
        try {
            boolean created = testFile.createNewFile();
            return created || testFile.exists();
        } catch (IOException e) {
            return false;
        } finally {
            testFile.delete();
        }
    }

    public static boolean isWritable(String path) {
        return isWritable(AppGlobals.getContext(), new File(path));
    }

    /**
     * True for a path on a removable volume (an SD card), i.e. below a storage root other than the
     * primary one.
     */
    public static boolean isSdCardPath(String path) {
        List<String> roots = getStorageRoots(AppGlobals.getContext());
        for (int i = 1; i < roots.size(); i++) {
            if (path.equals(roots.get(i)) || path.startsWith(roots.get(i) + "/"))
                return true;
        }
        return false;
    }

    public static boolean isSdCardPath(File file) {
        return isSdCardPath(file.getAbsolutePath());
    }

    /**
     * True when the folder is on an SD card the user has not granted write access to yet.
     */
    public static boolean checkSdCardWrite(Activity activity, File folder) {
        return isSdCardPath(folder) && !hasSdCardAccess(activity, folder);
    }

    /**
     * True when the folder is on the primary storage and the app lacks the storage write permission.
     */
    public static boolean checkWritePermission(Activity activity, File folder) {
        return !isSdCardPath(folder) && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates the folder and its parents. On an SD card the app can't write to directly, the folder
     * is created through the folder tree the user granted (SdCardAccessActivity).
     */
    public static boolean createDirectory(Context context, File dir) {
        if (dir.mkdirs())
            return true;
        File parent = dir.getParentFile();
        if (parent == null || !hasSdCardAccess(context, parent))
            return false;

        String sdCardPath = AppSettings.getInstance().getSdCardAccessPath();
        DocumentFile document = DocumentFile.fromTreeUri(context, AppSettings.getInstance().getSdCardAccessUri());
        for (String name : parent.getAbsolutePath().substring(sdCardPath.length()).split("/")) {
            if (document != null && !name.isEmpty())
                document = document.findFile(name);
        }
        return document != null && document.createDirectory(dir.getName()) != null;
    }

    public static boolean hasWriteAccess(Context context, File folder) {
        return isWritable(context, folder) || hasSdCardAccess(context, folder);
    }

    /**
     * True when the file lies on the SD card the user granted write access to (SdCardAccessActivity).
     */
    public static boolean hasSdCardAccess(Context context, File file) {
        String sdCardPath = AppSettings.getInstance().getSdCardAccessPath();
        if (sdCardPath == null) return false;
        String path = file.getAbsolutePath();
        return path.equals(sdCardPath) || path.startsWith(sdCardPath + "/");
    }

    /**
     * The shared storage is mounted for writing.
     */
    public static boolean isStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * At least 10 MB are free on the shared storage.
     */
    public static boolean isStorageNotFull() {
        return Environment.getExternalStorageDirectory().getUsableSpace() > 10L * 1024 * 1024;
    }
}
