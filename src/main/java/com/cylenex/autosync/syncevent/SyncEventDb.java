/*
 * Keeps the sync log in a SQLite table that the log screen reads. Sync code adds rows through
 * addEvent, addAccountEvent or addError, which all go through insert; it stamps the current time
 * and posts a SyncLogAddedEvent. The screen reads the rows with getCursor and turns each one into
 * a SyncLogEntry with readEntry. The process shares one instance, which getInstance reopens when
 * the application context changes.
 */
package com.cylenex.autosync.syncevent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.cylenex.autosync.sync.SyncPair;
import com.cylenex.sync.AppSettings;
import com.cylenex.sync.SyncLogEntry;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import tt.AppGlobals;
import tt.RemoteAccount;

/**
 * The sync log: one row per event of a sync (file uploaded, downloaded, deleted, skipped, error),
 * kept in SQLite. Every new row is announced with a SyncLogAddedEvent.
 */
public class SyncEventDb {
    private static final String DB_NAME = "syncevents.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_EVENTS = "events";
    private static final int TYPE_ERROR = 102;
    /**
     * Files and folders skipped by the pair's settings: too large, excluded subfolder, Google
     * Docs document.
     */
    private static final String EXCLUSION_TYPES = "712, 713, 732, 733, 734";

    private static SyncEventDb instance;

    private final DbHelper helper;

    /**
     * Posted after a row was added or rows were purged.
     */
    public static class SyncLogAddedEvent {
    }

    private SyncEventDb(Context context) {
        helper = new DbHelper(context);
    }

    /**
     * The database is opened here on purpose, so a database that can't be opened throws
     * IOException to the caller now, not later on the first insert or query.
     */
    public static synchronized SyncEventDb getInstance() throws IOException {
        Context context = AppGlobals.getContext();
        // A new application context (a new process) gets its own database.
        if (instance == null || instance.helper.context != context) {
            SyncEventDb db = new SyncEventDb(context);
            try {
                db.helper.getWritableDatabase();
            } catch (SQLiteException e) {
                throw new IOException("Can't open the sync log", e);
            }
            instance = db;
        }
        return instance;
    }

    /**
     * The row keeps the pair's id and account id, so it can later be traced to its pair.
     */
    public void addEvent(SyncPair pair, int type, String localPath, String remotePath, long size, String message) {
        insert(type, pair.getId(), pair.getRemoteAccountId(), localPath, remotePath, size, message);
    }

    /**
     * Writes the same row as addEvent.
     */
    public void record(SyncPair pair, int type, String localPath, String remotePath, long size, String message) {
        addEvent(pair, type, localPath, remotePath, size, message);
    }

    /**
     * Rows with no pair get pair_id -1 and size -1. Their paths are null, so the log screen shows
     * no path line for them.
     */
    public void addAccountEvent(RemoteAccount account, int type, String message) {
        insert(type, -1, account.getId(), null, null, -1, message);
    }

    public void recordError(RemoteAccount account, int type, String message) {
        addAccountEvent(account, type, message);
    }

    /**
     * Writes type 102, which entryType turns into 20, the kind the log screen colours as an error.
     */
    public void addError(String message) {
        insert(TYPE_ERROR, -1, null, null, null, -1, message);
    }

    /**
     * All rows, newest first. Skipped files are left out while AppSettings hides file exclusions.
     */
    public Cursor getCursor() {
        // The excluded types go straight into the SQL because EXCLUSION_TYPES is a fixed constant
        // list.
        String selection = AppSettings.getInstance().isHideFileExclusions() ?
                "type NOT IN (" + EXCLUSION_TYPES + ")" : null;
        // A null column list returns every column, which readEntry needs. Sorting on _id after
        // time keeps rows from the same millisecond newest first, because AUTOINCREMENT ids only
        // grow.
        return helper.getReadableDatabase().query(TABLE_EVENTS, null, selection, null, null, null,
                "time DESC, _id DESC");
    }

    /**
     * Deletes rows older than maxAgeMs; -1 deletes all rows.
     */
    public void purge(long maxAgeMs) {
        if (maxAgeMs == -1)
            helper.getWritableDatabase().delete(TABLE_EVENTS, null, null);
        else
            helper.getWritableDatabase().delete(TABLE_EVENTS, "time < ?",
                    new String[]{String.valueOf(System.currentTimeMillis() - maxAgeMs)});
        // The event is also posted after a purge, so an open log screen reloads its rows.
        EventBus.getDefault().post(new SyncLogAddedEvent());
    }

    /**
     * The row the cursor is on, with its type turned into the history screen's kind of entry.
     */
    public static SyncLogEntry readEntry(Context context, Cursor cursor) {
        SyncLogEntry entry = new SyncLogEntry(context);
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column, so
        // the cursor must carry the full row, as getCursor's does.
        entry.time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
        entry.type = entryType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        entry.localPath = cursor.getString(cursor.getColumnIndexOrThrow("local_path"));
        entry.remotePath = cursor.getString(cursor.getColumnIndexOrThrow("remote_path"));
        entry.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
        entry.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
        return entry;
    }

    /**
     * Several stored types can share one kind: 102, 403 and 502 all become 20. Any type not listed
     * here passes through unchanged.
     */
    private static int entryType(int type) {
        switch (type) {
            case 102:
            case 403:
            case 502:
                return 20;
            case 101:
                return 30;
            case 401:
                return 110;
            case 501:
                return 120;
            case 712:
                return 140;
            case 713:
                return 150;
            case 734:
                return 160;
            case 732:
                return 180;
            case 733:
                return 190;
            case 601:
                return 200;
            case 602:
                return 210;
            default:
                return type;
        }
    }

    private void insert(int type, long pairId, String accountId, String localPath, String remotePath, long size, String message) {
        ContentValues values = new ContentValues();
        // The time is when the row is written, which is the value purge and getCursor sort and
        // filter on.
        values.put("time", System.currentTimeMillis());
        values.put("type", type);
        values.put("pair_id", pairId);
        values.put("account_id", accountId);
        values.put("local_path", localPath);
        values.put("remote_path", remotePath);
        values.put("size", size);
        values.put("message", message);
        helper.getWritableDatabase().insert(TABLE_EVENTS, null, values);
        EventBus.getDefault().post(new SyncLogAddedEvent());
    }

    private static class DbHelper extends SQLiteOpenHelper {
        /**
         * getInstance compares this context to tell whether the shared instance belongs to the
         * current process.
         */
        final Context context;

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "time INTEGER NOT NULL, type INTEGER NOT NULL, pair_id INTEGER, account_id TEXT, " +
                    "local_path TEXT, remote_path TEXT, size INTEGER, message TEXT)");
            // The index on time serves the time < ? delete in purge and the time ordering in
            // getCursor.
            db.execSQL("CREATE INDEX events_time ON " + TABLE_EVENTS + " (time)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
