/*
 * Activity that lets the user browse folders from a starting folder and return one of them as the
 * result. Intent extras set the root it cannot climb above, the start folder, a pass-through local
 * folder and a semicolon-separated list of folders already used by other sync pairs. Each
 * navigation step updates currentDir and calls refreshListing. refreshListing lists child folders,
 * marks used ones as disabled, and enables Select only for a folder that is not itself used and is
 * writable. Protected hooks (root path, listing, writability, messages) can be overridden, and
 * RemoteDirChooser is handled separately in refreshListing and onResume.
 */
package com.cylenex.syncapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenex.autosync.app.BaseActivity;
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

import tt.AppLog;

public class DirChooser extends BaseActivity {
    /**
     * The folder being shown. It has no guaranteed trailing slash; stepping into a child appends
     * '/' only when it is missing.
     */
    protected String currentDir;
    /**
     * Upper bound for '..'. listDirectories omits '..' at this path, and the click handler refuses
     * any parent that does not contain it.
     */
    String rootDir;
    DirListAdapter dirAdapter;
    private TextView currentDirText;
    private ListView dirListView;
    private TextView errorText;
    private Button selectButton;
    /**
     * Lowercased paths from the usedDirs extra, minus the start folder itself, so the pair being
     * edited can keep its own folder.
     */
    private List<String> usedDirs;
    /**
     * Read from the extras with a default of true.
     */
    private boolean cancelable;
    private boolean externalStorageDetected;
    private boolean storageAccessDetected;
    Stack<String> dirHistory = new Stack<String>();
    protected String selectedLocalDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storageAccessDetected = false;

        this.setContentView(R.layout.dir_chooser);
        selectButton = (Button) findViewById(R.id.dirChooserSelect);
        errorText = (TextView) findViewById(R.id.dirChooserErrorText);

        TextView introTextView = (TextView) findViewById(R.id.dirChooserIntroText);

        currentDirText = (TextView) findViewById(R.id.dirChooserCurrentDir);
        boolean lightTheme = AppSettings.getInstance().getThemeType() == ThemeType.LIGHT_THEME;
        int deviceIcon = lightTheme ? R.drawable.ic_device_dark : R.drawable.ic_device_light;
        Configuration currentConfig = getResources().getConfiguration();
        String lang = currentConfig.locale != null ? currentConfig.locale.getLanguage() : "";
        // Locale.getLanguage reports Hebrew as the older code "iw", so this is the value to match.
        if (lang.equals("iw")) {
            // Hebrew, render device icon on the right
            currentDirText.setCompoundDrawablesWithIntrinsicBounds(0, 0, deviceIcon, 0);
        }
        else {
            // Other languages, render device icon on the left
            currentDirText.setCompoundDrawablesWithIntrinsicBounds(deviceIcon, 0, 0, 0);
        }

