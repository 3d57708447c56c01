/*
 * Tests the exclude-pattern editor, SD-card access through a documents tree, the settings screens
 * and the pruning of sync history by age. Every test reads its result back through singletons such
 * as AppSettings, SyncEventDb and SyncPair, so each one checks stored state and not just what is
 * on screen. The sync checks point the cloud root at a temporary folder through the
 * "autosync.cloud.root" system property, add a pair with SyncEngineTest.addPair, and then run a
 * SyncEngine. The SD-card test stands up a small documents provider over one folder and sends the
 * folder picker's result back to the activity.
 */
package com.cylenex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cylenex.autosync.settings.SettingsUserInterfaceFragment;
import com.cylenex.autosync.sync.SyncEngine;
import com.cylenex.autosync.sync.SyncEngineTest;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.drivesync.R;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.StorageUtils;
import com.cylenex.sync.ThemeType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import tt.RemoteStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Exclude patterns, SD-card access and the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Needs a dialog already on screen, opened by doAddPattern or an edit context item. It types
     * into the latest alert dialog, confirms it, and idles the main looper so the work that the
     * click posts has run before the caller asserts.
     */
    private static void enterPattern(String pattern) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.patternEdit)).setText(pattern);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The MenuItem is a dynamic proxy that answers only getItemId and getMenuInfo, and any other
     * method returns null. The menu info uses the same number for both position and id, and it has
     * no target view.
     */
    private static MenuItem contextItem(int itemId, int position) {
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? (Object) itemId
                        : method.getName().equals("getMenuInfo") ? info : null);
    }

    /**
     * Each test gets fresh local and cloud folders, which are deleted when it ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void excludePatternsAreEditedAndSaved() throws Exception {
        ExcludePatternsActivity activity = Robolectric.buildActivity(ExcludePatternsActivity.class).setup().get();
        activity.doAddPattern(null);
        enterPattern("*.tmp");
        activity.doAddPattern(null);
        enterPattern("backup/");
        activity.doAddPattern(null);
        // A pattern of only spaces is the third entry, and the next check shows that the stored
        // list stays at two.
        enterPattern("  ");
        assertEquals(Arrays.asList("*.tmp", "backup/"), AppSettings.getInstance().getExcludePatterns());

        // Item id 2 on list position 1 drops "backup/", as the next check shows.
        activity.onContextItemSelected(contextItem(2, 1));
        assertEquals(Collections.singletonList("*.tmp"), AppSettings.getInstance().getExcludePatterns());
        assertTrue(AppSettings.getInstance().shouldIgnore("x.tmp"));

        // a following sync skips the matching file
        File local = tmp.newFolder("L");
        File cloud = tmp.newFolder("C");
        // Points the cloud side at the temporary folder, where the pair's remote folder shows up
        // as C/R.
        System.setProperty("autosync.cloud.root", cloud.getPath());
        new File(local, "x.tmp").createNewFile();
        new File(local, "x.txt").createNewFile();
        SyncPair pair = SyncEngineTest.addPair(local, SyncMethod.TWO_WAY);
        new SyncEngine(pair, RemoteStorage.getInstance()).run(false);
        assertTrue(new File(cloud, "R/x.txt").exists());
        assertFalse(new File(cloud, "R/x.tmp").exists());

        // Item id 1 on position 0 opens the edit dialog for "*.tmp", which enterPattern then
        // replaces with "*.bak".
        activity.onContextItemSelected(contextItem(1, 0));
        enterPattern("*.bak");
        assertEquals(Collections.singletonList("*.bak"), AppSettings.getInstance().getExcludePatterns());
        // The adapter holds one row more than there are patterns, so one pattern gives a count of
        // 2.
        assertEquals(1, activity.patternListView.getAdapter().getCount() - 1);
    }

    /** A documents provider over one folder, as the system's storage provider is over the SD card. */
    public static class FolderDocumentsProvider extends DocumentsProvider {
        /**
         * Registering under the platform's external-storage authority lets this provider answer
         * the tree URIs that the picker result carries.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Static, because the provider is built by the framework; the test must set it before any
         * document is opened or created.
         */
        static File root;

        /**
         * Document ids are "root" for the folder itself or "root/" plus a relative path, so
         * "root/Music/a" maps to root/Music/a.
         */
        private File file(String documentId) {
            return documentId.equals("root") ? root : new File(root, documentId.substring("root/".length()));
        }

        @Override public boolean onCreate() { return true; }

        /**
         * None of the queries return rows; only opening, creating and the child check are backed
         * by real files.
         */
        @Override public Cursor queryRoots(String[] projection) { return null; }

        @Override public Cursor queryDocument(String documentId, String[] projection) { return null; }

        @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) { return null; }

        @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // parseMode turns a mode string such as "rw" into the open flags.
            return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Creates an empty file and forms the new id by appending the name, so parent "root/Music"
         * and "x" give "root/Music/x". An IOException is rethrown as FileNotFoundException because
         * that is the checked type the method declares.
         */
        @Override public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
            try {
                new File(file(parentId), displayName).createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return parentId + "/" + displayName;
        }

        @Override public boolean isChildDocument(String parentId, String documentId) {
            // The check is by prefix with a slash, so "root/Music/x" is a child of "root" and of
            // "root/Music" but not of "root/Mus".
            return documentId.startsWith(parentId + "/");
        }
    }

    @Test
    public void sdCardAccessIsGrantedTestedAndRemembered() {
        Activity context = Robolectric.buildActivity(SdCardAccessActivity.class).setup().get();
        // The first storage root plays the SD card that the fake provider exposes.
        String root = StorageUtils.getStorageRoots(context).get(0);
        FolderDocumentsProvider.root = new File(root);
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // Exported with grantUriPermissions and guarded by MANAGE_DOCUMENTS, so a grant on the
        // tree URI can be given and then persisted.
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        // The tree covers document "root", which is the whole folder.
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root");

        // A picker that is cancelled must leave no access behind.
        SdCardAccessActivity cancelled = Robolectric.buildActivity(SdCardAccessActivity.class).setup().get();
        cancelled.doSdCardAccess(null);
        Intent pick = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(cancelled).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(StorageUtils.hasSdCardAccess(cancelled, new File(root, "Music")));

        SdCardAccessActivity activity = Robolectric.buildActivity(SdCardAccessActivity.class).setup().get();
        activity.doSdCardAccess(null);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An OK result carrying the tree URI must turn into a persisted permission and a good
        // write status.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(activity.getString(R.string.message_sd_card_write_status_good),
                ((android.widget.TextView) activity.findViewById(R.id.sd_card_write_status_view)).getText().toString());
        assertTrue(StorageUtils.hasSdCardAccess(activity, new File(root, "Music")));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    /**
     * Unchecked cast of the fragment found in the given container; the caller's type must match
     * the fragment in that container.
     */
    private static <T extends PreferenceFragmentCompat> T fragment(com.cylenex.autosync.settings.SettingsActivity a, int id) {
        return (T) a.getSupportFragmentManager().findFragmentById(id);
    }

    @Test
    public void settingsScreensOpenAndStoreThemeLanguageAndBackup() {
        SettingsActivity main = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The main settings screen must not carry these keys.
        assertEquals(null, main.getPreferenceScreen().findPreference("PREF_SMART_CHANGE_DETECTION"));
        // autosync is switched on the synced-folders tab only
        assertEquals(null, main.getPreferenceScreen().findPreference("PREF_AUTOSYNC_ENABLED"));
        Intent more = new Intent(main, com.cylenex.autosync.settings.SettingsActivity.class);

        com.cylenex.autosync.settings.SettingsActivity settings = Robolectric.buildActivity(
                com.cylenex.autosync.settings.SettingsActivity.class, more).setup().get();
        SettingsUserInterfaceFragment ui = fragment(settings, R.id.settingsUserInterface);
        ListPreference theme = ui.findPreference("PREF_UI_THEME");
        // Setting the value goes through the preference's change handling, and the new theme is
        // then read back from AppSettings.
        theme.setValue("DARK_THEME");
        assertEquals(ThemeType.DARK_THEME, AppSettings.getInstance().getThemeType());

        ListPreference language = ui.findPreference("PREF_LANGUAGE");
        // With nothing chosen yet, the language entry reads "System default".
        assertEquals("System default", language.getEntry().toString());
        language.setValue("en");
        // Choosing "en" takes effect on the application's configuration straight away.
        assertEquals("en", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());

        Preference translate = ui.findPreference("PREF_TRANSLATE");
        // Calls the click listeners directly, with no view click involved.
        translate.getOnPreferenceClickListener().onPreferenceClick(translate);
        assertEquals(com.cylenex.autosync.settings.TranslationActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        PreferenceFragmentCompat backupFragment = fragment(settings, R.id.settingsBackup);
        Preference backup = backupFragment.findPreference("PREF_BACKUP_SETTINGS");
        assertTrue(backup.getSummary().toString().contains(settings.getString(R.string.cloud_name)));
        // Backs up while the theme is dark, switches it to light, then restores; getting dark back
        // proves the restore rewrote it, and the language survives too.
        backup.getOnPreferenceClickListener().onPreferenceClick(backup);
        theme.setValue("LIGHT_THEME");
        assertEquals(ThemeType.LIGHT_THEME, AppSettings.getInstance().getThemeType());
        Preference restore = backupFragment.findPreference("PREF_RESTORE_SETTINGS");
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        assertEquals(ThemeType.DARK_THEME, AppSettings.getInstance().getThemeType());
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(settings).getString("PREF_LANGUAGE", null));
    }

    @Test
    public void syncRemovesHistoryOlderThanTheChosenAge() throws Exception {
        com.cylenex.autosync.settings.SettingsActivity settings = Robolectric.buildActivity(
                com.cylenex.autosync.settings.SettingsActivity.class).setup().get();
        ListPreference maxAge = fragment(settings, R.id.settingsUserInterface).findPreference("PREF_SYNC_LOG_MAX_AGE");
        // Picks the entry value by its label "1 day", so the test does not depend on how the
        // values encode ages.
        maxAge.setValue(maxAge.getEntryValues()[Arrays.asList(maxAge.getEntries()).indexOf("1 day")].toString());

        System.setProperty("autosync.cloud.root", tmp.newFolder("C").getPath());
        SyncPair pair = SyncEngineTest.addPair(tmp.newFolder("L"), SyncMethod.TWO_WAY);
        SyncEventDb.getInstance().addEvent(pair, 401, "/old", "/R/old", 1, null);
        // The UPDATE has no WHERE, but at this point only the first event exists, and it moves
        // back 2 × 86,400,000 ms = 48 hours, past the one-day limit. The second event is added
        // afterwards with the current time.
        SQLiteDatabase.openDatabase(settings.getDatabasePath("syncevents.db").getPath(), null, 0)
                .execSQL("UPDATE events SET time = ?", new Object[] {System.currentTimeMillis() - 2 * 86400000L});
        SyncEventDb.getInstance().addEvent(pair, 401, "/today", "/R/today", 1, null);
        // The sync run does the pruning, so only "/today" is left.
        new SyncEngine(pair, RemoteStorage.getInstance()).run(false);
        try (Cursor events = SyncEventDb.getInstance().getCursor()) {
            assertEquals(1, events.getCount());
            events.moveToFirst();
            assertEquals("/today", SyncEventDb.readEntry(settings, events).localPath);
        }
    }
}
