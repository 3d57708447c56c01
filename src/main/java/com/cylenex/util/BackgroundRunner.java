package com.cylenex.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import common.app.util.Tasks;
import tt.AppLog;

/**
 * Runs tasks off the main thread, one after another. A task's exception is only logged.
 */
public class BackgroundRunner {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void execute(final Tasks.Task task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    AppLog.error("Background task failed", e);
                }
            }
        });
    }
}
