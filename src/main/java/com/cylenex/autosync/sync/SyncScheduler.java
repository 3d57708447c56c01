package com.cylenex.autosync.sync;

public class SyncScheduler {
    public static void reschedule() {
    }
}
