package com.cylenex.sync;

import com.cylenex.autosync.sync.SyncMode;

/**
 * One request to the sync service: the kind of sync and the pair it is for (an id that names no
 * pair, e.g. -1, means all pairs).
 */
public class SyncRequest {
    private final SyncMode mode;
    private final int pairId;

    public SyncRequest(SyncMode mode, int pairId) {
        this.mode = mode;
        this.pairId = pairId;
    }

    public SyncMode getMode() {
        return mode;
    }

    public int getPairId() {
        return pairId;
    }
}
