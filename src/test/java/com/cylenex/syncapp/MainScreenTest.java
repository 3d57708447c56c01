/*
 * Robolectric tests of MainActivity for an app prepared by ready: signed in, set up, one enabled
 * two-way pair and no sync start recorded. The sync button or the menu opens a confirmation
 * dialog, and confirming records a service start. The tests find that start with nextSyncStart,
 * run it themselves through runSyncService, and poll with await while the run finishes on other
 * threads. In the cancel test the test object registers on EventBus, so onSyncStartStop can hold
 * the run at its first pair until the button has been tapped again. The two latches are shared
 * between the test thread and the thread that posts the event.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cylenex.autosync.sync.SyncEngineTest;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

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
import tt.RemoteAccount;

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
    public static SyncPair ready(File local) {
        StartTest.signIn();
        AppGlobals.prefs().edit().putBoolean("PREF_SETUP_COMPLETED", true).apply();
        SyncPair pair = SyncEngineTest.addPair(local, SyncMethod.TWO_WAY);
        // A startTime of 0 counts as no sync started. As returningOffersASyncUnlessOneWasStarted
        // shows, the main screen then offers a sync when it opens.
        SyncState.getInstance().startTime = 0;
        StartTest.clearStarted();
        return pair;
    }

    /**
     * At most 200 polls, 50 ms apart, so about ten seconds, idling the main looper each time. The
     * condition is asserted once more at the end.
     */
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
        // Started services are taken in order, and those of other classes are skipped until the
        // sync service's start.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!SyncService.class.getName().equals(start.getComponent().getClassName()));
        return start;
    }

    static SyncService runSyncService() {
        // Robolectric does not run a started service by itself, so the recorded intent is used to
        // build, create and start it.
        return Robolectric.buildService(SyncService.class, nextSyncStart()).create().startCommand(0, 1).get();
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Two enabled pairs, L and O, with new files on both sides, and a switched-off pair D. */
    private void threePairs() throws IOException {
        SyncPair off = pair(tmp.newFolder("D"), "/R3");
        off.setEnabled(false);
        // Replaces the pair list: L with /R, O with /R2, and D with /R3, which is switched off.
        SyncPair.setSyncPairs(Arrays.asList(pair(local, "/R"), pair(tmp.newFolder("O"), "/R2"), off));
        // Paths are relative to the temporary root. a.txt and b.txt are uploads for L and O,
        // C/R2/c.txt is a download for O, and d.txt belongs to the switched-off pair.
        for (String file : new String[]{"L/a.txt", "O/b.txt", "C/R2/c.txt", "D/d.txt"}) {
            new File(tmp.getRoot(), file).getParentFile().mkdirs();
            Files.write(new File(tmp.getRoot(), file).toPath(), file.getBytes());
        }
    }

    static SyncPair pair(File local, String remote) {
        SyncPair pair = new SyncPair(RemoteAccount.getDefaultAccount());
        pair.setLocalFolder(local.getPath());
        pair.setRemoteFolder(remote);
        pair.setEnabled(true);
        return pair;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void syncButtonConfirmsAndSyncsEveryEnabledPairAndTheStatusTabCountsIt() throws Exception {
        // Autosync is on, so the status tab shows a next run time.
        AppSettings.getInstance().setAutosyncEnabled(true);
        threePairs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().dismiss(); // the sync offered on start

        main.findViewById(R.id.fab).performClick();
        confirm();
        SyncService service = runSyncService();
        await(() -> shadowOf(service).isStoppedBySelf());
        // The text before " /" is the count. Uploads are a.txt and b.txt, which gives "2" plus the
        // files label, and the one download is c.txt.
        assertEquals("2" + main.getString(R.string.message_files), text(main, R.id.syncstate_upload).split(" /")[0]);
        assertEquals(main.getString(R.string.message_one_file), text(main, R.id.syncstate_download).split(" /")[0]);
        assertTrue(new File(tmp.getRoot(), "O/c.txt").exists());
        // D's file never reaches R3, because its pair is off.
        assertFalse(new File(cloud, "R3/d.txt").exists());
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The next run is the end time plus 3 600 000 ms, one hour.
        assertEquals(shown.parse(text(main, R.id.syncstate_endtime)).getTime() + 3600000L,
                shown.parse(text(main, R.id.syncstate_nextrun)).getTime()); // autosync's interval on
    }

    @Test
    public void syncButtonDuringARunStopsTheWholeRun() throws Exception {
        threePairs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.fab).performClick();
        confirm();
        // Registered so onSyncStartStop receives the run's start and stop events.
        EventBus.getDefault().register(this);
        try {
            SyncService service = runSyncService();
            // Waits up to ten seconds for the first pair's start, which is then held in
            // onSyncStartStop.
            assertTrue(firstPairStarted.await(10, TimeUnit.SECONDS));
            main.findViewById(R.id.fab).performClick();
            // The second tap has gone in, so the held event thread may go on and find the run
            // canceled.
            tapped.countDown();
            await(() -> shadowOf(service).isStoppedBySelf());
        } finally {
            // Unregistered even on failure, so no later event reaches this test object.
            EventBus.getDefault().unregister(this);
        }
        assertEquals(main.getString(R.string.label_sync_status_canceled), text(main, R.id.syncstate_lastresult));
        // b.txt belongs to O, the second pair, and the run stopped before reaching it.
        assertFalse(new File(cloud, "R2/b.txt").exists());
    }

    /**
     * JUnit makes a new instance for each test, so each test gets fresh latches.
     */
    private final CountDownLatch firstPairStarted = new CountDownLatch(1);
    private final CountDownLatch tapped = new CountDownLatch(1);

    /** Holds the run at its first pair until the test has tapped the sync button. */
    @Subscribe
    public void onSyncStartStop(SyncState.SyncStartStopEvent event) throws InterruptedException {
        // Only the first event is held, and at most ten seconds; once the count is zero, later
        // events pass straight through.
        if (firstPairStarted.getCount() > 0) {
            firstPairStarted.countDown();
            tapped.await(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void aStartThatNeverRunsIsNotLeftRunning() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.fab).performClick();
        // Backing out of the confirmation starts nothing, so the last result stays a dash.
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.dash), text(main, R.id.syncstate_lastresult));

        main.findViewById(R.id.fab).performClick();
        confirm();
        // With no active network the service run leaves the last result as a dash, and a new main
        // screen still offers a sync.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runSyncService();
        assertEquals(main.getString(R.string.dash), text(main, R.id.syncstate_lastresult));
        // Cleared so the check below sees only the new screen's dialog.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void returningOffersASyncUnlessOneWasStarted() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.reset();
        // A start time of now counts as a sync already started, so no offer is shown.
        SyncState.getInstance().startTime = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menusOpenSyncSettingsUpgradeAndHelp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the dialog offered on start, so the next check sees the one the menu opened.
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
        // Help opens a view intent whose URI contains "userguide".
        assertTrue(help.getDataString().contains("userguide"));
    }
}
