/*
 * Drives the app's start: the launcher screen sends a signed-out user to sign-in, a signed-in user
 * without finished setup to the setup wizard, and everyone else to the tabbed main screen. The
 * static helpers copy the start-for-result round trip by hand. open builds the screen that was
 * asked for with the very intent that was sent, and back returns that screen's result code and
 * data to the activity that asked. Started-activity intents collect in one list for the whole app,
 * so clearStarted empties it before a launch is judged. setUp fixes the cloud root, the test
 * purchases, the sync start time and the storage permissions before each test.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cylenex.autosync.app.SyncPairEditActivity;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.drive.DriveAccount;
import com.cylenex.drive.DriveLoginActivity;
import com.cylenex.drivesync.R;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import tt.AppGlobals;

/** The start: routing from the launcher through sign-in and the setup wizard to the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Fresh local and cloud folders for each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File local;
    private File cloud;
    private Application app;

    @Before
    public void setUp() throws IOException {
        local = tmp.newFolder("L");
        cloud = tmp.newFolder("C");
        // Points the cloud side at the temporary folder, so R and S made inside it are remote
        // folders.
        System.setProperty("autosync.cloud.root", cloud.getPath());
        // No argument here, unlike the "pro" call in the licensed test.
        SyncActivityConfig.setTestPurchases();
        // SyncState is a shared singleton, so its start time is put back to 0 to start every test
        // from the same point.
        SyncState.getInstance().startTime = 0;
        app = RuntimeEnvironment.getApplication();
        // With storage permissions already granted, the screens under test are not held up asking
        // for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Forgets the activities started so far (Robolectric keeps one list for the whole app). */
    static void clearStarted() {
        // Each call takes one intent off the list; the loop stops at the first null.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Launches an activity and returns the one it started (null when none). */
    static Intent launch(Class<? extends Activity> cls) {
        // Clearing first means the intent returned was started by this launch and is not left over
        // from an earlier one.
        clearStarted();
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Answers the activity's next request for a result of the expected screen, and returns it. */
    static ShadowActivity.IntentForResult answer(Activity activity, Class<?> expected, int resultCode, Intent data) {
        // Skips and throws away other requests until one targets the expected class, then answers
        // that one with the intent it was sent.
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!expected.getName().equals(request.intent.getComponent().getClassName()));
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        return request;
    }

    /** Opens the screen the activity started for a result, with the intent it sent. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(from).getNextStartedActivityForResult();
        } while (!screen.getName().equals(request.intent.getComponent().getClassName()));
        // Building with the request's own intent hands its extras to the screen.
        return Robolectric.buildActivity(screen, request.intent).setup().get();
    }

    /** Hands the screen's result to the activity that started it. */
    static void back(Activity to, Activity screen) {
        // The screen must have finished. Its result code and result intent go back paired with the
        // intent that started it, and idling lets the handler's posted work run.
        assertTrue(screen.isFinishing());
        shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * A condition to poll whose check may throw.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    static void signIn() {
        // Presses connect on the login screen and idles so that the sign-in completes.
        DriveLoginActivity login = Robolectric.buildActivity(DriveLoginActivity.class).setup().get();
        login.findViewById(R.id.connectButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startRoutesThroughSignInAndSetupToTheTabs() throws Exception {
        Intent next = launch(MainActivity.class);
        assertEquals(DriveLoginActivity.class.getName(), next.getComponent().getClassName());

        DriveLoginActivity login = Robolectric.buildActivity(DriveLoginActivity.class).setup().get();
        login.findViewById(R.id.connectButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DriveAccount.get(app).isLoggedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        next = launch(MainActivity.class);
        // Once signed in, with setup not done, the launcher routes to the wizard.
        assertEquals(FirstTimeSetupActivity.class.getName(), next.getComponent().getClassName());

        // the wizard: each step's screen gets the intent the wizard sent, the wizard the screen's result
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Photos").mkdirs());
        // The cloud choosers need these folders to list.
        assertTrue(new File(cloud, "R").mkdir() && new File(cloud, "S").mkdir());
        FirstTimeSetupActivity setup = Robolectric.buildActivity(FirstTimeSetupActivity.class).setup().get();
        // The wizard asks for its steps in turn: local folder, cloud folder, method, then done.
        DirChooser localStep = open(setup, DirChooser.class);
        FolderChoosersTest.click(localStep, "Photos");
        localStep.doSelect(null);
        back(setup, localStep);
        RemoteDirChooser cloudStep = open(setup, RemoteDirChooser.class);
        // The cloud chooser fills its list in the background, so the test waits for "R".
        FolderChoosersTest.waitUntil(() -> FolderChoosersTest.names(cloudStep).contains("R"));
        FolderChoosersTest.click(cloudStep, "R");
        cloudStep.doSelect(null);
        back(setup, cloudStep);

        // the method step changes the cloud folder and unticks "enabled"
        SyncPairEditActivity methodStep = open(setup, SyncPairEditActivity.class);
        methodStep.findViewById(R.id.syncPairRemoteFolderEditText).performClick();
        com.cylenex.autosync.app.RemoteDirChooser chooser = open(methodStep, com.cylenex.autosync.app.RemoteDirChooser.class);
        FolderChoosersTest.waitUntil(() -> FolderChoosersTest.names(chooser).contains(".."));
        // The chooser starts inside R, so ".." leads to the level where S is listed.
        FolderChoosersTest.click(chooser, "..");
        FolderChoosersTest.waitUntil(() -> FolderChoosersTest.names(chooser).contains("S"));
        FolderChoosersTest.click(chooser, "S");
        chooser.doSelect(null);
        back(methodStep, chooser);
        ((Spinner) methodStep.findViewById(R.id.syncPairMethodSpinner)).setSelection(1);
        // The click unticks "enabled", which was ticked.
        methodStep.findViewById(R.id.syncPairEnabledCheckBox).performClick();
        methodStep.saveSyncPair(null);
        back(setup, methodStep);

        FirstTimeDoneActivity done = open(setup, FirstTimeDoneActivity.class);
        assertEquals("/S", ((TextView) done.findViewById(R.id.syncPairDropboxFolder)).getText().toString());
        assertEquals("Upload only", ((TextView) done.findViewById(R.id.syncPairMethod)).getText().toString());
        done.doButton(null);
        back(setup, done);
        // When the done step comes back, the wizard moves on to the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

        assertEquals(1, SyncPair.getSyncPairs().size());
        SyncPair pair = SyncPair.getSyncPairs().get(0);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Photos").getPath(), pair.getLocalFolder());
        assertEquals("/S", pair.getRemoteFolder());
        assertEquals(SyncMethod.UPLOAD_ONLY, pair.getSyncMethod());
        assertFalse(pair.isEnabled());

        clearStarted();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Signed in and set up, the launcher starts nothing else and shows the tabs.
        assertNull(shadowOf(main).getNextStartedActivity());
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        // Synced folders is the third of four tabs.
        assertEquals(app.getString(R.string.label_synced_folders), tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void licensedAppHasNoUpgradeTabAndAnUpdateShowsWhatsNewOnce() {
        signIn();
        // Setup is marked complete so the wizard is skipped, and the changelog version is set to 0
        // so that what's-new is due.
        AppGlobals.prefs().edit().putBoolean("PREF_SETUP_COMPLETED", true).putInt("PREF_CHANGELOG_VERSION", 0).apply();
        SyncActivityConfig.setTestPurchases("pro");
        clearStarted();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With "pro" bought, the pager has three pages and no upgrade page.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(ChangeLogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A second launch starts nothing, so what's-new is shown only once.
        assertNull(launch(MainActivity.class));
    }
}
