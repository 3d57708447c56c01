/*
 * Injects a ContactSupportActivity's fields from a Toothpick scope, handing the inherited
 * BaseActivity fields to that class's injector before setting systemInfo.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.BaseActivity__MemberInjector;

import toothpick.MemberInjector;
import toothpick.Scope;

import com.cylenex.syncapp.AppInfo;

public final class ContactSupportActivity__MemberInjector implements MemberInjector<ContactSupportActivity> {
  private MemberInjector<BaseActivity> superMemberInjector = new BaseActivity__MemberInjector();

  @Override
  public void inject(ContactSupportActivity target, Scope scope) {
    // Superclass fields are filled first and use the same scope as the subclass's own field.
    superMemberInjector.inject(target , scope);
    target.systemInfo = scope.getInstance(AppInfo.class);
  }
}
