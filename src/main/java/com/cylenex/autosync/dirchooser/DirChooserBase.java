/*
 * Runs a folder chooser whose listings come from a subclass. onCreate reads the starting path and
 * registers with EventBus. showEntries then shows a cached listing, or clears the list and calls
 * loadEntries. The DirectoryListEvent that loadEntries posts fills the list on the main thread,
 * but only while its path is still the current one. navigateTo and createFolder change
 * state.currentPath, and doSelect returns it. Listings are cached by path string, so a path's
 * entry must be dropped when its contents change.
 */
package com.cylenex.autosync.dirchooser;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.StorageVolume;
import com.cylenex.drivesync.R;
import com.cylenex.sync.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Folder chooser: browses from the folder in the extra "currentDir" (default: the root), creates
 * folders and returns the chosen one as "selectedDir". A subclass lists a folder in loadEntries and
 * posts the listing as a DirectoryListEvent; listings are cached per path. Also reads the extras
 * "currentDirExist" (false: offer to create the folder) and "defaultNewFolderName".
 */
public abstract class DirChooserBase extends BaseActivity {
    /**
     * Screen state shared with subclasses. currentPath is both the folder shown and the one
     * returned.
     */
    protected static class State {
        public String currentPath;
        /** The folder being entered while access to it is requested. */
        public String pendingPath;
        public StorageVolume volume;
        public List<String> syncFolderNames;
        public Map<String, Boolean> writableCache = new HashMap<>();
        public boolean sdCardWriteNeeded;
        public boolean writePermissionNeeded;
        /**
         * False means the create offer is still to be made; onResume then sets it true.
         */
        boolean currentPathExists;
        /**
         * The name offered in the new-folder dialog; null offers none.
         */
        String defaultNewFolderName;
    }

    /**
     * Views found in onCreate. The list's adapter is replaced on each listing.
     */
    protected static class Ui {
        public View rootView;
        public Button selectButton;
        TextView currentDirText;
        TextView errorText;
        ListView listView;
    }

    protected final State state = new State();
    protected final Ui ui = new Ui();
    /**
     * Keyed by the exact path string, so "/a" and "/a/" are separate entries.
     */
    private final Map<String, List<Object>> directoryCache = new HashMap<>();
    /**
     * Null while a listing loads.
     */
    private ArrayAdapter<Object> adapter;

    protected abstract String getRootPath();

    /**
     * Takes no argument, so the subclass works out the parent from state.currentPath.
     */
    protected abstract String getParentPath();

    /**
     * Lists the folder, stores the entries in getDirectoryCache() and posts a DirectoryListEvent.
     */
    protected abstract void loadEntries(String path);

    /**
     * Lower-case names of folders that are shown highlighted.
     */
    protected List<String> getSyncFolderNames() {
        return Collections.emptyList();
    }

    protected boolean isAccessible(String path) {
        return true;
    }

    protected boolean isValidDirectory(String path) {
        // updateWriteState enables Select only when this is true.
        return isAccessible(path);
    }

    /**
     * Shown when the folder can't be selected; null shows nothing.
     */
    protected CharSequence getEmptyMessage() {
        return null;
    }

    protected Map<String, List<Object>> getDirectoryCache() {
        // Subclasses store listings here in loadEntries, so returning to a path shows it without
        // loading again.
        return directoryCache;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ttx_dir_chooser);
        ui.rootView = findViewById(android.R.id.content);
        ui.selectButton = findViewById(R.id.dirChooserSelect);
        ui.currentDirText = findViewById(R.id.dirChooserCurrentDir);
        ui.errorText = findViewById(R.id.dirChooserErrorText);
        ui.listView = findViewById(R.id.dirChooserDirListing);
        ui.listView.setOnItemClickListener((parent, view, position, id) -> {
            // For a volume, getPath().substring(1) drops the first character, so "/sdcard" becomes
            // "sdcard", which navigateTo then appends to the current path.
            Object entry = adapter.getItem(position);
            // A volume is entered by its root path, relative to the volume list.
            navigateTo(entry instanceof StorageVolume ? ((StorageVolume) entry).getPath().substring(1) : entry.toString());
        });

        Intent intent = getIntent();
        state.currentPath = intent.getStringExtra("currentDir");
        // A missing or empty extra starts at the root.
        if (TextUtils.isEmpty(state.currentPath))
            state.currentPath = getRootPath();
        // Defaults to true, so the create offer appears only when the caller passes false.
        state.currentPathExists = intent.getBooleanExtra("currentDirExist", true);
        state.defaultNewFolderName = intent.getStringExtra("defaultNewFolderName");

