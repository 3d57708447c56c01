package com.cylenex.autosync.util;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a message at the bottom of the screen.
 */
public class SnackbarUtil {
    /**
     * A message id of 0 shows nothing. The duration is one of Snackbar.LENGTH_* (0 = long).
     */
    public static void show(View view, int messageResId, int duration) {
        if (messageResId == 0 || view == null)
            return;
        Snackbar.make(view, messageResId, duration).show();
    }
}
