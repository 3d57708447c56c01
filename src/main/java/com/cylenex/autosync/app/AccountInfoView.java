package com.cylenex.autosync.app;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import shared.lib.util.CloudProvider;

import com.cylenex.drivesync.R;
import com.cylenex.sync.SyncScheduler;
import com.cylenex.util.MessageBuilder;

/**
 * Card that shows the current cloud account's name, email, quota and usage.
 */
public class AccountInfoView extends CardView {
    @BindView
    TextView mViewAccountInfoCaption;

    @BindView
    TextView mViewAccountName;

    @BindView
    TextView mViewAccountEmail;

    @BindView
    TextView mViewAccountQuota;

    @BindView
    TextView mViewAccountFree;

    @BindView
    TextView mViewAccountUsed;

    public AccountInfoView(Context context) {
        super(context);
        init(context);
    }

    public AccountInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The layout is inflated into this card and bound first, because the view fields stay null
     * until ButterKnife.bind runs.
     */
    private void init(Context context) {
        setPreventCornerOverlap(false);
        View rootView = inflate(context, R.layout.account_info_view, this);
        ButterKnife.bind(this, rootView);

        MessageBuilder msgBuilder = MessageBuilder.create(this, R.string.label_dropbox_account);
        msgBuilder.put("cloud_name", context.getString(R.string.cloud_name));
        mViewAccountInfoCaption.setText(msgBuilder.build());
    }

    void refreshAccountInfo() {
        CloudProvider cloudProvider = CloudProvider.registry.getCurrent();
        mViewAccountEmail.setText(cloudProvider.getEmail());
        mViewAccountName.setText(cloudProvider.getName());
        mViewAccountQuota.setText(SyncScheduler.formatSize(cloudProvider.getQuota()));
        // Skipped when quota is zero or negative, which avoids a division by zero. The quota text
        // above is still set. Percentages are truncated integers: used 250 of quota 1000 gives 25%
        // and 100 - 25 = 75%.
        if (cloudProvider.getQuota() > 0) {
            mViewAccountUsed.setText(SyncScheduler.formatSize(cloudProvider.getQuota() - cloudProvider.getUsed())
                + " (" + (100 - (cloudProvider.getUsed() * 100 / cloudProvider.getQuota())) + "%)");
            mViewAccountFree.setText(SyncScheduler.formatSize(cloudProvider.getUsed())
                + " (" + (cloudProvider.getUsed() * 100 / cloudProvider.getQuota()) + "%)");
        }
    }
}
