/*
 * Shows the sync pairs as a list with a header row holding the autosync switch, one row per pair,
 * and a footer with add and app-settings buttons, and lets the user add, edit, delete, reorder,
 * enable and sync pairs. The fragment keeps a working copy of the stored pairs in syncPairs and
 * writes each change back with SyncPair.setSyncPairs. It reloads the copy when the stored folder
 * list changes or an account logs out. Adding and editing go through SyncPairEditActivity, and its
 * result is matched against selectedPair. On resume, a background pass checks that each pair's
 * folders exist and posts the results over EventBus, and a main-thread subscriber turns them into
 * error messages before rebinding.
 */
package com.cylenex.autosync.syncpairs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.cylenex.autosync.R;
import com.cylenex.autosync.app.AccountEvents.AccountLogoutEvent;
import com.cylenex.autosync.app.AccountEvents.RemoteAccountUpdatedEvent;
import com.cylenex.autosync.app.AppUtils;
import com.cylenex.autosync.app.HelpLinks;
import com.cylenex.autosync.app.LicenseManager;
import com.cylenex.autosync.app.SyncMenuHelper;
import com.cylenex.autosync.applock.AppLockActivity;
import com.cylenex.autosync.applock.AppLockUtils;
import com.cylenex.autosync.sync.AutoSyncPrefs;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncScheduler;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.sync.AppSettings;
import com.cylenex.syncapp.AppInfo;
import com.cylenex.util.BackgroundRunner;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tt.AppLog;
import tt.Injector;
import tt.LocalFile;
import tt.RemoteAccount;
import tt.SyncPairItemBinding;
import tt.SyncPairsFooterBinding;
import tt.SyncPairsFragmentBinding;
import tt.SyncPairsHeaderBinding;
import tt.UiUtils;

