package com.cylenex.syncapp;

import androidx.viewpager.widget.ViewPager;

/**
 * The add button belongs to the synced-folders tab (index 2); elsewhere it is hidden.
 */
class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final MainActivity activity;

    PageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        if (position == 2) {
            activity.updateAddPairButton();
        } else {
            activity.mFabAddSyncPair.hide();
        }
    }
}
