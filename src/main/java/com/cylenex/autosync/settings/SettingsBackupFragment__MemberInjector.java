/*
 * Fills SettingsBackupFragment's injected activity field from a Toothpick scope. It runs the
 * SettingsBaseFragment injector first so that inherited fields are set as well.
 */
package com.cylenex.autosync.settings;

import android.app.Activity;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SettingsBackupFragment__MemberInjector implements MemberInjector<SettingsBackupFragment> {
	private MemberInjector<SettingsBaseFragment> superMemberInjector = new SettingsBaseFragment__MemberInjector();

	@Override public void inject(SettingsBackupFragment target, Scope scope) {
		superMemberInjector.inject(target, scope);
		target.activity = scope.getInstance(Activity.class);

	}
}
