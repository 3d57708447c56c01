package com.cylenex.autosync.sync.remote;

/**
 * A remote failure that affects one file or folder only; the sync goes on with the rest.
 */
public class NonFatalRemoteException extends RemoteException {
    public NonFatalRemoteException(String message) {
        super(message);
    }

    public NonFatalRemoteException(Throwable cause) {
        super(cause);
    }
}
