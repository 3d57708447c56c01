/*
 * Robolectric tests that drive the main screen's synced-folders tab and the pair editor, with a
 * temporary folder as the local side and another as the cloud root. setUp opens MainActivity on
 * its third page and keeps that page's RecyclerView, which row() lays out before any row is read.
 * Tab tests start the editor by clicking, then feed it a result through answerEditor, and check
 * the stored pairs through SyncPair.getSyncPairs(). Editor tests build SyncPairEditActivity on
 * their own and read the pair it returns in its result intent.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.cylenex.autosync.app.RemoteDirChooser;
import com.cylenex.autosync.app.WifiSelectorActivity;
import com.cylenex.autosync.dirchooser.LocalDirChooser;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.syncpairs.SyncPairEditActivity;
import com.cylenex.autosync.syncpairs.SyncPairsFragment;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import tt.RemoteAccount;

/** The synced-folders tab and the pair editor. */
@RunWith(RobolectricTestRunner.class)
public class SyncPairsTest {
    /**
     * Removed after each test, so folders made through it never outlive one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The stored pair's local folder; renaming it away is how a test makes that folder missing.
     */
    private File local;
    /**
     * Kept so a test can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The SyncPairsFragment's list; stays null if setUp finds no such fragment.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        local = tmp.newFolder("L");
        // DriveManager reads this property as its cloud root, so a remote path such as "/R2"
        // becomes the folder C/R2 under tmp.
        System.setProperty("autosync.cloud.root", tmp.newFolder("C").getPath());
        SyncActivityConfig.setTestPurchases();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainScreenTest.ready(local);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SyncPairsFragment)
                list = f.requireView().findViewById(R.id.recyclerView);
        }
        StartTest.clearStarted();
    }

    /**
     * Rows get view holders only once the list is measured and laid out, so each call lays it out
     * again at 1080x4000 before looking up the holder; that size fits every row these tests use.
     * The tests use position 0 for the row with the global autosync switch, position 1 for the
     * first pair, and position 2 for the row with the add button when one pair is stored.
     */
    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * An enabled pair for the default account with remote folder "/R2".
     */
    private static SyncPair pair(String local, String name) {
        SyncPair pair = new SyncPair(RemoteAccount.getDefaultAccount());
        pair.setLocalFolder(local);
        pair.setRemoteFolder("/R2");
        pair.setName(name);
        pair.setEnabled(true);
        return pair;
    }

