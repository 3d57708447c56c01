package com.cylenex.autosync.app;

import android.view.MenuItem;

import com.cylenex.autosync.sync.SyncState;
import com.cylenex.drivesync.R;

/**
 * The "sync now" menu item turns into "cancel sync" while a sync runs.
 */
public class SyncMenuHelper {
    /**
     * Does nothing for a null item (the menu is not made yet).
     */
    public static void updateSyncMenuItem(MenuItem item) {
        if (item == null)
            return;
        if (SyncState.getInstance().isSyncRunning()) {
            item.setIcon(R.drawable.ttx_ic_action_cancel);
            item.setTitle(R.string.label_cancel_sync);
        } else {
            item.setIcon(R.drawable.ttx_ic_action_sync);
            item.setTitle(R.string.label_sync_now);
        }
    }
}
