package com.cylenex.syncapp;

import android.content.DialogInterface;

import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.sync.app.BaseSyncService;

/**
 * "Sync" starts a manual sync; "Cancel" clears the start time the sync button had set, so the sync is offered
 * again.
 */
class SyncConfirmListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    SyncConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            BaseSyncService.startSync(activity, SyncMode.MANUAL_SYNC);
        } else {
            SyncState syncState = SyncState.getInstance();
            syncState.startTime = 0;
            syncState.publish();
        }
    }
}