    /** Answers the editor the tab started; null when it started none. */
    private Intent answerEditor(int resultCode, SyncPair result) {
        // Other activities the tab started are popped and skipped until the editor's request is
        // found; the result is delivered to that request's intent and the looper run so the tab
        // handles it.
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
            if (request == null)
                return null;
        } while (!SyncPairEditActivity.class.getName().equals(request.intent.getComponent().getClassName()));
        shadowOf(main).receiveResult(request.intent, resultCode, new Intent().putExtra("syncPair", result));
        ShadowLooper.idleMainLooper();
        return request.intent;
    }

    @Test
    public void tabAddsOnePairWhileUnlicensedEditsEnablesReordersAndDeletes() {
        // No purchases were set in setUp: the add button is hidden and the add row (position 2) is
        // gone.
        assertFalse(main.mFabAddSyncPair.isOrWillBeShown());
        assertEquals(View.GONE, row(2).findViewById(R.id.addButton).getVisibility());
        main.mFabAddSyncPair.performClick();
        ShadowLooper.idleMainLooper();
        // Unlicensed, a click on the add button starts no editor, so nothing is answered.
        assertNull(answerEditor(101, pair("/x", "x")));

        SyncActivityConfig.setTestPurchases("pro");
        main.mFabAddSyncPair.performClick();
        ShadowLooper.idleMainLooper();
        answerEditor(101, pair(tmp.getRoot().getPath(), "second"));
        // The pair from setUp plus the one just added.
        assertEquals(2, SyncPair.getSyncPairs().size());

        row(1).findViewById(R.id.itemContainer).performClick();
        SyncPair edited = SyncPair.getSyncPairs().get(0);
        edited.setName("renamed");
        Intent editor = answerEditor(101, edited);
        // The editor is started with the stored pair itself, so the ids match.
        assertEquals(SyncPair.getSyncPairs().get(0).getId(), ((SyncPair) editor.getSerializableExtra("syncPair")).getId());
        assertEquals("renamed", SyncPair.getSyncPairs().get(0).getName());

        // The switch of the first pair (position 1) turns that pair off.
        row(1).findViewById(R.id.enabledSwitch).performClick();
        assertFalse(SyncPair.getSyncPairs().get(0).isEnabled());

        ((DraggableItemAdapter<?>) ((SimpleWrapperAdapter<?>) list.getAdapter()).getWrappedAdapter()).onMoveItem(1, 2);
        assertEquals("second", SyncPair.getSyncPairs().get(0).getName());

        // Position 1 is now "second"; answering 102 with no pair removes it, leaving only
        // "renamed".
        row(1).findViewById(R.id.itemContainer).performClick();
        answerEditor(102, null);
        assertEquals(1, SyncPair.getSyncPairs().size());
        assertEquals("renamed", SyncPair.getSyncPairs().get(0).getName());
    }

    @Test
    public void tabSyncsOnePairAndSwitchesAutosync() throws Exception {
        row(1).findViewById(R.id.menuButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // The menu holds the pair actions; the started sync carries the first pair's id as
        // "pairId".
        items.performItemClick(null, 2, 2); // sync now
        Intent start = MainScreenTest.nextSyncStart();
        assertEquals((int) SyncPair.getSyncPairs().get(0).getId(), start.getIntExtra("pairId", -1));

        // The switch in the header row (position 0) turns autosync on for the whole app and
        // schedules work tagged "AutosyncMonitorJob"; get() waits for the WorkManager query.
        row(0).findViewById(R.id.autoSyncSwitch).performClick();
        assertTrue(AppSettings.getInstance().isAutosyncEnabled());
        assertFalse(WorkManager.getInstance(main).getWorkInfosByTag("AutosyncMonitorJob").get().isEmpty());
    }

    @Test
    public void syncNowOfASwitchedOffPairSyncsNothing() throws Exception {
        // Turns the first pair off before the list is replaced, so the copy kept at index 0 is the
        // switched-off one.
        row(1).findViewById(R.id.enabledSwitch).performClick();
        File other = tmp.newFolder("O");
        Files.write(new File(other, "b.txt").toPath(), "B".getBytes());
        // Adds a second, enabled pair whose folder holds b.txt and whose remote is "/R2". Running
        // sync for the first pair alone must leave C/R2/b.txt absent, and so must skipping the
        // disabled pair.
        SyncPair.setSyncPairs(Arrays.asList(SyncPair.getSyncPairs().get(0), pair(other.getPath(), "other")));
        row(1).findViewById(R.id.menuButton).performClick();
        findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 2);
        // The test waits until the service stops itself, so the check below runs after any sync
        // work has ended.
        SyncService service = MainScreenTest.runSyncService();
        MainScreenTest.await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(new File(tmp.getRoot(), "C/R2/b.txt").exists());
    }

    @Test
    public void tabMarksAMissingFolderWhenItResumes() throws Exception {
        // The folder no longer exists under its old name; resuming the tab makes it check the
        // pairs' folders again.
        assertTrue(local.renameTo(new File(tmp.getRoot(), "gone")));
        controller.pause().resume();
        // row() lays out the list again each time the condition is read, so the error text of the
        // first pair is read fresh.
        MainScreenTest.await(() -> main.getString(R.string.sync_pair_folder_missing).equals(
                ((TextView) row(1).findViewById(R.id.localFolderError)).getText().toString()));
    }

    @Test
    public void guideItemIsMarkedSeenAndGoes() {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Running the item's action marks the guide seen and takes the item out of the toolbar
        // menu.
        menu.performIdentifierAction(R.id.action_folder_picker_guide_seen, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(AppInfo.getInstance().isFolderPickerGuideSeen());
        assertNull(menu.findItem(R.id.action_folder_picker_guide_seen));
    }

    @Test
    public void editorRefusesAPairWithoutFolders() {
        // Started with no pair, so both folder fields are empty.
        SyncPairEditActivity editor = Robolectric.buildActivity(SyncPairEditActivity.class).setup().get();
        editor.saveSyncPair(null);
        assertNotNull(((TextView) editor.findViewById(R.id.localFolder)).getError());
        assertNotNull(((TextView) editor.findViewById(R.id.remoteFolder)).getError());
        // A pair that fails the checks leaves the editor open.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void editorSavesNameFoldersMethodFiltersLimitsAndAutosyncOptions() throws IOException {
        SyncActivityConfig.setTestPurchases("pro");
        SyncPair stored = SyncPair.getSyncPairs().get(0);
        stored.setName("photos");
        Intent start = new Intent(main, SyncPairEditActivity.class).putExtra("syncPair", stored);
        SyncPairEditActivity editor = Robolectric.buildActivity(SyncPairEditActivity.class, start).setup().get();
        assertEquals("photos", ((TextView) editor.findViewById(R.id.syncPairName)).getText().toString());

        ((TextView) editor.findViewById(R.id.syncPairName)).setText("pictures");
        String otherLocal = tmp.newFolder("L2").getPath();
        editor.findViewById(R.id.localFolder).performClick();
        // StartTest.answer delivers the chooser's result to the editor; "selectedDir" holds the
        // folder chosen.
        StartTest.answer(editor, LocalDirChooser.class, Activity.RESULT_OK, new Intent().putExtra("selectedDir", otherLocal));
        editor.findViewById(R.id.remoteFolder).performClick();
        StartTest.answer(editor, RemoteDirChooser.class, Activity.RESULT_OK, new Intent().putExtra("selectedDir", "/R3")
                .putExtra("currentAccountId", RemoteAccount.getDefaultAccount().getId()));
        ((Spinner) editor.findViewById(R.id.syncMethod)).setSelection(1);
        ((CompoundButton) editor.findViewById(R.id.namePatternsEnabled)).setChecked(true);
        ((TextView) editor.findViewById(R.id.includeNamePatterns)).setText("*.jpg");
        ((CompoundButton) editor.findViewById(R.id.useDefaultSyncOptions)).setChecked(false);
        editor.findViewById(R.id.autosyncWifiAllowlistEnabled).performClick();
        StartTest.answer(editor, WifiSelectorActivity.class, Activity.RESULT_OK,
                new Intent().putExtra("com.cylenex.selectedWifis", new String[] {"Home"}));
        ((Spinner) editor.findViewById(R.id.uploadSizeLimitWifi)).setSelection(1);
        ((CompoundButton) editor.findViewById(R.id.autosyncEnabled)).setChecked(true);

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.save_sync_pair));
        // 101 is the code the tab handles as a saved pair in the first test.
        assertEquals(101, shadowOf(editor).getResultCode());
        SyncPair saved = (SyncPair) shadowOf(editor).getResultIntent().getSerializableExtra("syncPair");
        // The pair keeps its id, so the tab can replace the stored one instead of adding a copy.
        assertEquals(stored.getId(), saved.getId());
        assertEquals("pictures", saved.getName());
        assertEquals(otherLocal, saved.getLocalFolder());
        assertEquals("/R3", saved.getRemoteFolder());
        // Entry 1 of the method spinner is saved as UPLOAD_ONLY.
        assertEquals(SyncMethod.UPLOAD_ONLY, saved.getSyncMethod());
        assertEquals("*.jpg", saved.getIncludeNamePatterns());
        assertEquals(10485760L, saved.getUploadFileSizeLimitWifi());
        assertTrue(saved.getAutosyncEnabled());
        assertArrayEquals(new String[] {"Home"}, saved.getAutosyncWifiAllowlist());
        assertTrue(saved.isEnabled());
    }

    @Test
    public void editorOpensAStoredPairWithoutMethodAndKeepsItsRoaming() {
        SyncActivityConfig.setTestPurchases("pro");
        SyncPair stored = SyncPair.getSyncPairs().get(0);
        // A stored pair with no method and its own autosync options, including roaming on.
        stored.setSyncMethod(null);
        stored.setOverrideSyncOptions(true);
        stored.setAutosyncEnabled(true);
        stored.setAutosyncNetworkType(1);
        stored.setAutosync3gRoaming(true);
        Intent start = new Intent(main, SyncPairEditActivity.class).putExtra("syncPair", stored);
        SyncPairEditActivity editor = Robolectric.buildActivity(SyncPairEditActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        // Because the pair overrides the sync options, the options section is shown when the
        // editor opens.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.syncOptions).getVisibility());

        editor.onOptionsItemSelected(new RoboMenuItem(R.id.save_sync_pair));
        SyncPair saved = (SyncPair) shadowOf(editor).getResultIntent().getSerializableExtra("syncPair");
        // The missing method is saved as UPLOAD_ONLY, and roaming stays on.
        assertEquals(SyncMethod.UPLOAD_ONLY, saved.getSyncMethod());
        assertTrue(saved.getAutosync3gRoaming());
    }

    /**
     * Depth-first search for the first ListView, the view itself included; a view that is not a
     * ViewGroup has no children to search, and null means none was found.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }
}
