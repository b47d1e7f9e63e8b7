/*
 * Starts the ads SDK with the app id from string resources and begins loading an interstitial into
 * the activity's field, skipping both when ads are removed.
 */
package com.jallera.snappicsquarephoto.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jallera.snappicsquarephoto.common_libs.AdsHelper;
import com.jallera.snappicsquarephoto.photoactivity.PhotoActivity;
import com.kj.photo.editing.lab.R;

public class AdsSdkInitializer {

    // Starts the ads SDK and loads the activity's interstitial, unless ads are removed
    public static void init(PhotoActivity activity) {
        if (AdsHelper.isAdsRemoved(activity)) {
            // Returning here leaves the activity's interstitialAd field untouched.
            return;
        }
        MobileAds.initialize(activity, activity.getString(R.string.admob_app_id));
        activity.interstitialAd = new InterstitialAd(activity);
        activity.interstitialAd.setAdUnitId(activity.getString(R.string.admob_interstitial_ad_id));
        // loadAd only starts the request; the ad is ready some time later.
        activity.interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
