/*
 * Creates SettingsBackupFragment for the Toothpick injector. createInstance builds a new fragment
 * with its no-argument constructor on each call. It then runs the member injector against the
 * scope, so injected fields are set before the fragment is returned. Every annotation query
 * answers false.
 */
package com.cylenex.autosync.settings;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class SettingsBackupFragment__Factory implements Factory<SettingsBackupFragment> {
	@Override public SettingsBackupFragment createInstance(Scope scope) {
		// getTargetScope returns its argument, so injection resolves from the caller's own scope.
		scope = getTargetScope(scope);
		SettingsBackupFragment settingsBackupFragment = new SettingsBackupFragment();
		MemberInjector<SettingsBackupFragment> memberInjector = new SettingsBackupFragment__MemberInjector();
		memberInjector.inject(settingsBackupFragment, scope);
		return settingsBackupFragment;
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
