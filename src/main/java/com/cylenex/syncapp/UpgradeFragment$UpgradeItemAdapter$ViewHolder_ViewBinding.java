package com.cylenex.syncapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import common.tools.util.ViewUtils;

import com.cylenex.drivesync.R;

public class UpgradeFragment$UpgradeItemAdapter$ViewHolder_ViewBinding implements Unbinder {
  private UpgradeFragment.UpgradeItemAdapter.ViewHolder target;

  public UpgradeFragment$UpgradeItemAdapter$ViewHolder_ViewBinding(UpgradeFragment.UpgradeItemAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mItemTitle = ViewUtils.findRequiredViewAsType(source, R.id.itemTitle, "field 'mItemTitle'", TextView.class);
    target.mItemDescription = ViewUtils.findRequiredViewAsType(source, R.id.itemDescrition, "field 'mItemDescription'", TextView.class);
    target.mItemIcon = ViewUtils.findRequiredViewAsType(source, R.id.itemIcon, "field 'mItemIcon'", ImageView.class);
    target.mItemPrice = ViewUtils.findRequiredViewAsType(source, R.id.itemPrice, "field 'mItemPrice'", TextView.class);
    target.mItemDiscountMessage = ViewUtils.findRequiredViewAsType(source, R.id.itemDiscountMessage, "field 'mItemDiscountMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    UpgradeFragment.UpgradeItemAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mItemTitle = null;
    target.mItemDescription = null;
    target.mItemIcon = null;
    target.mItemPrice = null;
    target.mItemDiscountMessage = null;
  }
}
