/*
 * Lists sync log entries from the sync event database in a RecyclerView, with up to two ad views
 * handed to the same adapter. Ads are created in onCreateView and loaded in a chain in list order.
 * In onResume, any slot whose recorded load time is still zero is requested again. Between onStart
 * and onStop the fragment is subscribed to EventBus, so a new log entry refreshes the cursor and a
 * sync start or stop refreshes the sync menu item. The menu purges the log or switches the
 * hide-file-exclusions setting in AppSettings, and onPrepareOptionsMenu shows whichever switch
 * still applies.
 */
package com.cylenex.autosync.synclog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.crashlytics.android.Crashlytics;
import com.cylenex.autosync.ads.AdPolicy;
import com.cylenex.autosync.app.SyncMenuHelper;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.app.AdEventListener;
import com.cylenex.syncapp.AppInfo;
import com.cylenex.util.HeaderFooterAdapter;
import com.cylenex.drivesync.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tt.AppLog;
import tt.DividerDecoration;
import tt.Injector;

public class SyncLogFragment extends Fragment {
    /**
     * Filled by Injector.inject in onAttach; onCreateView and onCreateOptionsMenu read it, so
     * injection must come first.
     */
    AppInfo systemInfo;
    private SyncLogAdapter adapter;

    // up to two ads, a smart banner and a medium rectangle
    // the order of the ads is also the order in which they're loaded
    private List<AdView> adViews = new ArrayList<>();
    /**
     * Parallel to adViews, index for index: 0 means the slot has no successful load (or ads were
     * not allowed), otherwise it holds the time of the last load in milliseconds.
     */
    private List<Long> adLoadTimes = new ArrayList<>();

    /**
     * Opened lazily by getSyncLogStore and stays null if opening failed.
     */
    private SyncEventDb syncLogStore;
    /**
     * Null until onCreateOptionsMenu runs; onStart and sync start/stop events pass it to
     * SyncMenuHelper.
     */
    private MenuItem syncMenuItem;

    /**
     * Yields null when the store could not be opened, and the adapter is then given that null.
     */
    private Cursor getCursor() {
        return getSyncLogStore() == null ? null : getSyncLogStore().getCursor();
    }

    /**
     * The field is set only on success, so every call retries the open until one works; an
     * IOException is logged, not thrown.
     */
    private SyncEventDb getSyncLogStore() {
        if (syncLogStore == null) {
            try {
                syncLogStore = SyncEventDb.getInstance();
            } catch (IOException e) {
                AppLog.error("Exception: ", e);
            }
        }
        return syncLogStore;
    }

    /**
     * With loadNext true, both success and failure move on to position + 1, so the ads load one
     * after another, e.g. banner at 0, then rectangle at 1, stopping at the last index. When the
     * policy forbids loading, no request starts, so the listener does not fire and the chain ends
     * there.
     */
    private void loadAd(final int position, final boolean loadNext) {
        final AdView adView = adViews.get(position);
        adView.setAdListener(new AdEventListener(getContext(), "adsynclog") {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
                // A nonzero time keeps onResume from requesting this slot again.
                adLoadTimes.set(position, System.currentTimeMillis());
                if (loadNext) {
                    if (position < adViews.size() - 1) {
                        loadAd(position + 1, loadNext);
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failure still advances the chain, so one failed ad does not block the later
                // ones; its time stays 0.
                if (loadNext) {
                    if (position < adViews.size() - 1) {
                        loadAd(position + 1, loadNext);
                    }
                }
            }
        });

        if (AdPolicy.getInstance().canLoadAds()) {
            adView.loadAd(AdPolicy.getInstance().createAdRequest());
        } else {
            adLoadTimes.set(position, 0L);
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Injector.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the options menu callbacks below to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.synclog_menu, menu);
        syncMenuItem = menu.findItem(R.id.syncMenu);
        SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
        // Pro users get no upgrade item.
        if (systemInfo.isPro()) {
            menu.removeItem(R.id.upgrade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sync_log_fragment, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.syncLogRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        final Context context = getContext();
        recyclerView.addItemDecoration(new DividerDecoration(ContextCompat.getDrawable(context, R.drawable.horizontal_divider), false));

        // add ads; the views of an earlier view of this fragment are dropped first
        for (AdView oldAdView : adViews) {
            oldAdView.destroy();
        }
        adViews.clear();
        adLoadTimes.clear();
        String adID = context.getString(R.string.admob_synclog_banner_id).trim();
        // The rectangle is only considered when the banner id is non-blank and ads should be
        // shown. Each view starts GONE and becomes visible only after its ad loads.
        if (!adID.isEmpty() && systemInfo.shouldShowAds()) {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adID);
            adView.setVisibility(View.GONE);
            adViews.add(adView);
            adLoadTimes.add(0L);

            adID = context.getString(R.string.admob_synclog_rectangle_id).trim();
            if (!adID.isEmpty()) {
                adView = new AdView(context);
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                adView.setAdUnitId(adID);
                adView.setVisibility(View.GONE);
                adViews.add(adView);
                adLoadTimes.add(0L);
            }

            // start loading the ad
            loadAd(0, true);
        }

        // The adapter gets the same list the fragment fills and destroys.
        adapter = new SyncLogAdapter(getContext(), recyclerView, adViews);
        adapter.setCursor(getCursor());

        View footer = inflater.inflate(R.layout.recycler_fab_space_footer, recyclerView, false);
        // No header, only a spacer footer after the last row.
        recyclerView.setAdapter(new HeaderFooterAdapter(adapter, null, footer));

        return view;
    }

    @Override
    public void onDestroy() {
        for (AdView adView : adViews) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemAdded(SyncEventDb.SyncLogAddedEvent event) {
        // A fresh cursor is fetched so the added entry shows up.
        adapter.setCursor(getCursor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        if (itemID == R.id.purgeSyncLog) {
            if (getSyncLogStore() != null) {
                // When the store could not be opened nothing is purged, yet the item still counts
                // as handled.
                getSyncLogStore().purge(-1L);
            }
            return true;
        } else if (itemID == R.id.sync_log_show_all_logs) {
            // The cursor is fetched again after the setting changes.
            AppSettings.getInstance().setHideFileExclusions(false);
            adapter.setCursor(getCursor());
            return true;
        } else if (itemID == R.id.sync_log_hide_file_exclusions) {
            AppSettings.getInstance().setHideFileExclusions(true);
            adapter.setCursor(getCursor());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        for (AdView adView : adViews) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two switches is visible: while exclusions are hidden, only "show all"
        // appears.
        boolean hide = AppSettings.getInstance().isHideFileExclusions();
        menu.findItem(R.id.sync_log_show_all_logs).setVisible(hide);
        menu.findItem(R.id.sync_log_hide_file_exclusions).setVisible(!hide);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (int i = 0; i < adViews.size(); i++) {
            AdView adView = adViews.get(i);
            adView.resume();
            // Only slots that never loaded and are not loading now are requested, one at a time
            // since loadNext is false; e.g. banner loaded, rectangle at 0, so only index 1 is
            // requested.
            if (adLoadTimes.get(i) <= 0 && !adView.isLoading()) {
                loadAd(i, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws on a second registration of the same object, so that case is reported as
        // a non-fatal exception instead.
        if (EventBus.getDefault().isRegistered(this)) {
            Crashlytics.logException(
                    new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        } else {
            EventBus.getDefault().register(this);
        }
        // No events arrive while stopped, so the cursor is fetched again to pick up entries added
        // in the meantime.
        adapter.setCursor(getCursor());
        SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStartStop(SyncState.SyncStartStopEvent event) {
        SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
    }
}
