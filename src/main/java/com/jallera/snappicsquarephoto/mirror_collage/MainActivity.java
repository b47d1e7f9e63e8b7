/*
 * Home screen that plugs its layout, toolbar, banner, gallery container and showcase resources
 * into the PhotoActivity base through overridden getters, and routes each button tap in
 * myClickHandler to a chooser, camera, gallery fragment or store page. On creation it starts an
 * asynchronous Retrofit request whose result fills a horizontal "more apps" list, attaches
 * AdPagerAdapters to two pagers, and sends an Analytics screen view. For the first three runs of
 * onCreate it also swipes the main pager forward and back. When the base class has prepared a
 * picked image, onImagePrepared reads lastRequestCode to choose between PipActivity and
 * MirrorActivity.
 */
package com.jallera.snappicsquarephoto.mirror_collage;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kj.photo.editing.lab.R;
import com.jallera.snappicsquarephoto.adapter.AppListAdapter;
import com.jallera.snappicsquarephoto.ads.AdPagerAdapter;
import com.jallera.snappicsquarephoto.ads.MyViewPager;
import com.jallera.snappicsquarephoto.collagelib.Utility;
import com.jallera.snappicsquarephoto.common_libs.MyApplicationForGoogleAnalytics;
import com.jallera.snappicsquarephoto.api.ApiServiceFactory;
import com.jallera.snappicsquarephoto.api.ApiConfig;
import com.jallera.snappicsquarephoto.api.AppApi;
import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;
import com.jallera.snappicsquarephoto.mirrorlib.MirrorActivity;
import com.jallera.snappicsquarephoto.models.AdListResponse;
import com.jallera.snappicsquarephoto.models.MyAd;
import com.jallera.snappicsquarephoto.photoactivity.PhotoActivity;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends PhotoActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    ViewPager viewPager;
    MyViewPager viewPagerBottom;

    MyApplicationForGoogleAnalytics app;
    RecyclerView moreAppsRecycler;
    private LinearLayoutManager layoutManager;
    AppApi apiService;
    Tracker tracker;
    AppListAdapter moreAppsAdapter;
    /**
     * Apps from the last successful response with this app's own package removed; null until a
     * response arrives.
     */
    private ArrayList<MyAd> ads;

    /**
     * Handed to the AdPagerAdapter of viewPagerBottom (R.id.view_pager).
     */
    int [] showCaseContainerIds = new int[]{
            R.id.colmir_show_case_container
    };

    /**
     * Handed to the AdPagerAdapter of viewPager (R.id.viewpager), the pager that the first-run
     * animation and colmir_pager_to_next move.
     */
    int [] bottomChildIds = new int[]{
            R.id.view_pager_bottom_child_0
    };

    /**
     * Returned by getShowCaseImages for the base class's showcase.
     */
    int [] showCaseDrawables = new int[]{
            R.drawable.show_0,
            R.drawable.show_1,
            R.drawable.show_2
    };



    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any view is inflated, lets the Calligraphy font substitution reach
        // every view this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplicationForGoogleAnalytics) getApplication();

        moreAppsRecycler = findViewById(R.id.rvMoreApps);

        // Horizontal and not reversed, so the list scrolls sideways with the first app on the
        // left.
        layoutManager
                = new LinearLayoutManager(MainActivity.this,
                LinearLayoutManager.HORIZONTAL,
                false);


        moreAppsRecycler.setLayoutManager(layoutManager);


       // Returns at once; the adapter is attached later in the callback, so until then the
       // RecyclerView has none.
       loadMoreApps();

        viewPagerBottom = findViewById(R.id.view_pager);
        viewPagerBottom.setAdapter(new AdPagerAdapter(this, showCaseContainerIds));

        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new AdPagerAdapter(this, bottomChildIds));

        tracker = ((MyApplicationForGoogleAnalytics) getApplication()).getDefaultTracker();
        Log.i(TAG, "Setting screen name: " + TAG);
        // The screen name sent is the app name string, not the TAG that was just logged.
        tracker.setScreenName(getResources().getString(R.string.app_name));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // On the first few launches, swipe the pager forth and back to show it can be swiped
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Starts at 0 when the key is missing. With stored values 0, 1 and 2 the animation plays
        // and the value becomes 1, 2 and 3; once it reads 3 the block is skipped for good.
        int viewPagerAnimCount = sp.getInt("viewPagerAnimCount", 0);
        if(viewPagerAnimCount < 3){
            // Both runnables are posted on the pager, so they run on the UI thread: page 1 at 2.5
            // s, then back to page 0 at 3.4 s, 0.9 s later.
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(1, true);
                }
            }, 2500);

            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(0, true);
                }
            }, 3400);
            viewPagerAnimCount++;
           SharedPreferences.Editor editor = sp.edit();
            editor.putInt("viewPagerAnimCount", viewPagerAnimCount);
            // commit writes synchronously, so the next onCreate reads the incremented count.
            editor.commit();

        }




    }

    public void loadMoreApps() {
        // A new service is built on every call; enqueue runs the request off the main thread, and
        // Retrofit on Android delivers the callbacks on the main thread, where touching the
        // RecyclerView is allowed.
        apiService = ApiServiceFactory.createService(AppApi.class, ApiConfig.BASE_URL);
        apiService.getAppData("app_data").enqueue(new Callback<AdListResponse>() {
            @Override
            public void onResponse(Call<AdListResponse> call, Response<AdListResponse> response) {
                // Non-success responses leave ads and the adapter untouched.
                if (response.isSuccessful()) {
                    // Got data.
                    ads = response.body().getAds();
                    // Leave this app out of its own list
                    for(int x = 0; x < ads.size(); x ++){
                        if(ads.get(x).getPackageName().equals(getPackageName())){
                            // Removing shifts later items left, so x-- makes the loop look at the
                            // same index again. For example, with [own, other, own] index 0 is
                            // removed and rechecked as "other", then the last "own" is removed
                            // too, so duplicates are all dropped.
                            ads.remove(x--);
                        }
                    }
                    // A fresh adapter is built for each response, replacing any earlier one.
                    moreAppsAdapter = new AppListAdapter(MainActivity.this, ads);
                    moreAppsRecycler.setAdapter(moreAppsAdapter);

                }
            }

            @Override
            public void onFailure(Call<AdListResponse> call, Throwable t) {
            }
        });
    }

    /**
     * These overrides supply resource ids and flags to the PhotoActivity base.
     */
    @Override
    protected int getToolbarId(){
        return R.id.my_awesome_toolbar;
    }


    @Override
    protected int getLayoutId(){
        return R.layout.activity_main;
    }


    @Override
    protected int getBannerAdId() {
        return R.id.colmir_main_ad_id;
    }

    @Override
    public boolean useSupportToolbar() {
        return true;
    }

    @Override
    protected void onImagePrepared() {
        // requestGalleryImage is the code openGallery uses for the Pip button. Every other code
        // goes to MirrorActivity.
        if(lastRequestCode == requestGalleryImage){

            // Both branches build the same intent with the same extras; only the target activity
            // differs. The path is the one saveImageHelper recorded for the picked image.
            int maxSize = Utility.maxSizeForDimension(context, 1, 1500);
            Intent intent = new Intent(getApplicationContext(), PipActivity.class);
            intent.putExtra("selectedImagePath", saveImageHelper.selectedPath);
            intent.putExtra("isSession", false);
            intent.putExtra("MAX_SIZE", maxSize);
            Utility.logFreeMemory(context);
            // Both targets use request code 45, so their results cannot be told apart by code.
            startActivityForResult(intent, 45);

        }else {

            int maxSize = Utility.maxSizeForDimension(context, 1, 1500);
            Intent intent = new Intent(getApplicationContext(), MirrorActivity.class);
            intent.putExtra("selectedImagePath", saveImageHelper.selectedPath);
            intent.putExtra("isSession", false);
            intent.putExtra("MAX_SIZE", maxSize);
            Utility.logFreeMemory(context);
            startActivityForResult(intent, 45);

        }
    }

    @Override
    protected int getGalleryContainerId() {
        return R.id.colmir_gallery_fragment_container;
    }

    @Override
    protected boolean hasShowCase() {
        return true;
    }

    @Override
    protected int getShowCaseImageId() {
        return R.id.colmir_show_case;
    }

    @Override
    protected int[] getShowCaseImages() {
        return showCaseDrawables;
    }


    @Override
    public void myClickHandler(View v) {
        // Ids that match no branch are ignored.
        int vId = v.getId();
        if (vId == R.id.lnrMirror) {
            app = (MyApplicationForGoogleAnalytics) getApplication();
            // The interstitial is requested before each picker or camera flow that shows one.
            app.showInterstitialAd();
            // The permission request does not wait for an answer: the chooser below starts right
            // away, whatever the user decides.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The result comes back under requestPhotoSelect, which onImagePrepared sends down its
            // MirrorActivity branch.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestPhotoSelect);
        } else if (vId == R.id.lnrCollage) {
            // Collage, scrapbook and shape differ only in the three flags passed to
            // showGalleryFragment.
            showGalleryFragment(false,false,false);
        } else if (vId == R.id.lnrScrapbook) {
            showGalleryFragment(false, true, false);
        } else if(vId == R.id.lntInstaShape){
            showGalleryFragment(true, false, true);

        } else if (vId == R.id.lnrDSLRCamera) {
            app = (MyApplicationForGoogleAnalytics) getApplication();
            app.showInterstitialAd();
            openImageChooser(20);
        } else if (vId == R.id.lnrMirrorCamera) {
            app = (MyApplicationForGoogleAnalytics) getApplication();
            app.showInterstitialAd();
            // Opens the camera with the requestFilter request code.
            openCamera(requestFilter);
        }else if (vId == R.id.lnrShapeCamera) {
            app = (MyApplicationForGoogleAnalytics) getApplication();
            app.showInterstitialAd();
            openImageChooser(251);
        } else if (vId == R.id.colmir_pager_to_next) {
            viewPager.setCurrentItem(1, true);
        } else if (vId == R.id.lnrPip) {
            app = (MyApplicationForGoogleAnalytics) getApplication();
            app.showInterstitialAd();
            // requestGalleryImage is the code that onImagePrepared sends to PipActivity.
            openGallery(requestGalleryImage);
        } else if (vId == R.id.promo_button_image) {
            ImageUtils.openAppPage("com.example.promo.app", this);
        } else if (vId == R.id.lnrGallery) {
            openGalleryMain();

        }else if (vId == R.id.lnrMoreApps) {
            try {
                // ActivityNotFoundException is raised when no installed app handles the VIEW
                // intent for this URL, and it is turned into a toast.
                Intent sendIntent = new Intent("android.intent.action.VIEW");
                sendIntent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                startActivity(sendIntent);
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }else if (vId == R.id.lnrRateUs) {
            try {
                Intent sendIntent = new Intent("android.intent.action.VIEW");
                // The market scheme opens this app's own store listing, keyed by its package name.
                sendIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(sendIntent);
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
            }
        }else if(vId == R.id.lnrShareApp){
            shareImage();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the storage permission request made in the lnrMirror branch; nothing
        // further happens whether it is granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }

                break;

        }
    }



}
