package com.cylenex.autosync.sync.remote;

/**
 * Thrown from a transfer when the user stopped the sync.
 */
public class UserCancelException extends RemoteException {
    public UserCancelException() {
        super("Sync cancelled by user");
    }
}
