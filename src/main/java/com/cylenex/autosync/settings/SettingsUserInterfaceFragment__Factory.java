/*
 * Creates SettingsUserInterfaceFragment for the Toothpick injector. createInstance builds a new
 * fragment on each call and then runs the member injector against the given scope. The context and
 * activity fields are therefore set before it is returned. The scope is used unchanged, and every
 * annotation query answers false.
 */
package com.cylenex.autosync.settings;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class SettingsUserInterfaceFragment__Factory implements Factory<SettingsUserInterfaceFragment> {
	@Override public SettingsUserInterfaceFragment createInstance(Scope scope) {
		scope = getTargetScope(scope);
		SettingsUserInterfaceFragment settingsUserInterfaceFragment = new SettingsUserInterfaceFragment();
		MemberInjector<SettingsUserInterfaceFragment> memberInjector = new SettingsUserInterfaceFragment__MemberInjector();
		memberInjector.inject(settingsUserInterfaceFragment, scope);
		return settingsUserInterfaceFragment;
	}

	@Override public Scope getTargetScope(Scope scope) {
		return scope;
	}

	@Override public boolean hasProvidesReleasableAnnotation() {
		return false;
	}

	@Override public boolean hasProvidesSingletonAnnotation() {
		return false;
	}

	@Override public boolean hasReleasableAnnotation() {
		return false;
	}

	@Override public boolean hasScopeAnnotation() {
		return false;
	}

	@Override public boolean hasSingletonAnnotation() {
		return false;
	}
}
