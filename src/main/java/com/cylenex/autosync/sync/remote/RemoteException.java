package com.cylenex.autosync.sync.remote;

import java.io.IOException;

/**
 * A failure reported by the cloud drive. The cause is kept, so callers can tell a vanished file
 * (FileNotFoundException) from other errors.
 */
public class RemoteException extends IOException {
    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteException(Throwable cause) {
        super(cause);
    }
}
