/*
 * Gets write access to a removable storage card through the system folder picker and records which
 * filesystem path the picked folder matches. onCreate shows the instructions and the current
 * status, and doSdCardAccess opens the picker. onActivityResult then tests the picked tree against
 * each storage root with testWriteAccess, and for the first match it persists the URI permission
 * and saves the path. updateSdCardStatus shows the path and a good or bad write status.
 */
package com.cylenex.autosync.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import tt.AppLog;

import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;
import com.cylenex.sync.ThemeType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class SdCardAccessActivity extends BaseActivity {
    /**
     * Null when no card path is known, in which case the path line is left empty.
     */
    private String sdCardPath;

    private void updateSdCardStatus(boolean isWriteable) {
        TextView pathView = findViewById(R.id.sd_card_path_view);
        if (sdCardPath != null) {
            pathView.setText(String.format(getString(R.string.message_sd_card_path), sdCardPath));
        } else {
            pathView.setText("");
        }

        TextView statusView = findViewById(R.id.sd_card_write_status_view);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(isWriteable ? R.string.message_sd_card_write_status_good : R.string.message_sd_card_write_status_bad);
        // Only the writable case changes the text color and hides the must-select-root hint; a bad
        // status leaves both as they were.
        if (isWriteable) {
            statusView.setTextColor(Color.parseColor("#ff00aa00"));
            TextView textView = findViewById(R.id.sd_card_must_select_root_folder_view);
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes a small file through the document tree, then looks for a file of the same name under
     * path. This shows whether the tree and the filesystem path are the same place, and the test
     * file is removed in finally either way.
     */
    private boolean testWriteAccess(String path, Uri sdCardUri) {
        boolean haveAccess = false;

        final String filename = ".#testsdcard";
        DocumentFile sdCard = DocumentFile.fromTreeUri(this, sdCardUri);
        if (sdCard != null) {
            DocumentFile testFile = sdCard.createFile("application/octet-stream", filename);
            if (testFile != null) {
                try {
                    try (OutputStream os = getContentResolver().openOutputStream(testFile.getUri())) {
                        os.write("testing".getBytes());
                    }
                    // Finding the file under the plain path is what ties this URI to this root; a
                    // successful write alone only proves the tree is writable.
                    File file = new File(path, filename);
                    if (file.exists()) {
                        AppLog.info("Test file created {}", file.getPath());
                        haveAccess = true;
                    } else {
                        AppLog.info("SD card path and URI do not match: sdCardPath={}, sdCardUri={}", path, sdCardUri);
                    }

                } catch (IOException e) {
                    AppLog.error("Failed to test SD card writeability sdCardPath={}, sdCardUri={}", path, sdCardUri, e);

                } finally {
                    // Runs on a match, a mismatch and an I/O failure alike, so the test file
                    // doesn't remain on the card.
                    if (testFile.exists()) {
                        testFile.delete();
                    }
                }
            }
        }
        return haveAccess;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void doSdCardAccess(View unused) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The result arrives in onActivityResult, which does not check the request code.
            startActivityForResult(intent, 42);

        } catch (ActivityNotFoundException e) {
            // The failure is only logged; the user gets no feedback if no picker is available.
            AppLog.error(" Can't open system SD card chooser dialog", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            Uri sdCardUri = resultData.getData();
            AppLog.info("SD card treeUri = {}", sdCardUri);
            // The first root that matches the picked tree wins. Its permission is taken as
            // persistable so access lasts beyond this session, and the path and URI are saved
            // together.
            for (String path : StorageUtils.getStorageRoots(this)) {
                if (testWriteAccess(path, sdCardUri)) {
                    getContentResolver().takePersistableUriPermission(sdCardUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    sdCardPath = path;
                    AppLog.info("SD card path = {}", sdCardPath);
                    AppSettings.getInstance().saveSdCardAccess(sdCardPath, sdCardUri);
                    updateSdCardStatus(true);
                    return;
                }
            }

            // none of the storage roots matches the selected folder
            TextView textView = findViewById(R.id.sd_card_must_select_root_folder_view);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_sd_card_access);

        setContentView(R.layout.ttx_sd_card_access);
        TextView accessMessageView = findViewById(R.id.sd_card_access_message_view);
        // The label string is inserted into the message before the result is parsed as HTML.
        String message = String.format(getString(R.string.message_sd_card_access), getString(R.string.label_sd_card_access));
        accessMessageView.setText(Html.fromHtml(message));

        sdCardPath = StorageUtils.getSdCardPath(this);
        // Without a known card path, the status line stays hidden.
        if (sdCardPath != null) {
            boolean haveWriteAccess = StorageUtils.hasWriteAccess(this, new File(sdCardPath));
            updateSdCardStatus(haveWriteAccess);
        }

        // set icon for online help link
        TextView linkView = findViewById(R.id.sd_card_online_help_link);
        AppSettings appSettings = AppSettings.getInstance();
        boolean isLightTheme = appSettings.getThemeType() == ThemeType.LIGHT_THEME;
        int helpIcon = isLightTheme ? R.drawable.ttx_ic_help_dark : R.drawable.ttx_ic_help_light;
        linkView.setCompoundDrawablesWithIntrinsicBounds(helpIcon, 0, 0, 0);
        // The link is built as an HTML anchor, and LinkMovementMethod makes it open when tapped.
        linkView.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>", HelpLinks.getOnlineHelpUrl(), getString(R.string.label_sd_card_online_help_link))));
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
