package com.cylenex.autosync.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;

/**
 * One storage volume of the device (internal shared storage, an SD card, a USB drive), as the
 * system's StorageManager reports it (Android 11+).
 */
@TargetApi(Build.VERSION_CODES.R)
public class StorageVolume {
    private final android.os.storage.StorageVolume volume;

    public StorageVolume(android.os.storage.StorageVolume volume) {
        this.volume = volume;
    }

    /**
     * The volume's root folder, or null when it is not mounted.
     */
    public String getPath() {
        File dir = volume.getDirectory();
        return dir != null ? dir.getPath() : null;
    }

    /**
     * Null for the primary (internal) volume.
     */
    public String getUuid() {
        return volume.getUuid();
    }

    /**
     * One of the Environment.MEDIA_* states.
     */
    public String getState() {
        return volume.getState();
    }

    public boolean isPrimary() {
        return volume.isPrimary();
    }

    public String getDescription(Context context) {
        return volume.getDescription(context);
    }

    /**
     * The system folder picker opened at this volume, which grants access to the folder the user
     * picks.
     */
    public Intent getIntent() {
        return volume.createOpenDocumentTreeIntent();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
