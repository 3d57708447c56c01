package com.cylenex.autosync.dirchooser;

import java.util.List;

/**
 * The listing of one folder, posted on the EventBus when it has been loaded. Null entries mean the
 * listing failed; error then tells why.
 */
public class DirectoryListEvent {
    public final String path;
    public final List<Object> entries;
    public final String error;

    public DirectoryListEvent(String path, List<Object> entries, String error) {
        this.path = path;
        this.entries = entries;
        this.error = error;
    }
}
