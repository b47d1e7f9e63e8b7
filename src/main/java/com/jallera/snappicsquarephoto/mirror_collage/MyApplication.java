/*
 * Keeps a process-wide flag of whether ads were removed, read from AdsHelper once at application
 * start after the analytics base class has set itself up.
 */
package com.jallera.snappicsquarephoto.mirror_collage;

import com.jallera.snappicsquarephoto.common_libs.AdsHelper;
import com.jallera.snappicsquarephoto.common_libs.MyApplicationForGoogleAnalytics;

public class MyApplication extends MyApplicationForGoogleAnalytics {
    // Whether the ad-free purchase is stored, read at start
    public static boolean purchaseStatus = false;

    @Override
    public void onCreate() {
        super.onCreate();
        purchaseStatus = AdsHelper.isAdsRemoved(this);
    }
}
