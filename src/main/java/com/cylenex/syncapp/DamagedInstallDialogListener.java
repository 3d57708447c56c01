/*
 * Finishes the main activity whichever button of the damaged-installation dialog is pressed, since
 * the button argument is ignored.
 */
package com.cylenex.syncapp;

import android.content.DialogInterface;

/**
 * Closes the app after the damaged-installation notice.
 */
class DamagedInstallDialogListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    DamagedInstallDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
