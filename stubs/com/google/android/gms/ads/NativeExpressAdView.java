/*
 * Stand-in for AdMob (Google Mobile Ads SDK): the native express ad view. Like AdView it never
 * fills.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
