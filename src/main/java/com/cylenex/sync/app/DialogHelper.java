/*
 * Shows the confirmation before a manual sync and sends both buttons and a cancel through one
 * click listener.
 */
package com.cylenex.sync.app;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.drivesync.R;

public class DialogHelper {
    /**
     * Asks whether to sync now. The listener gets both buttons, and Back as "Cancel"; without one, "Sync" starts
     * a manual sync.
     */
    public static void confirmSync(final Activity activity, DialogInterface.OnClickListener listener) {
        if (listener == null) {
            // The default listener acts only on the positive button, so Cancel and Back just close
            // the dialog.
            listener = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    BaseSyncService.startSync(activity, SyncMode.MANUAL_SYNC);
            };
        }
        // The lambda below needs a final copy of the reassigned parameter; it turns a cancel such
        // as Back into a BUTTON_NEGATIVE click.
        final DialogInterface.OnClickListener buttons = listener;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_sync_now)
                .setMessage(R.string.message_confirm_sync)
                .setPositiveButton(R.string.label_sync, listener)
                .setNegativeButton(R.string.label_cancel, listener)
                .setOnCancelListener(dialog -> buttons.onClick(dialog, DialogInterface.BUTTON_NEGATIVE))
                .show();
    }
}
