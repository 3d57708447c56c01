package com.cylenex.drive;

import android.content.Context;

import com.cylenex.autosync.sync.remote.RemoteException;
import com.cylenex.drivesync.R;

import tt.AppGlobals;
import tt.RemoteAccount;
import tt.RemoteStorage;

/**
 * The Google Drive account. Its connection is DriveManager. It is logged in while its name is stored
 * (RemoteAccount.save), and authorized until the sign-in's grant is revoked.
 */
public class DriveAccount extends RemoteAccount {
    public static final String ACCOUNT_TYPE = "GoogleDrive";
    private static final String PREF_DRIVE_AUTHORIZED = "PREF_DRIVE_AUTHORIZED";

    /**
     * The account the sign-in returned, until it is stored.
     */
    private String signedInName;

    public DriveAccount() {
        super(ACCOUNT_TYPE, ACCOUNT_TYPE);
    }

    public static DriveAccount get(Context context) {
        return (DriveAccount) getAccountById(ACCOUNT_TYPE);
    }

    public boolean isLoggedIn() {
        return AppGlobals.prefs().getString(PREF_ACCOUNT_NAME, null) != null;
    }

    public boolean isAuthorized() {
        return AppGlobals.prefs().getBoolean(PREF_DRIVE_AUTHORIZED, false);
    }

    /**
     * Called by the sign-in with the account the user chose.
     */
    public void setAuthorized(String accountName) {
        signedInName = accountName;
        AppGlobals.prefs().edit().putBoolean(PREF_DRIVE_AUTHORIZED, true).apply();
    }

    public void unlink() {
        signedInName = null;
        AppGlobals.prefs().edit().remove(PREF_ACCOUNT_NAME).remove(PREF_DRIVE_AUTHORIZED).apply();
    }

    /**
     * The stored account, else the one the sign-in just returned, else the fetched info's.
     */
    @Override
    public String getAccountName() {
        String name = AppGlobals.prefs().getString(PREF_ACCOUNT_NAME, null);
        if (name == null)
            name = signedInName;
        return name != null ? name : super.getAccountName();
    }

    /**
     * A Google account's name is its e-mail address.
     */
    @Override
    public String getEmail() {
        String email = super.getEmail();
        return email != null ? email : getAccountName();
    }

    public String getDisplayName() {
        String name = getAccountName();
        return name != null ? name : cloudName();
    }

    /**
     * The account's info comes with the sign-in here; without a grant there is none to fetch.
     */
    public void fetchInfo() throws Exception {
        if (!isAuthorized())
            throw new RemoteException("Account not authorized");
    }

    public void resetAccount() {
        signedInName = null;
    }

    public void resetCache() {
        // DriveManager reads every listing from the drive: nothing is cached
    }

    @Override
    public boolean isConnected() {
        return isLoggedIn() && isAuthorized();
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