        dirListView = (ListView) findViewById(R.id.dirChooserDirListing);
        dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long idx) {
                String name = dirAdapter.getName(position);
                if (name.equals("..")) {
                    // Backslashes become slashes only to find the index, which keeps the length
                    // the same, so the substring of currentDir still lines up. Example:
                    // "/sdcard/DCIM" has its last slash at 7, giving parent "/sdcard"; "/sdcard"
                    // has it at 0, giving parent "/".
                    String parent = currentDir.replace('\\', '/');
                    int pos = parent.lastIndexOf('/');
                    if (pos <= 0) {
                        parent = "/";
                    } else {
                        parent = currentDir.substring(0, pos);
                    }
                    // The parent must still contain rootDir, ignoring case. With rootDir
                    // "/sdcard", a step from "/sdcard" up to "/" is refused and the listing stays
                    // as it is.
                    if (!parent.toLowerCase(Locale.getDefault()).contains(rootDir.toLowerCase(Locale.getDefault()))) {
                        return;
                    }
                    if (!dirHistory.isEmpty()) {
                        dirHistory.pop();
                    }
                    currentDir = parent;
                } else {
                    dirHistory.push(currentDir);
                    // Adds the separator only when missing, so "/" plus "sdcard" becomes "/sdcard"
                    // rather than "//sdcard".
                    if (!currentDir.endsWith("/")) {
                        currentDir += "/";
                    }
                    currentDir += name;
                }
                refreshListing(currentDir);
            }
        });

        // getExtras must not be null here; the activity expects to be started with these extras.
        Bundle extras = getIntent().getExtras();
        introTextView.setText(extras.getString("introText"));
        rootDir = extras.getString("rootDir");
        currentDir = extras.getString("currentDir");
        selectedLocalDir = extras.getString("selectedLocalDir");
        cancelable = extras.getBoolean("cancelable", true);

        usedDirs = new ArrayList<String>();
        String usedDirString = extras.getString("usedDirs");
        if (usedDirString != null) {
            // The start folder is skipped ignoring case. The stored lowercase entries are later
            // compared with lowercased paths, so case never matters.
            for (String s : usedDirString.split(";")) {
                // add to used dirs if it's not the current dir
                if (!s.equalsIgnoreCase(currentDir)) usedDirs.add(s.toLowerCase(Locale.getDefault()));
            }
        }

        // When not cancelable, the Cancel button is hidden, doCancel refuses and back is disabled,
        // so Select is the only way out.
        if (!cancelable) findViewById(R.id.dirChooserCancel).setVisibility(View.GONE);
        refreshListing(currentDir);
    }

    protected List<String> listDirectories(String path) {
        List<String> dirList = new ArrayList<String>();
        File directory = new File(path);
        File[] files = directory.listFiles(new FileFilter() {
            @Override
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            public boolean accept(File file) {
                // Hidden folders are filtered out only on API levels above 8; directories are
                // always kept.
                if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) && file.isHidden()) return false;
                return file.isDirectory();
            }
        });
        // listFiles returns null for a folder it cannot read, which leaves only '..' if it
        // applies.
        if (files != null) {
            for (File f : files) {
                dirList.add(f.getName());
            }
            Collections.sort(dirList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            });
        }
        // '..' goes first unless this is the root. The match ignores case and uses File's path
        // form.
        if (!directory.getPath().equalsIgnoreCase(rootDir)) dirList.add(0, "..");
        return dirList;
    }

    protected String getRootPath() {
        return "/";
    }

    protected int getFolderIcon(String name) {
        boolean lightTheme = AppSettings.getInstance().getThemeType() == ThemeType.LIGHT_THEME;
        return lightTheme ? R.drawable.ic_folder_dark : R.drawable.ic_folder_light;
    }

    protected String getFolderSummary(String name) {
        return "";
    }

    protected void refreshListing(String path) {
        List<String> fileList = listDirectories(path);
        // listDirectories is overridable, so a null from a subclass is treated as an empty
        // listing.
        if (fileList == null) fileList = new ArrayList<String>();
        String p;
        // The header and checks use currentDir, not path; callers pass currentDir, so the two
        // agree. With root "/" and currentDir "/sdcard", "//sdcard" is trimmed to "/sdcard".
        if (currentDir.equals("/")) {
            p = getRootPath();
        } else {
            p = getRootPath()+currentDir;
            if (p.startsWith("//")) p = p.substring(1);
        }
        currentDirText.setText(p);

        // Example: in "/sdcard" with used dir "/sdcard/dcim", child "DCIM" gives fp "/sdcard/dcim"
        // and is disabled. Opening "/sdcard/DCIM" itself gives "/sdcard/dcim/", which equals the
        // used dir plus "/", so validPath becomes false.
        String pathLowerCase = currentDir.toLowerCase(Locale.getDefault());
        if (!pathLowerCase.endsWith("/")) pathLowerCase += "/";
        boolean validPath = true;
        Set<String> disabledFolders = new HashSet<String>();

        for (String s : fileList) {
            String fp = pathLowerCase + s.toLowerCase(Locale.getDefault());
            for (String usedDir : usedDirs) {
                if (usedDir.equals(fp)) {
                    // sub-folder already used by another sync pair
                    disabledFolders.add(s.toLowerCase(Locale.getDefault()));
                }
                if (pathLowerCase.equals(usedDir) || pathLowerCase.equals(usedDir+"/")) {
                    validPath = false;
                }
            }
        }

        // A folder used by another pair is rejected first, then an unwritable one; only when
        // neither applies is the error hidden.
        if (!validPath) {
            selectButton.setEnabled(false);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.message_folder_cannot_be_in_multiple_sync_pairs);
        } else if (!canSyncFolder(currentDir)) {
            selectButton.setEnabled(false);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getUnwriteableMessage());

            // For local folders, Select is enabled again when the folder lies on an SD card or the
            // app has SD card access, even though the write check failed. The two detection flags
            // only ever change from false to true.
            if (!(this instanceof RemoteDirChooser)) {
                File dir = new File(currentDir);
                if (StorageUtils.hasSdCardAccess(this, dir) || StorageUtils.isSdCardPath(dir)) {
                    // KitKat/Lollipop SD card, folder not writeable, but allow syncing over it
                    AppLog.info("Unwriteable folder but it's on KitKat/Lollipop SD card, allow sync {}", currentDir);
                    selectButton.setEnabled(true);
                }
                else {
                    AppLog.info("Unwriteable folder and it's not on KitKat/Lollipop SD card, don't allow sync {}", currentDir);
                }

                if (!externalStorageDetected && StorageUtils.isSdCardPath(dir)) {
                    externalStorageDetected = true;
                }
                if (!storageAccessDetected && StorageUtils.hasSdCardAccess(this, dir)) {
                    storageAccessDetected = true;
                }
            }
        } else {
            selectButton.setEnabled(true);
            errorText.setVisibility(View.GONE);
        }

        // A new adapter is built on every refresh, carrying the lowercase names of the disabled
        // children.
        dirAdapter = new DirListAdapter(this, R.layout.file_view, fileList, disabledFolders);
        dirListView.setAdapter(dirAdapter);
    }

    /**
     * Overridable check; the base version asks StorageUtils whether the local path is writable.
     */
    protected boolean canSyncFolder(String path) {
        return StorageUtils.isWritable(this, new File(path));
    }

    protected CharSequence getUnwriteableMessage() {
        return getResources().getString(R.string.message_cannot_sync_unwriteable_folder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Remote choosers skip this, and a null currentDir leaves nothing to list. Re-listing when
        // SD card access is present lets a grant made on another screen take effect on return.
        if (this instanceof RemoteDirChooser || currentDir == null) return;

        File dir = new File(currentDir);
        if (StorageUtils.hasSdCardAccess(this, dir)) {
            // permission granted, refresh directory listing
            refreshListing(currentDir);
        }
    }

    /**
     * Back is swallowed, so the screen ends only through Select or Cancel.
     */
    @Override
    public void onBackPressed() {
        // disable
    }

    public void doSelect(View v) {
        Intent selectIntent = new Intent();
        // selectedLocalDir is handed back unchanged when it was given, so the caller gets both
        // folders in one result.
        selectIntent.putExtra("selectedDir", currentDir);
        if (selectedLocalDir != null) {
            selectIntent.putExtra("selectedLocalDir", selectedLocalDir);
        }
        setResult(RESULT_OK, selectIntent);
        finish();
    }

    protected void createFolder(String parentPath, String folderName) {
        File newFolder = new File(parentPath, folderName);
        // On success, the new name is filled into the toast and the parent is re-listed; on
        // failure, nothing changes apart from the toast.
        if (StorageUtils.createDirectory(this, newFolder)) {
            Toast.makeText(this, String.format(getString(R.string.message_folder_created), folderName), Toast.LENGTH_SHORT).show();
            refreshListing(parentPath);
        }
        else {
            Toast.makeText(this, R.string.message_cannot_create_new_folder, Toast.LENGTH_LONG).show();
        }
    }

    public void doNewDir(View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(DirChooser.this);
        View newDirView = inflater.inflate(R.layout.dir_chooser_newfolder, null);
        final EditText newDirName = (EditText) newDirView.findViewById(R.id.dirChooserNewDirName);
        dialogBuilder.setView(newDirView);
        dialogBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newDir = newDirName.getText().toString().trim();
                if (newDir.length() == 0) return;
                // Check valid filename
                if (newDir.contains(":") || newDir.contains(";") || newDir.contains("/") || newDir.contains("\\")) {
                    Toast.makeText(DirChooser.this, R.string.message_bad_folder_name, Toast.LENGTH_LONG).show();
                }
                else {
                    createFolder(currentDir, newDir);
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled
            }
        });
        final AlertDialog d = dialogBuilder.create();
        newDirName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On API 11 and later, focusing the name field forces the soft keyboard open for
                // this dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        d.show();
    }

    public void doCancel(View v) {
        if (!cancelable) return;
        setResult(RESULT_CANCELED, null);
        finish();
    }

    protected String getCurrentDir() {
        return currentDir;
    }
}
