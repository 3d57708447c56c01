/*
 * Background sync service for the drive account that refuses to sync when the device is unlinked
 * or its authorisation is gone. Lost authorisation triggers a full logout. The account link,
 * account data, cache and sync state are cleared, and a logout event is posted on EventBus. The
 * user is then sent to sign in again: directly when the app is on screen, otherwise through a
 * notification.
 */
package com.cylenex.syncapp;

import android.content.Intent;

import com.cylenex.autosync.app.AccountEvents;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.drive.DriveAccount;
import com.cylenex.drive.DriveLoginActivity;
import com.cylenex.drivesync.R;
import com.cylenex.sync.app.ActivityTracker;
import com.cylenex.sync.app.BaseSyncService;
import com.cylenex.sync.SyncRequest;
import com.squareup.phrase.Phrase;

import org.greenrobot.eventbus.EventBus;

import tt.AppLog;
import tt.RemoteAccount;

public class SyncService extends BaseSyncService {
    @Override
    protected void onAuthRevoked() {
        AppLog.error("User probably revoked OAuth permission via web interface");

        // Unlinking goes through the per-context helper, while the account and cache resets go to
        // the process default account, which the cast requires to be a DriveAccount.
        DriveAccount driveHelper = DriveAccount.get(this);
        driveHelper.unlink();
        DriveAccount drive = (DriveAccount) RemoteAccount.getDefaultAccount();
        drive.resetAccount();
        drive.resetCache();

        // Sync state is cleared before the logout event is posted, so subscribers reacting to the
        // event already see empty state.
        SyncState.getInstance().clear();
        EventBus.getDefault().post(new AccountEvents.AccountLogoutEvent());

        if (ActivityTracker.isAppVisible()) {
            Intent loginIntent = new Intent(this, DriveLoginActivity.class);
            // A service is not an Activity context, so Android requires NEW_TASK to start the
            // login screen from here.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
        } else {
            // The notification uses the fixed id 300, and its text fills the cloud_name
            // placeholder from resources; tapping it opens the login activity.
            showNotification(300,
                    Phrase.from(this, R.string.notification_you_were_logged_out_of_dropbox_account)
                            .put("cloud_name", getString(R.string.cloud_name))
                            .format().toString(),
                    DriveLoginActivity.class);
        }
    }


    @Override
    protected boolean canRunSync(SyncRequest sync) {
        DriveAccount driveHelper = DriveAccount.get(this);
        // The link check runs before the authorisation check: an unlinked device only logs a
        // warning, but a linked, unauthorised one is fully logged out.
        if (!driveHelper.isLoggedIn()) {
            AppLog.warn("Device not linked with remote account");
            return false;
        }

        if (!driveHelper.isAuthorized()) {
            onAuthRevoked();
            return false;
        }

        return super.canRunSync(sync);
    }
}
