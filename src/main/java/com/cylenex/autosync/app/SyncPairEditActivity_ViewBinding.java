package com.cylenex.autosync.app;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;

import lib.view.util.ViewUtils;

import com.cylenex.drivesync.R;

/**
 * Fills the activity's view fields from the given root view, one layout id per field.
 */
public class SyncPairEditActivity_ViewBinding implements Unbinder {
  private SyncPairEditActivity target;

  public SyncPairEditActivity_ViewBinding(SyncPairEditActivity target, View source) {
    this.target = target;

    target.mLocalFolderEditText = ViewUtils.findRequiredViewAsType(source, R.id.syncPairLocalFolderEditText, "field 'mLocalFolderEditText'", EditText.class);
    target.mLocalFolderErrorTextView = ViewUtils.findRequiredViewAsType(source, R.id.syncPairLocalFolderErrorMessage, "field 'mLocalFolderErrorTextView'", TextView.class);
    target.mRemoteFolderEditText = ViewUtils.findRequiredViewAsType(source, R.id.syncPairRemoteFolderEditText, "field 'mRemoteFolderEditText'", EditText.class);
    target.mRemoteFolderErrorTextView = ViewUtils.findRequiredViewAsType(source, R.id.syncPairRemoteFolderErrorMessage, "field 'mRemoteFolderErrorTextView'", TextView.class);
    target.mMethodSpinner = ViewUtils.findRequiredViewAsType(source, R.id.syncPairMethodSpinner, "field 'mMethodSpinner'", Spinner.class);
    target.mUnwriteableFolderErrorTextView = ViewUtils.findRequiredViewAsType(source, R.id.syncPairUnwriteableFolderErrorTextView, "field 'mUnwriteableFolderErrorTextView'", TextView.class);
    target.mSyncPairAlreadyConfiguredTextView = ViewUtils.findRequiredViewAsType(source, R.id.syncPairAlreadyConfiguredErrorTextView, "field 'mSyncPairAlreadyConfiguredTextView'", TextView.class);
    target.mSyncEnabledSwitch = ViewUtils.findRequiredViewAsType(source, R.id.syncPairEnabledCheckBox, "field 'mSyncEnabledSwitch'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    SyncPairEditActivity target = this.target;
    // Bindings can be cleared only once. A second call throws because the target was already
    // cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so any later call hits the check above.
    this.target = null;

    // Nulling the fields drops the activity's references to the views.
    target.mLocalFolderEditText = null;
    target.mLocalFolderErrorTextView = null;
    target.mRemoteFolderEditText = null;
    target.mRemoteFolderErrorTextView = null;
    target.mMethodSpinner = null;
    target.mUnwriteableFolderErrorTextView = null;
    target.mSyncPairAlreadyConfiguredTextView = null;
    target.mSyncEnabledSwitch = null;
  }
}
