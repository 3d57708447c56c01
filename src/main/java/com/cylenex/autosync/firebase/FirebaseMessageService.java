/*
 * Handles push messages and token changes from Firebase Cloud Messaging. A message's data payload
 * carries an "action" that either requests a manual sync or relaunches the services through
 * ServiceLauncher. A new registration token is stored and then refreshed through FcmTokenManager.
 */
package com.cylenex.autosync.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cylenex.autosync.app.FcmTokenManager;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.sync.ServiceLauncher;
import com.cylenex.sync.app.BaseSyncService;

import java.util.Map;

import tt.AppLog;

public class FirebaseMessageService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		AppLog.debug("FirebaseMessageService.onMessageReceived: {}", data);
		String action = data.get("action");
		// Messages without an action key are ignored, and any action other than "sync" or
		// "check_services" falls through both branches and does nothing.
		if (action == null) return;

		if (action.equals("sync")) {
			SyncState progress = SyncState.getInstance();
			// A sync is requested only when none is running or pending, so repeated pushes do not
			// queue extra syncs.
			if (!progress.isSyncRunning() && !progress.isSyncPending())
				BaseSyncService.requestSync(SyncMode.MANUAL_SYNC, 999);
		} else if (action.equals("check_services")) {
			ServiceLauncher.launchAll();
		}
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		AppLog.debug("FirebaseMessageService.onNewToken: {}", token);
		FcmTokenManager.setToken(token);
		FcmTokenManager.refresh();
	}
}
