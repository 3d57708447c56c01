package tt;

import java.io.File;

public class FolderUtils {
    /**
     * True for folders the app must not sync: the file system root and the app's own data folder.
     */
    public static boolean isUnsafePath(String path) {
        String dataDir = AppGlobals.getContext().getApplicationInfo().dataDir;
        String p = new File(path).getAbsolutePath();
        return p.equals("/") || p.equals(dataDir) || p.startsWith(dataDir + "/");
    }
}
