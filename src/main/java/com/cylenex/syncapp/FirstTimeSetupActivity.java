/*
 * Walks the user through first-time sync setup as a chain of child screens. Each screen is
 * launched from the result of the one before it: the local folder chooser (request 2), the remote
 * folder chooser (3), the sync pair editor (4) and the finish screen (5). onResume starts the
 * chain once, guarded by firstStepStarted. That flag and the two chosen folders survive activity
 * recreation through the saved-state bundle. Step 4 stores the single sync pair, and step 5 marks
 * setup as done and opens the main screen; onStart and onStop open and close an analytics session
 * around the visible period.
 */
package com.cylenex.syncapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.cylenex.autosync.app.SyncPairEditActivity;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.squareup.phrase.Phrase;

import java.util.Collections;
import java.util.List;

import tt.RemoteAccount;

public class FirstTimeSetupActivity extends Activity {

  /**
   * Settings singleton, written only after the finish screen returns RESULT_OK.
   */
  private AppSettings syncSettings;
  /**
   * True once the local chooser has been launched, so the resume that follows each child screen's
   * return does not start the chain again.
   */
  private boolean firstStepStarted;
  private String selectedLocalDir;
  private String selectedDropboxDir;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The bundle is null on a fresh launch, and the fields then keep their defaults (false and
    // null).
    if (savedInstanceState != null) {
      firstStepStarted = savedInstanceState.getBoolean("firstStepStarted");
      selectedLocalDir = savedInstanceState.getString("selectedLocalDir");
      selectedDropboxDir = savedInstanceState.getString("selectedDropboxDir");
    }
    syncSettings = AppSettings.getInstance();
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Opens a Flurry session that onStop closes, so each visible period counts as one session.
    FlurryAgent.onStartSession(this, AnalyticsConfig.FLURRY_API_KEY);
    App.getTracker().setScreenName(getClass().getSimpleName());
    HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();
    // Sends one screen view, tagged with custom dimension 1 taken from AppInfo.
    App.getTracker().send(hitBuilder
        .setCustomDimension(1, AppInfo.getAnalyticsDimension(this))
        .build());
  }

  @Override
  public void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
    App.getTracker().setScreenName(null);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("firstStepStarted", firstStepStarted);
    // Only non-null folders are stored; a key that is absent comes back as null from getString on
    // restore.
    if (selectedLocalDir != null) {
      outState.putString("selectedLocalDir", selectedLocalDir);
    }
    if (selectedDropboxDir != null) {
      outState.putString("selectedDropboxDir", selectedDropboxDir);
    }
    
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    FlurryAgent.onPageView();
    
    // onResume also runs when each child screen returns, so only the first call with the flag
    // false launches the local chooser.
    if (!firstStepStarted) {
      firstStepStarted = true;

      // Start local folder chooser activity.
      selectedLocalDir = "";
      selectedDropboxDir = "";
      // The chooser may browse up to "/" but opens at the external storage directory.
      Intent intent = new Intent(this, DirChooser.class);
      String message = Phrase.from(this, R.string.dirchooser_intro_local)
          .put("cloud_name", getString(R.string.cloud_name))
          .format().toString();
      intent.putExtra("introText", message);
      intent.putExtra("rootDir", "/");
      intent.putExtra("currentDir", Environment.getExternalStorageDirectory().getPath());
      intent.putExtra("cancelable", false);

      AnalyticsTracker.trackStep(this, "firsttime-local-dir");
      // Request code 2 is handled by the matching case in onActivityResult.
      startActivityForResult(intent, 2);
    } 
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A step that returns a result other than the one its case checks launches nothing further, so
    // this activity stays on screen with firstStepStarted still true.
    switch (requestCode) {
      case 2:
        if (resultCode == RESULT_OK) {
          selectedLocalDir = data.getStringExtra("selectedDir");
          
          // start remote folder chooser activity.
          Intent intent = new Intent(this, RemoteDirChooser.class);
          String message = Phrase.from(this, R.string.dirchooser_intro_dropbox)
              .put("local_folder_path", selectedLocalDir)
              .put("cloud_name", getString(R.string.cloud_name))
              .format().toString();
          intent.putExtra("introText", message);
          intent.putExtra("rootDir", "/");
          intent.putExtra("currentDir", "/");
          intent.putExtra("cancelable", false);
          // Also passes the local choice to the remote chooser along with the intro text, which
          // already names that folder.
          intent.putExtra("selectedLocalDir", selectedLocalDir);

          AnalyticsTracker.trackStep(this, "firsttime-remote-dir");
          startActivityForResult(intent, 3);
        }
        break;
        
      case 3:
        if (resultCode == RESULT_OK) {
          selectedDropboxDir = data.getStringExtra("selectedDir");

          // start sync method selection activity
          Intent intent = new Intent(this, SyncPairEditActivity.class);
          intent.putExtra("localFolder", selectedLocalDir);
          intent.putExtra("remoteFolder", selectedDropboxDir);
          // The pair editor opens with method value 0 as its starting choice.
          intent.putExtra("syncMethod", 0);

          AnalyticsTracker.trackStep(this, "firsttime-sync-method");
          startActivityForResult(intent, 4);
        }
        break;

      case 4:
        // the method step (the pair editor) answers 101 when it saves
        if (resultCode == 101) {
          // save the new sync pair with the chosen sync method.
          int method = data.getIntExtra("syncMethod", -1);
          // The method is -1 if the extra is absent. The single pair replaces whatever list was
          // stored before.
          // the method step may have changed the folders and the enabled switch
          selectedLocalDir = data.getStringExtra("localFolder");
          selectedDropboxDir = data.getStringExtra("remoteFolder");
          // The new pair belongs to the default remote account.
          SyncPair pair = new SyncPair(RemoteAccount.getDefaultAccount());
          pair.setLocalFolder(selectedLocalDir);
          pair.setRemoteFolder(selectedDropboxDir);
          // The pair is enabled if the editor sent no "enabled" extra.
          pair.setEnabled(data.getBooleanExtra("enabled", true));
          pair.setSyncMethod(SyncMethod.fromInt(method));
          List<SyncPair> pairs = Collections.singletonList(pair);
          SyncPair.setSyncPairs(pairs);
          
          // start finish activity
          Intent intent = new Intent(this, FirstTimeDoneActivity.class);
          intent.putExtra("localDir", selectedLocalDir);
          intent.putExtra("dropboxDir", selectedDropboxDir);
          // The raw int is forwarded, so the finish screen receives -1 when the editor sent no
          // method.
          intent.putExtra("syncMethod", method);

          AnalyticsTracker.trackStep(this, "firsttime-done");
          startActivityForResult(intent, 5);
        }
        break;

      case 5:
        if (resultCode == RESULT_OK) {
          // The first-time and setup-completed flags change only here, after the finish screen
          // returns RESULT_OK.
          syncSettings.setFirstTime(false);
          syncSettings.setSetupCompleted(true);

          AnalyticsTracker.trackStep(this, "firsttime-goto-main");
          Intent intent = new Intent(this, MainActivity.class);
          // CLEAR_TOP together with finish() leaves this setup activity out of the back stack.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();
        }
        break;

      default:
        break;
    }
  }
}
