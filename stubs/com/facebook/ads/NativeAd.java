/*
 * Stand-in for the Facebook Audience Network SDK: a native ad. It never fills: loadAd answers
 * onError(NO_FILL) at once, so callers fall back to their other ad source.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        if (adListener != null)
            adListener.onError(this, AdError.NO_FILL);
    }
}
