package tt;

/**
 * Metadata of a file or folder on the cloud drive. The path is "/"-separated, absolute and has no
 * trailing "/"; the parent is identified by its path.
 */
public class RemoteEntry {
    protected final String path;
    protected final boolean folder;
    protected final long size;
    protected final String contentHash;
    protected final long modifiedTime;
    protected final long revision;

    public RemoteEntry(String path, boolean folder, long size, String contentHash, long modifiedTime, long revision) {
        this.path = path;
        this.folder = folder;
        this.size = size;
        this.contentHash = contentHash;
        this.modifiedTime = modifiedTime;
        this.revision = revision;
    }

    public String path() {
        return path;
    }

    public String getPath() {
        return path;
    }

    public String name() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getName() {
        return name();
    }

    /**
     * The parent folder's path ("/" for an entry at the top level).
     */
    public String parentPath() {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    public String parentId() {
        return parentPath();
    }

    public boolean isFolder() {
        return folder;
    }

    public long size() {
        return size;
    }

    public boolean isSizeExact() {
        return true;
    }

    public String contentHash() {
        return contentHash;
    }

    public long modifiedTime() {
        return modifiedTime;
    }

    public long lastModifiedMillis() {
        return modifiedTime;
    }

    public long revision() {
        return revision;
    }
}
