/*
 * Records where one file sat on each side, with its size, time and revision, as they stood at the
 * last sync, so that a later run can tell which side has changed since. changedLocally and
 * changedRemotely compare a current LocalFile or RemoteEntry with the stored values. setLocalFile
 * and setRemoteEntry, or their update aliases, overwrite those values after a transfer, and
 * setSyncTime stamps the time. The public fields and the accessors expose the same state.
 */
package tt;

/**
 * What was last synced for one file: its local and remote state at that time. Stored by
 * SyncItemDb.
 */
public class SyncItem {
    /**
     * Starts at -1 until an id is set.
     */
    public long id = -1;
    public String localFolder;
    public String localName;
    public long localSize;
    public long localModified;
    public String remoteFolder;
    public String remoteName;
    public long remoteSize;
    public long remoteRevision;
    public String remoteContentHash;
    public long remoteModified;
    public long syncTime;

    public boolean changedLocally(LocalFile file) {
        // A change in size or in modification time alone counts. Content is never read, so a file
        // touched but left byte-for-byte the same still reads as changed.
        return file.size() != localSize || file.lastModified() != localModified;
    }

    /**
     * A different revision or size, or a different hash where both hashes are known.
     */
    public boolean changedRemotely(RemoteEntry entry) {
        if (entry.revision() != remoteRevision || entry.size() != remoteSize)
            return true;
        // A null hash on either side skips this test, and the answer then rests on revision and
        // size alone. Hashes compare without regard to case, so "AB12" and "ab12" match.
        return entry.contentHash() != null && remoteContentHash != null
                && !entry.contentHash().equalsIgnoreCase(remoteContentHash);
    }

    public void setLocalFile(LocalFile file) {
        localFolder = file.parentPath();
        localName = file.name();
        localSize = file.size();
        localModified = file.lastModified();
    }

    public void updateLocal(LocalFile file) {
        setLocalFile(file);
    }

    public void setRemoteEntry(RemoteEntry entry) {
        remoteFolder = entry.parentPath();
        remoteName = entry.name();
        remoteSize = entry.size();
        remoteRevision = entry.revision();
        remoteContentHash = entry.contentHash();
        remoteModified = entry.modifiedTime();
    }

    public void updateRemote(RemoteEntry entry) {
        setRemoteEntry(entry);
    }

    public long syncedAt() {
        return syncTime;
    }

    public void setSyncTime(long time) {
        syncTime = time;
    }

    public void setSyncedAt(long time) {
        setSyncTime(time);
    }

    public String remoteContentHash() {
        return remoteContentHash;
    }

    public void setRemoteContentHash(String hash) {
        remoteContentHash = hash;
    }

    public String localFolder() {
        return localFolder;
    }

    public String localName() {
        return localName;
    }

    public String remoteFolder() {
        return remoteFolder;
    }

    public String remoteName() {
        return remoteName;
    }
}
