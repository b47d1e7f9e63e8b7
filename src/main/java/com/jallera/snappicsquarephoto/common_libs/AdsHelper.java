package com.jallera.snappicsquarephoto.common_libs;

import android.content.Context;
import android.preference.PreferenceManager;

public class AdsHelper {
    public static boolean isPremium = false;

    // Ads are removed once the purchase is stored under "is_premium" or known in this run
    public static boolean isAdsRemoved(Context context) {
        return isPremium || PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("is_premium", false);
    }
}
