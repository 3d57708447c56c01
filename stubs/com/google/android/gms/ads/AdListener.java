/*
 * Stand-in for AdMob (Google Mobile Ads SDK): the callbacks of a banner or native ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
