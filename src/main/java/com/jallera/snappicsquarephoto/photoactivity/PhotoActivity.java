/*
 * Base activity that the app's photo screens extend. It builds the shared screen from ids that
 * subclasses supply: toolbar, a showcase image that rotates on each launch, and a Facebook banner
 * with an AdMob fallback. It also refreshes the sticker JSON at most hourly. Image flows (camera,
 * gallery chooser, editors, crop) start with startActivityForResult. onActivityResult fills
 * saveImageHelper's path fields and ends in the subclass's onImagePrepared. On API 23+ each opener
 * first checks storage permission, and onRequestPermissionsResult replays the opener from the
 * request code, so those codes carry meaning through their numeric ranges.
 */
package com.jallera.snappicsquarephoto.photoactivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kj.photo.editing.lab.R;
import com.jallera.cartoonartlib.neurallib.NeuralActivity;
import com.jallera.cartoonartlib.neurallib.NeuralFileUtils;
import com.jallera.snappicsquarephoto.ads.AdsSdkInitializer;
import com.jallera.snappicsquarephoto.api.ApiConfig;
import com.jallera.snappicsquarephoto.collagelib.CollageActivity;
import com.jallera.snappicsquarephoto.collagelib.CollageHelper;
import com.jallera.snappicsquarephoto.collagelib.Utility;
import com.jallera.snappicsquarephoto.common_libs.AdsHelper;
import com.jallera.snappicsquarephoto.common_libs.MyApplicationForGoogleAnalytics;
import com.jallera.snappicsquarephoto.gallery.GalleryFragment;
import com.jallera.snappicsquarephoto.imagesavelib.ImagePicker;
import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;
import com.jallera.snappicsquarephoto.imagesavelib.SaveImageActivity;
import com.jallera.snappicsquarephoto.mirror_collage.MyApplication;
import com.jallera.snappicsquarephoto.sbgallery.Gallery_Main;
import com.jallera.snappicsquarephoto.sticker.StickerDownloader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public abstract class PhotoActivity extends AppCompatActivity {
    private static final String TAG = PhotoActivity.class.getSimpleName();
    AdView mainAdView;
    public AdView bannerAdView;
    public LinearLayout showCaseContainer;
    public com.facebook.ads.AdView facebookBannerAd;

    public ImagePicker saveImageHelper;
    public InterstitialAd interstitialAd;
    /**
     * Request codes for startActivityForResult, also reused as permission request codes. On
     * permission grant, codes 100–199 replay openGallery and 50–99 replay openCamera; for example
     * requestFromGallery (55) falls in the camera range. Changing a value can move it into a
     * different replay path.
     */
    public final int requestEditImage = 109;
    public final int requestCropImage = 110;
    public final int requestPickImage = 101;
    public final int requestSticker = 105;
    public final int requestCollage = 106;
    public final int requestEffect = 107;
    public final int requestFrame = 108;
    public final int requestPhotoSelect = 103;
    public final int requestSaveImage = 111;
    public final int requestGalleryImage = 104;
    public final int requestDefault = 102;
    public final int requestMultiSelect = 45;
    public final int requestFromCamera = 51;
    public final int requestFromGallery = 55;
    public final int requestShare = 53;
    public final int requestSave = 52;
    public final int requestTextEdit = 59;
    public final int requestDrawEdit = 58;
    public final int requestFilter = 56;
    public final int requestBlur = 57;
    public final int requestSticker2 = 54;
    private Uri imageUri;
    /**
     * Aliases of this, set at construction; anonymous listeners and helpers below use them instead
     * of PhotoActivity.this.
     */
    public Activity activity = this;
    public Context context = this;

    public GalleryFragment galleryFragment;
    /**
     * Set by the first back press when the exit dialog is disabled; resetExitFlag clears it two
     * seconds later, so a second press must come within that window to finish.
     */
    boolean exitPressedOnce = false;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour: checkStickerUpdate downloads again once the cached
     * JSON is older than this.
     */
    int stickerUpdateIntervalMs = 1000 * 60 * 60;

    /**
     * Set in onActivityResult so the onStart that follows a returning child activity skips
     * initAdsSdk; onStart clears it again, so only that one start is skipped.
     */
    boolean skipRefresh = false;
    private FirebaseAnalytics analytics;
    private Handler handler;
    private final Runnable resetExitFlag = new Runnable() {
        @Override
        public void run() {
            exitPressedOnce = false;
        }
    };
    /**
     * Records which request produced the latest accepted result. It starts at requestDefault and
     * is updated only in onActivityResult branches that store a code.
     */
    public int lastRequestCode = requestDefault;
    /**
     * Passed to CollageHelper when a restored gallery fragment gets its listener; not changed
     * inside this class.
     */
    boolean galleryListenerEnabled = false;
    /**
     * Activity used for the storage permission check and request in checkStoragePermission.
     */
    Activity permissionActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.b.a.b_2.a(this);
        com.b.a.b_2.a(new com.b.a.b_2.b_3(1, 3));
        // Only a() does anything: it opens the store page for the lowercased package name; b() and
        // c() are empty.
        com.b.a.b_2.a(new com.b.a.b_2.a_2() {
            @Override
            public void a() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName().toLowerCase()));
                PhotoActivity.this.startActivity(intent);
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
            }

        });
        com.b.a.b_2.b(this);
        // isPurchased returns false here, so the stored premium flag is read only when a subclass
        // overrides it; the current AdsHelper.isPremium is the default when the preference is
        // missing.
        if (isPurchased()) {
            AdsHelper.isPremium = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("is_premium", AdsHelper.isPremium);
            Log.e(TAG, "is purchased ? " + AdsHelper.isPremium);
        }

        // The helper must exist before the incoming intent below is handed to it. Its callback
        // routes finished picks to handleImageSelected.
        initSaveImageHelper();
        if (handlesIncomingIntent()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            // Only on a fresh start (no saved state): a recreated activity would otherwise
            // reprocess the same EDIT or SEND intent. Other actions such as MAIN are ignored.
            if (savedInstanceState == null
                    && ("android.intent.action.EDIT".equals(action) || Intent.ACTION_SEND.equals(action))
                    && saveImageHelper != null) {
                saveImageHelper.handleIntent(intent);
            }
        }

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(getLayoutId());
        mainAdView = findViewById(R.id.colmir_main_ad_id);
        analytics = FirebaseAnalytics.getInstance(this);

        // The support toolbar is used only when the subclass allows it and the device runs API 13
        // or newer.
        boolean useToolbar = useSupportToolbar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
        if (useToolbar) {
            Toolbar myToolbar = findViewById(getToolbarId());
            if (myToolbar != null) {
                try {
                    // Probes for the support menu class; if it is missing, the toolbar is hidden
                    // instead of being installed as the action bar.
                    Class.forName("android.support.v7.view.menu.MenuBuilder");
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "addSupportActionBar " + e.toString());
                    useToolbar = false;
                }
                Log.e(TAG, "addSupportActionBar " + useToolbar);
                if (useToolbar) {
                    setSupportActionBar(myToolbar);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                } else {
                    myToolbar.setVisibility(View.GONE);
                }
            }
        }

        // Rotates the showcase image across launches. The stored counter grows by one per creation
        // and is reduced modulo the array length. For example, with 3 images and a stored 7, index
        // 1 is shown and 8 is saved. An empty array makes the modulo throw ArithmeticException.
        if (hasShowCase()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int prefIndex = sharedPreferences.getInt("colmir_show_case_index", 0);
            int showCaseIndex = prefIndex % getShowCaseImages().length;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("colmir_show_case_index", prefIndex + 1);
            // commit writes synchronously, so the incremented counter is persisted before the
            // image is shown.
            editor.commit();

            ImageView showCase = findViewById(getShowCaseImageId());
            showCase.setImageResource(getShowCaseImages()[showCaseIndex]);
        }

        // Subclass-provided banner view; onDestroy removes its children and destroys it.
        bannerAdView = findViewById(getBannerAdId());
        //ads
        showCaseContainer = findViewById(R.id.colmir_show_case_container);
        // Created in code and inserted at child index 2 of the showcase container. That container
        // must already hold at least two children, or addView throws IndexOutOfBoundsException.
        facebookBannerAd = new com.facebook.ads.AdView(this, getResources().getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
        showCaseContainer.addView(facebookBannerAd, 2);
        facebookBannerAd.setAdListener(new AdListener() {

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            // When the Facebook banner fails, the AdMob banner is loaded and shown instead. Each
            // AdMob event is logged to Firebase as "select_content", with a key naming the event.
            @Override
            public void onError(Ad ad, AdError adError) {
                mainAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    public void onAdClicked() {
                        super.onAdClicked();

                        Bundle bundle = new Bundle();
                        bundle.putString("onAdClicked", "onAdClicked - Home Banner");
                        analytics.logEvent("select_content", bundle);
                    }

                    public void onAdLoaded() {
                        super.onAdLoaded();

                        Bundle bundle = new Bundle();
                        bundle.putString("onAdLoaded", "onAdLoaded - Home Banner");
                        analytics.logEvent("select_content", bundle);
                    }

                    public void onAdOpened() {
                        super.onAdOpened();

                        Bundle bundle = new Bundle();
                        bundle.putString("onAdOpened", "onAdOpened - Home Banner");
                        analytics.logEvent("select_content", bundle);
                    }

                    public void onAdImpression() {
                        super.onAdImpression();

                        Bundle bundle = new Bundle();
                        bundle.putString("onAdImpression", "onAdImpression - Home Banner");
                        analytics.logEvent("select_content", bundle);
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                mainAdView.loadAd(adRequest);

                findViewById(R.id.colmir_main_ad_id).setVisibility(View.VISIBLE);
            }

            // A successful Facebook load hides the AdMob view, so only one banner is visible.
            @Override
            public void onAdLoaded(Ad ad) {
                findViewById(R.id.colmir_main_ad_id).setVisibility(View.GONE);
            }
        });
        facebookBannerAd.loadAd();

        // After recreation the gallery fragment is found by its tag, shown again, and given a new
        // listener bound to this activity instance.
        if (savedInstanceState != null) {
            //Restore the fragment's instance
            FragmentManager fragmentManager = getSupportFragmentManager();
            galleryFragment = (GalleryFragment) fragmentManager.findFragmentByTag("myFragmentTag");
            if (galleryFragment != null) {
                fragmentManager.beginTransaction().show(galleryFragment).commit();
                galleryFragment.setGalleryListener(CollageHelper.createGalleryListener(this, galleryFragment, interstitialAd, galleryListenerEnabled));
            }
        }

        // Runs on every creation; the file-age test inside keeps downloads to at most one per
        // hour.
        checkStickerUpdate();
    }

    abstract protected int getToolbarId();

    /**
     * Hook every image flow ends in, once saveImageHelper.selectedPath or croppedPath points at
     * the image to use.
     */
    abstract protected void onImagePrepared();

    abstract protected int getLayoutId();

    abstract protected int getBannerAdId();

    abstract protected boolean hasShowCase();

    abstract protected int getShowCaseImageId();

    /**
     * Drawable ids cycled by the showcase rotation in onCreate; must not be empty when hasShowCase
     * returns true.
     */
    abstract protected int[] getShowCaseImages();

    protected abstract int getGalleryContainerId();

    public abstract void myClickHandler(View v);

    /**
     * Only logs here; the action_pro menu item calls it, so subclasses override it to do the
     * actual upgrade.
     */
    public void launchPurchaseFlow() {
        Log.d(TAG, "FirstPack button clicked; launching purchase flow for upgrade.");
    }

    /**
     * Creates a new picker and wires its ready callback. onActivityResult calls this again if the
     * helper is missing.
     */
    public void initSaveImageHelper() {
        saveImageHelper = new ImagePicker(this);
        saveImageHelper.setImagePickerCallback(new ImagePicker.ImagePickerCallback() {
            @Override
            public void onImageReady() {
                PhotoActivity.this.handleImageSelected();
            }
        });
    }

    /**
     * Returning true makes onCreate load the stored "is_premium" flag into AdsHelper.
     */
    public boolean isPurchased() {
        return false;
    }

    public String getScreenName() {
        return "PHOTO_ACTIVITY";
    }

    public boolean useSupportToolbar() {
        return true;
    }

    /**
     * false shows the exit popup on back; true switches to the press-back-twice behaviour in
     * onBackPressed.
     */
    public boolean isExitDialogDisabled() {
        return false;
    }

    /**
     * The ads SDK is initialised on every start except the one right after an activity result.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!skipRefresh) {
            initAdsSdk();
        }
        skipRefresh = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases both banners and the picker before the superclass tears down the activity.
     */
    @Override
    public void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.removeAllViews();
            bannerAdView.destroy();
        }
        if (saveImageHelper != null)
            saveImageHelper.release();
        if (facebookBannerAd != null)
            facebookBannerAd.destroy();
        super.onDestroy();
    }

    /**
     * Subclasses return false to stop onCreate from handing EDIT or SEND intents to the picker.
     */
    public boolean handlesIncomingIntent() {
        return true;
    }

    public void initAdsSdk() {
        AdsSdkInitializer.init(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo, menu);
        return true;
    }

    /**
     * Share, rate and store actions consume the event. action_about starts AboutActivity and then
     * continues into default, so the superclass also sees the item and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_rate:
                rateApp();
                return true;

            case R.id.action_pro:
                Log.e(TAG, "onOptionsItemSelected: -------------" + MyApplication.purchaseStatus);
                launchPurchaseFlow();
                return true;
            case R.id.action_face:
                ImageUtils.shareToFacebook(this);
                return true;

            case R.id.action_twitter:
                ImageUtils.shareToTwitter(activity);
                return true;

            case R.id.action_inst:
                ImageUtils.shareToInstagram(this);
                return true;

            case R.id.action_share:
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // The app's label becomes the subject; the text body is the recommendation
                    // string followed by the store link for the lowercased package name. Any
                    // exception while building or starting the chooser is swallowed.
                    String shareBody = getApplicationInfo()
                            .loadLabel(getPackageManager()).toString();
                    intent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
                    String appRecommending = getString(R.string.photo_actvity_app_recommand);
                    intent.putExtra(Intent.EXTRA_TEXT, appRecommending
                            + "https://play.google.com/store/apps/details?id="
                            + getPackageName().toLowerCase(Locale.ENGLISH)
                            + " \n\n");
                    startActivity(Intent.createChooser(intent, getString(R.string.photo_activity_share_title)));
                } catch (Exception e) {
                }
                return true;
            case R.id.action_about: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Picks the Amazon store scheme when Utility.getAmazonMarket says so, otherwise the Play store
     * scheme. If no app handles the URI, the exception is ignored and nothing happens.
     */
    public void rateApp() {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        if (Utility.getAmazonMarket(context)) {
            rateIntent.setData(Uri.parse("amzn://apps/android?p="
                    + getPackageName().toLowerCase(Locale.ENGLISH)));
        } else {
            rateIntent.setData(Uri.parse("market://details?id="
                    + getPackageName().toLowerCase(Locale.ENGLISH)));
        }
        try {
            startActivity(rateIntent);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears the previous selection and suppresses the ads refresh in the onStart that follows
        // this return.
        saveImageHelper.selectedPath = null;
        skipRefresh = true;
        if (saveImageHelper == null)
            initSaveImageHelper();
        // This check stands apart from the else-if chain below; 101 matches none of its branches,
        // so only this block runs for it.
        if (requestCode == requestPickImage) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestPickImage;
                saveImageHelper.handleIntent(data);
            }
        }

        // Results carrying a data intent go to ImagePicker.handleIntent, which through the
        // callback set in initSaveImageHelper leads to handleImageSelected. A non-OK result leaves
        // lastRequestCode unchanged.
        if (requestCode == requestDefault) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestDefault;
                saveImageHelper.handleIntent(data);
            }
        } else if (requestCode == requestPhotoSelect) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestPhotoSelect;
                saveImageHelper.handleIntent(data);
            }
        } else if (requestCode == requestGalleryImage) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestGalleryImage;
                saveImageHelper.handleIntent(data);
            }
        } else if (requestCode == requestSticker) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestSticker;
                saveImageHelper.handleIntent(data);
            }
        } else if (requestCode == requestCollage) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestCollage;
                saveImageHelper.handleIntent(data);
            }
        } else if (requestCode == requestEffect) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestEffect;
                saveImageHelper.handleIntent(data);
            }
        } else if (requestCode == requestFrame) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestFrame;
                saveImageHelper.handleIntent(data);
            }
        } else if (requestCode == requestEditImage) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestEditImage;
                saveImageHelper.handleIntent(data);
            }
        } else if (requestCode == requestSaveImage) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestSaveImage;
                saveImageHelper.handleIntent(data);
            }
        } else if (requestCode == requestCropImage) {
            // requestCollage is recorded first, so a cancelled crop still records that code.
            // onImagePrepared runs for any result code unless no crop file can be found.
            lastRequestCode = requestCollage;
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestCropImage;
                String path = null;
                if (data != null) {
                    // Path lookup order: the "result_path" extra, then the fixed crop path if the
                    // extra is null or names a missing file. If the fixed path is missing too, the
                    // method returns without calling onImagePrepared.
                    path = data.getExtras().getString("result_path");
                }
                if (path == null)
                    path = getCropFilePath();
                if (!new File(path).exists()) {
                    path = getCropFilePath();
                    if (!new File(path).exists())
                        return;
                }
                saveImageHelper.croppedPath = path;
            }
            onImagePrepared();

        } else if (requestCode == requestFromCamera) {
            // The camera wrote to the fixed temp file passed as EXTRA_OUTPUT in openCamera.
            // onImagePrepared runs only when ImageSizeUtil can read a size from that file.
            // lastRequestCode is not updated here.
            if (resultCode == Activity.RESULT_OK) {
                Uri tempUri = getTempImageUri();
                saveImageHelper.selectedPath = tempUri.getPath();
                if (saveImageHelper.selectedPath != null) {
                    Point imageSize = ImageSizeUtil.getImageSize(new File(saveImageHelper.selectedPath),
                            Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (imageSize != null) {
                        onImagePrepared();
                    }
                }
            }
        } else if (requestCode == requestFilter) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestFilter;
                Uri tempUri = getTempImageUri();
                saveImageHelper.selectedPath = tempUri.getPath();
                if (saveImageHelper.selectedPath != null) {
                    Point imageSize = ImageSizeUtil.getImageSize(new File(saveImageHelper.selectedPath),
                            Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (imageSize != null) {
                        onImagePrepared();
                    }
                }
            }
        } else if (requestCode == requestFromGallery) {
            if (resultCode == Activity.RESULT_OK) {
                Uri tempUri = getTempImageUri();
                String path = tempUri.getPath();
                if (path != null) {
                    Intent intent = new Intent(PhotoActivity.this, CollageActivity.class);
                    intent.putExtra("selected_image_path", path);
                    startActivity(intent);
                }
            }
        } else if (requestCode == requestBlur) {
            if (resultCode == Activity.RESULT_OK) {
                // The blur result is recorded as requestGalleryImage, not requestBlur.
                lastRequestCode = requestGalleryImage;
                Uri tempUri = getTempImageUri();
                saveImageHelper.selectedPath = tempUri.getPath();
                if (saveImageHelper.selectedPath != null) {
                    Point imageSize = ImageSizeUtil.getImageSize(new File(saveImageHelper.selectedPath),
                            Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (imageSize != null) {
                        onImagePrepared();
                    }
                }
            }
        } else if (requestCode == requestSticker2) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestSticker2;
                Uri tempUri = getTempImageUri();
                saveImageHelper.selectedPath = tempUri.getPath();
                if (saveImageHelper.selectedPath != null) {
                    Point imageSize = ImageSizeUtil.getImageSize(new File(saveImageHelper.selectedPath),
                            Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (imageSize != null) {
                        onImagePrepared();
                    }
                }
            }
        } else if (requestCode == requestShare) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestShare;
                Uri tempUri = getTempImageUri();
                saveImageHelper.selectedPath = tempUri.getPath();
                if (saveImageHelper.selectedPath != null) {
                    Point imageSize = ImageSizeUtil.getImageSize(new File(saveImageHelper.selectedPath),
                            Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (imageSize != null) {
                        onImagePrepared();
                    }
                }
            }
        } else if (requestCode == requestSave) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestSave;
                Uri tempUri = getTempImageUri();
                saveImageHelper.selectedPath = tempUri.getPath();
                if (saveImageHelper.selectedPath != null) {
                    Point imageSize = ImageSizeUtil.getImageSize(new File(saveImageHelper.selectedPath),
                            Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (imageSize != null) {
                        onImagePrepared();
                    }
                }
            }
        } else if (requestCode == requestTextEdit) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestTextEdit;
                Uri tempUri = getTempImageUri();
                saveImageHelper.selectedPath = tempUri.getPath();
                if (saveImageHelper.selectedPath != null) {
                    Point imageSize = ImageSizeUtil.getImageSize(new File(saveImageHelper.selectedPath),
                            Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (imageSize != null) {
                        onImagePrepared();
                    }
                }
            }
        } else if (requestCode == requestDrawEdit) {
            if (resultCode == Activity.RESULT_OK) {
                lastRequestCode = requestDrawEdit;
                Uri tempUri = getTempImageUri();
                saveImageHelper.selectedPath = tempUri.getPath();
                if (saveImageHelper.selectedPath != null) {
                    Point imageSize = ImageSizeUtil.getImageSize(new File(saveImageHelper.selectedPath),
                            Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (imageSize != null) {
                        onImagePrepared();
                    }
                }
            }
        } else if (!AdsHelper.isAdsRemoved(this) && requestCode == requestMultiSelect) {
            ImageUtils.showInterstitial(interstitialAd, activity,
                    ImageUtils.shareFlag, getScreenName());
        } else if (requestCode == 20) {
            if (resultCode == Activity.RESULT_OK) {
                imageUri = data.getData();
                if (imageUri != null) {

                    String targetPath = Environment.getExternalStorageDirectory().toString();
                    File imageFile = new File(targetPath + "/" + getResources().getString(R.string.app_name) + "/");
                    imageFile.mkdirs();

                    String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String file = getResources().getString(R.string.app_name) + dateString + ".jpg";

                    File outputFile = new File(imageFile, file);
                    Intent imageEditorIntent = new AdobeImageIntent.Builder(this)
                            .setData(imageUri)
                            .withOutput(outputFile)
                            .build();

                    startActivityForResult(imageEditorIntent, 3001);
                } else {
                    Toast.makeText(this, "Select an image from the Gallery", Toast.LENGTH_LONG).show();

                }
            }
        } else if (requestCode == 3001) {
            if (data != null) {
                Uri uri = data.getParcelableExtra("extra-output-uri");
                if (uri != null) {
                    Toast.makeText(this, "Image Saved ! \n See In Gallery ", Toast.LENGTH_SHORT).show();
                    Intent imageEditorIntent = new Intent(this, SaveImageActivity.class);
                    imageEditorIntent.putExtra("imagePath1", uri.toString());
                    startActivity(imageEditorIntent);

                }

            }
        } else if (requestCode == 251) {
            if (resultCode == RESULT_OK) {
                imageUri = data.getData();
                if (imageUri != null) {
                    Bitmap bmp = null;
                    try {
                        bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (bmp != null) {
                        try {
                            File dir = NeuralFileUtils.getStorageDirectory(context, "/neural/");
                            String outputPath = dir.getAbsolutePath() + "/imgFile";
                            File resample_file = new File(outputPath);
                            nocropper.a_2.a(bmp, resample_file, 90);

                            Intent imageEditorIntent = new Intent(getApplicationContext(), NeuralActivity.class);
                            imageEditorIntent.putExtra("selectedImagePath", outputPath);
                            imageEditorIntent.putExtra("isSession", false);
                            imageEditorIntent.putExtra("MAX_SIZE", 1280);
                            imageEditorIntent.putExtra("check", 1);
                            startActivity(imageEditorIntent);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    Toast.makeText(this, "Select an image from the Gallery", Toast.LENGTH_LONG).show();

                }
            }
        }

    }

    /**
     * Callback target for ImagePicker: measures the selected file against the maximum dimension,
     * then either outcome calls onImagePrepared.
     */
    private void handleImageSelected() {
        Point imageSize = ImageSizeUtil.getImageSize(new File(saveImageHelper.selectedPath),
                Utility.maxSizeForDimension(context, 1, 1500.0F));
        if (imageSize != null && imageSize.x == -1) {
            onImagePrepared();
        } else {
            onImagePrepared();
        }
    }

    /**
     * One fixed file, pic.jpg, at the external storage root. Camera capture writes it and every
     * temp-file result branch reads it, so each capture overwrites the previous one.
     */
    private Uri getTempImageUri() {
        return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "pic.jpg"));
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onBackPressed() {
        // A visible gallery fragment takes the back press first, so the activity neither exits nor
        // shows the popup while it is open.
        GalleryFragment fragment = CollageHelper.getGalleryFragment(this);
        if (fragment != null && fragment.isVisible()) {
            fragment.handleBack();
            return;
        }

        if (isExitDialogDisabled()) {
            // Double-press exit. First press at 0 s sets the flag and shows a toast; a second
            // press at 1.5 s finishes. If the second press comes at 2.5 s, the flag was reset at 2
            // s and the toast shows again.
            if (exitPressedOnce) {
                finish();
            } else {
                exitPressedOnce = true;
                Toast.makeText(this, R.string.save_image_lib_press_back,
                        Toast.LENGTH_SHORT).show();
                handler = new Handler();
                handler.postDelayed(resetExitFlag, 2000);
            }
        } else {
            showExitPopup();
        }
    }

    /**
     * On API 23+ a missing permission aborts here. checkStoragePermission starts the request, and
     * a grant with a code in 50–99 calls this again with the same code. The capture output is the
     * temp file read by the result branches.
     */
    public void openCamera(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permission = checkStoragePermission(requestCode);
            Log.e(TAG, "permission = " + permission);
            if (!permission)
                return;
        }

        try {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempImageUri());

            startActivityForResult(captureIntent, requestCode);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.photo_activity_no_camera), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * External storage root + R.string.directory + R.string.crop_file_name, joined with no
     * separators, so the directory resource must supply its own slashes.
     */
    private String getCropFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + context.getResources().getString(R.string.directory)
                + getString(R.string.crop_file_name);
    }

    /**
     * Same permission gate as openCamera, but only codes in 100–199 are replayed on grant. The
     * application's interstitial is triggered before the chooser opens, and the pick returns to
     * onActivityResult under requestCode.
     */
    public void openGallery(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permission = checkStoragePermission(requestCode);
            Log.e(TAG, "permission = " + permission);
            if (!permission)
                return;
        }

        ((MyApplicationForGoogleAnalytics) getApplication())
                .showInterstitialAd();

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Always show the chooser (if there are multiple options available)
        try {

            startActivityForResult(
                    Intent.createChooser(intent, "Select Picture"),
                    requestCode);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(context,
                    getString(R.string.save_image_lib_no_gallery),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Like openGallery without the interstitial or the no-gallery toast.
     */
    public void openImageChooser(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permission = checkStoragePermission(requestCode);
            Log.e(TAG, "permission = " + permission);
            if (!permission)
                return;
        }
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select an Image"), requestCode);
    }

    /**
     * Fixed permission code 1113 lets onRequestPermissionsResult replay this method after a grant.
     */
    public void openGalleryMain() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permission = checkStoragePermission(1113);
            Log.e(TAG, "permission = " + permission);
            if (!permission)
                return;
        }

        startActivity(new Intent(this, Gallery_Main.class));
        ((MyApplicationForGoogleAnalytics) getApplication())
                .showInterstitialAd();
    }

    /**
     * Fixed permission code 1112 lets a grant replay this method. Each call inserts the share
     * banner drawable into MediaStore as a new image and shares that URI together with the
     * recommendation text and store link.
     */
    public void shareImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permission = checkStoragePermission(1112);
            Log.e(TAG, "permission = " + permission);
            if (!permission)
                return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        String shareBody = getString(R.string.recommand_message)
                + "\nhttps://play.google.com/store/apps/details?id="
                + getPackageName().toLowerCase() + " \n\n";

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.share_image_banner);

        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
                .parse(MediaStore.Images.Media.insertImage(
                        getContentResolver(), originalBitmap, null, null)));
        startActivity(Intent.createChooser(shareIntent, "Share Image using"));

    }

    public void showGalleryFragment(boolean pickFlag, boolean multiPickFlag,
                                    boolean isAdShown) {
        // The request code encodes both flags so the permission callback can rebuild them. 112
        // means neither flag, 114 pick only, 115 multi-pick only, 116 both. isAdShown is not
        // encoded, so a replay after a grant passes false.
        int requestCode = 112;
        if (pickFlag && multiPickFlag)
            requestCode = 116;
        if (!pickFlag && multiPickFlag)
            requestCode = 115;
        if (pickFlag && !multiPickFlag)
            requestCode = 114;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permission = checkStoragePermission(requestCode);
            Log.e(TAG, "permission = " + permission);
            if (!permission)
                return;
        }

        // Ads inside the fragment are enabled only while ads are not removed. The fragment is
        // configured after it is added.
        galleryFragment = CollageHelper.addGalleryFragment(this,
                getGalleryContainerId(), interstitialAd, !AdsHelper.isAdsRemoved(context));


        galleryFragment.setPickFlag(pickFlag);
        galleryFragment.setMultiPickFlag(multiPickFlag);
        galleryFragment.setAdShown(isAdShown);
        if (!multiPickFlag)
            galleryFragment.setMode(GalleryFragment.DEFAULT_MODE);
    }

    /**
     * Returns true only when write-storage is already granted. Otherwise it shows the rationale
     * dialog or asks the system directly, and returns false. Callers must stop and wait for
     * onRequestPermissionsResult, which uses the same code to resume.
     */
    public boolean checkStoragePermission(int requestCode) {
        boolean permission = true;
        if (ContextCompat.checkSelfPermission(permissionActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(permissionActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e(TAG, "shouldShowRequestPermissionRationale");
                showPermissionRationale(requestCode);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(permissionActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        return permission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        boolean pickFlag;
        boolean multiPickFlag;


        // A cancelled request delivers an empty grantResults array, so every branch checks the
        // length first and does nothing without a grant.
        switch (requestCode) {
            case 112:
            case 115:
            case 114:
            // Rebuilds the flags from the code; for example 116 gives pickFlag and multiPickFlag
            // both true, and 112 gives both false.
            case 116: {
                // If request is cancelled, the result arrays are empty.

                pickFlag = requestCode == 114 || requestCode == 116;
                multiPickFlag = requestCode == 115 || requestCode == 116;

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showGalleryFragment(pickFlag, multiPickFlag, false);

                }
                return;
            }

            case 1112:
            case 1113: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 1112) {
                        shareImage();
                    } else {
                        openGalleryMain();
                    }
                }
                return;
            }

            // Codes without an explicit case are routed by range: 100–199 reopens the gallery and
            // 50–99 reopens the camera. Anything else, such as 45, is dropped.
            default: {
                if (isGalleryPermissionRequest(requestCode)) {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        openGallery(requestCode);

                    }
                    return;
                } else if (isCameraPermissionRequest(requestCode)) {

                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        openCamera(requestCode);

                    }
                    return;
                }
            }
        }
    }

    /**
     * Lower bound inclusive, upper exclusive: 100 and 199 qualify, 200 does not.
     */
    boolean isGalleryPermissionRequest(int requestCode) {
        if (requestCode < 200 && requestCode >= 100)
            return true;
        return false;
    }

    /**
     * Lower bound inclusive, upper exclusive: 50 and 99 qualify, 100 does not.
     */
    boolean isCameraPermissionRequest(int requestCode) {
        if (requestCode < 100 && requestCode >= 50)
            return true;
        return false;
    }

    /**
     * Downloads when the cached sticker JSON is missing or older than stickerUpdateIntervalMs. For
     * example, a file modified 90 minutes ago is 5,400,000 ms old, which is more than 3,600,000,
     * so it downloads. Nothing happens when the file's parent is not an existing directory.
     */
    public void checkStickerUpdate() {

        if (context != null) {
            File file;
            String url = ApiConfig.BASE_URL + "sticker.json";
            String subDirectory = "/stickers/";
            file = StickerDownloader.getStickerFile(context, url, subDirectory);
            if (file != null && file.getParentFile().isDirectory()) {
                if (file.exists() == false) {
                    downloadStickers();
                } else if ((new Date()).getTime() - file.lastModified() > stickerUpdateIntervalMs) {
                    downloadStickers();
                } else {
                    Log.e(TAG, "json wont downloaded");
                }
            }
        }
    }

    /**
     * Uses the same URL and sub-directory as checkStickerUpdate so both refer to the same cached
     * file; the finish callback does nothing.
     */
    void downloadStickers() {
        String url = ApiConfig.BASE_URL + "sticker.json";
        String subDirectory = "/stickers/";
        StickerDownloader.downloadStickerJson(activity, url, subDirectory,
                new StickerDownloader.DownloadCallback() {

                    @Override
                    public void onDownloadFinished() {
                    }
                });
    }

    /**
     * The dialog cannot be cancelled and has only a positive button. Tapping it issues the
     * permission request with the original code, so the flow continues in
     * onRequestPermissionsResult.
     */
    public void showPermissionRationale(final int requestCode) {
        // Pop up rationale to the user
        boolean cancelable = false;
        int titleId = R.string.permission_education_title;
        int messageId = R.string.permission_education_message;
        new AlertDialog.Builder(context)
                .setCancelable(cancelable)

                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                ActivityCompat.requestPermissions(
                                        activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                            }
                        }
                ).show();
    }

    private class ShareAppAsync extends
            AsyncTask<Void, Void, Void> {
        PhotoActivity activity;

        protected void onPreExecute() {
            super.onPreExecute();

            activity.findViewById(R.id.llProgress).setVisibility(
                    View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String shareBody = activity.getString(R.string.recommand_message)
                    + "\nhttps://play.google.com/store/apps/details?id="
                    + activity.getPackageName().toLowerCase() + " \n\n";

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            Bitmap originalBitmap = BitmapFactory.decodeResource(
                    activity.getResources(),
                    R.drawable.share_image_banner);

            shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    Uri.parse(MediaStore.Images.Media.insertImage(
                            activity.getContentResolver(), originalBitmap,
                            null, null)));
            activity.startActivity(Intent.createChooser(shareIntent,
                    "Share Image using"));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.findViewById(R.id.llProgress).setVisibility(View.GONE);
        }
    }

    /**
     * Exit dialog built from more_app_pop_up. Cancel finishes the activity. Rate opens the store
     * page using the package name as-is (not lowercased as elsewhere), with a toast when no store
     * app can handle it.
     */
    private void showExitPopup() {
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.more_app_pop_up);
        dialog.findViewById(R.id.btnCancel)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        dialog.findViewById(R.id.btnRate)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id="
                                            + getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(PhotoActivity.this,
                                    "You don't have Google Play installed",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
        dialog.show();
    }

}
