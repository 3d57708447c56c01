/*
 * Handled the same way as the boot receiver: the action is logged but not checked, and the app's
 * onAppRestarted hook runs.
 */
package com.cylenex.autosync.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tt.AppGlobals;
import tt.AppLog;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.debug("MyPackageReplacedReceiver.onReceive: action={}", intent.getAction());
		AppGlobals.getApp().onAppRestarted();
	}
}
