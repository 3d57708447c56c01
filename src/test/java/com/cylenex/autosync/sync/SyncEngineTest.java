/*
 * Robolectric tests that run SyncEngine directly on one pair, between a temporary local folder and
 * a temporary folder named by the autosync.cloud.root property, and then check the files on both
 * sides. They also check the SyncState counters, the event log, the pair store and its old-key
 * migration, the licence gates and the install-key check. Each test starts with no purchases, and
 * addPair replaces the stored pair list, so each test works with exactly one pair.
 */
package com.cylenex.autosync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylenex.autosync.app.LicenseManager;
import com.cylenex.autosync.syncevent.SyncEventDb;
import com.cylenex.sync.AppSettings;
import com.cylenex.syncapp.SyncActivityConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tt.AppGlobals;
import tt.RemoteAccount;
import tt.RemoteStorage;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File local;
    private File cloud;

    @Before
    public void setUp() throws IOException {
        local = tmp.newFolder("L");
        cloud = tmp.newFolder("C");
        System.setProperty("autosync.cloud.root", cloud.getPath());
        // With no purchases the free tier applies unless a test sets "pro".
        SyncActivityConfig.setTestPurchases();
    }

    static void write(File file, String text) throws IOException {
        // Parent folders are created, so nested paths such as sub/c.txt can be written in one
        // call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    static String read(File file) throws IOException {
        // Reading and writing both use the platform's default charset, so the text round-trips.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private SyncPair addPair(SyncMethod method) {
        return addPair(local, method);
    }

    /** Stores one enabled pair of the folder and "/R" as the only pair. */
    public static SyncPair addPair(File local, SyncMethod method) {
        // Uses the default account, the one the licence test shows stays enabled on the free tier.
        SyncPair pair = new SyncPair(RemoteAccount.getDefaultAccount());
        pair.setLocalFolder(local.getPath());
        pair.setRemoteFolder("/R");
        pair.setSyncMethod(method);
        pair.setEnabled(true);
        // The pair is stored as well as returned, because code such as the pair store and the
        // filter tests reads it back from there.
        SyncPair.setSyncPairs(Collections.singletonList(pair));
        return pair;
    }

    private void sync(SyncPair pair) throws Exception {
        // Runs the sync on the test's own thread, so the results can be checked as soon as it
        // returns.
        new SyncEngine(pair, RemoteStorage.getInstance()).run(false);
    }

    private List<Integer> eventTypes() throws IOException {
        List<Integer> types = new ArrayList<>();
        // try-with-resources closes the cursor; the type of every logged event is collected in
        // cursor order.
        try (Cursor cursor = SyncEventDb.getInstance().getCursor()) {
            while (cursor.moveToNext())
                types.add(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        }
        return types;
    }

    @Test
    public void twoWaySyncConvergesAndKeepsConflictCopy() throws Exception {
        SyncPair pair = addPair(SyncMethod.TWO_WAY);
        write(new File(local, "a.txt"), "A");
        write(new File(local, "sub/c.txt"), "C");
        write(new File(cloud, "R/b.txt"), "B");

        // The first run uploads a.txt and sub/c.txt and downloads b.txt, so two uploads and one
        // download are counted.
        sync(pair);
        assertEquals("A", read(new File(cloud, "R/a.txt")));
        assertEquals("C", read(new File(cloud, "R/sub/c.txt")));
        assertEquals("B", read(new File(local, "b.txt")));
        SyncState state = SyncState.getInstance();
        assertEquals(2, state.uploadCount);
        assertEquals(1, state.downloadCount);
        List<Integer> types = eventTypes();
        assertEquals(2, Collections.frequency(types, 401));
        assertEquals(1, Collections.frequency(types, 501));

        // Nothing has changed, so every counter is zero. Since this is the same SyncState
        // instance, the counters start afresh on each run.
        sync(pair);
        assertEquals(0, state.uploadCount + state.downloadCount + state.localDeletedCount + state.remoteDeletedCount);

        // Waiting more than a second gives the new writes a modification time different from the
        // one stored, even where file times have one-second resolution.
        Thread.sleep(1100);
        write(new File(local, "a.txt"), "A1");
        write(new File(cloud, "R/a.txt"), "A2");
        // With both sides changed, the remote content wins as a.txt. The local content is kept in
        // a time-stamped conflict copy, and that copy is uploaded as well.
        sync(pair);
        File conflict = null;
        for (File f : local.listFiles()) {
            // Matches names such as a.txt with " (conflict yyyy-MM-dd-HH-mm-ss)" inserted before
            // the extension.
            if (f.getName().matches("a \\(conflict \\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\)\\.txt"))
                conflict = f;
        }
        assertNotNull(conflict);
        assertEquals("A1", read(conflict));
        assertEquals("A1", read(new File(cloud, "R/" + conflict.getName())));
        assertEquals("A2", read(new File(local, "a.txt")));
        assertEquals("A2", read(new File(cloud, "R/a.txt")));
    }

    @Test
    public void conflictCopyThatCannotBeMadeKeepsTheLocalFile() throws Exception {
        SyncPair pair = addPair(SyncMethod.TWO_WAY);
        write(new File(local, "a.txt"), "L1");
        write(new File(cloud, "R/a.txt"), "R22");
        // folders already hold the conflict copy's name for the next seconds, so the rename fails
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        for (int s = 0; s < 5; s++)
            new File(local, "a (conflict " + stamp.format(new Date(System.currentTimeMillis() + s * 1000L)) + ").txt").mkdir();
        sync(pair);
        // When the copy cannot be made, the local content must survive in place.
        assertEquals("L1", read(new File(local, "a.txt")));
    }

    @Test
    public void mirrorsDeleteExtrasOnTheTarget() throws Exception {
        // An upload mirror removes remote files the local side lacks, and never downloads them.
        SyncPair pair = addPair(SyncMethod.UPLOAD_MIRROR);
        write(new File(local, "a.txt"), "A");
        write(new File(cloud, "R/old.txt"), "O");
        sync(pair);
        assertTrue(new File(cloud, "R/a.txt").exists());
        assertFalse(new File(cloud, "R/old.txt").exists());
        assertFalse(new File(local, "old.txt").exists());
        new File(local, "a.txt").delete();
        sync(pair);
        assertFalse(new File(cloud, "R/a.txt").exists());
        // Deleting the local file deletes the remote one, and the run counts and logs that
        // deletion.
        assertEquals(1, SyncState.getInstance().remoteDeletedCount);
        assertTrue(eventTypes().contains(601));

        // The download mirror replaces the pair, so the cloud now decides. d.txt arrives, and the
        // local-only extra.txt is removed.
        pair = addPair(SyncMethod.DOWNLOAD_MIRROR);
        write(new File(cloud, "R/d.txt"), "D");
        write(new File(local, "extra.txt"), "E");
        sync(pair);
        assertEquals("D", read(new File(local, "d.txt")));
        assertFalse(new File(local, "extra.txt").exists());
        new File(cloud, "R/d.txt").delete();
        sync(pair);
        assertFalse(new File(local, "d.txt").exists());
        assertEquals(1, SyncState.getInstance().localDeletedCount);
        assertTrue(eventTypes().contains(602));
    }

    @Test
    public void oneWayMethodsLeaveTheOtherSideAlone() throws Exception {
        // Upload-only sends u.txt up and leaves c.txt only in the cloud.
        SyncPair pair = addPair(SyncMethod.UPLOAD_ONLY);
        write(new File(local, "u.txt"), "U");
        write(new File(cloud, "R/c.txt"), "C");
        sync(pair);
        assertTrue(new File(cloud, "R/u.txt").exists());
        assertFalse(new File(local, "c.txt").exists());

        // v.txt is uploaded and then deleted locally.
        pair = addPair(SyncMethod.UPLOAD_THEN_DELETE);
        write(new File(local, "v.txt"), "V");
        sync(pair);
        assertEquals("V", read(new File(cloud, "R/v.txt")));
        assertFalse(new File(local, "v.txt").exists());

        // c.txt, left in the cloud by the upload-only run, is downloaded and then deleted from the
        // cloud.
        pair = addPair(SyncMethod.DOWNLOAD_THEN_DELETE);
        sync(pair);
        assertEquals("C", read(new File(local, "c.txt")));
        assertFalse(new File(cloud, "R/c.txt").exists());
    }

    @Test
    public void filtersKeepFilesOutOfTheSync() throws Exception {
        SyncPair pair = addPair(SyncMethod.TWO_WAY);
        // The pair is stored again after the change, so code that reads the stored list sees
        // subfolders excluded.
        pair.setExcludeSubdirs(true);
        SyncPair.setSyncPairs(Collections.singletonList(pair));
        // With a global upload limit value of 3, the ten-byte big.txt stays out while the two-byte
        // ok.txt goes up, and *.tmp is excluded for every pair.
        AppGlobals.prefs().edit().putString("PREF_EXCLUDE_PATTERNS", "*.tmp")
                .putString("PREF_UPLOAD_MAX_FILE_SIZE", "3").apply();
        write(new File(local, "x.tmp"), "T");
        write(new File(local, ".hidden"), "H");
        write(new File(local, "sub/s.txt"), "S");
        write(new File(local, "big.txt"), "0123456789");
        write(new File(local, "ok.txt"), "ok");
        sync(pair);
        // listCloud skips names that start with a dot, so only visible names are compared, and
        // ok.txt must be the only one.
        assertEquals(Collections.singletonList("ok.txt"), listCloud());

        // In the second pass subfolders are allowed and only *.txt is included, so sub/s.txt goes
        // up and p.jpg does not.
        pair.setExcludeSubdirs(false);
        pair.setIncludeNamePatterns("*.txt");
        SyncPair.setSyncPairs(Collections.singletonList(pair));
        write(new File(local, "p.jpg"), "J");
        sync(pair);
        assertTrue(new File(cloud, "R/sub/s.txt").exists());
        assertFalse(new File(cloud, "R/p.jpg").exists());
    }

    /**
     * Assumes the R folder exists; list returns null otherwise.
     */
    private List<String> listCloud() {
        List<String> names = new ArrayList<>();
        for (String name : new File(cloud, "R").list()) {
            if (!name.startsWith("."))
                names.add(name);
        }
        return names;
    }

    @Test
    public void pairStoreUsesSyncFoldersKeyAndMigratesOldKeyOnce() {
        // A pair stored under the old key has no account id of its own.
        AppGlobals.prefs().edit().putString("PREF_SYNC_PAIRS",
                "[{\"localFolder\":\"/sdcard/Old\",\"remoteFolder\":\"/Old\",\"syncMethod\":0,\"enabled\":true}]").apply();
        // Reading the pairs moves them to the new key, gives them the default account and removes
        // the old key.
        List<SyncPair> pairs = SyncPair.getSyncPairs();
        assertEquals(1, pairs.size());
        assertEquals("/sdcard/Old", pairs.get(0).getLocalFolder());
        assertEquals(RemoteAccount.getDefaultAccount().getId(), pairs.get(0).getRemoteAccountId());
        assertFalse(AppGlobals.prefs().contains("PREF_SYNC_PAIRS"));

        addPair(SyncMethod.DOWNLOAD_MIRROR);
        // Storing a pair writes it under PREF_SYNC_FOLDERS, and the sync method survives a read
        // back.
        assertTrue(AppGlobals.prefs().getString(SyncPair.PREF_SYNC_FOLDERS, "").contains(local.getPath()));
        assertEquals(SyncMethod.DOWNLOAD_MIRROR, SyncPair.getSyncPairs().get(0).getSyncMethod());
    }

    @Test
    public void licenceAndTrialChecksStayInForce() throws Exception {
        // Without purchases, neither the licence nor this account type is available; after "pro"
        // both are.
        LicenseManager licenses = LicenseManager.getInstance();
        assertFalse(licenses.isLicensed());
        assertFalse(licenses.isAccountTypeAvailable("Dropbox"));
        SyncActivityConfig.setTestPurchases("pro");
        assertTrue(licenses.isLicensed());
        assertTrue(licenses.isAccountTypeAvailable("Dropbox"));
        SyncActivityConfig.setTestPurchases();

        // per-pair options need the premium licence
        SyncPair pair = addPair(SyncMethod.TWO_WAY);
        // The stored limit reads as 0 without the licence and as the stored 1 with it, so the
        // setter stores regardless and only the getter is gated.
        pair.setOverrideSyncOptions(true);
        pair.setUploadFileSizeLimitWifi(1);
        assertEquals(0, pair.getUploadFileSizeLimitWifi());
        SyncActivityConfig.setTestPurchases("pro");
        assertEquals(1, pair.getUploadFileSizeLimitWifi());
        SyncActivityConfig.setTestPurchases();

        // the free account type stays enabled
        SyncPair.disableSyncPairIfTrialExpired();
        assertTrue(SyncPair.getSyncPairs().get(0).isEnabled());
    }

    @Test
    public void installKeyCheckClearsPairsOnlyOnMismatch() throws Exception {
        // Both runs start with the last scan 19 hours back, so the only difference between them is
        // the value held in the meta table.
        long longAgo = System.currentTimeMillis() - 19 * 3600 * 1000L;
        SyncPair pair = addPair(SyncMethod.TWO_WAY);
        AppSettings.getInstance().setLastScanTime(longAgo);
        sync(pair);
        assertEquals(1, SyncPair.getSyncPairs().size());

        // Calling key first makes the database and its meta table exist before it is opened
        // directly below.
        SyncItemDb.key();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("syncitems.db").getPath(), null, 0);
        // Overwrites every meta value, so the stored key no longer matches.
        db.execSQL("UPDATE meta SET value = 'zzzzzz'");
        AppSettings.getInstance().setLastScanTime(longAgo);
        try {
            // The run may stop with InterruptedException once the pairs are cleared, and the test
            // accepts that.
            sync(pair);
        } catch (InterruptedException e) {
            // the run stops once the pairs are cleared
        }
        assertTrue(SyncPair.getSyncPairs().isEmpty());
    }
}
