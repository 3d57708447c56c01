/*
 * Connects a SyncStatusView to the views of its inflated layout. The constructor looks up sixteen
 * views by resource id under the given root and stores them straight into the target's fields, and
 * unbind later clears those fields and the reference to the target. The constructor must run
 * before the target reads any of those fields, and each binding can be unbound only once.
 */
package com.cylenex.autosync.app;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.cylenex.drivesync.R;

public class SyncStatusView_ViewBinding implements Unbinder {
  /**
   * Held only so unbind can reach the target. It is null once unbind has run, which is how a
   * second unbind is detected.
   */
  private SyncStatusView target;

  /**
   * Every lookup is required: ButterKnife's Utils throws if an id is absent under source, and the
   * quoted field name is the text used in that error. The typed variant also casts to the given
   * class, so an id bound to a different widget type fails here rather than later.
   */
  public SyncStatusView_ViewBinding(SyncStatusView target, View source) {
    this.target = target;

    target.mViewStartTime = Utils.findRequiredViewAsType(source, R.id.syncstate_starttime, "field 'mViewStartTime'", TextView.class);
    target.mViewEndTime = Utils.findRequiredViewAsType(source, R.id.syncstate_endtime, "field 'mViewEndTime'", TextView.class);
    target.mViewDuration = Utils.findRequiredViewAsType(source, R.id.syncstate_duration, "field 'mViewDuration'", TextView.class);
    target.mViewLastResult = Utils.findRequiredViewAsType(source, R.id.syncstate_lastresult, "field 'mViewLastResult'", TextView.class);
    target.mViewNextRun = Utils.findRequiredViewAsType(source, R.id.syncstate_nextrun, "field 'mViewNextRun'", TextView.class);
    target.mViewAutosyncDisabledMessagePane = Utils.findRequiredView(source, R.id.autosync_disabled_messagepane, "field 'mViewAutosyncDisabledMessagePane'");
    target.mViewAppNewsPane = Utils.findRequiredView(source, R.id.app_news_pane, "field 'mViewAppNewsPane'");
    target.mViewAppNews = Utils.findRequiredViewAsType(source, R.id.appNews, "field 'mViewAppNews'", TextView.class);
    target.mViewMessagePane = Utils.findRequiredView(source, R.id.syncstate_messagepane, "field 'mViewMessagePane'");
    target.mViewMessageLine1 = Utils.findRequiredViewAsType(source, R.id.syncstate_messageline1, "field 'mViewMessageLine1'", TextView.class);
    target.mViewMessageLine2 = Utils.findRequiredViewAsType(source, R.id.syncstate_messageline2, "field 'mViewMessageLine2'", TextView.class);
    target.mViewProgressPane = Utils.findRequiredView(source, R.id.syncstate_progress_pane, "field 'mViewProgressPane'");
    target.mViewProgressMessage1 = Utils.findRequiredViewAsType(source, R.id.syncstate_progress_message1, "field 'mViewProgressMessage1'", TextView.class);
    target.mViewProgressMessage2 = Utils.findRequiredViewAsType(source, R.id.syncstate_progress_message2, "field 'mViewProgressMessage2'", TextView.class);
    target.mViewProgressMessage3 = Utils.findRequiredViewAsType(source, R.id.syncstate_progress_message3, "field 'mViewProgressMessage3'", TextView.class);
    target.mViewProgressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'mViewProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SyncStatusView target = this.target;
    // Calling unbind twice fails here instead of clearing an already cleared target again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the references to the view hierarchy, so the target no longer
    // keeps those views reachable after unbind.
    target.mViewStartTime = null;
    target.mViewEndTime = null;
    target.mViewDuration = null;
    target.mViewLastResult = null;
    target.mViewNextRun = null;
    target.mViewAutosyncDisabledMessagePane = null;
    target.mViewAppNewsPane = null;
    target.mViewAppNews = null;
    target.mViewMessagePane = null;
    target.mViewMessageLine1 = null;
    target.mViewMessageLine2 = null;
    target.mViewProgressPane = null;
    target.mViewProgressMessage1 = null;
    target.mViewProgressMessage2 = null;
    target.mViewProgressMessage3 = null;
    target.mViewProgressBar = null;
  }
}
