/*
 * Finds the main screen's toolbar, pager, two action buttons and ad banner in the given view and
 * assigns them to the activity's fields; unbind clears those fields again. Construction fails if
 * any of the five ids is missing or has the wrong view type.
 */
package com.cylenex.syncapp;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cylenex.drivesync.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mFabSync = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mFabSync'", FloatingActionButton.class);
    target.mFabAddSyncPair = Utils.findRequiredViewAsType(source, R.id.fab2, "field 'mFabAddSyncPair'", FloatingActionButton.class);
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", AdView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // The first call nulls target, so a second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity holds no references to the bound views.
    target.mToolbar = null;
    target.mViewPager = null;
    target.mFabSync = null;
    target.mFabAddSyncPair = null;
    target.mAdView = null;
  }
}
