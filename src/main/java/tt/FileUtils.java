package tt;

import android.os.Environment;

import com.cylenex.drivesync.R;

/**
 * How a local folder is shown in the pair editor.
 */
public class FileUtils {
    public static int getFolderIcon(String path) {
        return R.drawable.ic_folder;
    }

    /**
     * The path below the device storage ("/DCIM" for <storage>/DCIM); other paths as they are.
     */
    public static CharSequence getDisplayName(String path) {
        if (path == null)
            return "";
        String root = Environment.getExternalStorageDirectory().getPath();
        if (path.equals(root))
            return "/";
        if (path.startsWith(root + "/"))
            return path.substring(root.length());
        return path;
    }
}
