/*
 * Connects RecentChangesView's annotated fields to real views. The constructor looks up each of
 * the five ids in the given source view and stores the TextView in the target's matching field,
 * and unbind clears those fields again. ButterKnife.bind in RecentChangesView.init is what leads
 * to this object being built.
 */
package com.cylenex.autosync.app;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.cylenex.drivesync.R;

public class RecentChangesView_ViewBinding implements Unbinder {
  private RecentChangesView target;

  public RecentChangesView_ViewBinding(RecentChangesView target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if an id is missing or the view isn't a TextView, so a layout
    // without one of these ids breaks the card's setup.
    target.mViewRemoteDeletedLabel = Utils.findRequiredViewAsType(source, R.id.label_remote_deleted, "field 'mViewRemoteDeletedLabel'", TextView.class);
    target.mViewUpload = Utils.findRequiredViewAsType(source, R.id.syncstate_upload, "field 'mViewUpload'", TextView.class);
    target.mViewDownload = Utils.findRequiredViewAsType(source, R.id.syncstate_download, "field 'mViewDownload'", TextView.class);
    target.mViewLocalDeleted = Utils.findRequiredViewAsType(source, R.id.syncstate_localdeleted, "field 'mViewLocalDeleted'", TextView.class);
    target.mViewRemoteDeleted = Utils.findRequiredViewAsType(source, R.id.syncstate_remotedeleted, "field 'mViewRemoteDeleted'", TextView.class);
  }

  @Override
  public void unbind() {
    RecentChangesView target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewRemoteDeletedLabel = null;
    target.mViewUpload = null;
    target.mViewDownload = null;
    target.mViewLocalDeleted = null;
    target.mViewRemoteDeleted = null;
  }
}
