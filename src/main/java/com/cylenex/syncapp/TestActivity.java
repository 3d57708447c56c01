/*
 * A diagnostic screen: on a button press it points AppLog at a new timestamped file in a Logs
 * folder of the first sync pair. A background thread then refreshes the drive, creates /Logs,
 * starts a manual sync and uploads that file. logStep times each step using startTime and
 * runCount, which it shares with the worker thread, and posts each line to the on-screen log
 * through a Handler.
 */
package com.cylenex.syncapp;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.remote.RemoteException;
import com.cylenex.drive.DriveManager;

import java.io.File;

import tt.AppLog;

public class TestActivity extends BaseActivity
{
    TextView testLog;

    private SyncState syncManager;
    private DriveManager driveClient;

    public TestActivity()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);

        testLog = (TextView) findViewById(R.id.testLog);

        syncManager = SyncState.getInstance();
        driveClient = DriveManager.getInstance(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    public void runTest(View view)
    {
        // Only the first sync pair is used.
        final SyncPair sf = SyncPair.getSyncPairs().get(0);
        final File logsDir = new File(sf.getLocalFolder(), "Logs");
        logsDir.mkdir();
        // The name is in Unix seconds, so 1700000000123 ms gives 1700000000.log.
        final File logFile = new File(logsDir, String.valueOf(System.currentTimeMillis() / 1000) + ".log");
        AppLog.setLogFile(logFile.getPath());
        AppLog.setLogLevel(4);

        final DriveManager client = driveClient;

        // Runs the drive and sync steps off the UI thread, timing each step
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    runCount ++;
                    startTime = System.currentTimeMillis();
                    logStep("====== starting =======");

                    logStep("Start refresh folders");
                    // Going by the step labels, true refreshes only folders and false refreshes
                    // all files.
                    client.refresh(true);
                    logStep("Refreshed folders");

                    client.refresh(false);
                    logStep("Refreshed all files");

                    client.createFolder("/Logs");
                    logStep("Created /Logs");

                    SyncService.startSync(TestActivity.this, SyncMode.MANUAL_SYNC);

                    logStep("Sync");

                    client.uploadFile("/Logs/", logFile);

                    logStep("Uploaded log");
                    logStep("====== finished =======");
                } catch(RemoteException e) {
                    // Only RemoteException is caught; any other exception ends the thread unlogged.
                    AppLog.error("Error in test", e);
                }
            }
        })).start();

    }

    long startTime;
    int runCount = 0;
    /**
     * Built while the activity is constructed on the UI thread, so runnables posted from the
     * worker run there.
     */
    private Handler handler = new Handler();

    final void logStep(final String msg) {
        // This is the time since the previous step: startTime 1000 and now 1250 give 250ms.
        // startTime is then reset, so the next step measures only itself.
        long elapsedTime = System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        // For example, "Run1 : Sync in 250ms".
        final String message = "Run" + runCount + " : " + msg + " in " + elapsedTime + "ms" + '\n';

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The TextView is updated on the UI thread, which is why this is posted instead of
                // being called from the worker.
                testLog.append(message);
            }
        });

    }

}
