// Stand-in for the ad service's full-screen ad (the ad library is not served here): no ad ever
// loads, so isLoaded() answers false and an ad-gated action runs at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Never reached while isLoaded() is false; there is nothing to show. */
    public void show() {
    }
}
