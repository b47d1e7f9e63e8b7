/*
 * Attaches the gallery fragment to an activity and wires its answer to CollageActivity.
 * addGalleryFragment reuses a fragment found under TAG_GALLERY, or adds a new one, and sets a
 * fresh listener in both cases. That listener starts CollageActivity with the chosen paths and
 * mode, may show an interstitial, and then removes the gallery.
 */
package com.jallera.snappicsquarephoto.collagelib;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.ads.InterstitialAd;
import com.jallera.snappicsquarephoto.gallery.GalleryFragment;
import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;

/** Opens the in-app gallery over a screen and sends its answer to CollageActivity. */
public class CollageHelper {
    /**
     * The fragment is added and later found under this tag, so addGalleryFragment and
     * getGalleryFragment depend on the same value.
     */
    private static final String TAG_GALLERY = "myFragmentTag";

    public static GalleryFragment addGalleryFragment(FragmentActivity activity, int containerId,
                                                     InterstitialAd interstitialAd, boolean showAds) {
        FragmentManager manager = activity.getSupportFragmentManager();
        GalleryFragment fragment = getGalleryFragment(activity);
        if (fragment == null) {
            fragment = new GalleryFragment();
            manager.beginTransaction().add(containerId, fragment, TAG_GALLERY).commitAllowingStateLoss();
        } else {
            manager.beginTransaction().show(fragment).commitAllowingStateLoss();
        }
        // The listener is set on every call, reuse included, because the fragment does not keep it
        // in its saved state and it captures this activity.
        fragment.setGalleryListener(createGalleryListener(activity, fragment, interstitialAd, showAds));
        return fragment;
    }

    public static GalleryFragment getGalleryFragment(FragmentActivity activity) {
        return (GalleryFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG_GALLERY);
    }

    public static GalleryFragment.GalleryListener createGalleryListener(final Activity activity,
            final GalleryFragment fragment, final InterstitialAd interstitialAd, final boolean showAds) {
        return new GalleryFragment.GalleryListener() {
            @Override
            public void onGalleryOkImageArray(String[] paths, int mode) {
                Intent intent = new Intent(activity, CollageActivity.class);
                intent.putExtra(CollageActivity.EXTRA_PATHS, paths);
                intent.putExtra(CollageActivity.EXTRA_MODE, mode);
                activity.startActivity(intent);
                // Skipped when the gallery already showed an ad on the way in, so the same trip
                // does not show a second one.
                if (showAds && !fragment.isAdShown()) {
                    ImageUtils.showInterstitial(interstitialAd, activity, ImageUtils.adPlacement, "COLLAGE");
                }
                // The gallery is removed after startActivity, so the calling screen, not the
                // gallery, is underneath when the user comes back from the collage.
                fragment.handleBack();
            }
        };
    }
}
