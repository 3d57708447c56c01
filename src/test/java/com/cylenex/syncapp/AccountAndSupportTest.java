/*
 * Robolectric tests of a signed-in, set-up app with one two-way pair. The cloud root is pointed at
 * this test's temporary folder C, and setUp prepares the rest through MainScreenTest.ready. The
 * first test checks that a manual sync run by the service signs out once the drive authorisation
 * preference is false, and then returns to the sign-in screen. The second checks that the support
 * settings write the log file and send it as a content URI. The third checks that the test
 * screen's run leaves one entry under the cloud's Logs folder and starts the sync service.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.cylenex.drive.DriveAccount;
import com.cylenex.drive.DriveLoginActivity;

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

import tt.AppGlobals;
import tt.AppLog;

/** Sign-out when the authorisation is revoked, the support settings, the developer test screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndSupportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File local;
    private File cloud;

    @Before
    public void setUp() throws IOException {
        local = tmp.newFolder("L");
        cloud = tmp.newFolder("C");
        // Set before ready() runs, so the files checked under C are the ones the app writes there.
        System.setProperty("autosync.cloud.root", cloud.getPath());
        // With no arguments no purchases are recorded, so the app runs as its free version.
        SyncActivityConfig.setTestPurchases();
        MainScreenTest.ready(local);
    }

    @Test
    public void revokedAuthorisationLogsOut() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(DriveAccount.get(app).isLoggedIn());
        AppGlobals.prefs().edit().putBoolean("PREF_DRIVE_AUTHORIZED", false).apply(); // the grant was revoked
        // Robolectric does not start services by itself, so the service is built, created and
        // given a manual-sync command directly.
        Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class).putExtra("syncMode", "MANUAL_SYNC"))
                .create().startCommand(0, 1);
        assertFalse(DriveAccount.get(app).isLoggedIn());
        // the app is on screen (sign-in left its activity started): it goes back to sign-in
        assertEquals(DriveLoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportSettingsSaveTheLogOptionAndSendTheLogFile() throws IOException {
        SettingsSupportActivity support = Robolectric.buildActivity(SettingsSupportActivity.class).setup().get();
        ((CheckBoxPreference) support.findPreference("PREF_LOGFILE_ENABLED")).setChecked(true);
        assertTrue(AppGlobals.prefs().getBoolean("PREF_LOGFILE_ENABLED", false));
        AppLog.info("written to the log file");
        File log = new File(Environment.getExternalStorageDirectory(), "drivesync.log");
        // The whole file is read back, so the check passes wherever the line landed in it.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("written to the log file"));

        Preference send = support.findPreference("PREF_SEND_LOGFILE");
        // The listener is invoked directly rather than through a click on the preference screen.
        send.getOnPreferenceClickListener().onPreferenceClick(send);
        Intent chooser = shadowOf(support).getNextStartedActivity();
        // The started activity is a chooser, and the mail intent is carried inside it as
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must be a content URI; a file URI handed to another app throws on current
        // Android versions.
        assertEquals("content", attachment.getScheme());
        ((CheckBoxPreference) support.findPreference("PREF_LOGFILE_ENABLED")).setChecked(false);
    }

    @Test
    public void testScreenRunsItsTestAgainstTheCloudReplacement() throws Exception {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        test.runTest(null);
        // list() is null until the Logs folder exists, so the check is guarded before it counts
        // exactly one entry.
        MainScreenTest.await(() -> new File(cloud, "Logs").list() != null && new File(cloud, "Logs").list().length == 1);
        assertNotNull(MainScreenTest.nextSyncStart());
        AppLog.setLogFile(null);
    }
}
