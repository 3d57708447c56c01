package com.cylenex.syncapp;

import android.view.View;

/**
 * The sync button starts a sync, or cancels the running one.
 */
class SyncButtonClickListener implements View.OnClickListener {
    private final MainActivity activity;

    SyncButtonClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.toggleSync();
    }
}
