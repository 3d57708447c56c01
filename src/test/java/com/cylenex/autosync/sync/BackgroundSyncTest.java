/*
 * Robolectric tests that run the background sync triggers from start to end: the autosync monitor,
 * waiting for the charger, instant upload of new files, cleanup of the storage observer, and push,
 * retry and boot starts. Each test begins with one enabled pair, an active Wi-Fi network, the
 * battery at 80% on AC power, autosync on and no recent sync. The cloud side is a temporary folder
 * named by the autosync.cloud.root property. The helpers poll WorkManager by tag and pull service
 * starts from the shadow application, and the tests run the sync service by hand with the intent
 * it was sent.
 */
package com.cylenex.autosync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.FileObserver;
import android.provider.MediaStore;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.cylenex.autosync.firebase.FirebaseMessageService;
import com.cylenex.sync.AppSettings;
import com.cylenex.syncapp.MainScreenTest;
import com.cylenex.syncapp.SyncService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import tt.AppGlobals;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    /**
     * Gives each test fresh folders, which are removed after it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application ctx;
    private File local;
    private File cloud;
    private WorkManager wm;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        local = tmp.newFolder("L");
        cloud = tmp.newFolder("C");
        System.setProperty("autosync.cloud.root", cloud.getPath());
        // WorkManager keeps its instance in statics, which outlive the test's Application
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            // Clearing both fields lets initialize below build a new instance for this test's
            // Application instead of meeting the one left by the previous test.
            f.set(null, null);
        }
        WorkManager.initialize(ctx, new Configuration.Builder().build());
        wm = WorkManager.getInstance(ctx);
        // Makes Wi-Fi the active network, so network conditions for autosync are met.
        shadowOf(cm()).setActiveNetworkInfo(wifi());

        // Code that checks these permissions sees them granted.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SyncPair pair = MainScreenTest.ready(local);
        // The instant-upload test relies on this pattern to see an excluded file rejected.
        pair.setExcludeNamePatterns("*.tmp");
        SyncPair.setSyncPairs(Collections.singletonList(pair));
        AppSettings.getInstance().setAutosyncEnabled(true);
        SyncState.getInstance().endTime = 0; // no sync ran lately: autosync is due
        // A sticky broadcast stays available, so a receiver registered later still gets this
        // battery state at once.
        ctx.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_PLUGGED_AC));
    }

    private ConnectivityManager cm() {
        return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo wifi() {
        // Built as connected, of type Wi-Fi, with subtype 0 and marked available.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    private List<WorkInfo> work(String tag) throws Exception {
        return wm.getWorkInfosByTag(tag).get();
    }

    /**
     * True while any work with the tag has not reached a finished state; no work at all gives
     * false.
     */
    private boolean pending(String tag) throws Exception {
        for (WorkInfo info : work(tag)) {
            if (!info.getState().isFinished())
                return true;
        }
        return false;
    }

    /** Waits until the condition holds, letting WorkManager's and the service's threads run. */
    private static void await(Check check) throws Exception {
        // Up to 200 rounds of 50 ms, about ten seconds. Idling the main looper runs work posted to
        // the main thread, and the final assert turns a timeout into a failure instead of a hang.
        for (int i = 0; i < 200 && !check.ok(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** The next start of the sync service with the given mode, skipping other service starts. */
    private Intent nextSyncStart(SyncMode mode) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so starts skipped while searching
        // are gone for later calls.
        while ((intent = shadowOf(ctx).getNextStartedService()) != null) {
            if (mode.name().equals(intent.getStringExtra("syncMode")))
                return intent;
        }
        return null;
    }

    /** Runs the app's sync service with the start it was sent. */
    private void runService(Intent intent) {
        // Robolectric does not run a started service by itself, so the test creates it and
        // delivers the start with flags 0 and start id 1.
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
    }

    private static Intent battery(int level, int plugged) {
        // A scale of 100 makes the level a percentage, so 80 means 80%.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void autosyncMonitorRunsTheAutosyncJobThatSyncsThePair() throws Exception {
        Files.write(new File(local, "a.txt").toPath(), "A".getBytes());
        AutoSyncPrefs.onAutoSyncChanged(); // as the synced-folders tab's switch does
        // Turning autosync on schedules the monitor job.
        assertTrue(pending("AutosyncMonitorJob"));
        // the monitor runs at once: autosync is due and the conditions are met
        await(() -> !work("AutosyncJob").isEmpty() && work("AutosyncJob").get(0).getState() == WorkInfo.State.SUCCEEDED);
        // The autosync job only sends a start to the sync service. The file reaches the cloud
        // folder only once that service runs.
        runService(nextSyncStart(SyncMode.NORMAL_SYNC));
        await(() -> new File(cloud, "R/a.txt").exists());

        AppSettings.getInstance().setAutosyncEnabled(false);
        AutoSyncPrefs.onAutoSyncChanged();
        // Turning autosync off must leave no unfinished monitor work.
        assertFalse(pending("AutosyncMonitorJob"));
    }

    @Test
    public void unmetConditionsWaitForTheCharger() throws Exception {
        // A battery at 10% and unplugged fails the monitor's conditions.
        ctx.sendStickyBroadcast(battery(10, 0));
        AutoSyncPrefs.onAutoSyncChanged(); // the monitor runs at once: due, but on battery below 50%
        await(() -> pending("WaitForChargerJob"));
        // The level read from the sticky broadcast is stored in AppSettings.
        assertEquals(10, AppSettings.getInstance().getBatteryLevel());
        assertTrue(work("AutosyncJob").isEmpty());

        // the charger is plugged in: the wait job runs autosync
        ctx.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_PLUGGED_AC));
        // The sticky state is updated first, so the power-connected receiver sees the charger and
        // a healthy level when it runs.
        ctx.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        await(() -> !work("AutosyncJob").isEmpty());
        assertTrue(AppSettings.getInstance().isPowerConnected());
        assertFalse(pending("WaitForChargerJob"));
    }

    @Test
    public void instantUploadOnlyForFilesInsideAPair() throws Exception {
        // Enables instant upload, which the watcher checks before scheduling anything.
        AppGlobals.prefs().edit().putBoolean("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED", true).apply();
        ServiceController<LocalFsMonitor> monitor = Robolectric.buildService(LocalFsMonitor.class).create();
        // The filter accepts every file, so any rejection has to come from the pair's own checks.
        LocalFsMonitor.DirectoryWatcher watcher = monitor.get().new DirectoryWatcher(local.getPath(), f -> true);

        File outside = tmp.newFile("other.txt");
        File excluded = new File(local, "x.tmp");
        Files.write(excluded.toPath(), "X".getBytes());
        // One file lies outside every pair and the other matches the pair's exclude pattern, so
        // neither may schedule an upload.
        watcher.onEvent(FileObserver.CLOSE_WRITE, outside.getPath());
        watcher.onEvent(FileObserver.CLOSE_WRITE, excluded.getPath());
        assertTrue(work("InstantUploadJob").isEmpty());

        File file = new File(local, "new.txt");
        Files.write(file.toPath(), "N".getBytes());
        watcher.onEvent(FileObserver.CLOSE_WRITE, file.getPath());
        await(() -> !work("InstantUploadJob").isEmpty() && work("InstantUploadJob").get(0).getState().isFinished());
        // The finished instant-upload job leaves a start for the service in instant-upload mode,
        // and running it uploads only the new file.
        runService(nextSyncStart(SyncMode.INSTANT_UPLOAD_SYNC));
        await(() -> new File(cloud, "R/new.txt").exists());
        assertFalse(new File(cloud, "R/x.tmp").exists());
        monitor.destroy();
    }

    @Test
    public void stoppedFolderMonitorLeavesNoStorageObserver() throws Exception {
        AppGlobals.prefs().edit().putBoolean("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED", true).apply();
        // startCommand makes the monitor begin watching. The await below allows for the observer
        // being registered after the call returns.
        ServiceController<LocalFsMonitor> monitor = Robolectric.buildService(LocalFsMonitor.class).create().startCommand(0, 1);
        ShadowContentResolver resolver = shadowOf(monitor.get().getContentResolver());
        Uri files = MediaStore.Files.getContentUri("external");
        await(() -> !resolver.getContentObservers(files).isEmpty());
        monitor.destroy();
        // Destroying the service must unregister the observer on the MediaStore files URI.
        assertTrue(resolver.getContentObservers(files).isEmpty());
    }

    @Test
    public void pushRetryAndBootStartTheirSync() throws Exception {
        // With autosync off, no monitor sends its own starts between the ones checked below.
        AppSettings.getInstance().setAutosyncEnabled(false); // no monitor runs in between
        // A push message whose action is "sync" must send a manual sync start to the service.
        new FirebaseMessageService().onMessageReceived(new RemoteMessage(Collections.singletonMap("action", "sync")));
        assertTrue(nextSyncStart(SyncMode.MANUAL_SYNC) != null);
        // A SyncJob tagged as a retry must also end in a manual start.
        OneTimeWorkRequest retry = new OneTimeWorkRequest.Builder(SyncJob.class).addTag("RetrySyncJob").build();
        wm.enqueue(retry);
        await(() -> wm.getWorkInfoById(retry.getId()).get().getState() == WorkInfo.State.SUCCEEDED);
        assertTrue(nextSyncStart(SyncMode.MANUAL_SYNC) != null);

        // boot: the registered receiver relaunches the monitor
        AppSettings.getInstance().setAutosyncEnabled(true);
        // The intent names this package, so the receiver registered for boot gets it. Idling the
        // looper delivers it before the check.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(pending("AutosyncMonitorJob"));
    }
}
