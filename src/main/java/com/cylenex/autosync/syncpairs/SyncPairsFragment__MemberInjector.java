/*
 * Sets the six @Inject fields of SyncPairsFragment from a Toothpick scope, with one scope lookup
 * per field, by type.
 */
package com.cylenex.autosync.syncpairs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cylenex.autosync.sync.SyncState;
import com.cylenex.sync.AppSettings;
import com.cylenex.syncapp.AppInfo;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SyncPairsFragment__MemberInjector implements MemberInjector<SyncPairsFragment> {
  /**
   * Each field gets the instance the scope binds for its declared type. The assignments need the
   * fragment's fields to be non-private.
   */
  @Override public void inject(SyncPairsFragment target, Scope scope) {
    target.context = scope.getInstance(Context.class);
    target.activity = scope.getInstance(Activity.class);
    target.prefs = scope.getInstance(SharedPreferences.class);
    target.systemInfo = scope.getInstance(AppInfo.class);
    target.settings = scope.getInstance(AppSettings.class);
    target.syncState = scope.getInstance(SyncState.class);
  }
}
