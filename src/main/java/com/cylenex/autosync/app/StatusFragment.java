/*
 * Shows the status screen: a sync status view, an account info view, a recent changes view and an
 * optional native ad card. These are refreshed on resume and whenever EventBus posts sync, account
 * or news events on the main thread. Views are bound with ButterKnife in onCreateView and unbound
 * in onDestroyView, and EventBus registration covers the same span, so the handlers only touch
 * views while they are bound. While resumed, the fragment listens to the default shared
 * preferences and forces power monitoring on; onPause undoes both. Ads come from a Facebook native
 * ad that falls back to AdMob when it fails, or from AdMob alone when Facebook ads are disabled.
 */
package com.cylenex.autosync.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import common.app.util.Tasks;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.cylenex.drivesync.R;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.InstallationCheck;
import com.cylenex.sync.PowerSourceMonitor;
import com.cylenex.sync.ThemeType;
import com.cylenex.syncapp.AppInfo;
import com.cylenex.syncapp.AppNews;
import com.cylenex.util.BackgroundRunner;
import com.google.android.gms.ads.NativeExpressAdView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tt.AppGlobals;
import tt.AppLog;
import tt.RemoteAccount;
import tt.RemoteStorage;

public class StatusFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * AdMob view, stored only after its size was computed and a load was started. onPause,
     * onResume and onDestroyView forward to it, and it stays null while no AdMob ad is in use.
     */
    private NativeExpressAdView adView;
    /**
     * Wall-clock millis of the last Facebook ad render. Zero means nothing has rendered or a
     * request is pending or has failed, and zero keeps reloadStaleFacebookAd from reloading.
     */
    private long lastFacebookAdLoadTime;
    @BindView(R.id.statusCard)
    CardView mStatusCard;
    @BindView(R.id.adCard)
    CardView mAdCard;
    @BindView(R.id.syncStatusView)
    SyncStatusView mSyncStatusView;
    @BindView(R.id.accountInfoView)
    AccountInfoView mAccountInfoView;
    @BindView(R.id.recentChangesView)
    RecentChangesView mRecentChangesView;
    /**
     * Kept so onSyncStateChanged can update the sync item later; it is null until
     * onCreateOptionsMenu runs.
     */
    private MenuItem syncMenuItem;
    /**
     * Set in onCreateView and used in onDestroyView to clear the bound view fields.
     */
    private Unbinder unbinder;

    /**
     * Static and synchronized, so toggles from different instances are serialized. refreshAll
     * passes true and onPause passes false.
     */
    private synchronized static void setPowerMonitoring(boolean running) {
        PowerSourceMonitor.setForceRunning(running);
    }

    /**
     * Picks the AdMob unit id for the current theme, and a blank id disables AdMob. The view is
     * added to the ad card only after an ad loads, so the card never shows up empty.
     */
    private void loadAdmobAd() {
        String adUnitId;
        if (AppSettings.getInstance().getThemeType() == ThemeType.DARK_THEME) {
            adUnitId = getString(R.string.admob_native_small_dark_unit_id);
        } else {
            adUnitId = getString(R.string.admob_native_small_unit_id);
        }
        if (adUnitId.trim().isEmpty()) return;

        final NativeExpressAdView adView = new NativeExpressAdView(getContext());
        adView.setTag("admobView");
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                if (mAdCard != null) {
                    // Prevents adding the same view twice when an ad reloads, and swaps out any
                    // other view left in the card.
                    if (mAdCard.findViewWithTag("admobView") == null) {
                        mAdCard.removeAllViews();
                        mAdCard.addView(adView);
                    }
                    mAdCard.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppLog.debug("Admob native ad failed to load: {}", errorCode);
            }
        });
        // The ad size can only be computed once the status card has been laid out
        mStatusCard.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable may run after the fragment has detached, and getResources
                // would then fail.
                if (!isAdded()) return;
                int cardHeight = getResources().getDimensionPixelSize(R.dimen.card_admob_native_height);
                int adHorizontalMargin = getResources().getDimensionPixelSize(R.dimen.card_admob_native_padding_left);
                float screenDensity = getResources().getDisplayMetrics().density;
                int horizontalPadding = mStatusCard.getPaddingLeft() + mStatusCard.getPaddingRight() +
                        mStatusCard.getContentPaddingLeft() + mStatusCard.getContentPaddingRight();
                int verticalPadding = mStatusCard.getPaddingTop() + mStatusCard.getPaddingBottom() +
                        mStatusCard.getContentPaddingTop() + mStatusCard.getContentPaddingBottom();
                // AdMob sizes are in dp, so the pixel values are divided by density. For example,
                // a 1080 px card with 32 px padding, a 48 px margin and density 3.0 gives
                // (1080-32-48)/3 = 333 dp.
                int adWidth = (int) ((mStatusCard.getWidth() - horizontalPadding - adHorizontalMargin) / screenDensity);
                int adHeight = (int) ((cardHeight - verticalPadding) / screenDensity);
                AppLog.debug("Calculated admob size {}x{}", adWidth, adHeight);
                // If either size is zero or negative, for example when the card has width 0, no ad
                // is requested and the adView field stays null.
                if (adWidth > 0 && adHeight > 0) {
                    adView.setAdSize(new com.google.android.gms.ads.AdSize(adWidth, adHeight));
                    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    // The field is stored only here, so the lifecycle methods act only on a view
                    // that was sized and requested.
                    StatusFragment.this.adView = adView;
                }
            }
        });
    }

    /**
     * All three checks must pass: a non-blank placement id, one of two named packages being
     * installed, and the settings flag. The cheaper checks run first.
     */
    private boolean isFacebookAdEnabled() {
        boolean enabled = !getString(R.string.facebook_native_ad_placement_id).trim().isEmpty();
        if (!enabled) return false;

        enabled = RateAppHelper.isPackageInstalled("com.facebook.katana") || RateAppHelper.isPackageInstalled("com.facebook.lite");
        if (!enabled) return false;

        return AppSettings.getInstance().isFacebookAdAllowed();
    }

    private void loadFacebookAd() {
        if (!isFacebookAdEnabled()) return;

        // Cleared so the staleness check cannot start a second request while this one is pending.
        lastFacebookAdLoadTime = 0;

        String placementId = getString(R.string.facebook_native_ad_placement_id);
        final NativeAd facebookAd = new NativeAd(getContext(), placementId);
        facebookAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                AppLog.debug("Facebook native ad failed to load {}: {}", adError.getErrorCode(), adError.getErrorMessage());
                // A null context means the fragment has detached, and then no AdMob fallback is
                // started.
                if (getContext() != null) {
                    lastFacebookAdLoadTime = 0;
                    loadAdmobAd();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (getContext() == null) return;

                // Replaces whatever the card holds, including an AdMob view; the adView field
                // itself is left unchanged.
                mAdCard.removeAllViews();
                NativeAdViewAttributes attributes = new NativeAdViewAttributes();
                if (AppSettings.getInstance().getThemeType() == ThemeType.DARK_THEME) {
                    // Template colors are chosen by theme; the light theme takes its button color
                    // from the app accent resource.
                    attributes.setBackgroundColor(0xff2c2c2c);
                    attributes.setTitleTextColor(0xffbbbbbb);
                    attributes.setDescriptionTextColor(0xffbbbbbb);
                    attributes.setButtonColor(0xff80cbc4);
                    attributes.setButtonTextColor(0xffffffff);
                } else {
                    attributes.setBackgroundColor(0xffffffff);
                    attributes.setTitleTextColor(0xff4e5665);
                    attributes.setDescriptionTextColor(0xff4e5665);
                    attributes.setButtonColor(ContextCompat.getColor(getContext(), R.color.brand_app_color_accent));
                    attributes.setButtonTextColor(0xffffffff);
                }
                // Renders the ad into the library's fixed-height native template instead of a
                // custom layout.
                View adView = NativeAdView.render(getContext(), facebookAd, NativeAdView.Type.HEIGHT_100, attributes);

                mAdCard.addView(adView);
                mAdCard.setVisibility(View.VISIBLE);
                // Starts the 30-second window that reloadStaleFacebookAd measures.
                lastFacebookAdLoadTime = System.currentTimeMillis();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        // Initiate a request to load the ad.
        facebookAd.loadAd();
    }

    private void reloadStaleFacebookAd() {
        if (!isFacebookAdEnabled()) {
            return;
        }
        // Reload a Facebook ad that was loaded more than 30 seconds ago
        if (lastFacebookAdLoadTime > 0 && lastFacebookAdLoadTime < System.currentTimeMillis() - 30000) {
            loadFacebookAd();
        }
    }

    /**
     * Called from onResume. Each child view refreshes itself, then account info and app news are
     * fetched off the main thread; the event handlers below refresh the views when matching events
     * arrive.
     */
    private void refreshAll() {
        setPowerMonitoring(true);
        mSyncStatusView.refreshStatus();
        mRecentChangesView.updateCounts();
        mAccountInfoView.refreshAccountInfo();
        refreshAccountInfo();
        refreshInBackground();
        reloadStaleFacebookAd();
    }

    private void refreshInBackground() {
        BackgroundRunner.execute(new Tasks.Task() {
            @Override
            public void run() throws Exception {
                AppNews.checkAppNews(AppGlobals.getContext());
            }
        });
    }

    /**
     * Does nothing if the default account's connection is not connected. Otherwise it fetches on a
     * background runner, and only when the connection says a fetch is due.
     */
    protected void refreshAccountInfo() {
        final RemoteStorage remoteApi = RemoteAccount.getDefaultAccount().getConnection();
        if (!remoteApi.isConnected()) {
            return;
        }

        BackgroundRunner.execute(new Tasks.Task() {
            @Override
            public void run() throws Exception {
                try {
                    if (remoteApi.shouldFetchAccountInfo()) {
                        remoteApi.getAccountInfoFetcher().fetch(remoteApi);
                    }
                } catch (Exception e) {
                    // The failure is logged and swallowed, so one failed fetch does not escape the
                    // background task.
                    AppLog.error("Error fetching account info", e);
                }
            }
        });
    }

    /**
     * Delivered on the main thread, so it can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppNewsUpdated(Events.AppNewsUpdated event) {
        mSyncStatusView.refreshStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps adView and lastFacebookAdLoadTime across configuration
        // changes, while the views are recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ttx_main_menu, menu);
        syncMenuItem = menu.findItem(R.id.syncMenu);
        SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
        // Licensed users do not see the upgrade entry.
        if (LicenseManager.getInstance().isLicensed()) {
            menu.removeItem(R.id.upgrade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_fragment, container, false);
        // Must run before any use of the @BindView fields below.
        unbinder = ButterKnife.bind(this, view);

        if (AppInfo.getInstance().shouldShowAds()) {
            if (isFacebookAdEnabled()) {
                loadFacebookAd();
            } else {
                loadAdmobAd();
            }
        } else {
            // hide ad placeholder
            mAdCard.setVisibility(View.GONE);
        }
        // Registering the same subscriber twice makes EventBus throw, so a repeat is reported to
        // Crashlytics instead.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        } else {
            Crashlytics.logException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before unbinding, so no main-thread handler runs against cleared view
        // fields.
        EventBus.getDefault().unregister(this);
        // The ad is rebuilt by the next onCreateView if ads are still shown.
        if (adView != null) adView.destroy();
        adView = null;
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Counterpart of the true set by refreshAll in onResume.
        setPowerMonitoring(false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteAccountUpdated(AccountEvents.RemoteAccountUpdatedEvent event) {
        mAccountInfoView.refreshAccountInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
            // A card that is still hidden means no ad has loaded yet, so a new request is made
            // unless one is already in flight.
            if (mAdCard.getVisibility() != View.VISIBLE && !adView.isLoading()) {
                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
        reloadStaleFacebookAd();
        // Shows a dialog that cannot be cancelled, and independently kills the app's own process
        // after 5 seconds, whether or not OK is tapped.
        if (InstallationCheck.damagedInstallation) {
            // Display "Damaged installation" message before exiting
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.label_damaged_app_installation);
            builder.setMessage(R.string.message_damaged_app_installation);
            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });
            builder.setCancelable(false);
            builder.show();
            BackgroundRunner.execute(new Tasks.Task() {
                @Override
                public void run() throws Exception {
                    try {
                        // An interrupt only shortens the wait; the kill still follows.
                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {
                    }
                    android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
                }
            });
        }
        // Registered here and unregistered in onPause, so preference changes reach the fragment
        // only while it is resumed.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
        refreshAll();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the sync folders key triggers a refresh; other keys are ignored.
        if (SyncPair.PREF_SYNC_FOLDERS.equals(key)) {
            mSyncStatusView.refreshStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStateChanged(SyncState event) {
        // Before the menu is created, syncMenuItem is still null when passed to the helper.
        mSyncStatusView.refreshStatus();
        mRecentChangesView.updateCounts();
        SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
    }

}
