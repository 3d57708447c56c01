/*
 * Stand-in for AdMob (Google Mobile Ads SDK): the callbacks of a banner or native ad. Both the
 * legacy onAdFailedToLoad(int) and the newer onAdFailedToLoad(LoadAdError) are declared; the
 * stand-in views call both.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
