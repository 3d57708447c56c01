/*
 * Fills AccountInfoView's six text fields from a source view and clears them again. The
 * constructor looks up each id in the source and casts it to TextView. unbind then drops the
 * target and nulls every field, and it may be called only once.
 */
package com.cylenex.autosync.app;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.cylenex.drivesync.R;

public class AccountInfoView_ViewBinding implements Unbinder {
    private AccountInfoView target;

    public AccountInfoView_ViewBinding(AccountInfoView target, View source) {
        this.target = target;

        // A missing view, or one of the wrong type, makes the lookup fail, and the error carries
        // the quoted field name.
        target.mViewAccountInfoCaption = Utils.findRequiredViewAsType(source, R.id.accountInfoCaption, "field 'mViewAccountInfoCaption'", TextView.class);
        target.mViewAccountName = Utils.findRequiredViewAsType(source, R.id.accountName, "field 'mViewAccountName'", TextView.class);
        target.mViewAccountEmail = Utils.findRequiredViewAsType(source, R.id.accountEmail, "field 'mViewAccountEmail'", TextView.class);
        target.mViewAccountQuota = Utils.findRequiredViewAsType(source, R.id.accountQuota, "field 'mViewAccountQuota'", TextView.class);
        target.mViewAccountFree = Utils.findRequiredViewAsType(source, R.id.accountFree, "field 'mViewAccountFree'", TextView.class);
        target.mViewAccountUsed = Utils.findRequiredViewAsType(source, R.id.accountUsed, "field 'mViewAccountUsed'", TextView.class);
    }

    @Override
    public void unbind() {
        AccountInfoView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so any later unbind hits the check above and
        // throws.
        this.target = null;

        target.mViewAccountInfoCaption = null;
        target.mViewAccountName = null;
        target.mViewAccountEmail = null;
        target.mViewAccountQuota = null;
        target.mViewAccountFree = null;
        target.mViewAccountUsed = null;
    }
}
