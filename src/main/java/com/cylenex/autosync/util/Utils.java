package com.cylenex.autosync.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import tt.AppGlobals;
import tt.AppLog;
import tt.LocalFile;

/**
 * File and formatting helpers of the sync engine.
 */
public class Utils {
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * For example 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024)
            return bytes + " " + SIZE_UNITS[0];

        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
    }

    public static String formatSpeed(long bytesPerSecond) {
        return formatSize(bytesPerSecond) + "/s";
    }

    /**
     * Tells the media store that the file is gone.
     */
    public static void notifyFileDeleted(File file) {
        scanFile(file);
    }

    /**
     * Tells the media store that the file was written.
     */
    public static void notifyFileChanged(File file) {
        scanFile(file);
    }

    private static void scanFile(File file) {
        Context context = AppGlobals.getContext();
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    }

    /**
     * True when both files exist with the same bytes. A read error gives false.
     */
    public static boolean filesEqual(File file1, File file2) {
        try {
            return contentEquals(new LocalFile(file1), file2);
        } catch (IOException e) {
            AppLog.warn("Can't compare {} and {}", file1, file2, e);
            return false;
        }
    }

    /**
     * True when both files exist with the same bytes.
     */
    public static boolean contentEquals(LocalFile localFile, File file) throws IOException {
        if (!localFile.isFile() || !file.isFile() || localFile.length() != file.length())
            return false;

        try (InputStream in1 = new BufferedInputStream(new FileInputStream(localFile.path()));
             InputStream in2 = new BufferedInputStream(new FileInputStream(file))) {
            int b;
            while ((b = in1.read()) != -1) {
                if (b != in2.read())
                    return false;
            }
            return in2.read() == -1;
        }
    }

    /**
     * The usable bytes on the volume holding the path, or -1 when the path does not exist.
     */
    public static long freeSpace(String path) {
        File file = new File(path);
        if (!file.exists())
            return -1;
        return file.getUsableSpace();
    }

    /**
     * The app's cache folder on external storage, or null when that storage is not available.
     */
    public static File preferredTempDir() {
        return AppGlobals.getContext().getExternalCacheDir();
    }

    public static File defaultTempDir() {
        return AppGlobals.getContext().getCacheDir();
    }

    public static void copyFile(LocalFile source, File target) throws IOException {
        copyStream(new FileInputStream(source.path()), new FileOutputStream(target));
    }

    /**
     * Copies all bytes and closes both streams.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
        }
    }
}
