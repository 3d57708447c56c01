/*
 * Asks the user to grant write access to the SD card through the system folder-tree picker.
 * onCreate shows the current SD card path and whether it is writable. doSdCardAccess opens the
 * picker, and onActivityResult matches the granted tree to a storage root with testWriteAccess.
 * That test writes a probe file through the tree URI and checks that it appears under the
 * candidate path. On a match, the permission is made persistent, the path and URI are saved in
 * settings and the status is updated; otherwise a message asks the user to select the card's root
 * folder.
 */
package com.cylenex.syncapp;

import android.annotation.TargetApi;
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

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class SdCardAccessActivity extends BaseActivity {

  /**
   * Starts as the path StorageUtils reports, and is replaced by the storage root matched to a
   * granted tree.
   */
  private String sdCardPath;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sd_card_access);

    TextView messageView = (TextView) findViewById(R.id.sd_card_access_message_view);
    // Puts the button label into the HTML message text before rendering it.
    String html = String.format(getString(R.string.message_sd_card_access), getString(R.string.label_sd_card_access));
    messageView.setText(Html.fromHtml(html));

    sdCardPath = StorageUtils.getSdCardPath(this);
    // If no SD card path is found, the status views keep their layout defaults.
    if (sdCardPath != null) {
      updateStatus(StorageUtils.isWritable(this, new File(sdCardPath)));
    }

    TextView sdCardOnlineHelpLink = (TextView) findViewById(R.id.sd_card_online_help_link);
    html = String.format("<a href=\"%s\">%s</a>", "https://vendor.example/docs/sdcard-on-lollipop/",
        getString(R.string.label_sd_card_online_help_link));
    sdCardOnlineHelpLink.setText(Html.fromHtml(html));
    // LinkMovementMethod makes the anchor in the help text respond to taps.
    sdCardOnlineHelpLink.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Fills in the path line and the write-status line. A true status also turns the text green and
   * hides the "select root folder" hint, while false leaves that hint's visibility as it is.
   */
  private void updateStatus(boolean writeable) {
    TextView sdCardPathView = (TextView) findViewById(R.id.sd_card_path_view);
    if (sdCardPath != null) {
      sdCardPathView.setText(String.format(getString(R.string.message_sd_card_path), sdCardPath));
    } else {
      sdCardPathView.setText("");
    }

    TextView sdCardWriteStatusView = (TextView) findViewById(R.id.sd_card_write_status_view);
    sdCardWriteStatusView.setVisibility(View.VISIBLE);
    sdCardWriteStatusView.setText(writeable ? R.string.message_sd_card_write_status_good : R.string.message_sd_card_write_status_bad);

    if (writeable) {
      // Opaque green in ARGB notation.
      sdCardWriteStatusView.setTextColor(Color.parseColor("#ff00aa00"));
      TextView rootFolderView = (TextView) findViewById(R.id.sd_card_must_select_root_folder_view);
      rootFolderView.setVisibility(View.GONE);
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void doSdCardAccess(View view) {
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      // The request code is not checked in onActivityResult, which treats any RESULT_OK as a
      // picked tree.
      startActivityForResult(intent, 42);
    } catch (ActivityNotFoundException e) {
      // If no picker is available, the failure is only logged and the screen is unchanged.
      AppLog.error(" Can't open system SD card chooser dialog", e);
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void onActivityResult(int request, int result, Intent intent) {
    if (result == RESULT_OK) {
      Uri treeUri = intent.getData();
      AppLog.debug("SD card treeUri = {}", treeUri);

      // Tries each storage root in turn, and the first one where the probe file appears wins.
      for (String path : StorageUtils.getStorageRoots(this)) {
        if (testWriteAccess(path, treeUri)) {
          // A persistable grant keeps read and write access to the tree across app and device
          // restarts.
          getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          sdCardPath = path;
          AppSettings.getInstance().saveSdCardAccess(sdCardPath, treeUri);
          updateStatus(true);
          return;
        }
      }

      // display must select sdcardRoot message
      TextView mustSelectSdCardRootView = (TextView) findViewById(R.id.sd_card_must_select_root_folder_view);
      // No storage root matched the picked folder, typically because a subfolder was chosen
      // instead of the card's root.
      mustSelectSdCardRootView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Test that a file can be created in the selected folder pointed by treeUri.
   * Then test that a file with the same name exists in sdCardPath. If
   * both succeed, then treeUri and sdCardPath point to the same folder.
   *
   * @param sdCardPath the absolute path of SD card root folder
   * @param treeUri    SD card folder selected by the user
   * @return true if the access is ok
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private boolean testWriteAccess(String sdCardPath, Uri treeUri) {
    DocumentFile w = DocumentFile.fromTreeUri(this, treeUri);
    if (w != null) {
      // createFile returns null when the file cannot be created, and the test then fails.
      DocumentFile testFile = w.createFile("application/octet-stream", ".#testsdcard");
      if (testFile != null) {
        try {
          // try-with-resources closes the stream before the File check, so the write is complete
          // when existence is tested.
          try (OutputStream os = getContentResolver().openOutputStream(testFile.getUri())) {
            os.write("testing".getBytes());
          }

          // The same name under the candidate path exists only if the tree URI and that path point
          // to the same directory.
          File file = new File(sdCardPath, ".#testsdcard");
          if (file.exists()) {
            AppLog.debug("Test file created {}", file.getPath());
            return true;
          }

          AppLog.debug("SD card path and URI do not match: sdCardPath={}, sdCardUri={}", sdCardPath, treeUri);
        } catch (IOException e) {
          AppLog.error("Failed to test SD card writeability sdCardPath={}, sdCardUri={}", sdCardPath, treeUri);
        } finally {
          // Once created, the probe is removed on every outcome: match, mismatch or IOException.
          if (testFile.exists()) {
            testFile.delete();
          }
        }
      }
    }
    return false;
  }
}
