/*
 * Fills the fragment's systemInfo field with the AppInfo instance that the given Toothpick scope
 * supplies.
 */
package com.cylenex.autosync.synclog;

import com.cylenex.syncapp.AppInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SyncLogFragment__MemberInjector implements MemberInjector<SyncLogFragment> {
	@Override public void inject(SyncLogFragment target, Scope scope) {
		target.systemInfo = scope.getInstance(AppInfo.class);
	}
}
