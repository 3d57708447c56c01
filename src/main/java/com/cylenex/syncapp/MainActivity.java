package com.cylenex.syncapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;
import com.cylenex.drive.DriveAccount;
import com.cylenex.drive.DriveLoginActivity;
import com.cylenex.drivesync.R;
import com.cylenex.sync.SetupState;
import com.cylenex.sync.SyncManager;
import com.cylenex.sync.SyncPairs;
import com.cylenex.sync.app.AdEventListener;
import com.cylenex.sync.app.AppNewsEvent;
import com.cylenex.sync.app.AppNewsLoader;
import com.cylenex.sync.app.AppPreferences;
import com.cylenex.sync.app.AppUsageTracker;
import com.cylenex.sync.app.BaseActivity;
import com.cylenex.sync.app.ChangeLogActivity;
import com.cylenex.sync.app.DialogHelper;
import com.cylenex.sync.app.PromptManager;
import com.cylenex.sync.app.ScheduleInitializer;
import com.cylenex.sync.app.StartupInitializer;
import com.cylenex.sync.app.SyncLogFragment;
import com.cylenex.sync.app.SyncPermissionHelper;
import com.cylenex.sync.app.SyncedFoldersFragment;
import com.cylenex.sync.app.UpgradeHelper;
import com.cylenex.sync.setup.SetupActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private boolean startupTasksDone = false;
    private boolean setupTasksDone = false;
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

        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        // The pager and its tabs are built before the buttons are set up, because
        // updateAddPairButton relies on the tab index.
        setupViewPager(mViewPager);
        updateSyncButtonIcon();

        mFabSync.setOnClickListener(new SyncButtonClickListener(this));
        mFabAddSyncPair.setOnClickListener(new AddSyncPairClickListener(this));

        mFabSync.a();
        mFabAddSyncPair.b();

        mViewPager.addOnPageChangeListener(new PageChangeListener(this));

        // This registration is what makes onSharedPreferenceChanged run when sync pairs change.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        appNewsLoader = new AppNewsLoader(this);
        // App news is only loaded when ads are shown.
        if (AppPreferences.get(this).shouldShowAds()) {
            // if showing ads
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setAdListener(new AdEventListener(this, "admain"));
            mAdView.a(new com.google.android.gms.ads.f().a());

            appNewsLoader.update();
        } else {
            mAdView.setVisibility(View.GONE);
        }

        // The change log opens on top of this activity; onCreate goes on.
        if (((App) getApplication()).shouldShowChangeLog()) {
            startActivity(new Intent(this, ChangeLogActivity.class));
        }

        // Paired with the EventBus call in onDestroy.
        EventBus.a().a(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Index 2 is the synced folders tab, matching the order in setupViewPager (status 0, sync
        // history 1, synced folders 2).
        if(key.equals("PREF_SYNC_PAIRS") && mViewPager.getCurrentItem() == 2) {
            // sync pairs changed while the synced folders fragment is shown
            updateAddPairButton();
        }
    }

    // control the visibility of the Add Sync Pair button:
    // it is available when the app has been upgraded or there are no sync pairs yet
    final void updateAddPairButton()
    {
        // The button is shown when the app is upgraded or when there are no sync pairs (size 0);
        // otherwise it is hidden.
        if (AppPreferences.get(this).isUpgraded() || SyncPairs.loadAll(this).size() < 1) {
            mFabAddSyncPair.a();
        } else {
            mFabAddSyncPair.b();
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        mAdView.a();

        AppUsageTracker.track(this);

        // show the Google Play services error dialog, if any
        Dialog googleServicesDialog = com.google.android.gms.common.f.a(com.google.android.gms.common.f.a(this), this, 0);
        if (googleServicesDialog != null) {
            googleServicesDialog.show();
        }

        SyncManager syncManager = SyncManager.get(this);
        // Errors are set to be shown before update runs, while the activity is in the foreground.
        syncManager.showErrors = true;
        syncManager.update();

        boolean badInstall = SyncManager.get(this).damagedInstallation;
        // the damaged installation dialog is disabled
        if(false) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.label_damaged_app_installation);
            dialog.setMessage(R.string.message_damaged_app_installation);
            dialog.setPositiveButton(R.string.label_ok, new DamagedInstallDialogListener(this));
            dialog.setCancelable(false);
            dialog.show();
        } else if(SetupState.get(this).isSetupRequired()) {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
        } else if(!DriveAccount.get(this).isLoggedIn()) {
            startActivity(new Intent(this, DriveLoginActivity.class));
            finish();
        } else {
            // These flags are instance fields, so the initializers run once per activity instance,
            // not on every resume.
            if(!startupTasksDone) {
                StartupInitializer.initialize(this);
                startupTasksDone = true;
            }
            if(!setupTasksDone) {
                ScheduleInitializer.initialize(this);
                setupTasksDone = true;
            }

            setTitle(AppPreferences.get(this).getAppName());
            PromptManager.maybeShowPrompt(this);

            SyncPermissionHelper.check(this);
            // A sync start time above zero means a sync was started and has not been cleared, so
            // the sync confirmation is not offered again.
            boolean previousSyncIncomplete = PromptManager.isPromptShowing(this) || SyncPermissionHelper.isRequestPending(this) || SyncManager.get(this).syncStartTime > 0L;
            // The sync confirmation is only offered when at least one sync pair exists.
            if(!previousSyncIncomplete && SyncPairs.loadAll(this).size() > 0) {
                DialogHelper.confirmSync((Activity) this, (DialogInterface.OnClickListener) null);
            }
        }
    }

    @Override
    protected void onPause() {
        mAdView.b();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.a().b(this);
        mAdView.c();
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case R.id.syncMenu:
                toggleSync();
                break;
            case R.id.upgrade:
                UpgradeHelper.startUpgrade(this);
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.helpMenu:
                DialogHelper.openUrl(this, UpgradeHelper.getHelpUrl());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * ThreadMode.MAIN delivers the event on the main thread, so UI work here is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppNewsUpdated(AppNewsEvent newsEvent) {
        appNewsLoader.update();
    }


    /**
     * The event is posted whenever the sync state changes; only the button icon is refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStateChanged(SyncManager syncManager)
    {
        updateSyncButtonIcon();
    }


    private void updateSyncButtonIcon()
    {
        // The icon follows the sync state; onSyncStateChanged calls this again whenever that state
        // changes.
        int syncBtnIcon = SyncManager.isSyncing() ? R.drawable.ttx_ic_action_cancel : R.drawable.ttx_ic_action_sync;
        mFabSync.setImageDrawable(ContextCompat.getDrawable(this, syncBtnIcon));
    }


    final void toggleSync()
    {
        // Taps while a cancel is already in progress are ignored.
        if(SyncManager.isCancelling())
            return; // already cancelling

        SyncManager syncManager = SyncManager.get(this);
        // The same button both stops a running sync and starts a new one.
        if(SyncManager.isSyncing()) {
            // sync in progress => stop syncing
            SyncManager.cancelSync();
            syncManager.save();
        } else {
            // force sync
            syncManager.showErrors = true;
            // Counters are reset and saved before the confirmation dialog is shown.
            syncManager.syncStartTime = System.currentTimeMillis();
            syncManager.syncEndTime = 0;
            syncManager.syncedFileCount = 0;
            syncManager.save();
            DialogHelper.confirmSync(this, new SyncConfirmListener(this));
        }
    }


    private void setupViewPager(ViewPager viewPager)
    {
        int count = 4;
        // A limit of 4 keeps every tab alive, whether there are 3 or 4 of them.
        viewPager.setOffscreenPageLimit(count);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new StatusFragment(), getString(R.string.label_status));
        adapter.addFragment(new SyncLogFragment(), getString(R.string.label_sync_history));
        adapter.addFragment(new SyncedFoldersFragment(), getString(R.string.label_synced_folders));
        // The Upgrade tab is always added last, so the indices of the first three tabs stay the
        // same with or without it.
        if(!AppPreferences.get(this).isUpgraded()) {
            // app hasn't been upgraded => show Upgrade tab
            adapter.addFragment(new UpgradeFragment(), getString(R.string.label_upgrade));
        }

        viewPager.setAdapter(adapter);
    }

}