        // Registered before the first showEntries, so a listing posted during that first load is
        // received.
        EventBus.getDefault().register(this);
        showEntries(state.currentPath);
    }

    @Override
    protected void onDestroy() {
        // Unregistered so that listings posted after the screen is gone no longer reach it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Offered once, for the folder passed in.
        if (!state.currentPathExists) {
            // Set first, because onResume runs again on every return to the screen and would
            // otherwise show the dialog again.
            state.currentPathExists = true;
            new AlertDialog.Builder(this)
                    .setMessage(R.string.message_folder_does_not_exist)
                    .setPositiveButton(R.string.label_create, (dialog, which) -> {
                        if (StorageUtils.createDirectory(this, new File(state.currentPath))) {
                            // Dropping the cached listing makes showEntries load the new folder
                            // again.
                            directoryCache.remove(state.currentPath);
                            showEntries(state.currentPath);
                        } else {
                            Toast.makeText(this, R.string.message_cannot_create_new_folder, Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
        }
    }

    /**
     * ".." moves to the parent folder; any other name enters that child of the current folder.
     */
    protected void navigateTo(String nextPath) {
        if (nextPath.equals("..")) {
            state.currentPath = getParentPath();
        } else {
            // For example, "/sdcard" and "DCIM" give "/sdcard/DCIM", and "/" with "DCIM" gives
            // "/DCIM" without a double slash.
            state.currentPath = state.currentPath.endsWith("/") ? state.currentPath + nextPath : state.currentPath + "/" + nextPath;
        }
        showEntries(state.currentPath);
    }

    private void showEntries(String path) {
        // The path text and Select state change at once; the listing may come later.
        ui.currentDirText.setText(path);
        updateWriteState(path);
        List<Object> entries = directoryCache.get(path);
        if (entries != null) {
            fillList(entries);
        } else {
            // Clearing the old rows keeps them from being clicked, which would append their names
            // to the new path.
            clearList();
            loadEntries(path);
        }
    }

    /**
     * Fills the list with a loaded listing (LocalDirChooser's own onFillEntries handles the rest).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDirectoryListed(DirectoryListEvent event) {
        // A listing for a folder already left is ignored, for example the listing of /a arriving
        // after moving on to /a/b. A null listing is ignored too.
        if (event.entries != null && event.path.equals(state.currentPath))
            fillList(event.entries);
    }

    private void fillList(List<Object> entries) {
        // The sync folder names are read again on every fill.
        adapter = createAdapter(entries, new HashSet<>(getSyncFolderNames()));
        ui.listView.setAdapter(adapter);
    }

    protected void clearList() {
        adapter = null;
        ui.listView.setAdapter(null);
    }

    protected void showError(String error) {
        // A null error shows nothing.
        if (error != null)
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Select is enabled only for a valid folder; otherwise the empty message says why.
     */
    protected void updateWriteState(String path) {
        boolean valid = isValidDirectory(path);
        ui.selectButton.setEnabled(valid);
        // An invalid folder with a null or empty message hides the error text altogether.
        CharSequence message = valid ? null : getEmptyMessage();
        ui.errorText.setText(message);
        ui.errorText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /**
     * Folder names, those in syncFolderNames in bold.
     */
    protected ArrayAdapter<Object> createAdapter(List<Object> entries, final Set<String> syncFolderNames) {
        return new ArrayAdapter<Object>(this, R.layout.ttx_file_view, R.id.fileName, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // String.valueOf turns non-string entries such as volumes into text, which is then
                // compared lower-cased against the lower-case names.
                boolean syncFolder = syncFolderNames.contains(String.valueOf(getItem(position)).toLowerCase(Locale.getDefault()));
                ((TextView) view.findViewById(R.id.fileName)).setTypeface(null, syncFolder ? Typeface.BOLD : Typeface.NORMAL);
                // This list does not use the row layout's summary line.
                view.findViewById(R.id.fileSummary).setVisibility(View.GONE);
                return view;
            }
        };
    }

    public void doSelect(View view) {
        Intent intent = new Intent();
        // Returns the folder being shown, not a clicked row.
        intent.putExtra("selectedDir", state.currentPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void doCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doNewDir(View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.ttx_dir_chooser_newfolder, null);
        final EditText nameEdit = dialogView.findViewById(R.id.dirChooserNewDirName);
        // The default name is filled in and selected only when no such folder exists here yet, so
        // accepting it does not point at an existing folder.
        if (state.defaultNewFolderName != null && !new File(state.currentPath, state.defaultNewFolderName).exists()) {
            nameEdit.setText(state.defaultNewFolderName);
            nameEdit.selectAll();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_new_folder_name)
                .setView(dialogView)
                .setPositiveButton(R.string.label_create, (dialog, which) -> {
                    String name = nameEdit.getText().toString().trim();
                    // A blank name does nothing; separators would make it more than one folder.
                    if (name.isEmpty())
                        return;
                    // Colon, semicolon and both kinds of slash are refused.
                    if (name.contains(":") || name.contains(";") || name.contains("/") || name.contains("\\"))
                        Toast.makeText(this, R.string.message_bad_folder_name, Toast.LENGTH_LONG).show();
                    else
                        createFolder(name);
                })
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    /**
     * Creates the folder in the current folder and enters it.
     */
    private void createFolder(String name) {
        if (StorageUtils.createDirectory(this, new File(state.currentPath, name))) {
            // The created folder's name is put into the message text.
            Toast.makeText(this, String.format(getString(R.string.message_folder_created), name), Toast.LENGTH_SHORT).show();
            // The current folder's cached listing is dropped before entering the new one, so going
            // back with ".." lists the folder with its new child.
            directoryCache.remove(state.currentPath);
            // navigateTo appends the name, so the new folder becomes current and is listed.
            navigateTo(name);
        } else {
            Toast.makeText(this, R.string.message_cannot_create_new_folder, Toast.LENGTH_LONG).show();
        }
    }
}
