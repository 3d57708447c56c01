package com.cylenex.syncapp;

import android.content.Intent;

import common.tools.util.Logger;
import common.tools.util.RemoteAccounts;

import com.cylenex.drive.DriveLoginActivity;
import com.cylenex.drive.DriveRemote;
import com.cylenex.drive.DriveSession;
import com.cylenex.drivesync.R;
import com.cylenex.sync.app.ActivityTracker;
import com.cylenex.sync.app.BaseSyncService;
import com.cylenex.sync.app.SyncEvents;
import com.cylenex.sync.SyncRequest;
import com.cylenex.sync.SyncStatus;
import com.cylenex.util.ResourceTemplate;

import org.greenrobot.eventbus.EventBus;

public class SyncService extends BaseSyncService {
    @Override
    protected void onAuthRevoked() {
        Logger.error("User probably revoked OAuth permission via web interface");

        DriveSession driveHelper = DriveSession.getInstance(this);
        driveHelper.unlink();
        DriveRemote drive = (DriveRemote) RemoteAccounts.instance.getDefaultAccount();
        drive.resetAccount();
        drive.resetCache();

        SyncStatus.clear();
        EventBus.getDefault().post(new SyncEvents.LoggedOut());

        if (ActivityTracker.isAppVisible()) {
            Intent loginIntent = new Intent(this, DriveLoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
        } else {
            showNotification(300,
                    ResourceTemplate.from(this, R.string.notification_you_were_logged_out_of_dropbox_account)
                            .put("cloud_name", getString(R.string.cloud_name))
                            .format().toString(),
                    DriveLoginActivity.class);
        }
    }


    @Override
    protected boolean canRunSync(SyncRequest sync) {
        DriveSession driveHelper = DriveSession.getInstance(this);
        if (!driveHelper.isLinked()) {
            Logger.warn("Device not linked with remote account");
            return false;
        }

        if (!driveHelper.isAuthorized()) {
            onAuthRevoked();
            return false;
        }

        return super.canRunSync(sync);
    }
}
