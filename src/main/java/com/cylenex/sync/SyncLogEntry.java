/*
 * Holds one sync-log row and turns its raw fields into display text: a localized label picked from
 * the numeric type, the time as a timestamp, and the size through Utils.formatSize. The label
 * lookup uses the Context given at construction.
 */
package com.cylenex.sync;

import android.content.Context;

import com.cylenex.autosync.util.Utils;
import com.cylenex.drivesync.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the sync log as the history screen shows it. The type is the screen's kind of entry:
 * 20 error, 30 warning, 110 uploaded, 120 downloaded, 140/180 too large (local/remote), 150/190
 * excluded (local/remote), 160 ignored, 200/210 deleted (remote/local); other values are shown
 * plainly.
 */
public class SyncLogEntry {
    public long time;
    public int type;
    public String message;
    public String localPath;
    public String remotePath;
    public long size;

    private final Context context;

    public SyncLogEntry(Context context) {
        this.context = context;
    }

    public String getTypeLabel() {
        int label;
        // All five skip codes (too large or excluded, local or remote, and ignored) share one
        // label, so the history cannot tell them apart; any unlisted code, e.g. 100, gets the info
        // label.
        switch (type) {
            case 20:
                label = R.string.sync_history_type_error;
                break;
            case 30:
                label = R.string.sync_history_type_warning;
                break;
            case 110:
                label = R.string.sync_history_type_uploaded;
                break;
            case 120:
                label = R.string.sync_history_type_downloaded;
                break;
            case 140:
            case 150:
            case 160:
            case 180:
            case 190:
                label = R.string.sync_history_type_skipped;
                break;
            case 200:
                label = R.string.sync_history_type_deleted_remote;
                break;
            case 210:
                label = R.string.sync_history_type_deleted_local;
                break;
            default:
                label = R.string.sync_history_type_info;
                break;
        }
        return context.getString(label);
    }

    public String getTimeText() {
        // The time is read as epoch milliseconds and shown in the device's default time zone;
        // Locale.US keeps the digits ASCII, and a new formatter per call means none is shared.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    public String getSizeText() {
        return Utils.formatSize(size);
    }
}
