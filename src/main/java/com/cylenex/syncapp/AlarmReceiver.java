/*
 * Turns an alarm broadcast into a sync request. The instant-upload action maps to an
 * instant-upload sync, and any other action maps to a normal sync. A normal sync is dropped if the
 * last sync ended less than ten seconds ago.
 */
package com.cylenex.syncapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.sync.app.BaseSyncService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tt.AppLog;

public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
        SyncMode syncType;
        if ("com.cylenex.dropsync.INSTANT_UPLOAD".equals(intent.getAction())) {
            syncType = SyncMode.INSTANT_UPLOAD_SYNC;
        }
        else {
            syncType = SyncMode.NORMAL_SYNC;
        }
        if (syncType == SyncMode.NORMAL_SYNC) {
            // check for stamina bug on Sony devices
            AppLog.info("AlarmReceiver: check stamina bug");
            SyncState syncState = SyncState.getInstance();
            AppLog.info("AlarmReceiver: syncState.endTime = {}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(syncState.endTime)));
            // endTime is in epoch milliseconds. For example, a sync that ended 4000 ms ago gives
            // 4000 < 10000, so this alarm is ignored; one that ended 12000 ms ago goes ahead.
            if (System.currentTimeMillis() - syncState.endTime < 10000) {
                AppLog.error("AlarmReceiver: Autosync scheduled to run too soon after last sync. Sony stamina bug?");
                return;
            }
        }
        BaseSyncService.requestSync(context, syncType);
	}

}
