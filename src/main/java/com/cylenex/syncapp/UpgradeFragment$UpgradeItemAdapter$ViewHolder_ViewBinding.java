/*
 * Binds the five views of one upgrade row to the matching fields of the adapter's ViewHolder, and
 * nulls those fields again on unbind.
 */
package com.cylenex.syncapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.cylenex.drivesync.R;

public class UpgradeFragment$UpgradeItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private UpgradeFragment.UpgradeItemAdapter.ViewHolder target;

  public UpgradeFragment$UpgradeItemAdapter$ViewHolder_ViewBinding(UpgradeFragment.UpgradeItemAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from the row layout or has the wrong view
    // type; the quoted field name goes into that error message.
    target.mItemTitle = Utils.findRequiredViewAsType(source, R.id.itemTitle, "field 'mItemTitle'", TextView.class);
    target.mItemDescription = Utils.findRequiredViewAsType(source, R.id.itemDescrition, "field 'mItemDescription'", TextView.class);
    target.mItemIcon = Utils.findRequiredViewAsType(source, R.id.itemIcon, "field 'mItemIcon'", ImageView.class);
    target.mItemPrice = Utils.findRequiredViewAsType(source, R.id.itemPrice, "field 'mItemPrice'", TextView.class);
    target.mItemDiscountMessage = Utils.findRequiredViewAsType(source, R.id.itemDiscountMessage, "field 'mItemDiscountMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    UpgradeFragment.UpgradeItemAdapter.ViewHolder target = this.target;
    // Unbinding may happen only once; target is nulled below, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the references to the row's views, so the holder keeps none of them
    // after unbinding.
    target.mItemTitle = null;
    target.mItemDescription = null;
    target.mItemIcon = null;
    target.mItemPrice = null;
    target.mItemDiscountMessage = null;
  }
}
