/*
 * Lets the user pick a folder in remote storage, using the directory chooser inherited from
 * DirChooser. listDirectories answers from the dirEntries cache, which is keyed by path. On a miss
 * it returns null and starts a background load that fills both caches, then calls
 * refreshListing(path) once the entries are stored. createFolder drops the parent's cached listing
 * and refreshes it after a successful create. driveEntries, keyed by full remote path, supplies
 * the shared flag for folder icons and summaries. Both background tasks share one progress dialog
 * through showProgress and hideProgress.
 */
package com.cylenex.syncapp;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import tt.AppLog;
import tt.RemoteEntry;
import tt.RemoteStorage;

import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.remote.RemoteException;
import com.cylenex.drive.DriveEntry;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.ThemeType;
import com.squareup.phrase.Phrase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteDirChooser extends DirChooser {
  private ProgressDialog progressDialog;
  /**
   * Remote storage singleton, assigned before super.onCreate runs.
   */
  RemoteStorage driveClient;

  /**
   * Both maps are written from AsyncTask background threads and read on the UI thread, hence the
   * synchronized wrappers.
   */
  Map<String, List<String>> dirEntries = Collections.synchronizedMap(new HashMap<String, List<String>>());
  /**
   * Keys are full remote paths such as "/Docs/Photos"; values are each listed entry cast to
   * DriveEntry.
   */
  Map<String, DriveEntry> driveEntries = Collections.synchronizedMap(new HashMap<String, DriveEntry>());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    driveClient = RemoteStorage.getInstance();
    super.onCreate(savedInstanceState);

    setTitle(Phrase.from(this, R.string.label_select_dropbox_folder)
        .put("cloud_name", getString(R.string.cloud_name))
        .format());

    TextView currentDirView = (TextView) findViewById(R.id.dirChooserCurrentDir);
    AppSettings syncSettings = AppSettings.getInstance();
    boolean lightTheme = syncSettings.getThemeType() == ThemeType.LIGHT_THEME;
    if (lightTheme) {
    }

    Configuration config = getResources().getConfiguration();
    // A null locale falls back to "", so the comparison below cannot throw.
    String language = config.locale != null ? config.locale.getLanguage() : "";
    // "iw" is Java's legacy code for Hebrew, a right-to-left language, so the cloud icon goes on
    // the right side instead of the left.
    if (language.equals("iw")) {
      currentDirView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud, 0);
    }
    else {
      currentDirView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cloud, 0, 0, 0);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Dismisses any dialog still showing so it does not outlive the visible activity.
    hideProgress();
  }

  /**
   * Returns the cached entries of path. If none are cached yet, returns null
   * and loads them in the background, refreshing the listing when done.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected List<String> listDirectories(final String path) {
    AppLog.debug("RemoteDirChooser.getEntries(" + path + ")");

    List<String> list = dirEntries.get(path);
    if (list == null) {
      // showProgress only creates a dialog when none exists, so overlapping loads share one
      // dialog.
      showProgress();
      new AsyncTask<Void, Void, List<String>>() {
        @Override
        protected List<String> doInBackground(Void... params) {
          SyncState syncState = SyncState.getInstance();
          // Remembers the paused state and clears it for the listing call; the finally block
          // restores it whether the listing succeeds, fails or returns early.
          boolean backoffEnabled = syncState.isPaused();
          syncState.setPaused(false);

          List<String> list = new ArrayList<String>();
          try {
            if (path == null) {
              AppLog.error("trying to refresh RemoteDirChooser entries for path==null");
              // A null result makes onPostExecute show the loading-error toast.
              return null;
            }

            List<RemoteEntry> remoteEntries = driveClient.listEntries(path, true);
            for (RemoteEntry entry : remoteEntries) {
              list.add(entry.getName());
              driveEntries.put(entry.getPath(), (DriveEntry) entry);
            }
            // Case-insensitive order, e.g. "apple", "Banana", "cherry" instead of "Banana",
            // "apple", "cherry".
            Collections.sort(list, new Comparator<String>() {
              @Override
              public int compare(String file1, String file2) {
                return file1.compareToIgnoreCase(file2);
              }
            });
            // ".." is inserted after sorting so it stays first; the root "/" gets no parent entry.
            if (!path.equals("/")) {
              list.add(0, "..");
            }
            // Only successful listings are cached, so a failed path is fetched again on the next
            // call.
            dirEntries.put(path, list);
          } catch (RemoteException e) {
            AppLog.error("Exception", e);
            return null;
          } finally {
            syncState.setPaused(backoffEnabled);
          }

          return list;
        }

        @Override
        protected void onPostExecute(List<String> list) {
          super.onPostExecute(list);

          hideProgress();

          if (list != null) {
            refreshListing(path);
          }
          else {
            CharSequence msg = Phrase.from(RemoteDirChooser.this, R.string.message_error_loading_folder_listings_from_dropbox)
                .put("cloud_name", getString(R.string.cloud_name))
                .format();
            Toast.makeText(RemoteDirChooser.this, msg, Toast.LENGTH_LONG).show();
          }
        }
      }.execute();
    }
    return list;
  }

  @Override
  protected boolean canSyncFolder(String folderPath) {
    // A path of length 0 or 1 ("" or "/") is the root, which only the pro version may sync; every
    // deeper path is allowed.
    if (folderPath.length() <= 1) {
      return AppInfo.getInstance(this).isPro();
    }
    return true;
  }

  @Override
  protected CharSequence getUnwriteableMessage() {
    return Phrase.from(this, R.string.message_only_pro_version_can_sync_remote_root_folder)
        .put("cloud_name", getString(R.string.cloud_name))
        .format();
  }

  /**
   * Creates the new folder in the background, then reloads the parent listing.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected void createFolder(final String parentPath, final String folderName) {
    showProgress();
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        String newPath;
        // Avoids a double slash: "/" + "New" gives "/New", while "/Docs" + "New" gives
        // "/Docs/New".
        if (parentPath.endsWith("/")) {
          newPath = parentPath + folderName;
        } else {
          newPath = parentPath + "/" + folderName;
        }

        try {
          driveClient.createFolder(newPath);

          // drop the parent dir's listing, so onPostExecute's refresh loads it again
          dirEntries.remove(parentPath);

          return true;
        } catch (RemoteException e) {
          AppLog.error("Cannot create remote folder {}", newPath, e);
          return false;
        }
      }

      @Override
      protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        hideProgress();

        if (result) {
          // The parent's cache entry was removed in doInBackground, so this refresh loads the
          // listing again with the new folder in it.
          refreshListing(parentPath);
        }
        else {
          CharSequence msg = Phrase.from(RemoteDirChooser.this, R.string.message_cannot_create_new_dropbox_folder)
              .put("cloud_name", getString(R.string.cloud_name))
              .format();
          Toast.makeText(RemoteDirChooser.this, msg, Toast.LENGTH_LONG).show();
        }
      }
    }.execute();
  }

  @Override
  protected String getRootPath() {
    return getString(R.string.label_my_drive);
  }

  /**
   * Rebuilds the entry's full path from the current directory, e.g. "/Docs" and "Photos" give
   * "/Docs/Photos". It returns false for any entry never seen in a listing.
   */
  private boolean isShared(String file) {
    String path = getCurrentDir();
    if (path.equals("/")) {
      path = "/";
    } else {
      path += "/";
    }

    DriveEntry entry = driveEntries.get(path + file);
    return entry != null && entry.isShared();
  }
  @Override
  protected int getFolderIcon(String file) {
    if (isShared(file)) {
      return ((AppSettings.getInstance().getThemeType() == ThemeType.LIGHT_THEME)?
          R.drawable.ic_folder_dark : R.drawable.ic_folder_light);
    }
    return super.getFolderIcon(file);
  }

  @Override
  protected String getFolderSummary(String folder) {
    // Plain "Shared" for shared folders, and an empty summary otherwise.
    return isShared(folder) ? "Shared" : "";
  }

  /**
   * If creating or showing the dialog throws, the field is reset to null, so a later call tries
   * again.
   */
  private void showProgress() {
    if (progressDialog == null) {
      try {
        progressDialog = new WaitDialog(this);
        progressDialog.setMessage(getString(R.string.message_please_wait));
        progressDialog.show();
      } catch (Exception e) {
        progressDialog = null;
      }
    }
  }

  /**
   * Clearing the field after dismissing lets the next showProgress create a fresh dialog.
   */
  final void hideProgress() {
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch (Exception e) {
        // don't care
      }
      progressDialog = null;
    }
  }
}
