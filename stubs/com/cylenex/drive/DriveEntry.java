/*
 * Stand-in for the Google Drive file metadata (a Drive API file resource) of the Drive client.
 * It describes a file or folder of the local-folder cloud kept by DriveManager.
 */
package com.cylenex.drive;

import tt.RemoteEntry;

public class DriveEntry extends RemoteEntry {
    public DriveEntry(String path, boolean folder, long size, String contentHash, long modifiedTime, long revision) {
        super(path, folder, size, contentHash, modifiedTime, revision);
    }

    /**
     * The local-folder cloud has no sharing: nothing is shared with the user.
     */
    public boolean isShared() {
        return false;
    }
}
