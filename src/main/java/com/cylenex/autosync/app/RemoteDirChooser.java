/*
 * Lets the user pick a folder in the remote storage, filling DirChooser's folder browser through
 * EventBus. listSubdirs answers from entryCache and, on a miss, posts a fetch that onFetchEntries
 * runs on a background thread. Its result comes back as EntriesLoadedEvent on the main thread,
 * which redraws the listing if that folder is still shown. Folder creation uses the same split:
 * createFolder shows an uncancellable wait dialog and posts a request, onCreateSubdir calls the
 * remote API off the main thread, and onSubdirCreated hides the dialog. The activity stays
 * registered with EventBus from onCreate to onDestroy.
 */
package com.cylenex.autosync.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tt.AppLog;
import tt.RemoteAccount;
import tt.RemoteEntry;
import tt.RemoteStorage;

import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.remote.RemoteException;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.ThemeType;
import com.cylenex.syncapp.AppInfo;
import com.squareup.phrase.Phrase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteDirChooser extends DirChooser {
    private RemoteStorage remoteApi;
    // The account the caller passed (newer editor; else the default one), handed back with the
    // selected folder.
    private String currentAccountId;
    // maps path to list of folder names in that path
    private Map<String, List<String>> entryCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * At most one wait dialog exists; the field is null whenever none is showing.
     */
    private ProgressDialog progressDialog;

    private void showLoading() {
        if (progressDialog == null) {
            try {
                progressDialog = new WaitDialog(this);
                progressDialog.setMessage(getString(R.string.message_please_wait));
                progressDialog.show();
            } catch (Exception e) {
                // If the dialog can't be created or shown, the field is reset so a later call
                // tries again.
                progressDialog = null;
            }
        }
    }

    private void hideLoading() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignore) {
            }
            // Cleared even when dismiss threw, so the next showLoading builds a fresh dialog.
            progressDialog = null;
        }
    }

    @Override
    protected List<String> listSubdirs(String parentPath) {
        // Returns null for a folder that isn't cached yet. The fetch posted below fills the cache,
        // and its EntriesLoadedEvent triggers the redraw that reads it.
        List<String> list = entryCache.get(parentPath);
        if (list == null) {
            // entries not loaded yet, load them now
            EventBus.getDefault().post(new EntryEvents.FetchEntriesEvent(parentPath));
        }
        return list;
    }

    @Override
    protected void createFolder(String parentPath, String name) {
        showLoading();
        EventBus.getDefault().post(new SubdirEvents.CreateSubdirEvent(parentPath, name));
    }

    @Override
    protected boolean isFolderUsable(String folderName) {
        // in free version can't use whole remote root folder to sync
        return folderName.length() > 1 || AppInfo.getInstance().isPro();
    }

    @Override
    protected CharSequence getUnwriteableMessage() {
        return Phrase.from(this, R.string.message_only_pro_version_can_sync_remote_root_folder).put("cloud_name", getString(R.string.cloud_name)).format();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The connection always comes from the default account, even when the caller passes a
        // different account id.
        RemoteAccount account = RemoteAccount.getDefaultAccount();
        remoteApi = account.getConnection();
        String accountId = getIntent().getStringExtra("currentAccountId");
        currentAccountId = accountId != null ? accountId : account.getId();
        // Registered before super.onCreate, so that remoteApi is set and events are delivered if
        // the base class lists a folder while it is being created.
        EventBus.getDefault().register(this);

        super.onCreate(savedInstanceState);
        setTitle(Phrase.from(this, R.string.label_select_dropbox_folder).put("cloud_name", getString(R.string.cloud_name)).format());

        TextView currentFolderView = (TextView) findViewById(R.id.dirChooserCurrentDir);
        AppSettings appSettings = AppSettings.getInstance();
        boolean isLightTheme = appSettings.getThemeType() == ThemeType.LIGHT_THEME;
        int drawableId = isLightTheme ? R.drawable.ttx_ic_cloud_dark : R.drawable.ttx_ic_cloud_light;
        Configuration config = getResources().getConfiguration();
        String lang = config.locale != null ? config.locale.getLanguage() : "";
        // For the "iw" language code the cloud icon goes on the right of the current-folder text;
        // otherwise it goes on the left.
        if (lang.equals("iw")) {
            currentFolderView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        } else {
            currentFolderView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCreateSubdir(SubdirEvents.CreateSubdirEvent event) {
        String parentPath = event.parentPath;
        String folderName = event.folderName;

        // Joins the names without doubling the slash: "/" and "New" give "/New", and "/a" and
        // "New" give "/a/New"; a null name leaves the parent path itself.
        String path = parentPath;
        if (folderName != null) {
            path = path.endsWith("/") ? path + folderName : path + "/" + folderName;
        }

        try {
            remoteApi.createFolder(path);
            // Dropping the stale entry makes listSubdirs post a fresh fetch, so the parent's
            // listing will include the new folder.
            entryCache.remove(parentPath);
            listSubdirs(parentPath);
            EventBus.getDefault().post(new SubdirEvents.SubdirCreatedEvent(true));
        } catch (RemoteException e) {
            AppLog.error("Cannot create remote folder {}", path, e);
            EventBus.getDefault().post(new SubdirEvents.SubdirCreatedEvent(false));
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFetchEntries(EntryEvents.FetchEntriesEvent event) {
        String path = event.path;
        SyncState syncScheduler = SyncState.getInstance();
        // The paused flag is cleared only for the listing call; the finally block restores the
        // earlier value whether the call succeeds or fails.
        boolean paused = syncScheduler.isPaused();
        syncScheduler.setPaused(false);

        List<String> entries = new ArrayList<String>();
        try {
            List<RemoteEntry> remoteEntries = remoteApi.listEntries(path, true);
            if (remoteEntries != null) {
                for (RemoteEntry entry : remoteEntries) {
                    entries.add(entry.getName());
                }
                // Sorts ignoring case, so "apps" comes before "Backup".
                Collections.sort(entries, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        if (lhs == null)
                            return -1;
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });
            }

            // ".." is added after sorting so it stays first, and the root "/" gets none. For
            // example, "/a" holding "b" and "A" caches [.., A, b].
            if (!path.equals("/")) {
                entries.add(0, "..");
            }
            entryCache.put(path, entries);
            EventBus.getDefault().post(new EntryEvents.EntriesLoadedEvent(path, entries));

        } catch (RemoteException e) {
            AppLog.error("Exception", e);
            // A null list marks failure and nothing is cached, so the next listSubdirs for this
            // path fetches again.
            EventBus.getDefault().post(new EntryEvents.EntriesLoadedEvent(path, null));
        } finally {
            syncScheduler.setPaused(paused);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFillEntries(EntryEvents.EntriesLoadedEvent event) {
        List<String> entries = event.entries;
        String path = event.path;
        if (entries == null) {
            Toast.makeText(this, Phrase.from(this, R.string.message_error_loading_folder_listings_from_dropbox).put("cloud_name", getString(R.string.cloud_name)).format(), Toast.LENGTH_LONG).show();
            return;
        }

        // Results for a folder the user has already left are only cached, not drawn.
        if (path.equals(currentDir)) {
            refreshListing(path);
        }
    }

    @Override
    public void doSelect(View view) {
        Intent retIntent = new Intent();
        retIntent.putExtra("selectedDir", currentDir);
        retIntent.putExtra("currentAccountId", currentAccountId);
        setResult(RESULT_OK, retIntent);
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also closes the wait dialog when the screen is left before creation finishes, since the
        // dialog itself can't be cancelled.
        hideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubdirCreated(SubdirEvents.SubdirCreatedEvent event) {
        hideLoading();
        if (event.success) {
            refreshListing(currentDir);
        } else {
            Toast.makeText(this, Phrase.from(this, R.string.message_cannot_create_new_dropbox_folder).put("cloud_name", getString(R.string.cloud_name)).format(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A progress dialog that ignores the back button, so it closes only through hideLoading.
     */
    private static class WaitDialog extends ProgressDialog {

        public WaitDialog(Context context) {
            super(context);
        }

        @Override
        public void onBackPressed() {
            // user should not be able to cancel waiting
        }
    }

    public static class SubdirEvents {
        /**
         * Posted by createFolder; onCreateSubdir joins folderName onto parentPath.
         */
        public static class CreateSubdirEvent {
            String parentPath;
            String folderName;

            CreateSubdirEvent(String parentPath, String folder) {
                this.parentPath = parentPath;
                this.folderName = folder;
            }
        }

        /**
         * success tells onSubdirCreated whether to redraw the listing or show the error toast.
         */
        public static class SubdirCreatedEvent {
            boolean success;

            SubdirCreatedEvent(boolean success) {
                this.success = success;
            }
        }
    }

    public static class EntryEvents {
        public static class FetchEntriesEvent {
            String path;

            FetchEntriesEvent(String path) {
                this.path = path;
            }
        }

        /**
         * entries is null when listing failed; otherwise it is the same list stored in entryCache.
         */
        public static class EntriesLoadedEvent {
            String path;
            List<String> entries;

            EntriesLoadedEvent(String path, List<String> entries) {
                this.path = path;
                this.entries = entries;
            }
        }
    }
}
