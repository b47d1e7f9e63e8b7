// Stand-in for Google Mobile Ads' AdListener: ad events, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdImpression() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
