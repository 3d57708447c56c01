/*
 * Variant of the monitor service that marks itself as the Wi-Fi-name-access instance after the
 * base onStartCommand has cleared the flag, and cancels notification 213.
 */
package com.cylenex.autosync.sync;

import android.content.Intent;

import com.cylenex.autosync.app.NotificationHelper;

public class AutosyncMonitorServiceWithWifiNameAccess extends AutosyncMonitorService {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		withWifiNameAccess.set(true);
		NotificationHelper.cancel(213);
		return result;
	}
}
