/*
 * Robolectric tests of the folder chooser screens: both cloud choosers, LocalDirChooser and the
 * older DirChooser. The cloud root is a temporary folder set through autosync.cloud.root and
 * seeded with R/x and S. Each test starts a screen with intent extras through start, which keeps
 * its controller so tearDown can destroy it. waitUntil pumps the main looper while listings arrive
 * from background work, names reads the listing adapter, and click taps an entry by its text.
 * answerNewFolder fills in and confirms the new-folder dialog, and result checks what a finished
 * chooser returned.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenex.autosync.dirchooser.LocalDirChooser;
import com.cylenex.drivesync.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import tt.RemoteAccount;
import tt.RemoteStorage;

/** The local and cloud folder choosers. */
@RunWith(RobolectricTestRunner.class)
public class FolderChoosersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File cloud;
    /**
     * Every screen started through start, kept so tearDown can drive each one to destroyed.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = tmp.newFolder("cloud");
        System.setProperty("autosync.cloud.root", cloud.getPath());
        SyncActivityConfig.setTestPurchases();
        // Both folders must be created. R holds x, so the root lists R and S, and opening R lists
        // ".." and x.
        assertTrue(new File(cloud, "R/x").mkdirs() && new File(cloud, "S").mkdirs());
    }

    @After
    public void tearDown() {
        // the choosers stay registered on the EventBus until destroyed
        for (ActivityController<?> controller : controllers)
            controller.pause().stop().destroy();
    }

    private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup drives the screen through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Polls at most 500 times, 10 ms apart plus the idle time, so about five seconds. Idling the
     * main looper on each pass lets results posted from background threads reach the views.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean())
            fail("timed out");
    }

    /**
     * The adapter is null before the first listing, which gives an empty list. Null items are
     * skipped, and each entry is read through toString, so ".." appears as plain text.
     */
    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.dirChooserDirListing)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null)
                names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    static void click(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.dirChooserDirListing);
        // The entry is found by its text, so tests click by name rather than by index.
        int position = names(activity).indexOf(name);
        list.performItemClick(null, position, position);
        // Runs whatever the item handler posted to the main looper, such as opening the folder.
        ShadowLooper.idleMainLooper();
    }

    /** Types the name into the new-folder dialog and presses its positive button. */
    private static void answerNewFolder(String name) {
        // The latest dialog is the one the preceding doNewDir call opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dirChooserNewDirName)).setText(name);
        // The dialog may be an AndroidX or a framework AlertDialog; the two share no getButton
        // method, so each is cast separately.
        Button ok = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        // Lets the folder creation and any relisting posted by the positive button run before the
        // caller checks them.
        ShadowLooper.idleMainLooper();
    }

    private static Intent result(Activity activity) {
        // The returned intent is read only after the chooser has finished with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void cloudChooserListsCreatesAndReturnsFolderWithAccount() throws Exception {
        // The default account's id goes in and must come back unchanged as currentAccountId.
        String accountId = RemoteAccount.getDefaultAccount().getId();
        Intent intent = new Intent().putExtra("currentAccountId", accountId).putExtra("currentDir", "/")
                .putExtra("currentDirExist", true);
        com.cylenex.autosync.app.RemoteDirChooser chooser = start(com.cylenex.autosync.app.RemoteDirChooser.class, intent);
        // The listing arrives asynchronously. At the root "/" no ".." entry is shown, so exactly
        // two names means it is complete.
        waitUntil(() -> names(chooser).size() == 2);
        assertEquals(List.of("R", "S"), names(chooser));
        // the free version can't sync the whole cloud
        assertFalse(chooser.findViewById(R.id.dirChooserSelect).isEnabled());

        click(chooser, "R");
        waitUntil(() -> names(chooser).equals(List.of("..", "x")));
        chooser.doNewDir(null);
        answerNewFolder("New");
        waitUntil(() -> names(chooser).contains("New"));
        assertTrue(new File(cloud, "R/New").isDirectory());

        // Nothing is opened after New is created, so the selection is the current folder, and "/R"
        // is returned.
        chooser.doSelect(null);
        Intent data = result(chooser);
        assertEquals("/R", data.getStringExtra("selectedDir"));
        assertEquals(accountId, data.getStringExtra("currentAccountId"));
    }

    @Test
    public void wizardCloudChooserListsANewFolderOnce() throws Exception {
        Intent intent = new Intent().putExtra("rootDir", "/").putExtra("currentDir", "/").putExtra("cancelable", false);
        RemoteDirChooser chooser = start(RemoteDirChooser.class, intent);
        waitUntil(() -> names(chooser).contains("R"));
        // a drive that takes a while to answer each listing
        List<String> listed = Collections.synchronizedList(new ArrayList<>());
        RemoteStorage drive = chooser.driveClient;
        // Each listEntries call records its first argument, the path, and sleeps 300 ms before it
        // is forwarded. Every other method passes straight to the real client.
        chooser.driveClient = (RemoteStorage) Proxy.newProxyInstance(RemoteStorage.class.getClassLoader(),
                new Class<?>[] {RemoteStorage.class}, (proxy, method, args) -> {
                    if (method.getName().equals("listEntries")) {
                        listed.add((String) args[0]);
                        Thread.sleep(300);
                    }
                    return method.invoke(drive, args);
                });
        click(chooser, "R");
        waitUntil(() -> names(chooser).contains("x"));
        chooser.doNewDir(null);
        answerNewFolder("New");
        waitUntil(() -> names(chooser).contains("New"));
        // 700 ms is longer than two 300 ms listings, so any extra listing started by the new
        // folder is recorded before the check.
        Thread.sleep(700);
        // One listing of /R comes from opening R and one from after New was created; a third entry
        // would mean the folder was listed twice.
        assertEquals(List.of("/R", "/R"), listed);
    }

    @Test
    public void localChooserBrowsesCreatesAndSelectsFolder() throws Exception {
        File root = tmp.newFolder("local");
        // The folder is empty and new, so the first listing holds only "..".
        LocalDirChooser chooser = start(LocalDirChooser.class, new Intent().putExtra("currentDir", root.getPath()));
        assertEquals(List.of(".."), names(chooser));

        chooser.doNewDir(null);
        answerNewFolder("New");
        File created = new File(root, "New");
        assertTrue(created.isDirectory());
        // After creating a folder, the chooser moves into it, as the current-folder text shows.
        assertEquals(created.getPath(), ((TextView) chooser.findViewById(R.id.dirChooserCurrentDir)).getText().toString());

        // Going up from New returns to root, which now lists ".." and New.
        click(chooser, "..");
        assertEquals(List.of("..", "New"), names(chooser));
        click(chooser, "New");
        chooser.doSelect(null);
        assertEquals(created.getPath(), result(chooser).getStringExtra("selectedDir"));
    }

    @Test
    public void oldChooserRefusesBlankFolderName() throws Exception {
        // rootDir and currentDir are both the empty temporary folder.
        File root = tmp.newFolder("local");
        Intent intent = new Intent().putExtra("rootDir", root.getPath()).putExtra("currentDir", root.getPath());
        com.cylenex.autosync.app.DirChooser chooser = start(com.cylenex.autosync.app.DirChooser.class, intent);

        chooser.doNewDir(null);
        // Both an empty name and one of only spaces are refused, and the folder stays empty.
        answerNewFolder("");
        chooser.doNewDir(null);
        answerNewFolder("   ");
        assertArrayEquals(new String[0], root.list());
        // refused before any attempt: no "cannot create" message either
        assertNull(ShadowToast.getLatestToast());

        chooser.doNewDir(null);
        // "a/b" is not blank, so it gets past that check, but it is still not created, and a
        // bad-name message is shown.
        answerNewFolder("a/b");
        assertArrayEquals(new String[0], root.list());
        assertEquals(chooser.getString(R.string.message_bad_folder_name), ShadowToast.getTextOfLatestToast());
    }
}
