package com.cylenex.autosync.sync;

import java.nio.file.FileSystems;
import java.nio.file.Paths;

/**
 * Glob matching of paths: "*" matches within one name, "**" across folders.
 */
public class PathMatcher {
    public static boolean matches(String glob, String path) {
        return FileSystems.getDefault().getPathMatcher("glob:" + glob).matches(Paths.get(path));
    }
}
