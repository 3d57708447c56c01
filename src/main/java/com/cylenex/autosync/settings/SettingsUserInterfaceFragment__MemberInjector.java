/*
 * Fills SettingsUserInterfaceFragment's context and activity fields from one Toothpick scope. It
 * first runs the SettingsBaseFragment injector so that inherited fields are filled before these
 * two.
 */
package com.cylenex.autosync.settings;

import android.app.Activity;
import android.content.Context;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SettingsUserInterfaceFragment__MemberInjector implements MemberInjector<SettingsUserInterfaceFragment> {
	private MemberInjector<SettingsBaseFragment> superMemberInjector = new SettingsBaseFragment__MemberInjector();

	@Override public void inject(SettingsUserInterfaceFragment target, Scope scope) {
		superMemberInjector.inject(target, scope);
		target.context = scope.getInstance(Context.class);
		target.activity = scope.getInstance(Activity.class);

	}
}
