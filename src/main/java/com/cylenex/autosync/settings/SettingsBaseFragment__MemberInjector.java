/*
 * Sets a SettingsBaseFragment's prefs to the SharedPreferences instance of the given Toothpick
 * scope, for member injection.
 */
package com.cylenex.autosync.settings;

import android.content.SharedPreferences;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SettingsBaseFragment__MemberInjector implements MemberInjector<SettingsBaseFragment> {
	@Override public void inject(SettingsBaseFragment target, Scope scope) {
		target.prefs = scope.getInstance(SharedPreferences.class);
	}
}
