package com.jallera.snappicsquarephoto.ads;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

// The home screen's bottom pager (R.id.view_pager), declared in XML
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
