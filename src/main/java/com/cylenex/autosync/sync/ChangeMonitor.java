package com.cylenex.autosync.sync;

import android.content.Context;
import android.content.Intent;

import tt.AppGlobals;

/**
 * Watches the local folders of the pairs for AutosyncMonitorService: it keeps LocalFsMonitor
 * running, which is otherwise only started by the battery receiver.
 */
public class ChangeMonitor {
    public void start() {
        LocalFsMonitor.ensureStarted();
    }

    public void stop() {
        Context ctx = AppGlobals.getContext();
        ctx.stopService(new Intent(ctx, LocalFsMonitor.class));
    }
}
