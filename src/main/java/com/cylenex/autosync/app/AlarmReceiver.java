/*
 * Turns the INSTANT_UPLOAD and AUTOSYNC alarm actions into a SyncMode and hands it to
 * BaseSyncService.requestSync. Nothing happens while AppState reports the app not ready, or for
 * any other action; such alarms are dropped, not deferred. A normal sync is also skipped when the
 * previous sync recorded in SyncState ended less than ten seconds ago.
 */
package com.cylenex.autosync.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.sync.app.BaseSyncService;
import com.cylenex.util.AppState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tt.AppLog;

/**
 * Receives sync alarms and starts the matching sync once the app is initialized.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppState.isReady()) {
            SyncMode syncType;
            String action = intent.getAction();
            if ("com.cylenex.sync.INSTANT_UPLOAD".equals(action)) {
                syncType = SyncMode.INSTANT_UPLOAD_SYNC;
            }
            else if ("com.cylenex.sync.AUTOSYNC".equals(action)) {
                syncType = SyncMode.NORMAL_SYNC;
            }
            else {
                return;
            }

            // Workaround for Sony's Stamina bug - otherwise AutoSync is run too soon after last sync
           if (syncType == SyncMode.NORMAL_SYNC) {
               AppLog.info("AlarmReceiver: check stamina bug");
               SyncState syncScheduler = SyncState.getInstance();
               SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
               AppLog.info("AlarmReceiver: syncState.endTime = {}", sdf.format(new Date(syncScheduler.endTime)));
               // endTime is in epoch milliseconds. A sync that ended 5000 ms ago is skipped, and
               // one that ended 12000 ms ago goes ahead. Instant uploads bypass this check.
               if (System.currentTimeMillis() - syncScheduler.endTime < 10 * 1000L) {
                   AppLog.error("AlarmReceiver: Autosync scheduled to run too soon after last sync. Sony stamina bug?");
                   return;
               }
           }

           BaseSyncService.requestSync(context, syncType);
        }
    }
}
