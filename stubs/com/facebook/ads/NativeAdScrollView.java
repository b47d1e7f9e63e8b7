// Stand-in for Facebook Audience Network's NativeAdScrollView: a row of the manager's native ads,
// as high as the template type. The stand-in manager never loads ads, so the row stays empty.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class NativeAdScrollView extends LinearLayout {

    public NativeAdScrollView(Context context, NativeAdsManager manager, NativeAdView.Type type) {
        super(context);
        setMinimumHeight((int) (type.height * context.getResources().getDisplayMetrics().density));
    }
}
