/*
 * Stores, per folder pair, the last-synced state of each file in one SQLite file shared by all
 * pairs: local and remote folder, name, size, times, remote revision and hash. Each row is tagged
 * with its pair id. open gives a handle bound to one pair, and every lookup goes through findOne,
 * which adds the pair filter and returns the first matching row. save inserts or updates a record.
 * saveFolder, run after a folder was compared, drops the records whose file is gone on both sides,
 * and clearFolder drops whole subtrees. One static helper owns the connection for the current
 * application context.
 */
package com.cylenex.autosync.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cylenex.syncapp.AppInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tt.AppGlobals;
import tt.LocalFile;
import tt.PathKeys;
import tt.RemoteEntry;
import tt.SyncItem;

/**
 * The sync records of one folder pair (what each file looked like when it was last synced), kept
 * in SQLite. Folders are matched by PathKeys.key, so a record is found whatever the case of the
 * parent path given.
 */
public class SyncItemDb {
    private static final String DB_NAME = "syncitems.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_ITEMS = "items";
    private static final String TABLE_META = "meta";
    private static final String META_KEY = "key";

    /**
     * Shared by every handle; db() replaces it when the application context changes.
     */
    private static DbHelper helper;

    /**
     * Written into each saved row, and added as a filter to every lookup, to saveFolder and to
     * clearFolder.
     */
    private final long pairId;

    private SyncItemDb(long pairId) {
        this.pairId = pairId;
    }

    /**
     * Only the pair's id is kept here; the database itself is opened by db() on first use.
     */
    public static SyncItemDb open(SyncPair pair) {
        return new SyncItemDb(pair.getId());
    }

