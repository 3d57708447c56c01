package com.cylenex.syncapp;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog the user can't dismiss with Back; it stays until the work it waits for is done.
 */
public class WaitDialog extends ProgressDialog {
    public WaitDialog(Context context) {
        super(context);
        setCancelable(false);
    }
}
