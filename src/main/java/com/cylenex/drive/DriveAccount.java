package com.cylenex.drive;

import com.cylenex.drivesync.R;

import tt.AppGlobals;
import tt.RemoteAccount;
import tt.RemoteStorage;

/**
 * The Google Drive account. Its connection is DriveManager.
 */
public class DriveAccount extends RemoteAccount {
    public static final String ACCOUNT_TYPE = "GoogleDrive";

    public DriveAccount() {
        super(ACCOUNT_TYPE, ACCOUNT_TYPE);
    }

    @Override
    public RemoteStorage getConnection() {
        return new DriveManager(AppGlobals.getContext(), this);
    }

    @Override
    public String cloudName() {
        return AppGlobals.getContext().getString(R.string.cloud_name);
    }

    @Override
    public boolean supportsTrash() {
        return true;
    }

    @Override
    public boolean supportsParallelDownload() {
        return false;
    }

    @Override
    public boolean supportsParallelUpload() {
        return false;
    }
}
