/*
 * Opens this app's details page in the system settings from an activity, so the user can change
 * its permissions there.
 */
package com.cylenex.autosync.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppUtils {
    /**
     * Opens the system's settings page of this app (permissions, storage).
     */
    public static void openAppSettings(Activity activity) {
        // The "package" URI names this app, so the details page of this package opens rather than
        // the general list.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // Starts the settings page in a task of its own instead of on top of the caller's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
