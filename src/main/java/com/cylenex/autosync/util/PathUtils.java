package com.cylenex.autosync.util;

public class PathUtils {
    /**
     * The path with one slash between its names and none at the end ("/" stays "/").
     */
    public static String normalize(String path) {
        String p = path.replaceAll("/+", "/");
        if (p.length() > 1 && p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p;
    }
}
