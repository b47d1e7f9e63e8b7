/*
 * Creates one interstitial ad when the app starts and loads it unless ads are removed, and builds
 * a Google Analytics tracker lazily on first request.
 */
package com.jallera.snappicsquarephoto.common_libs;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.kj.photo.editing.lab.R;

public class MyApplicationForGoogleAnalytics extends Application {
    private Tracker tracker;
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_ad_id));
        if (!AdsHelper.isAdsRemoved(this)) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }

    // Shows the interstitial if one has loaded, then loads the next one
    public void showInterstitialAd() {
        if (AdsHelper.isAdsRemoved(this)) {
            return;
        }
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            // Loading again right after show keeps an ad ready for the next call.
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
