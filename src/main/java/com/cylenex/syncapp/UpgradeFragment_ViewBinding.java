/*
 * Binds the fragment's RecyclerView field to its view by id and nulls it on unbind; a binding can
 * be unbound only once, and a second unbind throws.
 */
package com.cylenex.syncapp;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.cylenex.drivesync.R;

public class UpgradeFragment_ViewBinding implements Unbinder {
  private UpgradeFragment target;

  public UpgradeFragment_ViewBinding(UpgradeFragment target, View source) {
    this.target = target;

    // Throws if the layout lacks upgradeItemRecyclerView or that view is not a RecyclerView; the
    // quoted field name appears in the error.
    target.mUpgradeItemRecyclerView = Utils.findRequiredViewAsType(source, R.id.upgradeItemRecyclerView, "field 'mUpgradeItemRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    UpgradeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUpgradeItemRecyclerView = null;
  }
}
