/*
 * Final setup screen. It shows the local folder, remote folder and sync method of the new sync
 * pair from the intent extras, and its button schedules syncing and returns RESULT_OK.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.squareup.phrase.Phrase;

public class FirstTimeDoneActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firsttime_done);

        TextView localDirText = (TextView) findViewById(R.id.syncPairLocalFolder);
        TextView dropboxDirText = (TextView) findViewById(R.id.syncPairDropboxFolder);
        TextView syncMethodText = (TextView) findViewById(R.id.syncPairMethod);

        Intent intent = getIntent();
        localDirText.setText(intent.getStringExtra("localDir"));
        String dropboxDir = intent.getStringExtra("dropboxDir");
        // The remote folder extra must be present. "/" means the whole remote store and is shown
        // as a label with the cloud name filled in.
        if (dropboxDir.equals("/")) {
            dropboxDirText.setText(Phrase.from(this, R.string.label_the_whole_dropbox).put("cloud_name", getString(R.string.cloud_name)).format());
        }
        else {
            dropboxDirText.setText(dropboxDir);
        }

        // A missing syncMethod extra passes -1 to SyncMethod.fromInt.
        syncMethodText.setText(SyncMethod.displayMethodName(this, SyncMethod.fromInt(intent.getIntExtra("syncMethod", -1))));
    }

    public void doButton(View v) {
        AppSettings settings = AppSettings.getInstance();
        App app = (App) getApplication();
        // Passes the current autosync setting to scheduleSync before closing with RESULT_OK; back
        // is disabled, so this button is the only exit.
        app.scheduleSync(settings.isAutosyncEnabled());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // disable
    }
}
