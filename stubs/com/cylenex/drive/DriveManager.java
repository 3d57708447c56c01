/*
 * Stand-in for the Google Drive server and its client library. Instead of talking to Drive it
 * really stores the files under a folder on this machine: the system property
 * "autosync.cloud.root", else <filesDir>/cloud. A remote path "/a/b" is the file <root>/a/b, and
 * the path is the entry's id. The content hash is the hex MD5 of the bytes, and the revision is
 * derived from it, so it changes exactly when the content changes. Uploads write a temporary file
 * and rename it over the target; trashed entries are moved into <root>/.trash, which listings
 * leave out. The account's quota is the size of the disk that holds the folder, and the used space
 * is the size of the files in it.
 */
package com.cylenex.drive;

import android.content.Context;

import com.cylenex.autosync.app.AccountEvents;
import com.cylenex.autosync.sync.remote.NonFatalRemoteException;
import com.cylenex.autosync.sync.remote.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tt.AppLog;
import tt.LocalFile;
import tt.ProgressCallback;
import tt.RemoteAccount;
import tt.RemoteEntry;
import tt.RemoteStorage;

public class DriveManager implements RemoteStorage {
    private static final String ROOT_PROPERTY = "autosync.cloud.root";
    private static final String TRASH_FOLDER = ".trash";

    private final Context context;
    private final DriveAccount account;

    public DriveManager(Context context, DriveAccount account) {
        this.context = context;
        this.account = account;
    }

    @Override
    public RemoteAccount account() {
        return account;
    }

    @Override
    public RemoteAccount root() {
        return account;
    }

    @Override
    public List<RemoteEntry> listEntries(String path, boolean foldersOnly) {
        String folder = normalize(path);
        List<RemoteEntry> entries = new ArrayList<>();
        File[] children = file(folder).listFiles();
        if (children == null)
            return entries;

        for (File child : children) {
            if (folder.equals("/") && child.getName().equals(TRASH_FOLDER))
                continue;
            if (foldersOnly && !child.isDirectory())
                continue;
            entries.add(entry(childPath(folder, child.getName()), child));
        }
        return entries;
    }

    @Override
    public RemoteEntry fileEntry(String path) {
        String remotePath = normalize(path);
        File file = file(remotePath);
        return file.isFile() ? entry(remotePath, file) : null;
    }

    @Override
    public RemoteEntry folderEntry(String path) {
        String remotePath = normalize(path);
        File file = file(remotePath);
        return file.isDirectory() ? entry(remotePath, file) : null;
    }

    @Override
    public RemoteEntry createFolder(String path) throws RemoteException {
        String remotePath = normalize(path);
        File folder = file(remotePath);
        if (!folder.mkdirs() && !folder.isDirectory())
            throw new RemoteException("Can't create folder " + remotePath);
        return entry(remotePath, folder);
    }

    @Override
    public RemoteEntry upload(RemoteEntry folder, LocalFile file, RemoteEntry hint, ProgressCallback callback) throws RemoteException {
        String remotePath = childPath(normalize(folder.path()), file.name());
        File target = file(remotePath);
        File tmp = null;
        try {
            tmp = File.createTempFile("upload", ".tmp", trashFolder());
            copy(new FileInputStream(file.path()), new FileOutputStream(tmp), callback);
            if (!tmp.setLastModified(file.lastModified()))
                AppLog.warn("Can't set the time of {}", remotePath);
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            if (tmp != null && !tmp.delete())
                AppLog.warn("Can't delete {}", tmp);
            throw new RemoteException("Upload failed: " + remotePath, e);
        }
        AppLog.debug("Stored {} in the local cloud", remotePath);
        return entry(remotePath, target);
    }

    @Override
    public RemoteEntry download(RemoteEntry entry, File target, ProgressCallback callback) throws RemoteException {
        File source = file(normalize(entry.path()));
        if (!source.isFile())
            throw new RemoteException("Not found: " + entry.path(), new FileNotFoundException(entry.path()));
        try {
            copy(new FileInputStream(source), new FileOutputStream(target), callback);
        } catch (IOException e) {
            throw new RemoteException("Download failed: " + entry.path(), e);
        }
        return entry;
    }

    @Override
    public void delete(String path) throws RemoteException {
        File file = file(normalize(path));
        if (!deleteRecursive(file))
            throw new NonFatalRemoteException("Can't delete " + path);
    }

    @Override
    public void trash(String path) throws RemoteException {
        File file = file(normalize(path));
        try {
            File target = new File(trashFolder(), System.currentTimeMillis() + "-" + file.getName());
            Files.move(file.toPath(), target.toPath());
        } catch (IOException e) {
            throw new NonFatalRemoteException(e);
        }
    }

    @Override
    public String contentHash(LocalFile file) {
        return md5(new File(file.path()));
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean shouldFetchAccountInfo() {
        return true;
    }

    @Override
    public AccountInfoFetcher getAccountInfoFetcher() {
        return new AccountInfoFetcher() {
            @Override
            public void fetch(RemoteStorage storage) {
                File root = rootFolder();
                account.setAccountInfo(account.getEmail(), root.getTotalSpace(), usedSpace(root));
                EventBus.getDefault().post(new AccountEvents.RemoteAccountUpdatedEvent(account));
            }
        };
    }

    private static long usedSpace(File file) {
        File[] children = file.listFiles();
        if (children == null)
            return file.length();
        long size = 0;
        for (File child : children)
            size += usedSpace(child);
        return size;
    }

    private File rootFolder() {
        String root = System.getProperty(ROOT_PROPERTY);
        return root != null ? new File(root) : new File(context.getFilesDir(), "cloud");
    }

    private File trashFolder() throws IOException {
        File trash = new File(rootFolder(), TRASH_FOLDER);
        if (!trash.mkdirs() && !trash.isDirectory())
            throw new IOException("Can't create " + trash);
        return trash;
    }

    private File file(String remotePath) {
        return new File(rootFolder(), remotePath);
    }

    /**
     * "/"-separated with a leading "/" and no trailing "/", e.g. "R/" gives "/R" and "" gives "/".
     */
    private static String normalize(String path) {
        if (!path.startsWith("/"))
            path = "/" + path;
        while (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    private static String childPath(String folder, String name) {
        return folder.equals("/") ? "/" + name : folder + "/" + name;
    }

    private static DriveEntry entry(String remotePath, File file) {
        if (file.isDirectory())
            return new DriveEntry(remotePath, true, 0, null, file.lastModified(), 0);

        String hash = md5(file);
        long revision = hash == null ? 0 : Long.parseLong(hash.substring(0, 15), 16);
        return new DriveEntry(remotePath, false, file.length(), hash, file.lastModified(), revision);
    }

    private static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursive(child);
        }
        return file.delete();
    }

    private static void copy(InputStream in, OutputStream out, ProgressCallback callback) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                total += count;
                callback.onProgress(total);
            }
        }
    }

    /**
     * The hex MD5 of the file's bytes, or null when it can't be read.
     */
    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1)
                digest.update(buffer, 0, count);

            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            AppLog.warn("Can't hash {}", file, e);
            return null;
        }
    }
}
