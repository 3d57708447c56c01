package com.cylenex.sync.app;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import com.cylenex.autosync.app.RequestPermissionsFragment;
import com.cylenex.drivesync.R;

/**
 * Asks once per process for the storage permissions a sync needs.
 */
public class SyncPermissionHelper {
    private static final int REQUEST_CODE = 102;
    private static boolean requested;

    public static void check(Activity activity) {
        if (!requested && !RequestPermissionsFragment.allPermissionsGranted()) {
            requested = true;
            ActivityCompat.requestPermissions(activity,
                    activity.getResources().getStringArray(R.array.permissionsNames), REQUEST_CODE);
        }
    }

    /**
     * True while the permissions asked for are not granted.
     */
    public static boolean isRequestPending(Activity activity) {
        return requested && !RequestPermissionsFragment.allPermissionsGranted();
    }
}