public class SyncPairsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Injector.inject in onAttach fills these fields, so they can be used from onCreate onward.
     */
    @Inject
    protected Context context;
    @Inject
    protected Activity activity;
    @Inject
    protected SharedPreferences prefs;
    @Inject
    protected AppInfo systemInfo;
    @Inject
    protected AppSettings settings;
    @Inject
    protected SyncState syncState;

    /**
     * Working copy of the stored pairs. Adapter position p maps to index p - 1 because the header
     * sits at position 0.
     */
    private ArrayList<SyncPair> syncPairs;
    /**
     * Pair handed to the edit screen, or null while a new pair is being added. onActivityResult
     * uses it to choose between replacing and appending.
     */
    private SyncPair selectedPair;

    /**
     * Stays null until onCreateOptionsMenu has run.
     */
    private MenuItem syncMenuItem;

    private SyncPairsFragmentBinding binding;
    private SyncPairAdapter syncPairAdapter;

    /**
     * The drag-drop manager's wrapper around syncPairAdapter. This wrapper, not the inner adapter,
     * is set on the RecyclerView.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager touchHelper;

    private void addSyncPair() {
        // Without the pro version only one pair is allowed. A second add request is dropped
        // silently.
        if (!systemInfo.isPro() && syncPairs.size() >= 1) {
            return;
        }
        // Clearing the selection makes the edit result count as a new pair, because indexOf(null)
        // finds nothing.
        selectedPair = null;
        Intent intent = new Intent(getContext(), SyncPairEditActivity.class);
        startActivityForResult(intent, 100);
    }

    private void editSyncPair(SyncPair mSyncPair) {
        selectedPair = mSyncPair;
        Intent intent = new Intent(getContext(), SyncPairEditActivity.class);
        intent.putExtra("syncPair", mSyncPair);
        // Tells the edit screen whether the last check found the remote folder. Any remote error
        // message, including the "unknown" status set during binding, counts as missing.
        intent.putExtra("remoteFolderExists", (mSyncPair.getRemoteFolderErrorMessage() == null));
        startActivityForResult(intent, 100);
    }

    private void removeSyncPair(SyncPair mSyncPair) {
        int pos = syncPairs.indexOf(mSyncPair);
        if (pos >= 0) {
            syncPairs.remove(pos);
            // Adds one to skip the header row. For example, removing index 2 notifies position 3.
            syncPairAdapter.notifyItemRemoved(pos + 1);
            // The footer shows the pair count, so it is rebound as well.
            updateItemCount();
            SyncPair.setSyncPairs(syncPairs);
        }
    }

    private void setupRecyclerView() {
        RecyclerView rv = binding.recyclerView;
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));

        syncPairAdapter = new SyncPairAdapter();
        touchHelper = new RecyclerViewDragDropManager();
        // Drags start only on a long press, not on a plain move, so taps and scrolling still work
        // on the rows.
        touchHelper.setInitiateOnLongPress(true);
        touchHelper.setInitiateOnMove(false);
        wrappedAdapter = touchHelper.createWrappedAdapter(syncPairAdapter);
        binding.recyclerView.setAdapter(wrappedAdapter);
        binding.recyclerView.setItemAnimator(new DraggableItemAnimator());
        touchHelper.attachRecyclerView(binding.recyclerView);

        syncPairAdapter.setItemClickListener(this::onItemClick);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountLogout(AccountLogoutEvent event) {
        // The logout may have changed the stored pairs, so the working copy is rebuilt from
        // storage instead of being patched.
        syncPairs = new ArrayList<>(SyncPair.getSyncPairs());
        syncPairAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            // Result 101 returns the saved pair in the "syncPair" extra. Result 102 asks for
            // selectedPair to be deleted.
            if (resultCode == 101) {
                SyncPair pair = (SyncPair) data.getSerializableExtra("syncPair");
                if (pair != null) {
                    boolean addNewPair = true;
                    // Editing matches the pair that was passed out. When adding, selectedPair is
                    // null, pos is -1, and the pair is appended.
                    int pos = syncPairs.indexOf(selectedPair);
                    if (pos >= 0) {
                        addNewPair = false;
                    }
                    selectedPair = pair;
                    if (addNewPair) {
                        syncPairs.add(pair);
                        // After appending, the new pair has index size - 1, which is adapter
                        // position size. With three pairs this is position 3.
                        syncPairAdapter.notifyItemInserted(syncPairs.size());
                        updateItemCount();
                    } else {
                        syncPairs.set(pos, pair);
                        syncPairAdapter.notifyItemChanged(pos + 1);
                    }
                    SyncPair.setSyncPairs(syncPairs);
                }
            } else if (resultCode == 102) {
                removeSyncPair(selectedPair);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fills the @Inject fields. Everything later, from onCreate on, reads them.
        Injector.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Copies the stored list so that local edits are saved only through setSyncPairs.
        syncPairs = new ArrayList<>(SyncPair.getSyncPairs());
    }

    /**
     * Add toolbar menu items to the base activity toolbar.
     *
     * @param menu     Menu
     * @param inflater MenuInflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items already in the menu so this fragment's items are not added twice when
        // the menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.sync_pairs_menu, menu);

        syncMenuItem = menu.findItem(R.id.action_sync_now);
        SyncMenuHelper.updateSyncMenuItem(syncMenuItem);

        if (systemInfo.isFolderPickerGuideSeen()) {
            menu.removeItem(R.id.action_folder_picker_guide_seen);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_folder_picker_guide_seen) {
            prefs.edit().putBoolean("PREF_FOLDER_PICKER_GUIDE_SEEN", true).apply();
            // Rebuilds the menu so that onCreateOptionsMenu can remove the guide item once
            // isFolderPickerGuideSeen reports it.
            activity.invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = SyncPairsFragmentBinding.inflate(inflater, container, false);
        binding.setFragment(this);

        setupRecyclerView();
        updateItemCount();

        // check if previously selected pair still exists
        if (savedInstanceState != null) {
            String[] s = savedInstanceState.getStringArray("selectedPair");
            // The saved array must have the five fields written by onSaveInstanceState: id, local
            // folder, remote folder, sync method code and enabled flag. Anything else is ignored.
            if (s != null && s.length == 5) {
                try {
                    long id = Long.parseLong(s[0]);
                    String localFolder = s[1];
                    String remoteFolder = s[2];
                    SyncMethod syncMethod = SyncMethod.fromInt(Integer.parseInt(s[3]));
                    boolean enabled = Boolean.parseBoolean(s[4]);

                    SyncPair foundSyncPair = null;
                    for (SyncPair syncPair : syncPairs) {
                        if (syncPair.getId() == id) {
                            foundSyncPair = syncPair;
                            break;
                        }
                    }

                    if (foundSyncPair == null) {
                        // Create a new pair object from the saved values.
                        foundSyncPair = new SyncPair(RemoteAccount.getDefaultAccount());
                        foundSyncPair.setLocalFolder(localFolder);
                        foundSyncPair.setRemoteFolder(remoteFolder);
                        foundSyncPair.setSyncMethod(syncMethod);
                        foundSyncPair.setEnabled(enabled);
                    } else if (!foundSyncPair.getLocalFolder().equals(localFolder)
                        || !foundSyncPair.getRemoteFolder().equals(remoteFolder)
                        || foundSyncPair.getSyncMethod() != syncMethod
                        || foundSyncPair.isEnabled() != enabled) {

                        // The stored pair with this id no longer matches the saved fields, so the
                        // selection is dropped rather than pointing at a changed pair.
                        AppLog.error("SyncPairsFragment.onCreateView: mSelectedPair mismatch, selPair={} found syncpair={}", s, foundSyncPair);
                        foundSyncPair = null;
                    }
                    selectedPair = foundSyncPair;
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // Registered here and removed in onDestroyView, so callbacks arrive only while the view
        // and adapter exist.
        prefs.registerOnSharedPreferenceChangeListener(this);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteAccountUpdated(RemoteAccountUpdatedEvent event) {
        String accId = event.getAccount().getId();

        for (SyncPair pair : syncPairs) {
            // TextUtils.equals also treats two nulls as equal, so pairs with no account id match
            // an account whose id is null.
            if (TextUtils.equals(accId, pair.getRemoteAccountId())) {
                // Clearing the message lets the next bind decide again. onBindViewHolder sets the
                // "unknown" status if the account is still missing or disconnected.
                pair.setRemoteFolderErrorMessage(null);
            }
        }
        syncPairAdapter.notifyDataSetChanged();
    }

    /**
     * Called every time this fragment becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        // While the app lock is active, the list is hidden behind lockedView but keeps its layout
        // space, because it is set to INVISIBLE rather than GONE.
        if (AppLockUtils.isUnlocked()) {
            binding.lockedView.setVisibility(View.INVISIBLE);
            binding.recyclerView.setVisibility(View.VISIBLE);
        } else {
            binding.lockedView.setVisibility(View.VISIBLE);
            binding.recyclerView.setVisibility(View.INVISIBLE);
        }
        // the check looks the cloud folders up, so it runs off the main thread
        BackgroundRunner.execute(this::checkFolderExistence);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save currently selected sync pair
        if (selectedPair != null) {
            // Saved as strings in a fixed order, which onCreateView reads back by index 0 to 4.
            outState.putStringArray("selectedPair", new String[]{
                    Long.toString(selectedPair.getId()),
                    selectedPair.getLocalFolder(),
                    selectedPair.getRemoteFolder(),
                    Integer.toString(selectedPair.getSyncMethod().toInt()),
                    selectedPair.isEnabled() ? "true" : "false",
            });
        }
    }

    /**
     * Autosync or sync folders preference changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("PREF_AUTOSYNC_ENABLED".equals(key)) {
            // Position 0 is the header, whose switch shows the autosync setting.
            syncPairAdapter.notifyItemChanged(0);
        } else if ("PREF_SYNC_FOLDERS".equals(key)) {
            // The stored pair list changed, possibly from outside this screen, so the working copy
            // is replaced and every row is rebound.
            syncPairs = new ArrayList<>(SyncPair.getSyncPairs());
            syncPairAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowFolderExistenceErrorMessages(FolderExistenceResult result) {
        AppLog.info("Validating sync pair folder existence - update UI");

        // The array holds two flags per pair. If the list changed size while the check ran, the
        // flags cannot be matched to pairs and are dropped. For example, 3 pairs need exactly 6
        // flags.
        if (result.missingFolders == null || result.missingFolders.length != syncPairs.size() * 2) {
            // Data mismatch, discard results.
            AppLog.info("Validating sync pair folder existence - data mismatch, discard results");
            return;
        }

        for (int i = 0; i < syncPairs.size(); i++) {
            SyncPair pair = syncPairs.get(i);
            // The even index holds the local-folder flag and the odd index holds the remote one.
            // Pair 1 uses indexes 2 and 3.
            if (result.missingFolders[i * 2]) {
                pair.setLocalFolderErrorMessage(getString(R.string.sync_pair_folder_missing));
            } else {
                pair.setLocalFolderErrorMessage(null);
            }

            if (result.missingFolders[i * 2 + 1]) {
                pair.setRemoteFolderErrorMessage(getString(R.string.sync_pair_folder_missing));
            } else {
                pair.setRemoteFolderErrorMessage(null);
            }
        }
        syncPairAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if an object registers twice. This path logs a non-fatal report instead
        // of crashing.
        if (EventBus.getDefault().isRegistered(this)) {
            Crashlytics.
                logException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        } else {
            EventBus.getDefault().register(this);
        }

        // Brings the sync action's state up to date after the fragment was stopped. The menu item
        // can still be null on the first start.
        SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart, so no events are delivered while the fragment
        // is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void launchAppLock() {
        Intent i = new Intent(getActivity(), AppLockActivity.class);
        // Lets the user back out of the lock screen.
        i.putExtra("cancelable", true);

        startActivity(i);
    }

    /**
     * Scroll sync pairs up to the first item
     */
    public void scrollToTop() {
        // binding is null before onCreateView and when the view does not exist.
        if (binding != null) {
            binding.recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Runs on a background thread from onResume and reads syncPairs without locking. The size
     * check in onShowFolderExistenceErrorMessages discards results from a list that changed
     * meanwhile.
     */
    public void checkFolderExistence() {
        AppLog.info("Validating sync pair folder existence");

        // Flags start false, so a remote folder on an account that is missing or disconnected
        // counts as present.
        boolean[] results = new boolean[syncPairs.size() * 2];
        for (int i = 0; i < syncPairs.size(); i++) {
            // A null context means the fragment was detached. The pass stops and posts nothing.
            if (getContext() == null) {
                AppLog.info("Validating sync pair folder existence - CANCELLED");
                return;
            }

            SyncPair pair = syncPairs.get(i);
            // check local folder
            LocalFile lf = new LocalFile(pair.getLocalFolder());
            results[i * 2] = !lf.exists();
            // check remote folder
            try {
                RemoteAccount remoteAccount = pair.findRemoteAccount();
                if (remoteAccount != null && remoteAccount.isConnected()) {
                    // A null folderEntry from the connection counts as a missing remote folder.
                    results[i * 2 + 1] = remoteAccount.getConnection().folderEntry(pair.getRemoteFolder()) == null;
                }
            } catch (Exception e) {
                AppLog.warn("Failed to check remote folder existence {}", pair.getRemoteFolder(), e);
                // A failed lookup is not reported as missing, so a network error does not mark the
                // folder as gone.
                results[i * 2 + 1] = false;
            }
        }

        // Posted from the background thread. The MAIN thread mode of the subscriber moves the UI
        // update onto the main thread.
        EventBus.getDefault().post(new FolderExistenceResult(results));
    }

    private void onItemClick(View view, int position, SyncPair pair) {
        editSyncPair(pair);
    }

    private void updateItemCount() {
        // The footer sits at position size + 1, just after the last pair. With 2 pairs that is
        // position 3.
        syncPairAdapter.notifyItemChanged(syncPairs.size() + 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddSyncPairAction(AddSyncPairEvent event) {
        // Arrives through EventBus, so other screens can start adding a pair without holding a
        // reference to this fragment.
        addSyncPair();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStartStop(SyncState.SyncStartStopEvent event) {
        SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
    }

    /**
     * Event carrying two flags per pair, in list order. The even index is true when the local
     * folder is missing and the odd index when the remote folder is missing.
     */
    public static class FolderExistenceResult {
        boolean[] missingFolders;

        FolderExistenceResult(boolean[] missingFolders) {
            this.missingFolders = missingFolders;
        }
    }

    public static class AddSyncPairEvent {
    }

    /**
     * Receives row taps along with the adapter position and the bound pair.
     */
    interface ItemClickListener {
        void onItemClick(View view, int position, SyncPair syncPair);
    }

    /**
     * Adapter rows are the header at 0, pairs at 1 to size, and the footer at size + 1. It works
     * directly on the fragment's syncPairs.
     */
    class SyncPairAdapter extends RecyclerView.Adapter<SyncPairAdapter.SyncPairViewHolder> implements DraggableItemAdapter<SyncPairAdapter.SyncPairViewHolder> {
        private ItemClickListener itemClickListener;

        SyncPairAdapter() {
            // Stable ids let the drag-drop manager and animator follow rows as they move.
            // getItemId supplies them.
            setHasStableIds(true);
        }

        /**
         * One holder class serves all three row types. Only the binding that matches the
         * constructor used is non-null.
         */
        class SyncPairViewHolder extends AbstractDraggableItemViewHolder {
            SyncPairItemBinding pairBinding;
            SyncPairsHeaderBinding headerBinding;
            SyncPairsFooterBinding footerBinding;

            /**
             * Pair last bound to this row. Click and menu handlers act on it instead of looking it
             * up by position.
             */
            SyncPair syncPair;

            SyncPairViewHolder(SyncPairItemBinding pairBinding) {
                super(pairBinding.getRoot());
                this.pairBinding = pairBinding;
            }

            SyncPairViewHolder(SyncPairsHeaderBinding headerBinding) {
                super(headerBinding.getRoot());
                this.headerBinding = headerBinding;
            }

            SyncPairViewHolder(SyncPairsFooterBinding footerBinding) {
                super(footerBinding.getRoot());
                this.footerBinding = footerBinding;
                footerBinding.addButton.setOnClickListener(this::onAddClick);
                this.footerBinding.appSettingsButton.setOnClickListener(this::openAppSettings);
            }

            private void onAddClick(View view) {
                addSyncPair();
            }

            private void openAppSettings(View view) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AppUtils.openAppSettings(activity);
                }
            }
        }

        private void bindFooter(SyncPairViewHolder holder) {
            holder.footerBinding.setSyncPairCount(syncPairs.size());
            // Reads the pro state from the AppInfo singleton, not from the injected systemInfo.
            holder.footerBinding.setPro(AppInfo.getInstance().isPro());
            holder.footerBinding.executePendingBindings();
        }

        private void bindHeader(SyncPairViewHolder holder) {
            // Detaching the listener first keeps setChecked from calling onAutoSyncToggled while
            // the row is being bound.
            holder.headerBinding.autoSyncSwitch.setOnCheckedChangeListener(null);
            holder.headerBinding.autoSyncSwitch.setChecked(AppSettings.getInstance().isAutosyncEnabled());
            holder.headerBinding.autoSyncSwitch.setOnCheckedChangeListener(this::onAutoSyncToggled);
        }

        private SyncPairViewHolder createFooterViewHolder(ViewGroup parent) {
            SyncPairsFooterBinding footerBinding = SyncPairsFooterBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new SyncPairViewHolder(footerBinding);
        }

        private SyncPairViewHolder createHeaderViewHolder(ViewGroup parent) {
            SyncPairsHeaderBinding headerBinding = SyncPairsHeaderBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new SyncPairViewHolder(headerBinding);
        }

        private SyncPairViewHolder createPairViewHolder(ViewGroup parent) {
            SyncPairItemBinding pairBinding = SyncPairItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            SyncPairViewHolder holder = new SyncPairViewHolder(pairBinding);
            holder.pairBinding.itemContainer.setClickable(true);
            holder.pairBinding.itemContainer.setOnClickListener(v -> onPairClick(holder, v));
            holder.pairBinding.menuButton.setOnClickListener(v -> showPairPopupMenu(holder, v));
            return holder;
        }

        private void onAutoSyncToggled(CompoundButton buttonView, boolean isChecked) {
            // Keeps this fragment's listener off while the setting is written, so any resulting
            // preference change does not trigger notifyItemChanged(0) on the header being toggled.
            prefs.unregisterOnSharedPreferenceChangeListener(SyncPairsFragment.this);
            AppSettings.getInstance().setAutosyncEnabled(isChecked);
            prefs.registerOnSharedPreferenceChangeListener(SyncPairsFragment.this);
            SyncScheduler.reschedule();
            AutoSyncPrefs.onAutoSyncChanged();
        }

        private void onPairClick(SyncPairViewHolder holder, View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, holder.getBindingAdapterPosition(), holder.syncPair);
            }
        }

        private boolean onPopupMenuItemClick(View v, SyncPairViewHolder holder, MenuItem menuItem) {
            int menuItemId = menuItem.getItemId();
            if (menuItemId == R.id.action_edit) {
                // Does the same as tapping the row and opens the edit screen.
                itemClickListener.onItemClick(v, holder.getBindingAdapterPosition(), holder.syncPair);
                return true;
            } else if (menuItemId == R.id.action_delete) {
                removeSyncPair(holder.syncPair);
                return true;
            } else if (menuItemId == R.id.action_sync_pair_now) {
                RemoteAccount account = holder.syncPair.findRemoteAccount();
                // With no account found, the action is not handled and the method returns false.
                if (account != null) {
                    LicenseManager systemInfo = LicenseManager.getInstance();
                    String request = account.getType();
                    // SFTP is licensed under the FTP type, so the check asks for FTP.
                    if (TextUtils.equals(request, "SFTP")) {
                        request = "FTP";
                    }

                    if (!systemInfo.isAccountTypeAvailable(request)) {
                        // The switch's listener is still attached, so this goes through
                        // onPairEnabledChanged with false and stores the pair as disabled.
                        holder.pairBinding.enabledSwitch.setChecked(false);
                        // The names are changed only for the message text, after the license check
                        // has used the type names.
                        if (TextUtils.equals(request, "Nextcloud")) {
                            request = "ownCloud/Nextcloud";
                        } else if (TextUtils.equals(request, "FTP")) {
                            request = "FTP/SFTP";
                        }
                        new AlertDialog.Builder(activity)
                            .setMessage(systemInfo.accountTypeDisabledMessage(request))
                            .setNegativeButton(R.string.label_no, null)
                            .setPositiveButton(R.string.label_reauthorize, this::onReauthorizeClick)
                            .show();
                    } else {
                        SyncState syncProgress = SyncState.getInstance();
                        // A sync that is running, pending or stopping blocks a new one, and a
                        // toast explains why.
                        if (syncProgress.isSyncRunning() || syncProgress.isSyncPending() || syncProgress.isSyncStopping()) {
                            Toast.makeText(getActivity(), R.string.msg_sync_is_running, Toast.LENGTH_LONG).show();
                        } else {
                            SyncScheduler.syncNow(activity, new Long[]{holder.syncPair.getId()}, null);
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        private void showPairPopupMenu(SyncPairViewHolder holder, View v) {
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.getMenuInflater().inflate(R.menu.sync_pairs_list_item_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(menuItem -> onPopupMenuItemClick(v, holder, menuItem));
            popupMenu.show();
        }

        private void onPairEnabledChanged(RemoteAccount remoteAccount, SyncPairViewHolder holder, SyncPair syncPair, CompoundButton buttonView, boolean isChecked) {
            // Only turning a pair on is checked against the license. Turning it off is always
            // stored.
            if (isChecked && remoteAccount != null) {
                LicenseManager systemInfo = LicenseManager.getInstance();
                String request = remoteAccount.getType();
                if (TextUtils.equals(request, "SFTP")) {
                    request = "FTP";
                }

                if (!systemInfo.isAccountTypeAvailable(request)) {
                    // Calls this listener again with false, which skips the check and stores the
                    // pair as disabled, so the switch and the saved state stay in step.
                    holder.pairBinding.enabledSwitch.setChecked(false);
                    if (TextUtils.equals(request, "Nextcloud")) {
                        request = "ownCloud/Nextcloud";
                    } else if (TextUtils.equals(request, "FTP")) {
                        request = "FTP/SFTP";
                    }
                    new AlertDialog.Builder(activity)
                        .setMessage(systemInfo.accountTypeDisabledMessage(request))
                        .setNegativeButton(R.string.label_no, null)
                        .setPositiveButton(R.string.label_reauthorize, this::onReauthorizeEnableClick)
                        .show();
                    return;
                }
            }

            // The new flag is persisted at once. It changes the pair object held in syncPairs.
            syncPair.setEnabled(isChecked);
            SyncPair.setSyncPairs(syncPairs);
        }

        @Override
        public void onBindViewHolder(SyncPairViewHolder holder, int position) {
            if (position == 0) {
                bindHeader(holder);
            } else if (position > syncPairs.size()) {
                bindFooter(holder);
            } else {
                // Pair rows are offset by one for the header. Position 1 shows syncPairs.get(0).
                final SyncPair pair = syncPairs.get(position - 1);
                final RemoteAccount remoteAccount = pair.findRemoteAccount();

                holder.syncPair = pair;
                // The bind marks the remote status "unknown" when it has no result yet and the
                // account is missing or disconnected. A message from the existence check is left
                // alone.
                if (pair.getRemoteFolderErrorMessage() == null
                    && (remoteAccount == null || !remoteAccount.isConnected())) {

                    pair.setRemoteFolderErrorMessage(getString(R.string.sync_pair_status_unknown));
                }

                if (remoteAccount != null) {
                    UiUtils.loadImage(holder.pairBinding.accountIcon, remoteAccount.getIcon(), 0);
                }
                // Detached before binding new data. Otherwise the recycled holder's old listener
                // would fire for the previous pair when the binding sets the switch.
                holder.pairBinding.enabledSwitch.setOnCheckedChangeListener(null);
                holder.pairBinding.setSyncPair(pair);
                int layoutId = UiUtils.getLayoutId(getContext());
                holder.pairBinding.setLayoutId(layoutId);
                holder.pairBinding.executePendingBindings();
                // Attached only after executePendingBindings, so the switch state set by the
                // binding does not trigger it.
                holder.pairBinding.enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPairEnabledChanged(remoteAccount, holder, pair, buttonView, isChecked));

                // A row that has been through a drag gets its background from one of two theme
                // attributes, chosen by the drag-state flags. The notifyDataSetChanged calls at
                // drag start and end rebind every row, so these flags are applied again.
                int flags = holder.getDragStateFlags();
                if ((flags & 0x80000000) != 0) {
                    final TypedValue value = new TypedValue();
                    if ((flags & 2) != 0) {
                        holder.pairBinding.itemContainer.getContext().getTheme().resolveAttribute(R.attr.sync_pair_border_color_local_changed, value, true);
                        holder.pairBinding.itemContainer.setBackgroundColor(value.data);
                    } else {
                        holder.pairBinding.itemContainer.getContext().getTheme().resolveAttribute(R.attr.sync_pair_border_color_remote_changed, value, true);
                        holder.pairBinding.itemContainer.setBackgroundColor(value.data);
                    }
                }
            }
        }

        @Override
        public SyncPairViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // view types: 0 sync pair, 1 header, 2 footer
            switch (viewType) {
                case 1:
                    return createHeaderViewHolder(parent);
                case 2:
                    return createFooterViewHolder(parent);
                case 0:
                    return createPairViewHolder(parent);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The header and footer get the fixed ids -1 and -2, and pairs use their own ids, so
            // each row keeps the same id while it moves.
            if (position == 0) {
                return -1L;
            }

            if (position <= syncPairs.size()) {
                SyncPair pair = syncPairs.get(position - 1);
                return pair.getId();
            }
            return -2L;
        }

        @Override
        public boolean onCheckCanDrop(int fromPosition, int toPosition) {
            return true;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            if (fromPosition != toPosition) {
                // Positions include the header, so both are reduced by one. Moving from 1 to 3
                // removes index 0 and inserts it at index 2, then the new order is stored.
                SyncPair pair = syncPairs.remove(fromPosition - 1);
                syncPairs.add(toPosition - 1, pair);
                SyncPair.setSyncPairs(syncPairs);
            }
        }

        private void onReauthorizeClick(DialogInterface dialogInterface, int which) {
            HelpLinks.openProVersion(activity);
        }

        private void onReauthorizeEnableClick(DialogInterface dialogInterface, int which) {
            HelpLinks.openProVersion(activity);
        }

        @Override
        public boolean onCheckCanStartDrag(SyncPairViewHolder holder, int dragPos, int offsetX, int offsetY) {
            // Only pair rows can be picked up. The header at 0 and the footer at size + 1 cannot.
            return (dragPos > 0 && dragPos <= syncPairs.size());
        }

        @Override
        public void onItemDragStarted(int position) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean isPinned) {
            notifyDataSetChanged();
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(SyncPairViewHolder holder, int position) {
            // Limits drops to positions 1 through size, so a pair cannot be moved above the header
            // or below the footer.
            return new ItemDraggableRange(1, syncPairs.size());
        }

        @Override
        public int getItemCount() {
            // add an additional count for header and footer items
            return syncPairs.size() + 2;
        }

        void setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            } else if (position <= syncPairs.size()) {
                return 0;
            }
            return 2;
        }
    }
}
