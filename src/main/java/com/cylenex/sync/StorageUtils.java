package com.cylenex.sync;

import android.content.Context;

import java.io.File;
import java.io.IOException;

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
}
