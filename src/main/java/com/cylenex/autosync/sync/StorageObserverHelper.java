package com.cylenex.autosync.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import tt.AppLog;

/**
 * Watches the media store, which learns of files the folder watchers can miss (e.g. on storage
 * that inotify does not cover), and flags a change for the next sync.
 */
public class StorageObserverHelper {
    public static ContentObserver registerObserver(Context context) {
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                AppLog.debug("StorageObserverHelper.onChange: {}", uri);
                SyncScheduler.getInstance().scheduleSync(true);
            }
        };
        context.getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, observer);
        return observer;
    }

    public static void unregisterObserver(Context context, ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
