package com.cylenex.autosync.sync;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells subscribers that the stored sync pairs changed.
 */
public class SyncPairNotifier {
    public static void notifyChanged() {
        EventBus.getDefault().post(new SyncPairsChangedEvent());
    }

    public static class SyncPairsChangedEvent {
    }
}
