/*
 * Binds SyncPairEditActivity's annotated view fields to views in the inflated layout and clears
 * them again. The constructor fills each field, and unbind sets them to null so the activity's
 * views are no longer referenced from here.
 */
package com.cylenex.autosync.app;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cylenex.drivesync.R;

public class SyncPairEditActivity_ViewBinding implements Unbinder {
  private SyncPairEditActivity target;

  /**
   * findRequiredViewAsType fails with an exception naming the field when a view id is missing or
   * has the wrong type, so layout mismatches appear at bind time.
   */
  public SyncPairEditActivity_ViewBinding(SyncPairEditActivity target, View source) {
    this.target = target;

    target.mLocalFolderEditText = Utils.findRequiredViewAsType(source, R.id.syncPairLocalFolderEditText, "field 'mLocalFolderEditText'", EditText.class);
    target.mLocalFolderErrorTextView = Utils.findRequiredViewAsType(source, R.id.syncPairLocalFolderErrorMessage, "field 'mLocalFolderErrorTextView'", TextView.class);
    target.mRemoteFolderEditText = Utils.findRequiredViewAsType(source, R.id.syncPairRemoteFolderEditText, "field 'mRemoteFolderEditText'", EditText.class);
    target.mRemoteFolderErrorTextView = Utils.findRequiredViewAsType(source, R.id.syncPairRemoteFolderErrorMessage, "field 'mRemoteFolderErrorTextView'", TextView.class);
    target.mMethodSpinner = Utils.findRequiredViewAsType(source, R.id.syncPairMethodSpinner, "field 'mMethodSpinner'", Spinner.class);
    target.mUnwriteableFolderErrorTextView = Utils.findRequiredViewAsType(source, R.id.syncPairUnwriteableFolderErrorTextView, "field 'mUnwriteableFolderErrorTextView'", TextView.class);
    target.mSyncPairAlreadyConfiguredTextView = Utils.findRequiredViewAsType(source, R.id.syncPairAlreadyConfiguredErrorTextView, "field 'mSyncPairAlreadyConfiguredTextView'", TextView.class);
    target.mSyncEnabledSwitch = Utils.findRequiredViewAsType(source, R.id.syncPairEnabledCheckBox, "field 'mSyncEnabledSwitch'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    SyncPairEditActivity target = this.target;
    // A second unbind is an error, because the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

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
