package com.cylenex.autosync.syncpairs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cylenex.autosync.sync.SyncProgress;
import com.cylenex.autosync.sync.SyncSettings;

import toothpick.MemberInjector;
import toothpick.Scope;

import tt.SystemInfo;

public final class SyncPairsFragment__MemberInjector implements MemberInjector<SyncPairsFragment> {
  @Override public void inject(SyncPairsFragment target, Scope scope) {
    target.context = scope.getInstance(Context.class);
    target.activity = scope.getInstance(Activity.class);
    target.prefs = scope.getInstance(SharedPreferences.class);
    target.systemInfo = scope.getInstance(SystemInfo.class);
    target.settings = scope.getInstance(SyncSettings.class);
    target.syncState = scope.getInstance(SyncProgress.class);
  }
}
