/*
 * A card that shows the default remote account's name, email, total quota, and free and used
 * space. Both constructors run init, which inflates the layout into this card, binds the text
 * fields and fills the caption from a string template with the cloud name inserted.
 * refreshAccountInfo reads the account afresh on each call, and it needs init to have bound the
 * fields first.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cylenex.drivesync.R;
import com.cylenex.autosync.util.Utils;
import com.squareup.phrase.Phrase;

import tt.RemoteAccount;

public class AccountInfoView extends CardView {
    @BindView(R.id.accountInfoCaption)
    TextView mViewAccountInfoCaption;

    @BindView(R.id.accountName)
    TextView mViewAccountName;

    @BindView(R.id.accountEmail)
    TextView mViewAccountEmail;

    @BindView(R.id.accountQuota)
    TextView mViewAccountQuota;

    @BindView(R.id.accountFree)
    TextView mViewAccountFree;

    @BindView(R.id.accountUsed)
    TextView mViewAccountUsed;

    public AccountInfoView(Context context) {
        super(context);
        init(context);
    }

    public AccountInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setPreventCornerOverlap(false);
        View rootView = inflate(context, R.layout.account_info_view, this);
        // Binding must follow the inflate because the fields are looked up in the inflated views;
        // without it the caption below would hit an unbound field.
        ButterKnife.bind(this, rootView);

        Phrase msgBuilder = Phrase.from(this, R.string.label_dropbox_account);
        msgBuilder.put("cloud_name", context.getString(R.string.cloud_name));
        mViewAccountInfoCaption.setText(msgBuilder.format());
    }

    void refreshAccountInfo() {
        RemoteAccount cloudProvider = RemoteAccount.getDefaultAccount();
        mViewAccountEmail.setText(cloudProvider.getEmail());
        mViewAccountName.setText(cloudProvider.getName());
        mViewAccountQuota.setText(Utils.formatSize(cloudProvider.getQuota()));
        // Percentages are computed only for a positive quota, which avoids a division by zero;
        // otherwise the free and used fields keep their earlier text. Free is 100 minus the used
        // percent, so quota 200 and used 50 give 25% used and 75% free.
        if (cloudProvider.getQuota() > 0) {
            mViewAccountFree.setText(Utils.formatSize(cloudProvider.getQuota() - cloudProvider.getUsed())
                + " (" + (100 - (cloudProvider.getUsed() * 100 / cloudProvider.getQuota())) + "%)");
            mViewAccountUsed.setText(Utils.formatSize(cloudProvider.getUsed())
                + " (" + (cloudProvider.getUsed() * 100 / cloudProvider.getQuota()) + "%)");
        }
    }
}
