package com.cylenex.autosync.app;

import toothpick.MemberInjector;
import toothpick.Scope;

/**
 * BaseActivity has no injected fields; subclass injectors call this one first.
 */
public final class BaseActivity__MemberInjector implements MemberInjector<BaseActivity> {
    @Override public void inject(BaseActivity target, Scope scope) {
    }
}
