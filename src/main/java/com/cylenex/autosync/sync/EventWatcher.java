/*
 * Watches a folder and, recursively, every subfolder the filter accepts (all of them when the
 * filter is null), with one FileObserver per folder using the given mask. startWatching builds the
 * observers once, and each forwards its events to the abstract onEvent with the folder path joined
 * to the reported name. stopWatching stops and drops them all, so the tree can be built again. The
 * set of folders is fixed when watching starts, and folders made later get no observer.
 */
package com.cylenex.autosync.sync;

import android.os.FileObserver;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A FileObserver over a whole folder tree: one observer per folder, and every event is handed on
 * with its full path. Subfolders are watched when the filter accepts them.
 */
public abstract class EventWatcher {
    public static final int eventMask = FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE
            | FileObserver.DELETE | FileObserver.MOVED_FROM;

    private final String path;
    private final int mask;
    private final FileFilter subFolderFilter;
    private final List<FileObserver> observers = new ArrayList<>();

    public EventWatcher(String path, int mask, FileFilter subFolderFilter) {
        this.path = path;
        this.mask = mask;
        this.subFolderFilter = subFolderFilter;
    }

    public static String eventName(int event) {
        // Bits outside ALL_EVENTS are masked off first, so a flag sent alongside an event still
        // yields the event's name. A value holding two event bits matches no case and is shown in
        // hex, unmasked.
        switch (event & FileObserver.ALL_EVENTS) {
            case FileObserver.ACCESS: return "ACCESS";
            case FileObserver.MODIFY: return "MODIFY";
            case FileObserver.ATTRIB: return "ATTRIB";
            case FileObserver.CLOSE_WRITE: return "CLOSE_WRITE";
            case FileObserver.CLOSE_NOWRITE: return "CLOSE_NOWRITE";
            case FileObserver.OPEN: return "OPEN";
            case FileObserver.MOVED_FROM: return "MOVED_FROM";
            case FileObserver.MOVED_TO: return "MOVED_TO";
            case FileObserver.CREATE: return "CREATE";
            case FileObserver.DELETE: return "DELETE";
            case FileObserver.DELETE_SELF: return "DELETE_SELF";
            case FileObserver.MOVE_SELF: return "MOVE_SELF";
            default: return "0x" + Integer.toHexString(event);
        }
    }

    public synchronized void startWatching() {
        // A second call while watching does nothing, so the observers are never doubled.
        if (!observers.isEmpty())
            return;
        watchTree(new File(path));
    }

    @SuppressWarnings("deprecation")
    private void watchTree(File dir) {
        final String dirPath = dir.getPath();
        FileObserver observer = new FileObserver(dirPath, mask) {
            @Override
            public void onEvent(int event, String name) {
                // Some events carry no name; they are passed on with a null path.
                EventWatcher.this.onEvent(event, name == null ? null : dirPath + File.separator + name);
            }
        };
        observer.startWatching();
        observers.add(observer);

        // A null listing (unreadable, or not a folder) leaves only this folder's observer.
        File[] subdirs = dir.listFiles();
        if (subdirs == null)
            return;
        for (File subdir : subdirs) {
            if (subdir.isDirectory() && (subFolderFilter == null || subFolderFilter.accept(subdir)))
                watchTree(subdir);
        }
    }

    public synchronized void stopWatching() {
        for (FileObserver observer : observers)
            observer.stopWatching();
        observers.clear();
    }

    public abstract void onEvent(int event, String fullPath);
}
