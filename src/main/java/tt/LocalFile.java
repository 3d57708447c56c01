package tt;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder on the device. Attributes are read from the file system on every call (no
 * cached stat), so a LocalFile made before a rename, download or setLastModified sees the new
 * state.
 */
public class LocalFile {
    private final File file;

    public LocalFile(String path) {
        this(new File(path));
    }

    public LocalFile(File file) {
        this.file = file;
    }

    public String path() {
        return file.getPath();
    }

    public String getPath() {
        return path();
    }

    public String name() {
        return file.getName();
    }

    public String getName() {
        return name();
    }

    /**
     * The last path component.
     */
    public String baseName() {
        return file.getName();
    }

    /**
     * The path relative to the primary external storage, or the full path for a file elsewhere.
     */
    public String getRelativePath() {
        String storageRoot = Environment.getExternalStorageDirectory().getPath() + "/";
        String path = path();
        return path.startsWith(storageRoot) ? path.substring(storageRoot.length()) : path;
    }

    public String displayPath() {
        return path();
    }

    public String parentPath() {
        return file.getParent();
    }

    public String getParentPath() {
        return parentPath();
    }

    public String parentKey() {
        return PathKeys.key(parentPath());
    }

    public LocalFile parentFile() {
        return new LocalFile(file.getParentFile());
    }

    public long size() {
        return file.length();
    }

    public long length() {
        return size();
    }

    public long getSize() {
        return size();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public boolean setLastModified(long time) {
        return file.setLastModified(time);
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isHidden() {
        return name().startsWith(".");
    }

    public boolean canRead() {
        return file.canRead();
    }

    /**
     * A readable regular file, so its content hash can be computed.
     */
    public boolean isHashable() {
        return file.isFile() && file.canRead();
    }

    public boolean isUploadable() {
        return file.isFile() && file.canRead();
    }

    /**
     * False for a path that does not exist, so a failed rename to this name is detected.
     */
    public boolean isValidName() {
        return file.exists();
    }

    public boolean delete() {
        return file.delete();
    }

    public boolean rename(String newPath) {
        return file.renameTo(new File(newPath));
    }

    public boolean mkdirs() {
        return file.mkdirs();
    }

    public LocalFile[] listFiles() {
        File[] files = file.listFiles();
        if (files == null)
            return null;

        LocalFile[] result = new LocalFile[files.length];
        for (int i = 0; i < files.length; i++)
            result[i] = new LocalFile(files[i]);
        return result;
    }

    /**
     * A folder the folder chooser shows: a directory that is not hidden.
     */
    public boolean isListable() {
        return file.isDirectory() && !isHidden();
    }

    /**
     * The children the filter accepts, or null when the folder can't be listed.
     */
    public LocalFile[] listChildren(Filter filter) {
        LocalFile[] children = listFiles();
        if (children == null)
            return null;

        List<LocalFile> result = new ArrayList<>();
        for (LocalFile child : children) {
            if (filter.accept(child))
                result.add(child);
        }
        return result.toArray(new LocalFile[0]);
    }

    /**
     * Nothing is cached (attributes are read live), so there is nothing to drop.
     */
    public static void resetCache() {
    }

    public OutputStream outputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public interface Filter {
        boolean accept(LocalFile file);
    }
}
