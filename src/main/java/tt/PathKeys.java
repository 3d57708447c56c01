package tt;

import java.util.Locale;

/**
 * Case-insensitive keys for paths, so names that differ only in case map to the same entry.
 */
public class PathKeys {
    public static String key(String path) {
        return path.toLowerCase(Locale.ROOT);
    }
}
