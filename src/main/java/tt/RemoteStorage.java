package tt;

import com.cylenex.autosync.sync.remote.RemoteException;

import java.io.File;
import java.util.List;

/**
 * The client of one cloud account: listing, transfers and deletes by remote path.
 */
public interface RemoteStorage {
    /**
     * The default account's connection.
     */
    static RemoteStorage getInstance() {
        return RemoteAccount.getDefaultAccount().getConnection();
    }

    RemoteAccount account();

    /**
     * The account whose drive this client serves; its name() is the cloud name shown in messages.
     */
    RemoteAccount root();

    /**
     * The children of a folder. A folder that does not exist gives an empty list.
     */
    List<RemoteEntry> listEntries(String path, boolean foldersOnly) throws RemoteException;

    /**
     * Null when nothing, or a folder, is at that path.
     */
    RemoteEntry fileEntry(String path) throws RemoteException;

    /**
     * Null when nothing, or a file, is at that path.
     */
    RemoteEntry folderEntry(String path) throws RemoteException;

    /**
     * Creates the folder and any missing parents.
     */
    RemoteEntry createFolder(String path) throws RemoteException;

    /**
     * Stores the file as folder/name, replacing an existing file, and returns its new metadata.
     * The hint is a remote entry with the same content, or null.
     */
    RemoteEntry upload(RemoteEntry folder, LocalFile file, RemoteEntry hint, ProgressCallback callback) throws RemoteException;

    /**
     * Writes the file's content to target; non-null on success. A vanished file throws a
     * RemoteException caused by FileNotFoundException.
     */
    RemoteEntry download(RemoteEntry entry, File target, ProgressCallback callback) throws RemoteException;

    void delete(String path) throws RemoteException;

    void trash(String path) throws RemoteException;

    /**
     * The hash of a local file in the form RemoteEntry.contentHash() uses.
     */
    String contentHash(LocalFile file);

    default String localHash(LocalFile file) {
        return contentHash(file);
    }

    boolean isConnected();

    /**
     * True when the account's name and quota should be fetched again.
     */
    boolean shouldFetchAccountInfo();

    AccountInfoFetcher getAccountInfoFetcher();

    /**
     * Fetches the account's info into its RemoteAccount and posts
     * AccountEvents.RemoteAccountUpdatedEvent.
     */
    interface AccountInfoFetcher {
        void fetch(RemoteStorage storage) throws Exception;
    }
}
