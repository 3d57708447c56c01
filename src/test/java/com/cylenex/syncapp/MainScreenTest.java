package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cylenex.autosync.sync.SyncEngineTest;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.drivesync.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tt.AppGlobals;

/** The main screen of a signed-in, set-up app: sync now and cancel, the offer on return, the menus. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File local;
    private File cloud;
    private Application app;

    @Before
    public void setUp() throws IOException {
        local = tmp.newFolder("L");
        cloud = tmp.newFolder("C");
        System.setProperty("autosync.cloud.root", cloud.getPath());
        SyncActivityConfig.setTestPurchases();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ready(local);
    }

    /** Signed in, set up, one enabled two-way pair of the folder and "/R"; no sync started yet. */
    static SyncPair ready(File local) {
        StartTest.signIn();
        AppGlobals.prefs().edit().putBoolean("PREF_SETUP_COMPLETED", true).apply();
        SyncPair pair = SyncEngineTest.addPair(local, SyncMethod.TWO_WAY);
        SyncState.getInstance().startTime = 0;
        StartTest.clearStarted();
        return pair;
    }

    static void await(StartTest.Check check) throws Exception {
        for (int i = 0; i < 200 && !check.ok(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    /** The next start of the sync service, skipping the monitors' starts. */
    static Intent nextSyncStart() {
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!SyncService.class.getName().equals(start.getComponent().getClassName()));
        return start;
    }

    static void runSyncService() {
        Robolectric.buildService(SyncService.class, nextSyncStart()).create().startCommand(0, 1);
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void syncButtonConfirmsAndSyncsEveryEnabledPairAndTheStatusTabCountsIt() throws Exception {
        Files.write(new File(local, "a.txt").toPath(), "A".getBytes());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().dismiss(); // the sync offered on start

        main.findViewById(R.id.fab).performClick();
        confirm();
        runSyncService();
        TextView uploads = main.findViewById(R.id.syncstate_upload);
        await(() -> new File(cloud, "R/a.txt").exists() && uploads.getText().toString().startsWith("1"));
    }

    @Test
    public void syncButtonCancelsARunningSync() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SyncState.getInstance().syncStarted();
        try {
            main.findViewById(R.id.fab).performClick();
            assertTrue(SyncState.getInstance().isSyncStopping());
        } finally {
            SyncState.getInstance().syncStopped();
        }
    }

    @Test
    public void returningOffersASyncUnlessOneWasStarted() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.reset();
        SyncState.getInstance().startTime = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menusOpenSyncSettingsUpgradeAndHelp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.reset();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync_now));
        assertNotNull(ShadowDialog.getLatestDialog());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.upgrade));
        assertEquals(ProVersionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.helpMenu));
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().contains("userguide"));
    }
}
