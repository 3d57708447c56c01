/*
 * Assigns StatusFragment's five view fields by id from the inflated layout, failing if any view is
 * missing or has the wrong type. unbind nulls them again, and it may run only once per instance.
 */
package com.cylenex.autosync.app;

import androidx.cardview.widget.CardView;
import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.cylenex.drivesync.R;

public class StatusFragment_ViewBinding implements Unbinder {
  private StatusFragment target;

  public StatusFragment_ViewBinding(StatusFragment target, View source) {
    this.target = target;

    target.mSyncStatusView = Utils.findRequiredViewAsType(source, R.id.syncStatusView, "field 'mSyncStatusView'", SyncStatusView.class);
    target.mAccountInfoView = Utils.findRequiredViewAsType(source, R.id.accountInfoView, "field 'mAccountInfoView'", AccountInfoView.class);
    target.mRecentChangesView = Utils.findRequiredViewAsType(source, R.id.recentChangesView, "field 'mRecentChangesView'", RecentChangesView.class);
    target.mStatusCard = Utils.findRequiredViewAsType(source, R.id.statusCard, "field 'mStatusCard'", CardView.class);
    target.mAdCard = Utils.findRequiredViewAsType(source, R.id.adCard, "field 'mAdCard'", CardView.class);
  }

  @Override
  public void unbind() {
    StatusFragment target = this.target;
    // A second call finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSyncStatusView = null;
    target.mAccountInfoView = null;
    target.mRecentChangesView = null;
    target.mStatusCard = null;
    target.mAdCard = null;
  }
}
