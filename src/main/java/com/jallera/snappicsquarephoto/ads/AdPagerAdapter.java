/*
 * Builds a fixed list of page views once: each id's view is detached from its layout, because a
 * view can have only one parent, and the inflated promo page goes last. The pager then adds and
 * removes these same view objects as pages come and go, matching a page to its object by identity;
 * e.g. two ids give three pages with the promo at index 2.
 */
package com.jallera.snappicsquarephoto.ads;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.kj.photo.editing.lab.R;

import java.util.ArrayList;

// Pages: the activity's views with the given ids (taken out of their layout), then the house-ad page
public class AdPagerAdapter extends PagerAdapter {
    private final ArrayList<View> pages = new ArrayList<View>();

    public AdPagerAdapter(Activity activity, int[] ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            ((ViewGroup) view.getParent()).removeView(view);
            pages.add(view);
        }
        // promo_button_image calls the activity's myClickHandler (android:onClick)
        pages.add(activity.getLayoutInflater().inflate(R.layout.ad_pager_promo, null));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
