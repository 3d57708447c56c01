package com.cylenex.autosync.sync.remote;

/**
 * Thrown for a Google Docs document, which has no file content to download.
 */
public class SkipGoogleDocsRemoteException extends NonFatalRemoteException {
    public SkipGoogleDocsRemoteException(String message) {
        super(message);
    }
}
