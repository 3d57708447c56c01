package com.cylenex.autosync.sync;

/**
 * What started a sync: autosync, the user (or a push or retry), or instant upload.
 */
public enum SyncMode {
    NORMAL_SYNC,
    MANUAL_SYNC,
    INSTANT_UPLOAD_SYNC
}
