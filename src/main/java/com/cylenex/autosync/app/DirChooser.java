/*
 * Lets the user browse local folders below a root and pick one, which is returned to the caller as
 * the extra selectedDir. onCreate reads from the intent the root, the starting folder, a
 * folder-exists flag, a default new-folder name and a ';'-separated list of folders already in
 * use, then lists the start folder. Tapping an entry goes through navigateTo, which updates
 * currentDir and calls refreshListing. That method lists subfolders, marks the ones already in use
 * and enables Select only for usable folders. Folder creation and the missing-folder dialog end in
 * the same listing refresh. Subclasses can replace listSubdirs, isFolderUsable and
 * getUnwriteableMessage.
 */
package com.cylenex.autosync.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tt.AppLog;

import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;
import com.cylenex.sync.ThemeType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

public class DirChooser extends BaseActivity {

    /**
     * The folder being shown; it is what Select returns.
     */
    protected String currentDir;
    protected boolean currentDirExists;

    /**
     * The highest folder the user may go up to; its listing gets no '..' entry.
     */
    private String rootDir;
    /**
     * Folders left behind when descending; each '..' step pops one.
     */
    private Stack<String> dirHistory = new Stack<String>();
    /**
     * Lower-cased paths of folders already in use, excluding the start folder; refreshListing
     * matches entries against them.
     */
    private List<String> usedDirs;

    private ListView dirListView;
    private FileListAdapter adapter;
    /**
     * A name proposed in the new-folder dialog when no entry has it yet; may be null.
     */
    private String defaultNewFolderName;

    private TextView currentDirText;
    private TextView errorText;
    private Button selectButton;
    private View footerView;
    private View loadingProgress;

    private boolean sdCardChecked;
    private boolean sdCardAccessible;

    /**
     * '..' moves to the parent of currentDir, and any other name is appended as a child. Either
     * way the new folder is listed at once.
     */
    private void navigateTo(String dir) {
        if (dir.equals("..")) {
            // Backslashes count as separators, and a slash at index 0 or no slash at all gives
            // '/'. So /storage/emulated/0 becomes /storage/emulated, and /sdcard becomes /.
            int slashPos = currentDir.replace('\\', '/').lastIndexOf('/');
            String parentDir = slashPos <= 0 ? "/" : currentDir.substring(0, slashPos);
            // The parent must still contain rootDir, compared case-insensitively, or the step is
            // ignored. With root /storage, going from /storage to / is refused.
            if (!parentDir.toLowerCase(Locale.getDefault()).contains(rootDir.toLowerCase(Locale.getDefault()))) {
                return;
            }
            if (!dirHistory.isEmpty()) {
                dirHistory.pop();
            }
            currentDir = parentDir;
        } else {
            dirHistory.push(currentDir);
            // Avoids a doubled slash: from / the child data gives /data, not //data.
            if (!currentDir.endsWith("/")) {
                currentDir += "/";
            }
            currentDir += dir;
        }
        refreshListing(currentDir);
    }

