/*
 * Logs the broadcast action and calls the app's onAppRestarted hook, whatever the action is.
 */
package com.cylenex.autosync.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tt.AppGlobals;
import tt.AppLog;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.debug("BootCompletedReceiver.onReceive: action={}", intent.getAction());
		AppGlobals.getApp().onAppRestarted();
	}
}
