/*
 * Provides the screen for creating or editing one folder pair, which links a local folder to a
 * remote folder with a sync method and an enabled switch. Initial values arrive as intent extras
 * in onCreate, and the two folder fields open chooser activities whose results come back through
 * onActivityResult. After each folder change, the code checks the pair against the stored pairs
 * with isSyncPairDuplicate. populateSyncMethods sets localFolderWritable, and both the spinner
 * contents and the mapping between spinner positions and methods depend on it. saveSyncPair
 * returns the pair to the caller with result code 101, and the Delete button returns 102 without
 * extras.
 */
package com.cylenex.autosync.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;
import com.cylenex.sync.ThemeType;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SyncPairEditActivity extends BaseActivity {
    /**
     * Holds the error passed in by the caller, and is cleared once the user picks a new folder;
     * null tells the chooser that the current folder exists.
     */
    private String localFolderErrorMessage;
    private String remoteFolderErrorMessage;
    /**
     * Set by populateSyncMethods; it decides which method list the spinner shows and how a spinner
     * position maps back to a SyncMethod, so both directions must use the same value.
     */
    private boolean localFolderWritable;
    /**
     * Id of the pair being edited, or -1 from the intent default; isSyncPairDuplicate skips the
     * pair with this id.
     */
    private long syncPairId;

    @BindView(R.id.syncPairLocalFolderEditText)
    EditText mLocalFolderEditText;
    @BindView(R.id.syncPairLocalFolderErrorMessage)
    TextView mLocalFolderErrorTextView;

    @BindView(R.id.syncPairRemoteFolderEditText)
    EditText mRemoteFolderEditText;
    @BindView(R.id.syncPairRemoteFolderErrorMessage)
    TextView mRemoteFolderErrorTextView;

    @BindView(R.id.syncPairMethodSpinner)
    Spinner mMethodSpinner;
    @BindView(R.id.syncPairUnwriteableFolderErrorTextView)
    TextView mUnwriteableFolderErrorTextView;
    @BindView(R.id.syncPairAlreadyConfiguredErrorTextView)
    TextView mSyncPairAlreadyConfiguredTextView;

    @BindView(R.id.syncPairEnabledCheckBox)
    SwitchCompat mSyncEnabledSwitch;

    /**
     * Rebuilds the spinner from the current local folder, keeping selectedSyncMethod if it is zero
     * or more, or else choosing a default. A blank or nonexistent path counts as writable, so only
     * an existing folder that StorageUtils rejects switches the spinner to the reduced list and
     * shows the warning.
     */
    private void populateSyncMethods(int selectedSyncMethod) {
        String localFolder = mLocalFolderEditText.getText().toString().trim();
        File file = new File(localFolder);
        if (!localFolder.isEmpty() && file.exists()) {
        }

        localFolderWritable = localFolder.isEmpty() || !file.exists() || StorageUtils.isWritable(this, new File(localFolder));
        if (localFolderWritable) {
            mUnwriteableFolderErrorTextView.setVisibility(View.GONE);
        } else {
            mUnwriteableFolderErrorTextView.setVisibility(View.VISIBLE);
        }
        // The two array resources have different entries, which is why positions are converted
        // through SyncMethod with the writability flag instead of being reused directly.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, localFolderWritable ? R.array.displaySyncMethods : R.array.displaySyncMethodsForUnwriteableFolder, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMethodSpinner.setAdapter(adapter);
        int syncMethodValue;
        if (selectedSyncMethod < 0) {
            // No method given: pick the default for a writable or read-only folder
            syncMethodValue = localFolderWritable ? 0 : 10;
        } else {
            syncMethodValue = selectedSyncMethod;
        }

        // methodToPos is given the freshly computed flag, so the selection matches the adapter
        // that was just installed.
        int selectedMethodIdx = SyncMethod.methodToPos(SyncMethod.fromInt(syncMethodValue), !localFolderWritable);
        mMethodSpinner.setSelection(selectedMethodIdx);
    }

    /**
     * Compares the fields, trimmed and ignoring case, with every stored pair except the one being
     * edited. For example, local "/sdcard/Docs" and remote "/Work" match a stored pair with
     * "/sdcard/docs" and "/work".
     */
    private boolean isSyncPairDuplicate() {
        String localFolder = mLocalFolderEditText.getText().toString().trim();
        String remoteFolder = mRemoteFolderEditText.getText().toString().trim();
        String remoteRootName = getRemoteRootName();
        // The remote field shows a display label instead of "/", so the label is turned back into
        // "/" before comparing with stored remote paths.
        if (remoteRootName.equals(remoteFolder)) remoteFolder = "/";

        for (SyncPair pair : SyncPair.getSyncPairs()) {
            if (syncPairId == pair.getId()) continue;
            if (localFolder.equalsIgnoreCase(pair.getLocalFolder())
                    && remoteFolder.equalsIgnoreCase(pair.getRemoteFolder())) return true;
        }

        return false;
    }

    /**
     * Builds the label shown in place of the remote root "/"; the code compares field text against
     * this exact string to detect the root.
     */
    private String getRemoteRootName() {
        return Phrase.from(this, R.string.label_the_whole_dropbox).put("cloud_name", getString(R.string.cloud_name)).format().toString();
    }

    /**
     * The View parameter lets layout onClick attributes call this method; the caller receives
     * result code 102 with no data.
     */
    public void deleteSyncPair(View v) {
        setResult(102);
        finish();
    }

    public void doCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Opens DirChooser with request code 1. It falls back to the external storage path when the
     * field is blank, passes every stored local folder joined by ";" (only if there is at least
     * one), and suggests the remote folder's last name as a new folder name, for example "Work"
     * for "/Docs/Work".
     */
    void openLocalFolderChooser() {
        Intent intent = new Intent(this, DirChooser.class);
        String currentDir = mLocalFolderEditText.getText().toString();
        if (currentDir.trim().isEmpty()) {
            currentDir = Environment.getExternalStorageDirectory().getPath();
        }
        intent.putExtra("currentDir", currentDir);
        intent.putExtra("currentDirExist", localFolderErrorMessage == null);
        List<String> usedDirs = new ArrayList<>();
        for (SyncPair pair : SyncPair.getSyncPairs()) {
            usedDirs.add(pair.getLocalFolder());
        }
        if (!usedDirs.isEmpty()) intent.putExtra("usedDirs", TextUtils.join(";", usedDirs));
        String remoteFolder = mRemoteFolderEditText.getText().toString();
        String remoteRoot = getRemoteRootName();
        // The root label is not a real path, so no folder name is suggested from it.
        if (!remoteFolder.equals(remoteRoot) && !remoteFolder.trim().isEmpty()) {
            String dirName = new File(remoteFolder).getName();
            if (!dirName.isEmpty()) intent.putExtra("defaultNewFolderName", dirName);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Opens RemoteDirChooser with request code 2, mapping both the root label and a blank field to
     * "/". Stored remote folders and a folder name taken from the local path are passed in the
     * same way as in the local chooser.
     */
    void openRemoteFolderChooser() {
        Intent intent = new Intent(this, RemoteDirChooser.class);
        String currentDir = mRemoteFolderEditText.getText().toString();
        if (currentDir.equals(getRemoteRootName())) {
            currentDir = "/";
        } else if (currentDir.trim().isEmpty()) {
            currentDir = "/";
        }
        intent.putExtra("currentDir", currentDir);
        intent.putExtra("currentDirExist", remoteFolderErrorMessage == null);
        List<String> usedDirs = new ArrayList<>();
        for (SyncPair pair : SyncPair.getSyncPairs()) {
            usedDirs.add(pair.getRemoteFolder());
        }
        if (!usedDirs.isEmpty()) intent.putExtra("usedDirs", TextUtils.join(";", usedDirs));
        String localFolder = mLocalFolderEditText.getText().toString();
        if (!localFolder.trim().isEmpty()) {
            String dirName = new File(localFolder).getName();
            if (!dirName.isEmpty()) intent.putExtra("defaultNewFolderName", dirName);
        }
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 and 2 match the two chooser methods; any other code returns early,
        // skipping the duplicate check below.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // Local folder chooser
                if (resultCode == RESULT_OK) {
                    String newPath = data.getStringExtra("selectedDir");
                    mLocalFolderEditText.setText(newPath);
                    mLocalFolderEditText.setError(null);
                    localFolderErrorMessage = null;
                    mLocalFolderErrorTextView.setVisibility(View.GONE);
                    // The spinner position is converted with the old writability flag before
                    // populateSyncMethods recalculates it, so the chosen method is kept when the
                    // adapter is swapped.
                    populateSyncMethods(SyncMethod.positionToMethod(mMethodSpinner.getSelectedItemPosition(), !localFolderWritable).toInt());
                }
                break;

            case 2:
                // Remote folder chooser
                if (resultCode == RESULT_OK) {
                    String newPath = data.getStringExtra("selectedDir");
                    // The chooser returns "/" for the root, which is shown as the display label,
                    // just as in onCreate.
                    if ("/".equals(newPath)) {
                        mRemoteFolderEditText.setText(getRemoteRootName());
                    } else {
                        mRemoteFolderEditText.setText(newPath);
                    }
                    mRemoteFolderEditText.setError(null);
                    remoteFolderErrorMessage = null;
                    mRemoteFolderErrorTextView.setVisibility(View.GONE);
                }
                break;

            default:
                return;
        }

        // Runs after either chooser returns OK or cancel, so the duplicate warning always reflects
        // the current fields.
        if (isSyncPairDuplicate()) {
            mSyncPairAlreadyConfiguredTextView.setVisibility(View.VISIBLE);
        } else {
            mSyncPairAlreadyConfiguredTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_folder_pair);
        setContentView(R.layout.ttx_syncpair_edit);
        ButterKnife.bind(this);

        // The remote folder label is filled at runtime because it contains the cloud name.
        TextView tv = (TextView) findViewById(R.id.syncPairRemoteFolderLabel);
        tv.setText(Phrase.from(this, R.string.label_remote_folder_in_cloud).put("cloud_name", getString(R.string.cloud_name)).format());

        tv = (TextView) findViewById(R.id.userGuideLink);
        boolean isDarkTheme = AppSettings.getInstance().getThemeType() == ThemeType.LIGHT_THEME;
        int iconId = isDarkTheme ? R.drawable.ttx_ic_help_dark : R.drawable.ttx_ic_help_light;
        tv.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        // Builds an HTML anchor to the folder-pair section of the user guide; LinkMovementMethod
        // makes the link clickable inside the TextView.
        String url = String.format("<a href=\"%s\">%s</a>", HelpLinks.getUserGuideUrl() + "#folder-pair", getString(R.string.label_user_guide));
        tv.setText(Html.fromHtml(url));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // Display cancel (X) icon in action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ttx_ic_action_cancel);
        }

        // The fields are not focusable, so tapping them runs the click listeners below that open
        // the choosers instead of opening a keyboard.
        mLocalFolderEditText.setFocusable(false);
        mRemoteFolderEditText.setFocusable(false);

        Intent intent = getIntent();
        syncPairId = intent.getLongExtra("syncPairId", -1);

        // The local path is set before populateSyncMethods runs, because that method reads the
        // field to decide writability.
        mLocalFolderEditText.setText(intent.getStringExtra("localFolder"));
        localFolderErrorMessage = intent.getStringExtra("localFolderErrorMessage");
        if (localFolderErrorMessage != null) {
            mLocalFolderErrorTextView.setText(localFolderErrorMessage);
            mLocalFolderErrorTextView.setVisibility(View.VISIBLE);
        }

        String remoteFolder = intent.getStringExtra("remoteFolder");
        if ("/".equals(remoteFolder)) {
            mRemoteFolderEditText.setText(getRemoteRootName());
        } else {
            mRemoteFolderEditText.setText(remoteFolder);
        }
        remoteFolderErrorMessage = intent.getStringExtra("remoteFolderErrorMessage");
        if (remoteFolderErrorMessage != null) {
            mRemoteFolderErrorTextView.setText(remoteFolderErrorMessage);
            mRemoteFolderErrorTextView.setVisibility(View.VISIBLE);
        }

        // When the intent has no syncMethod, -1 makes populateSyncMethods pick the default for the
        // folder's writability.
        populateSyncMethods(intent.getIntExtra("syncMethod", -1));
        mSyncEnabledSwitch.setChecked(intent.getBooleanExtra("syncEnabled", true));

        mLocalFolderEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocalFolderChooser();
            }
        });
        mRemoteFolderEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRemoteFolderChooser();
            }
        });

        // Hide the Delete button when adding a new sync pair
        boolean existingSyncPair = intent.getBooleanExtra("existingSyncPair", false);
        if (!existingSyncPair) {
            Button deleteButton = (Button) findViewById(R.id.syncPairDeleteButton);
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ttx_syncpair_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save from the menu calls saveSyncPair(null), which is possible because saveSyncPair does
        // not read its View argument.
        boolean result = true;
        if (item.getItemId() == R.id.helpMenu) {
            RateAppHelper.openUrl(this, HelpLinks.getUserGuideUrl());
        } else if (item.getItemId() == R.id.syncPairSave) {
            saveSyncPair(null);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onStart() {
        // registerListeners and unregisterListeners are paired in onStart and onStop, so listeners
        // are active only while the screen is visible.
        super.onStart();
        registerListeners();
    }

    @Override
    public void onStop() {
        unregisterListeners();
        super.onStop();
    }

    /**
     * Checks the fields in order: blank fields first, where both errors can show at once, then
     * duplicates, and only then builds the result. Each failed check returns and leaves the screen
     * open.
     */
    public void saveSyncPair(View view) {
        String localFolder = mLocalFolderEditText.getText().toString().trim();
        String remoteFolder = mRemoteFolderEditText.getText().toString().trim();
        String remoteRootName = getRemoteRootName();
        if (remoteRootName.equals(remoteFolder)) remoteFolder = "/";

        boolean emptyFields = false;

        if (localFolder.isEmpty()) {
            mLocalFolderEditText.setError(getString(R.string.message_field_cannot_be_blank));
            emptyFields = true;
        }
        if (remoteFolder.isEmpty()) {
            mRemoteFolderEditText.setError(getString(R.string.message_field_cannot_be_blank));
            emptyFields = true;
        }

        if (emptyFields) return;

        if (isSyncPairDuplicate()) {
            mSyncPairAlreadyConfiguredTextView.setVisibility(View.VISIBLE);
            return;
        } else {
            mSyncPairAlreadyConfiguredTextView.setVisibility(View.GONE);
        }

        final Intent intent = new Intent();
        intent.putExtra("localFolder", localFolder);
        intent.putExtra("remoteFolder", remoteFolder);
        // The position is converted with the same localFolderWritable value that
        // populateSyncMethods used when it filled the spinner.
        int selectedMethod = SyncMethod.positionToMethod(mMethodSpinner.getSelectedItemPosition(), !localFolderWritable).toInt();
        intent.putExtra("syncMethod", selectedMethod);
        intent.putExtra("enabled", mSyncEnabledSwitch.isChecked());
        setResult(101, intent);
        finish();
    }
}
