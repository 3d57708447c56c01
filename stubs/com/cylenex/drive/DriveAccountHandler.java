/*
 * Stand-in for Google sign-in with the Drive scope. No Google account can sign in here: connect
 * grants at once, as if the user had picked the account below and allowed access.
 */
package com.cylenex.drive;

import android.app.Activity;

import com.cylenex.autosync.sync.remote.RemoteAccountHandler;

public class DriveAccountHandler extends RemoteAccountHandler {
    static final String SIGNED_IN_ACCOUNT = "drive.user@example.com";

    private final DriveAccount account;

    public DriveAccountHandler(Activity activity, DriveAccount account) {
        this.account = account;
    }

    @Override
    public void connect() {
        account.setAuthorized(SIGNED_IN_ACCOUNT);
        callback.onLoginSuccess();
    }
}
