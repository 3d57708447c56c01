/*
 * Stand-in for AdMob (Google Mobile Ads SDK): an ad request. No ad server is reached here.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
