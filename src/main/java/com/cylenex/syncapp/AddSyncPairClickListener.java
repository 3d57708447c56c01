package com.cylenex.syncapp;

import android.view.View;

import com.cylenex.autosync.syncpairs.SyncPairsFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * The add button asks the synced-folders tab to add a pair.
 */
class AddSyncPairClickListener implements View.OnClickListener {
    AddSyncPairClickListener(MainActivity activity) {
    }

    @Override
    public void onClick(View v) {
        EventBus.getDefault().post(new SyncPairsFragment.AddSyncPairEvent());
    }
}
