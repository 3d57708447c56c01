/*
 * Stand-in for Google Play services' availability check: services always count as available,
 * so there is never an error dialog to show.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static final int SUCCESS = 0;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