    private void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Create makes currentDir itself, with no child name, and then relists it; Cancel does
     * nothing.
     */
    private void showFolderMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_folder_does_not_exist);
        builder.setPositiveButton(R.string.label_create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                createFolder(currentDir, null);
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Returns subfolder names sorted case-insensitively, with '..' first unless dir is the root.
     * An unreadable or missing folder gives no names beyond the added entries.
     */
    protected List<String> listSubdirs(final String dir) {
        List<String> names = new ArrayList<String>();
        File file = new File(dir);
        FileFilter filter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        File[] folders = file.listFiles(filter);
        if (folders != null) {
            for (File folder : folders) {
                names.add(folder.getName());
            }
            Collections.sort(names, new Comparator<String>() {
                public int compareNames(String s, String s1) {
                    return s == null ? -1 : s.compareToIgnoreCase(s1);
                }

                @Override
                public int compare(String s, String s1) {
                    return compareNames(s, s1);
                }
            });
        }
        // On Android M and later, if /storage/emulated lists no 0 but /storage/emulated/0 is a
        // directory, 0 is put at the front so that folder can still be reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && file.getPath().equalsIgnoreCase("/storage/emulated")
                && !names.contains("0")
                && new File("/storage/emulated/0").isDirectory()) {
            names.add(0, "0");
        }
        // Inserted last so it lands ahead of everything, including an added 0.
        if (!file.getPath().equalsIgnoreCase(rootDir)) {
            names.add(0, "..");
        }
        return names;
    }

    /**
     * With a null path the parent folder itself is created and relisted; otherwise the named child
     * is created and entered. A failure shows only a toast.
     */
    protected void createFolder(String parent, String path) {
        File newFolder;
        if (path == null) {
            newFolder = new File(parent);
        } else {
            newFolder = new File(parent, path);
        }
        if (StorageUtils.createDirectory(this, newFolder)) {
            CharSequence message = String.format(getString(R.string.message_folder_created), newFolder.getName());
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            if (path != null) {
                navigateTo(path);
            } else {
                refreshListing(parent);
            }
        } else {
            Toast.makeText(this, R.string.message_cannot_create_new_folder, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the list for dir, marks entries whose full path is in usedDirs, and sets the Select
     * button and error text for currentDir.
     */
    protected void refreshListing(String dir) {
        Set<String> used = new HashSet<String>();
        List<String> subdirs = listSubdirs(dir);
        // A null listing is treated as still loading: only '..' is shown (unless at the root) and
        // the loading footer appears. A real listing hides the footer.
        if (subdirs == null) {
            subdirs = new ArrayList<String>();
            if (!dir.equalsIgnoreCase(rootDir)) subdirs.add(0, "..");
            showLoading();
        } else {
            hideLoading();
        }
        currentDirText.setText(currentDir);

        // Matching uses lower-cased full paths. In /sdcard/DCIM the entry Camera is checked as
        // /sdcard/dcim/camera.
        String dirLowerCase = currentDir.toLowerCase(Locale.getDefault());
        if (!dirLowerCase.endsWith("/")) {
            dirLowerCase += "/";
        }
        for (String subdir : subdirs) {
            String fullDir = dirLowerCase + subdir.toLowerCase(Locale.getDefault());
            for (String usedDir : usedDirs) {
                if (usedDir.equals(fullDir)) {
                    used.add(subdir.toLowerCase(Locale.getDefault()));
                }
            }
        }
        // An unusable folder disables Select and shows the unwriteable message.
        if (isFolderUsable(currentDir)) {
            selectButton.setEnabled(true);
            errorText.setVisibility(View.GONE);
        } else {
            selectButton.setEnabled(false);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getUnwriteableMessage());
            // The exact-class test keeps subclasses out of the SD-card case. In that case Select
            // is turned back on for a folder that is on an SD card path or has SD card access
            // granted.
            if (getClass() == DirChooser.class) {
                File dirFile = new File(currentDir);
                if (!StorageUtils.hasSdCardAccess(this, dirFile) && !StorageUtils.isSdCardPath(dirFile)) {
                    AppLog.info("Unwriteable folder and it's not on KitKat/Lollipop SD card, don't allow sync {}", currentDir);
                } else {
                    AppLog.info("Unwriteable folder but it's on KitKat/Lollipop SD card, allow sync {}", currentDir);
                    selectButton.setEnabled(true);
                }
                if (!sdCardChecked && StorageUtils.isSdCardPath(dirFile)) {
                    sdCardChecked = true;
                }
                if (!sdCardAccessible && StorageUtils.hasSdCardAccess(this, dirFile)) {
                    sdCardAccessible = true;
                }
            }
        }
        // A fresh adapter is built each time, carrying the used set so those entries can be shown
        // as taken.
        adapter = new FileListAdapter(this, R.layout.ttx_file_view, subdirs, used);
        dirListView.setAdapter(adapter);
    }

    /**
     * Usable means writable according to StorageUtils; subclasses may apply their own test.
     */
    protected boolean isFolderUsable(String folder) {
        File dir = new File(folder);
        return StorageUtils.isWritable(this, dir);
    }

    @SuppressWarnings("UnusedParameters")
    public void doCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doNewDir(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View inflatedView = inflater.inflate(R.layout.ttx_dir_chooser_newfolder, null);
        final EditText nameEdit = (EditText) inflatedView.findViewById(R.id.dirChooserNewDirName);
        if (defaultNewFolderName != null) {
            int i;
            // The default name is offered only if no listed entry already has it, ignoring case.
            // The loop ends with i equal to the count when nothing matches.
            for (i = 0; i < adapter.getCount(); i++) {
                if (defaultNewFolderName.equalsIgnoreCase(adapter.getFolderName(i))) {
                    break;
                }
            }
            if (i >= adapter.getCount()) {
                nameEdit.setText(defaultNewFolderName);
                nameEdit.selectAll();
            }
        }
        builder.setView(inflatedView);
        builder.setTitle(R.string.label_new_folder_name);
        builder.setPositiveButton(R.string.label_create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String folderName = nameEdit.getText().toString().trim();
                // Blank input closes the dialog without a message.
                if (folderName.length() == 0) {
                    return;
                }
                // Names containing a colon, semicolon, slash or backslash are refused with a
                // toast, and nothing is created.
                if (folderName.contains(":") || folderName.contains(";") || folderName.contains("/") || folderName.contains("\\")) {
                    Toast.makeText(DirChooser.this, R.string.message_bad_folder_name, Toast.LENGTH_LONG).show();
                } else {
                    createFolder(currentDir, folderName);
                }
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        // Once the name field gets focus, the soft keyboard is forced visible.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }

    public void doSelect(View view) {
        Intent retIntent = new Intent();
        // currentDir is returned as is; the Select button's enabled state is the only check on it.
        retIntent.putExtra("selectedDir", currentDir);
        setResult(RESULT_OK, retIntent);
        finish();
    }

	/**
	 * The error text shown under an unusable folder; subclasses may change it.
	 */
	protected CharSequence getUnwriteableMessage() {
		return getResources().getString(R.string.message_cannot_sync_unwriteable_folder);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ttx_ic_action_cancel);
        setTitle(R.string.label_select_local_folder);
        setContentView(R.layout.ttx_dir_chooser);

        sdCardAccessible = false;
        selectButton = (Button) findViewById(R.id.dirChooserSelect);
        errorText = (TextView) findViewById(R.id.dirChooserErrorText);
        currentDirText = (TextView) findViewById(R.id.dirChooserCurrentDir);
        int iconResId;
        // The light theme takes the dark device icon, and any other theme takes the light one.
        boolean matDarkTheme = AppSettings.getInstance().getThemeType() == ThemeType.LIGHT_THEME;
        if (matDarkTheme) {
			iconResId = R.drawable.ttx_ic_device_dark;
        } else {
			iconResId = R.drawable.ttx_ic_device_light;
        }
        Configuration config = this.getResources().getConfiguration();
        String language = config.locale != null ? config.locale.getLanguage() : "";
        // iw is Java's legacy language code for Hebrew; in that language the icon goes to the
        // right of the path instead of the left.
        if (language.equals("iw")) {
            currentDirText.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconResId, 0);
        } else {
            currentDirText.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }

        dirListView = (ListView) findViewById(R.id.dirChooserDirListing);
        dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer's position equals the adapter count, so taps on it are ignored.
                if (position < adapter.getCount()) {
                    String folderName = adapter.getFolderName(position);
                    navigateTo(folderName);
                }
            }
        });
        footerView = getLayoutInflater().inflate(R.layout.ttx_progress_footer, null);
        loadingProgress = footerView.findViewById(R.id.ttx_footerLoadingProgress);
        // The footer holds the loading indicator and cannot be selected.
        dirListView.addFooterView(footerView, null, false);

        Bundle extras = getIntent().getExtras();
        // Missing extras fall back to root /, a start folder equal to the root, and a start folder
        // that exists.
        rootDir = extras.getString("rootDir", "/");
        // A caller with no folder yet (the newer editor for a new pair) sends no currentDir.
        currentDir = extras.getString("currentDir", rootDir);
        currentDirExists = extras.getBoolean("currentDirExist", true);
        defaultNewFolderName = extras.getString("defaultNewFolderName", null);

        usedDirs = new ArrayList<String>();
        String usedDirsText = extras.getString("usedDirs");
        if (usedDirsText != null) {
            // Entries equal to the start folder, ignoring case, are dropped so it is not marked as
            // used. The rest are lower-cased to match the comparison in refreshListing.
            for (String usedDir : usedDirsText.split(";")) {
                if (!usedDir.equalsIgnoreCase(currentDir)) {
                    usedDirs.add(usedDir.toLowerCase(Locale.getDefault()));
                }
            }
        }
        refreshListing(currentDir);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ttx_dirchooser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        if (item.getItemId() == R.id.dirChooserNewDir) {
            doNewDir(null);
            retval = true;
        } else {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The missing-folder prompt appears once; the flag is reset so later resumes skip it.
        if (!currentDirExists) {
            showFolderMissingDialog();
            currentDirExists = true;
        }

        // Re-list the current folder when SD card access is available for it
        if (getClass() == DirChooser.class && currentDir != null &&
                StorageUtils.hasSdCardAccess(this, new File(currentDir))) {
            refreshListing(currentDir);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners registered here are removed in onStop, so they are active only while the
        // activity is started.
        registerListeners();
    }

    @Override
    public void onStop() {
        unregisterListeners();
        super.onStop();
    }
}
