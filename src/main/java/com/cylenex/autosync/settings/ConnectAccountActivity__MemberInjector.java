/*
 * Toothpick member injector for ConnectAccountActivity: it first runs the BaseActivity injector so
 * inherited fields are filled, then sets the activity's systemInfo field from the given scope.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.BaseActivity__MemberInjector;

import toothpick.MemberInjector;
import toothpick.Scope;

import com.cylenex.syncapp.AppInfo;

public final class ConnectAccountActivity__MemberInjector implements MemberInjector<ConnectAccountActivity> {
	private MemberInjector<BaseActivity> superMemberInjector = new BaseActivity__MemberInjector();

	@Override public void inject(ConnectAccountActivity target, Scope scope) {
		this.superMemberInjector.inject(target, scope);
		target.systemInfo = scope.getInstance(AppInfo.class);
	}
}
