/*
 * Hosts the main screen: a tabbed pager with status, sync history and synced folders pages, plus
 * an upgrade page for non-pro installs, along with a floating sync button and an add-pair button.
 * onCreate builds the views, wires the listeners and registers with the event bus and the default
 * shared preferences, and onDestroy removes both registrations. Each onResume sends the user to
 * Drive login first and then to first-time setup, and only past both checks runs one-time startup
 * work and may offer a sync. The sync button and menu both go through toggleSync, which edits and
 * publishes the shared SyncState singleton, while onSyncStateChanged keeps the button icon
 * current.
 */
package com.cylenex.syncapp;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.Events;
import com.cylenex.autosync.app.HelpLinks;
import com.cylenex.autosync.app.RateAppHelper;
import com.cylenex.autosync.app.StatusFragment;
import com.cylenex.autosync.app.SyncLogFragment;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.syncpairs.SyncPairsFragment;
import com.cylenex.drive.DriveAccount;
import com.cylenex.drive.DriveLoginActivity;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.InstallationCheck;
import com.cylenex.sync.ServiceLauncher;
import com.cylenex.sync.app.AdEventListener;
import com.cylenex.sync.app.DialogHelper;
import com.cylenex.sync.app.PromptManager;
import com.cylenex.sync.app.StartupInitializer;
import com.cylenex.sync.app.SyncPermissionHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Guards StartupInitializer.initialize so it runs once per activity instance, even though
     * onResume fires on every return to the foreground.
     */
    private boolean startupTasksDone = false;
    /**
     * Same one-shot guard for ServiceLauncher.launchAll; a new activity instance starts with both
     * flags false again.
     */
    private boolean setupTasksDone = false;
    /**
     * Created in onCreate before the event bus registration, so onAppNewsUpdated never sees it
     * null.
     */
    AppNewsLoader appNewsLoader;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.view_pager)
    ViewPager mViewPager;

    @BindView(R.id.fab)
    FloatingActionButton mFabSync;
    @BindView(R.id.fab2)
    FloatingActionButton mFabAddSyncPair;
    @BindView(R.id.adView)
    AdView mAdView;

    public MainActivity() {
        super(new MainActivityPresenter());
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Binding must come before any use of the @BindView fields; without it the toolbar, pager,
        // buttons and ad view stay null.
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        setupViewPager(mViewPager);
        updateSyncButtonIcon();

        mFabSync.setOnClickListener(new SyncButtonClickListener(this));
        mFabAddSyncPair.setOnClickListener(new AddSyncPairClickListener(this));

        mFabSync.show();
        // The pager opens on the status page, so the add-pair button starts hidden until
        // updateAddPairButton shows it.
        mFabAddSyncPair.hide();

        mViewPager.addOnPageChangeListener(new PageChangeListener(this));

        // The activity itself is the listener; onDestroy unregisters it.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter installed by setupViewPager, so that
        // call must come first.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        appNewsLoader = new AppNewsLoader(this);
        if (AppInfo.getInstance(this).shouldShowAds()) {
            // if showing ads
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setAdListener(new AdEventListener(this, "admain"));
            mAdView.loadAd(new AdRequest.Builder().build());

            appNewsLoader.update();
        } else {
            mAdView.setVisibility(View.GONE);
        }

        if (((App) getApplication()).shouldShowChangeLog()) {
            startActivity(new Intent(this, ChangeLogActivity.class));
        }

        // Registered last, after the views and appNewsLoader exist, since both subscriber methods
        // use them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Index 2 is SyncPairsFragment because setupViewPager adds status (0), history (1) and
        // synced folders (2) before the optional upgrade page (3); reordering those pages breaks
        // this check.
        if(SyncPair.PREF_SYNC_FOLDERS.equals(key) && mViewPager.getCurrentItem() == 2) {
            // sync pairs changed while the synced folders fragment is shown
            updateAddPairButton();
        }
    }

    // control the visibility of the Add Sync Pair button:
    // it is available when the app has been upgraded or there are no sync pairs yet
    final void updateAddPairButton()
    {
        // Example: a non-pro install with one pair hides the button; once that pair is deleted the
        // size is 0 and the button shows again.
        if (AppInfo.getInstance(this).isPro() || SyncPair.getSyncPairs().size() < 1) {
            mFabAddSyncPair.show();
        } else {
            mFabAddSyncPair.hide();
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        mAdView.resume();

        AnalyticsTracker.trackResume(this);

        // show the Google Play services error dialog, if any
        Dialog googleServicesDialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this, 0);
        if (googleServicesDialog != null) {
            googleServicesDialog.show();
        }

        SyncState syncManager = SyncState.getInstance();
        // Errors are enabled and the state republished so subscribers such as onSyncStateChanged
        // refresh on each resume.
        syncManager.showErrors = true;
        syncManager.publish();

        boolean badInstall = InstallationCheck.damagedInstallation;
        // the damaged installation dialog is disabled
        if(false) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.label_damaged_app_installation);
            dialog.setMessage(R.string.message_damaged_app_installation);
            dialog.setPositiveButton(R.string.label_ok, new DamagedInstallDialogListener(this));
            dialog.setCancelable(false);
            dialog.show();
        } else if(!DriveAccount.get(this).isLoggedIn()) {
            // login comes before setup: the setup's cloud folder step lists the signed-in account
            startActivity(new Intent(this, DriveLoginActivity.class));
            // finish() drops this activity from the back stack; the setup branch below does the
            // same.
            finish();
        } else if(AppSettings.getInstance().isSetupRequired()) {
            startActivity(new Intent(this, FirstTimeSetupActivity.class));
            finish();
        } else {
            if(!startupTasksDone) {
                StartupInitializer.initialize(this);
                startupTasksDone = true;
            }
            if(!setupTasksDone) {
                ServiceLauncher.launchAll();
                setupTasksDone = true;
            }

            setTitle(AppInfo.getInstance(this).getAppName());
            PromptManager.maybeShowPrompt(this);

            SyncPermissionHelper.check(this);
            // The automatic offer is skipped while a prompt is up, a permission request is
            // pending, or startTime is above zero; toggleSync sets startTime, so a sync started
            // there blocks the offer while that value stays set.
            boolean previousSyncIncomplete = PromptManager.isPromptShowing(this) || SyncPermissionHelper.isRequestPending(this) || SyncState.getInstance().startTime > 0L;
            if(!previousSyncIncomplete && SyncPair.getSyncPairs().size() > 0) {
                // Passes no listener, unlike toggleSync, which supplies a SyncConfirmListener.
                DialogHelper.confirmSync(this, null);
            }
        }
    }

    @Override
    protected void onPause() {
        // Pausing before super mirrors onResume, which resumes the ad after super.
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate so no bus or preference callback reaches a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        mAdView.destroy();
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the menu be displayed with whatever the base class set up.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            // Both sync ids toggle the sync; any id not listed falls through to the superclass.
            case R.id.syncMenu:
            case R.id.action_sync_now:
                toggleSync();
                break;
            case R.id.upgrade:
                HelpLinks.openProVersion(this);
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.helpMenu:
                RateAppHelper.openUrl(this, HelpLinks.getUserGuideUrl());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppNewsUpdated(Events.AppNewsUpdated newsEvent) {
        // No shouldShowAds check here, so news reloads on this event even when ads are hidden.
        appNewsLoader.update();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStateChanged(SyncState syncManager)
    {
        // The posted object is ignored; updateSyncButtonIcon reads the singleton directly.
        updateSyncButtonIcon();
    }


    private void updateSyncButtonIcon()
    {
        // While a sync runs the button shows the cancel icon, matching toggleSync, which stops a
        // running sync.
        int syncBtnIcon = SyncState.getInstance().isSyncRunning() ? R.drawable.ttx_ic_action_cancel : R.drawable.ttx_ic_action_sync;
        mFabSync.setImageDrawable(ContextCompat.getDrawable(this, syncBtnIcon));
    }


    final void toggleSync()
    {
        // Returning here ignores presses during a stop, so requestStop is not sent twice and no
        // new sync starts before the old one ends.
        if(SyncState.getInstance().isSyncStopping())
            return; // already cancelling

        SyncState syncManager = SyncState.getInstance();
        if(syncManager.isSyncRunning()) {
            // sync in progress => stop syncing
            syncManager.requestStop();
            syncManager.publish();
        } else {
            // force sync
            syncManager.showErrors = true;
            // The start time is set before the confirmation dialog, and endTime and
            // syncedFileCount are zeroed so the previous run's figures are cleared.
            syncManager.startTime = System.currentTimeMillis();
            syncManager.endTime = 0;
            syncManager.syncedFileCount = 0;
            syncManager.publish();
            // State is published before the dialog so subscribers already see the new run.
            DialogHelper.confirmSync(this, new SyncConfirmListener(this));
        }
    }


    private void setupViewPager(ViewPager viewPager)
    {
        // A limit of 4 covers every page (3 for pro, 4 otherwise), so no fragment is torn down
        // while swiping between tabs.
        int count = 4;
        viewPager.setOffscreenPageLimit(count);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new StatusFragment(), getString(R.string.label_status));
        adapter.addFragment(new SyncLogFragment(), getString(R.string.label_sync_history));
        adapter.addFragment(new SyncPairsFragment(), getString(R.string.label_synced_folders));
        // Pro installs get three pages, which keeps index 2 as the synced folders page in both
        // cases.
        if(!AppInfo.getInstance(this).isPro()) {
            // app hasn't been upgraded => show Upgrade tab
            adapter.addFragment(new UpgradeFragment(), getString(R.string.label_upgrade));
        }

        viewPager.setAdapter(adapter);
    }

}