    /**
     * The install key stored when the database was created. It is made from AppInfo.installId, so
     * that key[0] == installId[2] and key[3] == installId[6].
     */
    public static String key() {
        try (Cursor c = db().query(TABLE_META, new String[]{"value"}, "name = ?",
                new String[]{META_KEY}, null, null, null)) {
            // Reads the single meta row named META_KEY; when that row is missing the result is an
            // empty string.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * Synchronized, so concurrent callers share one helper. getWritableDatabase opens the file
     * and, on the very first open, runs DbHelper.onCreate.
     */
    private static synchronized SQLiteDatabase db() {
        Context context = AppGlobals.getContext();
        // A new application context (a new process) gets its own database.
        if (helper == null || helper.context != context)
            helper = new DbHelper(context);
        return helper.getWritableDatabase();
    }

    /**
     * The folder's path without a trailing "/" (except for "/" itself).
     */
    private static String folderKey(String folder) {
        // For example, "/DCIM/" becomes "/DCIM" before keying while "/" stays "/", so a folder
        // given with or without its trailing slash finds the same rows.
        if (folder.length() > 1 && folder.endsWith("/"))
            folder = folder.substring(0, folder.length() - 1);
        return PathKeys.key(folder);
    }

    /**
     * Same as findByLocal: the argument is treated as a parent path and goes through folderKey.
     */
    public SyncItem findLocal(String parentKey, String name) {
        return findByLocal(parentKey, name);
    }

    public SyncItem findByLocal(String parentPath, String name) {
        // The folder is matched by key, but the name is compared exactly as stored, so a name
        // differing only in case is not found here.
        return findOne("local_folder_key = ? AND local_name = ?", folderKey(parentPath), name);
    }

    public SyncItem findRemote(String parentId, String name) {
        return findByRemote(parentId, name);
    }

    public SyncItem findByRemote(String parentPath, String name) {
        return findOne("remote_folder_key = ? AND remote_name = ?", folderKey(parentPath), name);
    }

    public SyncItem findByContentHash(String contentHash) {
        // COLLATE NOCASE lets a hash match whatever the case of its letters, so an upper-case
        // digest still finds a lower-case stored one.
        return findOne("remote_hash = ? COLLATE NOCASE", contentHash);
    }

    /**
     * Any record whose local file had this size.
     */
    public SyncItem findBySize(long size) {
        // With several matches, the limit of 1 in findOne returns whichever row SQLite yields
        // first.
        return findOne("local_size = ?", String.valueOf(size));
    }

    public void save(SyncItem item) {
        ContentValues values = new ContentValues();
        values.put("pair_id", pairId);
        values.put("local_folder", item.localFolder);
        // A null folder gets a null key instead of going through folderKey. SQL equality never
        // matches null, so the lookups and saveFolder skip such a row on that side.
        values.put("local_folder_key", item.localFolder == null ? null : folderKey(item.localFolder));
        values.put("local_name", item.localName);
        values.put("local_size", item.localSize);
        values.put("local_modified", item.localModified);
        values.put("remote_folder", item.remoteFolder);
        values.put("remote_folder_key", item.remoteFolder == null ? null : folderKey(item.remoteFolder));
        values.put("remote_name", item.remoteName);
        values.put("remote_size", item.remoteSize);
        values.put("remote_revision", item.remoteRevision);
        values.put("remote_hash", item.remoteContentHash);
        values.put("remote_modified", item.remoteModified);
        values.put("sync_time", item.syncTime);

        // A negative id marks a record not yet stored: insertOrThrow adds it and writes the new
        // row id back into the item, so saving it again updates that row instead of inserting a
        // copy.
        if (item.id < 0)
            item.id = db().insertOrThrow(TABLE_ITEMS, null, values);
        else
            db().update(TABLE_ITEMS, values, "_id = ?", new String[]{String.valueOf(item.id)});
    }

    public void delete(SyncItem item) {
        db().delete(TABLE_ITEMS, "_id = ?", new String[]{String.valueOf(item.id)});
    }

    /**
     * Removes the records of every folder below the given one (used when subfolders are not
     * synced).
     */
    public void clearFolder(String localPath) {
        String prefix = folderKey(localPath);
        // With "/" appended, a key matches only if it goes on past the folder with a separator, so
        // a sibling whose key merely extends the folder's last name is spared. The folder's own
        // records are kept as well, unless its key already ends in "/".
        if (!prefix.endsWith("/"))
            prefix += "/";
        // SQLite's substr is 1-based, so this compares the first prefix.length() characters of
        // each key with the prefix.
        db().delete(TABLE_ITEMS, "pair_id = ? AND substr(local_folder_key, 1, ?) = ?",
                new String[]{String.valueOf(pairId), String.valueOf(prefix.length()), prefix});
    }

    /**
     * Called once a folder was compared: removes the folder's records whose file is neither in the
     * local nor in the remote listing.
     */
    public void saveFolder(String localPath, String remotePath, List<LocalFile> localEntries, List<RemoteEntry> remoteEntries) {
        // Listed names go through PathKeys.key, as the stored names do below, so both sides are
        // compared in the same form.
        Set<String> localNames = new HashSet<>();
        for (LocalFile file : localEntries)
            localNames.add(PathKeys.key(file.name()));
        Set<String> remoteNames = new HashSet<>();
        for (RemoteEntry entry : remoteEntries)
            remoteNames.add(PathKeys.key(entry.name()));

        List<String> stale = new ArrayList<>();
        try (Cursor c = db().query(TABLE_ITEMS, new String[]{"_id", "local_name", "remote_name"},
                "pair_id = ? AND local_folder_key = ?", new String[]{String.valueOf(pairId), folderKey(localPath)},
                null, null, null)) {
            while (c.moveToNext()) {
                String localName = c.getString(1);
                String remoteName = c.getString(2);
                // A record is stale only when its file is absent from both listings, and a null
                // name counts as absent. A record with local and remote "a.jpg" survives if either
                // listing still has a.jpg; with both listings empty, every record of the folder
                // goes.
                if ((localName == null || !localNames.contains(PathKeys.key(localName))) &&
                        (remoteName == null || !remoteNames.contains(PathKeys.key(remoteName))))
                    stale.add(c.getString(0));
            }
        }

        // The cursor is closed before the deletes start. Running them in one transaction removes
        // every stale row, or none if a delete throws.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (String id : stale)
                db.delete(TABLE_ITEMS, "_id = ?", new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Prepends the pair id as the argument for the "pair_id = ? AND " prefix and asks for at most
     * one row; the result is null when nothing matches.
     */
    private SyncItem findOne(String selection, String... args) {
        String[] selectionArgs = new String[args.length + 1];
        selectionArgs[0] = String.valueOf(pairId);
        System.arraycopy(args, 0, selectionArgs, 1, args.length);

        try (Cursor c = db().query(TABLE_ITEMS, null, "pair_id = ? AND " + selection, selectionArgs,
                null, null, null, "1")) {
            if (!c.moveToFirst())
                return null;

            SyncItem item = new SyncItem();
            // Columns are looked up by name, so the table's column order does not matter here.
            item.id = c.getLong(c.getColumnIndexOrThrow("_id"));
            item.localFolder = c.getString(c.getColumnIndexOrThrow("local_folder"));
            item.localName = c.getString(c.getColumnIndexOrThrow("local_name"));
            item.localSize = c.getLong(c.getColumnIndexOrThrow("local_size"));
            item.localModified = c.getLong(c.getColumnIndexOrThrow("local_modified"));
            item.remoteFolder = c.getString(c.getColumnIndexOrThrow("remote_folder"));
            item.remoteName = c.getString(c.getColumnIndexOrThrow("remote_name"));
            item.remoteSize = c.getLong(c.getColumnIndexOrThrow("remote_size"));
            item.remoteRevision = c.getLong(c.getColumnIndexOrThrow("remote_revision"));
            item.remoteContentHash = c.getString(c.getColumnIndexOrThrow("remote_hash"));
            item.remoteModified = c.getLong(c.getColumnIndexOrThrow("remote_modified"));
            item.syncTime = c.getLong(c.getColumnIndexOrThrow("sync_time"));
            return item;
        }
    }

    /**
     * Keeps the context it was made for, so db() can tell when a new application context needs a
     * new helper.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        final Context context;

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file does not exist yet; an existing file keeps its tables as
            // they are.
            db.execSQL("CREATE TABLE " + TABLE_ITEMS + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "pair_id INTEGER NOT NULL, " +
                    "local_folder TEXT, local_folder_key TEXT, local_name TEXT, " +
                    "local_size INTEGER, local_modified INTEGER, " +
                    "remote_folder TEXT, remote_folder_key TEXT, remote_name TEXT, " +
                    "remote_size INTEGER, remote_revision INTEGER, remote_hash TEXT, remote_modified INTEGER, " +
                    "sync_time INTEGER)");
            // These indexes follow the column order of the findByLocal and findByRemote lookups,
            // pair id then folder key then name.
            db.execSQL("CREATE INDEX items_local ON " + TABLE_ITEMS + " (pair_id, local_folder_key, local_name)");
            db.execSQL("CREATE INDEX items_remote ON " + TABLE_ITEMS + " (pair_id, remote_folder_key, remote_name)");
            db.execSQL("CREATE TABLE " + TABLE_META + " (name TEXT PRIMARY KEY, value TEXT)");

            String installId = AppInfo.getInstance().installId;
            ContentValues values = new ContentValues();
            values.put("name", META_KEY);
            // A char plus a String concatenates rather than adds: the value is the install id's
            // character at index 2 followed by everything from index 4 on.
            values.put("value", installId.charAt(2) + installId.substring(4));
            db.insert(TABLE_META, null, values);
        }

        /**
         * Empty, so raising DB_VERSION would leave the tables of an existing file unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
