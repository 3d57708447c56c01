/*
 * Provides a vertical view that shows the state of the sync scheduler. It inflates its own layout
 * and binds its child views in the constructors. refreshStatus reads the SyncState singleton and
 * AppSettings to fill the start, end, duration, last result and next run rows. It then shows at
 * most one of the message, progress, autosync-disabled and app-news panes. It keeps no state of
 * its own, so each call redraws everything from current values.
 */
package com.cylenex.autosync.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cylenex.drivesync.R;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;
import com.cylenex.syncapp.AppInfo;
import com.cylenex.syncapp.AppNews;
import com.squareup.phrase.Phrase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncStatusView extends LinearLayout {
    @BindView(R.id.syncstate_starttime)
    TextView mViewStartTime;
    @BindView(R.id.syncstate_endtime)
    TextView mViewEndTime;
    @BindView(R.id.syncstate_duration)
    TextView mViewDuration;
    @BindView(R.id.syncstate_lastresult)
    TextView mViewLastResult;
    @BindView(R.id.syncstate_nextrun)
    TextView mViewNextRun;
    @BindView(R.id.syncstate_messagepane)
    View mViewMessagePane;
    @BindView(R.id.syncstate_messageline1)
    TextView mViewMessageLine1;
    @BindView(R.id.syncstate_messageline2)
    TextView mViewMessageLine2;
    @BindView(R.id.autosync_disabled_messagepane)
    View mViewAutosyncDisabledMessagePane;
    @BindView(R.id.app_news_pane)
    View mViewAppNewsPane;
    @BindView(R.id.appNews)
    TextView mViewAppNews;
    @BindView(R.id.syncstate_progress_pane)
    View mViewProgressPane;
    @BindView(R.id.syncstate_progress_message1)
    TextView mViewProgressMessage1;
    @BindView(R.id.syncstate_progress_message2)
    TextView mViewProgressMessage2;
    @BindView(R.id.progressbar)
    ProgressBar mViewProgressBar;
    @BindView(R.id.syncstate_progress_message3)
    TextView mViewProgressMessage3;

    public SyncStatusView(Context context) {
        super(context);
        initView(context);
    }

    public SyncStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Both constructors call this, so views inflated from XML and views built in code are bound
     * the same way.
     */
    private void initView(Context context) {
        setOrientation(VERTICAL);
        ButterKnife.bind(this, inflate(context,R.layout.sync_status_view, this));
    }

    /**
     * Walks down the ContextWrapper chain until it finds an Activity, and returns null if it finds
     * none; the click handlers below pass this result on.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Works from endTime: below zero means no times to show, zero means no finished run, where a
     * positive startTime means a run is in progress, and above zero means a finished run.
     */
    void refreshStatus() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SyncState scheduler = SyncState.getInstance();
        String messageTitle = scheduler.statusMessage;
        String messageDetail = scheduler.statusDetail;
        long now = System.currentTimeMillis();
        mViewStartTime.setText(scheduler.startTime > 0 ? sdf.format(new Date(scheduler.startTime)) : getContext().getString(R.string.label_no_sync_has_been_run));

        if (scheduler.endTime < 0) {
            mViewEndTime.setText(R.string.dash);
            mViewDuration.setText(R.string.dash);
        } else if (scheduler.endTime == 0) {
            if (scheduler.startTime > 0) {
                mViewEndTime.setText(R.string.dash);
                // Elapsed seconds use integer division, so startTime 10000 with now 75500 gives
                // 65500 ms, shown as "65".
                long duration = now - scheduler.startTime;
                mViewDuration.setText(String.format(getContext().getString(R.string.label_sync_duration_seconds_so_far), Long.toString(duration / 1000)));
            } else {
                mViewEndTime.setText(R.string.dash);
                mViewDuration.setText(R.string.dash);
            }
        } else {
            mViewEndTime.setText(sdf.format(new Date(scheduler.endTime)));
            long duration = scheduler.endTime - scheduler.startTime;
            mViewDuration.setText(String.format(getContext().getString(R.string.label_sync_duration_seconds), Long.toString(duration / 1000)));
        }

        if (scheduler.endTime < 0) {
            mViewLastResult.setText(getContext().getString(R.string.dash));
        } else if (scheduler.endTime == 0) {
            if (scheduler.isSyncStopping()) {
                mViewLastResult.setText(R.string.label_sync_status_stopping);
            } else {
                mViewLastResult.setText(scheduler.startTime > 0 ? R.string.label_sync_status_running : R.string.dash);
            }
        } else {
            String msg = null;
            // Known result codes 0 to 3 map to labels; any other value leaves msg null and shows a
            // dash.
            switch (scheduler.getLastResult()) {
                case 0:
                    msg = getContext().getString(R.string.label_sync_status_completed);
                    break;
                case 1:
                    msg = getContext().getString(R.string.label_sync_status_error);
                    break;
                case 2:
                    msg = getContext().getString(R.string.label_sync_status_canceled);
                    break;
                case 3:
                    msg = getContext().getString(R.string.label_sync_status_network_error);
                    break;
            }
            if (null == msg) {
                mViewLastResult.setText(getContext().getString(R.string.dash));
            } else {
                mViewLastResult.setText(msg);
            }
        }

        // With no scheduled run, a non-idle scheduler explains why using the autosync and network
        // settings, checked in that order.
        if (scheduler.nextRunTime <= 0) {
            if (scheduler.isIdle()) {
                mViewNextRun.setText(R.string.dash);
            } else {
                AppSettings settings = AppSettings.getInstance();
                if (!settings.isAutosyncEnabled()) {
                    mViewNextRun.setText(R.string.message_autosync_disabled);
                } else if (!settings.isNetworkAllowed()) {
                    mViewNextRun.setText(R.string.message_autosync_unallowed);
                } else {
                    mViewNextRun.setText(R.string.dash);
                }
            }
        } else {
            mViewNextRun.setText(sdf.format(new Date(scheduler.nextRunTime)));
        }

        // A null status title means no message is active; the storage, pair, settings and news
        // panes are then considered in priority order.
        if (null == messageTitle) {
            mViewMessagePane.setVisibility(View.GONE);
            mViewProgressPane.setVisibility(View.GONE);

            String warningMessage = null;
            // A storage problem overrides the no-enabled-pair warning, and either warning goes
            // into the news text view.
            if (StorageUtils.isStorageWriteable() && StorageUtils.isStorageNotFull()) {
                boolean noEnabledSyncPair = true;
                for (SyncPair pair : SyncPair.getSyncPairs()) {
                    if (pair.isEnabled()) {
                        noEnabledSyncPair = false;
                        break;
                    }
                }

                if (noEnabledSyncPair) {
                    warningMessage = getContext().getString(R.string.message_warn_no_sync_pair_enabled);
                }
            } else {
                warningMessage = String.format(getContext().getString(R.string.message_sdcard_not_writeable_or_full), Environment.getExternalStorageDirectory().getAbsolutePath());
            }

            AppSettings settings = AppSettings.getInstance();
            if (warningMessage != null) {
                mViewAutosyncDisabledMessagePane.setVisibility(View.GONE);
                mViewAppNewsPane.setVisibility(View.VISIBLE);
                // Clears any click handler left from an earlier refresh, so the warning text is
                // not clickable.
                mViewAppNews.setOnClickListener(null);
                mViewAppNews.setText(warningMessage);
            } else if (settings.isAutosyncEnabled() && !settings.isNetworkAllowed()) {
                mViewAutosyncDisabledMessagePane.setVisibility(View.VISIBLE);
                mViewAppNewsPane.setVisibility(View.GONE);
            } else {
                mViewAutosyncDisabledMessagePane.setVisibility(View.GONE);
                mViewAppNewsPane.setVisibility(View.GONE);
                AppNews info = AppNews.getAppNews();
                if (info != null) {
                    AppInfo app = AppInfo.getInstance();
                    mViewAppNews.setOnClickListener(null);
                    // A newer published versionCode takes priority over the news message and makes
                    // the text open the update page.
                    if (app.versionCode < info.versionCode) {
                        Phrase messageBuilder = Phrase.from(this, R.string.message_new_version_available_please_update).put("app_name", getContext().getString(R.string.app_name))
                                .put("app_version", info.versionName);
                        CharSequence message = messageBuilder.format();
                        mViewAppNewsPane.setVisibility(View.VISIBLE);
                        mViewAppNews.setText(message);
                        mViewAppNews.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RateAppHelper.openUpdatePage(getActivity());
                            }
                        });
                    } else if (info.message != null) {
                        long currentDate = System.currentTimeMillis();
                        // News shows only after showAfter and before showUntil, where a
                        // showUntil of 0 or less means no end. It is hidden from pro users when
                        // onlyLiteVersion is set.
                        if (currentDate > info.showAfter && (info.showUntil <= 0 || currentDate < info.showUntil) && !(info.onlyLiteVersion && app.isPro())) {
                            mViewAppNewsPane.setVisibility(View.VISIBLE);
                            mViewAppNews.setText(info.message);
                            if (info.messageClickable) {
                                mViewAppNews.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HelpLinks.openNewsLink(getActivity());
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (scheduler.percentDone < 0) {
            mViewMessagePane.setVisibility(View.VISIBLE);
            mViewAutosyncDisabledMessagePane.setVisibility(View.GONE);
            mViewAppNewsPane.setVisibility(View.GONE);
            mViewProgressPane.setVisibility(View.GONE);

            if (scheduler.percentDone < 0) {
                mViewMessageLine1.setText(messageTitle, TextView.BufferType.NORMAL);
            } else {
                mViewMessageLine1.setText(messageTitle + ":", TextView.BufferType.NORMAL);
            }
            mViewMessageLine2.setText(messageDetail != null ? messageDetail : "", TextView.BufferType.NORMAL);
        } else {
            mViewMessagePane.setVisibility(View.GONE);
            mViewAutosyncDisabledMessagePane.setVisibility(View.GONE);
            mViewAppNewsPane.setVisibility(View.GONE);
            mViewProgressPane.setVisibility(View.VISIBLE);
            // percentDone is also shown as text; for example, 42 is shown as "42%  " next to the
            // bar.
            mViewProgressBar.setProgress(scheduler.percentDone);
            mViewProgressMessage1.setText(messageTitle, TextView.BufferType.NORMAL);
            mViewProgressMessage2.setText(messageDetail == null ? "" : messageDetail, TextView.BufferType.NORMAL);
            mViewProgressMessage3.setText(scheduler.percentDone + "%  ", TextView.BufferType.NORMAL);
        }
    }
}
