package com.jallera.cartoonartlib.neurallib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.kj.photo.editing.lab.R;
import com.jallera.cartoonartlib.imageloader.FileKeyGenerator;
import com.jallera.cartoonartlib.imageloader.ImageLoader;
import com.jallera.cartoonartlib.progressviews.CircleProgressBar;
import com.jallera.snappicsquarephoto.common_libs.MyApplicationForGoogleAnalytics;
import com.jallera.snappicsquarephoto.common_libs.MyAsyncTask2;
import com.jallera.snappicsquarephoto.imagesavelib.SaveImageActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NeuralActivity extends AppCompatActivity {
    public static final String TAG = NeuralActivity.class.getSimpleName();
    final int requestCode = 39500;
    int pendingIndex = 0;
    Context activityContext = this;
    /**
     * Counts results in a row whose body would not decode as a bitmap; below 5 the request is
     * retried (code 406), at 5 the task gives up with 409, and a success, a 500 or a 409 resets it
     * to 0.
     */
    int retryCount = 0;
    /**
     * Starts true and is replaced in onCreate by the "addWatermark" preference; PreviewView.onDraw
     * reads it on every frame.
     */
    boolean showWatermark = true;
    MyApplicationForGoogleAnalytics application;
    Handler mainHandler = new Handler();
    /**
     * Stays -1 until the first style tap; a finished task only updates the screen when its own
     * index still equals this value, so results of earlier taps are dropped.
     */
    int selectedFilterIndex = -1;
    /**
     * Set on each style tap; the task subtracts it from the response time to decide how long to
     * hold the progress view.
     */
    long requestStartTime;
    long lastResponseTime;
    /**
     * In milliseconds; loadConfig sets it from the third config field in seconds, e.g.
     * "host,443,5" gives 5000, and falls back to 8000 when that field is missing.
     */
    int minDurationMs = 8000;
    /**
     * viewWidth and viewHeight are filled by PreviewView.onSizeChanged and used by onDraw to fit
     * the photo into the view.
     */
    float viewWidth;
    float viewHeight;
    boolean busy = false;
    TextView menuLabel;
    /**
     * Fills the box behind the watermark; its color comes from paletteCallback once a filtered
     * result exists.
     */
    Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint watermarkPaint = new Paint();
    /**
     * Picks the vibrant swatch, then the dark vibrant one, then 0xdd0000; that fallback has a zero
     * alpha byte, so the setAlpha call after setColor is what makes it visible, with alpha 0xea.
     */
    Palette.PaletteAsyncListener paletteCallback = new Palette.PaletteAsyncListener() {
        @Override
        public void onGenerated(Palette palette) {
            if (palette != null){
                overlayPaint.setColor(palette.getVibrantColor(palette.getDarkVibrantColor(0xdd0000)));
                overlayPaint.setAlpha(0xea);
                if(previewView != null){
                    previewView.invalidate();
                }
            }
        }
    };
    int admobButtonColor;
    int fanButtonColor;
    String analyzingMessage = "Analyzing photo style.";
    String drawingMessage = "Drawing outline..";
    String applyingMessage = "Applying color...";
    String paintingMessage = "Painting artwork";
    String currentStatus = analyzingMessage;
    /**
     * watermarkViewRect is in screen coordinates of the preview; watermarkBitmapRect is the same
     * corner box in pixel coordinates of canvasBitmap.
     */
    Rect watermarkViewRect = new Rect();
    Rect watermarkBitmapRect = new Rect();
    LinearLayout fbBannerContainer;
    int[] adContainerIds = new int[]{R.id.nativeAdContainerFAN, R.id.nativeAdContainer};
    int lastResultCode;
    /**
     * Resets the progress view to invisible and brings back the tool menu; cancelHideProgress
     * removes any pending post of it from mainHandler.
     */
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgressUi(false);
            neuralToolMenu.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Kept so updateProgressUi can reveal the save item; it is null until onCreateOptionsMenu has
     * run.
     */
    private Menu optionsMenu;
    AlertDialog alertDialog;
    private LinearLayout fanAdContainer;
    private NativeAdsManager fanNativeAd;
    private NativeAdScrollView fanAdView;
    AdView adView;
    SeekBar transparencySeekBar;
    private Handler handler;
    private Handler workerHandler;
    /**
     * Only the first request of the session uploads the photo; after it flips to false, taps send
     * the text "nopic" under the same sessionId path segment.
     */
    boolean firstFilter = true;

    /**
     * Builds a 20-character id by drawing each character from the 36 lowercase letters and digits
     * with SecureRandom; onCreate stores it as sessionId, the first path segment of every request
     * URL.
     */
    private String generateRandomId() {
        final String SYMBOLS = "abcdefghijklmnopqrstuvwxyz0123456789";
        char[] buf = SYMBOLS.toCharArray();
        StringBuilder result = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 20; i++) {
            result.append(buf[random.nextInt(buf.length)]);
        }
        return result.toString();
    }

    /**
     * Joins the directory from NeuralUtils with imageKey and the style name, e.g. key "k1" and
     * style "style61" end in "k1_style61.jpg"; the task reads this file before going to the
     * network and writes it after each result.
     */
    public String getCachedFilePath(String styleName) {
        String result = NeuralUtils.getDirectoryPath(activityContext, "/neural/");
        result += imageKey + "_" + styleName + ".jpg";
        return result;
    }

    // Returns true, after telling the user, when no filter has been applied yet
    boolean warnIfNoFilter() {
        boolean result = true;
        if (filteredBitmap != null) {
            result = false;
        } else {
            Toast toast = Toast.makeText(activityContext, "Please select a filter first!", Toast.LENGTH_LONG);
            // Centers the toast and halves its default offsets; the same pattern is used for every
            // toast in this activity.
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
        }
        return result;
    }

    /**
     * Builds a unique name under a folder named after the app on external storage, e.g.
     * "<storage>/<app name>/<app name> 1700000000000.jpg" from the current time in milliseconds.
     */
    String createOutputFilePath() {
        return Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name)
                + "/" + getString(R.string.app_name) + " " +
                String.valueOf(System.currentTimeMillis())
                + ".jpg";
    }

    /**
     * Maps each button to a SaveImageTask action code: 0 sends to any share target, 1 opens
     * SaveImageActivity, 2 and 3 send to one fixed app package each; the rate button opens the
     * store page and back goes through the save dialog.
     */
    public void myClickHandler(View view) {
        switch (view.getId()) {
            case R.id.share_instagram:
                saveAndShare(2);
                break;

            case R.id.share_others:
                saveAndShare(0);
                break;

            case R.id.share_face:
                saveAndShare(3);
                break;

            case R.id.share_save:
                saveAndShare(1);
                break;

            case R.id.share_rate:
                // Stays empty if the package lookup fails; openPlayStore only replaces null, so an
                // empty name is passed on as is.
                String packageName = "";
                try {
                    packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                openPlayStore(NeuralActivity.this, packageName);
                break;

            case R.id.neural_back:
                onBackPressed();
                break;

        }
    }

    /**
     * Copies the 0–255 progress into previewView.alpha, the paint alpha of the filtered layer, so
     * 0 shows only the original and 255 only the filtered image.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            previewView.alpha = progress;
            if (previewView != null) {
                previewView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    /**
     * Defaults until loadConfig runs: onCreate assigns a decoded host and the port stays 8080
     * unless the config line sets one.
     */
    String serverHost = "";
    int serverPort = 8080;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_neural, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.action_save_neural) {
            saveAndShare(1);
        } else {
            if (id == R.id.action_settings_neural1) {
                startActivity(new Intent(this, PreferenceActivity.class));
            }
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves previewView.canvasBitmap, the off-screen composite that onDraw last painted, not
     * filteredBitmap itself, and does nothing beyond a warning toast while no filter has been
     * applied.
     */
    void saveAndShare(int action) {
        if (!warnIfNoFilter()) {
            new SaveImageTask(previewView.canvasBitmap, createOutputFilePath(), action).execute();
        }
    }

    /**
     * Writes a bitmap to filePath as a JPEG, then acts on the action code: 0 share, 1 save screen,
     * 2 and 3 package-targeted share, 4 silent cache write, 5 save, toast and finish the activity.
     */
    private class SaveImageTask extends MyAsyncTask2<Object, Object, Object> {
        String logTag = "SaveImageTask";
        Bitmap bitmap;
        String filePath;
        int action;

        SaveImageTask(Bitmap b, String p, int a) {
            bitmap = b;
            filePath = p;
            action = a;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // A null bitmap writes nothing and returns null, so a failed style request leaves no
            // cache file behind.
            if (bitmap != null) {
                try {
                    Log.e(logTag, "doInBackground: " + filePath);
                    File imageFile = new File(filePath);
                    // Creates missing folders such as the app folder or the cache folder before
                    // the stream is opened.
                    imageFile.getParentFile().mkdirs();
                    OutputStream outStream = new FileOutputStream(imageFile);
                    Bitmap result = bitmap;
                    // For every action but the cache write, a bitmap exactly 720 wide is scaled to
                    // 960 by 960 whatever its height, e.g. 720x720 becomes 960x960; cache files
                    // keep the size the server returned.
                    if (action != 4) {
                        if (bitmap.getWidth() == 720) {
                            result = Bitmap.createScaledBitmap(bitmap, 960, 960, true);
                        }
                    }

                    try {
                        // compress reports failure by returning false, so that is turned into an
                        // IOException and ends up as the task result like any other write error.
                        if (!result.compress(Bitmap.CompressFormat.JPEG, 90, outStream)) {
                            throw new IOException("could not write " + filePath);
                        }
                        outStream.flush();
                    } finally {
                        outStream.close();
                    }
                } catch (Exception e) {
                    return e;
                }
            }
            return null;
        }

        @Override
        @SuppressLint("WrongConstant")
        protected void onPostExecute(Object o) {
            // A failed write (o is its exception) is told, except for the style cache (action 4)
            if (o != null && action != 4) {
                Toast toast = Toast.makeText(activityContext, getString(R.string.imagesave_save_error), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                return;
            }
            if (action != 4) {
                // Registers the new file with the media scanner so it shows up in the gallery;
                // cache files are skipped.
                new MediaScanListener(getApplicationContext(), new File(filePath), null);
            }
            // Action 0 offers the file to any app that accepts ACTION_SEND for JPEG; any exception
            // from startActivity is shown as a toast.
            if (action == 0)
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setType("image/jpeg");


                    if (filePath != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activityContext, getString(R.string.save_image_lib_no_email_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
            // SaveImageActivity receives the written file path under the "imagePath" key.
            if (action == 1) {
                Intent intent = new Intent(NeuralActivity.this, SaveImageActivity.class);
                intent.putExtra("imagePath", filePath);
                startActivity(intent);
            }
            // setPackage limits the send to one app; when it is not installed startActivity throws
            // and the catch shows the matching toast, and action 3 works the same way.
            if (action == 2) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activityContext, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
            }

            if (action == 3) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                    intent.setPackage("com.facebook.katana");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activityContext, getString(R.string.no_face_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                }
            }
            // Used by the back dialog: the photo is saved and the activity closes after the toast.
            if (action == 5) {
                Toast toast = Toast.makeText(activityContext, "Image saved in gallery!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                finish();
            }
        }
    }

    /**
     * Hidden while a request runs and shown again when it ends; hideProgressTask also reveals it.
     */
    View neuralToolMenu;
    Bitmap watermarkBitmap;
    /**
     * Latest server result for the selected style; null means no filter yet, which warnIfNoFilter
     * checks, and the previous bitmap is recycled when a new one replaces it.
     */
    Bitmap filteredBitmap;

    /**
     * Draws the photo fitted into the view with the filtered layer and watermark on top, and
     * paints the same layers at full pixel size into canvasBitmap, so a save captures what the
     * last onDraw produced.
     */
    public class PreviewView extends View {
        Rect dstRect = new Rect();
        Rect bitmapSrcRect = new Rect();
        Paint alphaPaint = new Paint();
        float alpha = 0xff;
        Rect watermarkSrcRect = new Rect();
        /**
         * A mutable copy of sourceBitmap made when the view is built, so sourceBitmap must already
         * be decoded; onCreate only builds the view when it is not null.
         */
        Bitmap canvasBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
        Canvas drawCanvas;

        public PreviewView(Context context) {
            super(context);
            if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                drawCanvas = new Canvas(canvasBitmap);
            }
        }

        Rect baseSrcRect = new Rect();

        @Override
        public void onDraw(Canvas canvas) {

            // The seek-bar value is stored as a float and truncated to an int alpha here.
            alphaPaint.setAlpha((int) alpha);

            // Creates the off-screen canvas lazily when the constructor could not.
            if (drawCanvas == null && canvasBitmap != null && !canvasBitmap.isRecycled()) {
                drawCanvas = new Canvas(canvasBitmap);
            }

            float viewRatio;
            int topPadding;
            int leftPadding;
            // Landscape or square photos fill the width and are centered vertically, e.g. an
            // 800x600 photo in a 1000x1000 view gives ratio 1.25, height 750, top padding 125 and
            // dstRect (0, 125, 1000, 875).
            if (sourceBitmap.getWidth() >= sourceBitmap.getHeight()) {
                dstRect.right = (int) viewWidth;
                viewRatio = viewWidth / sourceBitmap.getWidth();
                topPadding = (int) (viewHeight - (int) (sourceBitmap.getHeight() * viewRatio)) / 2;
                dstRect.top = topPadding;
                dstRect.bottom = topPadding + (int) (sourceBitmap.getHeight() * viewRatio);
            } else {
                dstRect.bottom = (int) viewHeight;
                viewRatio = viewHeight / sourceBitmap.getHeight();
                leftPadding = (int) (viewWidth - (int) (sourceBitmap.getWidth() * viewRatio)) / 2;
                dstRect.left = leftPadding;
                dstRect.right = leftPadding + (int) (sourceBitmap.getWidth() * viewRatio);
            }

            // The source is repainted into canvasBitmap on every frame before the filter, so the
            // translucent filtered layer and the watermark do not stack up across redraws.
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                baseSrcRect.right = sourceBitmap.getWidth();
                baseSrcRect.bottom = sourceBitmap.getHeight();
                canvas.drawBitmap(sourceBitmap, baseSrcRect, dstRect, null);
                drawCanvas.drawBitmap(sourceBitmap, 0,0,null);
            }
            // On screen the result is scaled into dstRect; in canvasBitmap it is drawn at its own
            // pixel size from the top-left corner, both with the seek-bar alpha.
            if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
                bitmapSrcRect.right = filteredBitmap.getWidth();
                bitmapSrcRect.bottom = filteredBitmap.getHeight();
                canvas.drawBitmap(filteredBitmap, bitmapSrcRect, dstRect, alphaPaint);
                drawCanvas.drawBitmap(filteredBitmap, 0,0,alphaPaint);
            }
            // The watermark box sits in the bottom-right corner, one fifth of the width wide and
            // half that tall, e.g. 200x100 for a 1000-wide dstRect; the bitmap box uses the
            // filtered size, which is all zero before any result, so no watermark is stamped into
            // canvasBitmap until then.
            if (showWatermark) {
                watermarkSrcRect.set(0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight());
                watermarkViewRect.set(dstRect.right - dstRect.width() / 5,
                        dstRect.bottom - dstRect.width() / 10, dstRect.right,
                        dstRect.bottom);
                canvas.drawRect(watermarkViewRect, overlayPaint);
                canvas.drawBitmap(watermarkBitmap, watermarkSrcRect, watermarkViewRect, watermarkPaint);
                watermarkBitmapRect.set(bitmapSrcRect.right - bitmapSrcRect.width() / 5,
                        bitmapSrcRect.bottom - bitmapSrcRect.width() / 10, bitmapSrcRect.right,
                        bitmapSrcRect.bottom );
                drawCanvas.drawRect(watermarkBitmapRect, overlayPaint);
                drawCanvas.drawBitmap(watermarkBitmap, watermarkSrcRect, watermarkBitmapRect, watermarkPaint);
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Square view: the width spec is used for both dimensions
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            viewWidth = w;
            viewHeight = h;
        }
    }

    PreviewView previewView;
    CircleProgressBar progressBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neural);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title comes from the "title" intent extra; the navigation arrow closes the
        // activity without the save dialog.
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NeuralActivity.this.finish();
                }
            });
        }
        transparencySeekBar = findViewById(R.id.transSeekbar);
        fbBannerContainer = findViewById(R.id.fbBannaerContainer);
        transparencySeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        application = (MyApplicationForGoogleAnalytics) getApplication();

        fanAdContainer = findViewById(R.id.nativeAdContainerFAN);
        // Asks the native ads manager for 2 ads; they are added to the container either at once if
        // already loaded or later from the listener.
        fanNativeAd = new NativeAdsManager(this, "YOUR_FB_PLACEMENT_ID", 2);
        NativeAdsManager.Listener fbAdListener = new NativeAdsManager.Listener() {

            @Override
            public void onAdError(AdError ad) {
            }

            @Override
            public void onAdsLoaded() {
                Log.e(TAG, "onAdsLoaded: ");
                fanAdView = new NativeAdScrollView(NeuralActivity.this, fanNativeAd, NativeAdView.Type.HEIGHT_300);
                    fanAdContainer.addView(fanAdView);
            }
        };
        fanNativeAd.loadAds(NativeAd.MediaCacheFlag.ALL);

        if(fanNativeAd.isLoaded()){
            Log.e(TAG, "onCreate: ----------------------------");
            fanAdView = new NativeAdScrollView(this, fanNativeAd, NativeAdView.Type.HEIGHT_300);
            fanAdContainer.addView(fanAdView);
        }
        fanNativeAd.setListener(fbAdListener);

        //initialize admob
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        adView = findViewById(R.id.colmir_main_ad_id3);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Both listener callbacks only call super, so a failed banner load has no visible effect
        // here.
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int reason) {
                super.onAdFailedToLoad(reason);
            }});


        StringDecoder stringDecoder = new StringDecoder();
        // The decoded name is what ImageLoader.downloadFile fetches into the "/artconfig" folder.
        String databaseName = stringDecoder.decrypt("Mi5DMVUdFxo0IRI0C0oAOi4vUygAHFYTOXwENwxZEGY5NVknBlUWHyM1","ZZ5Dt00bSBwTs3eO");


        // Decoded default host, used until loadConfig replaces it with the host from the config
        // file.
        serverHost = stringDecoder.decrypt("VCMZDzM8DQ1HZwJ0TQ5vV3oBYUM8KX0ODUY+GndXUjYDbFQ8DDM1PhgfRmRUKhQ=",
                "5QmIZPyh5J7Ey7ZaB");
        serverHost = stringDecoder.decrypt("VCMZDzM8DQ1HZwJ0TQ5vV3oBYUM8KX0ODUY+GndXUjYDbFQ8DDM1PhgfRmRUKhQ=",
                "5QmIZPyh5J7Ey7ZaB");
        // On success the fresh config is read; on failure the listener falls back to a config.inf
        // already stored in the artconfig folder.
        ImageLoader.DownloadListener listener = new ImageLoader.DownloadListener() {
            @Override
            public void onDownloadComplete(String path) {
                loadConfig(path);
            }

            @Override
            public void onDownloadFailed() {
                File neuralDirectory = ImageLoader.getDirectory(activityContext, "", "/artconfig");
                // Scans the folder for the file named config.inf and reads it if present.
                for (File f : neuralDirectory.listFiles()){
                    if (f.getName().equals("config.inf")){
                        loadConfig(f.getAbsolutePath());
                    }
                }
            }

            // First line of the config is "host,port[,minimum seconds per request]"
            private void loadConfig(String path) {
                // Only the first line is read; an empty line or one without a comma leaves all
                // settings as they were.
                String line = "";
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
                    line = bufferedReader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (line != null && !line.isEmpty() && line.contains(",")){
                    // Values are assigned one by one, so a bad field keeps what was already set,
                    // e.g. "h,abc" sets the host to "h" but leaves the port and minDurationMs
                    // unchanged when parsing "abc" throws.
                    try {
                        serverHost = line.split(",")[0];
                        serverPort = Integer.parseInt(line.split(",")[1]);
                        if (line.split(",").length > 2) {
                            minDurationMs = Integer.parseInt(line.split(",")[2]) * 1000;
                        }else{
                            minDurationMs = 8000;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
        ImageLoader.downloadFile(activityContext, databaseName, "/artconfig", listener);


        Bundle extras = getIntent().getExtras();
        // The photo path comes from the "selectedImagePath" extra and the decode size from
        // "MAX_SIZE", which Bundle.getInt returns as 0 when absent.
        final String imagePath = extras.getString("selectedImagePath");

        sourceBitmap = ImageLoader.decodeBitmap(imagePath, extras.getInt("MAX_SIZE" ));
        if (sourceBitmap != null) {
            Log.e(TAG, "source bitmap width = " + sourceBitmap.getWidth());
            Log.e(TAG, "source bitmap height = " + sourceBitmap.getHeight());
        }
        this.imagePath = imagePath;
        if (sourceBitmap == null) {
            Toast toast = Toast.makeText(activityContext, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
        } else {
            previewView = new PreviewView(NeuralActivity.this);
            previewView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            FrameLayout relativeLayout = findViewById(R.id.relativeLayout);
            // Index 0 places the preview under the other children of the frame, and the menu label
            // is brought to the front.
            relativeLayout.addView(previewView, 0);
            menuLabel = findViewById(R.id.menu_label);
            menuLabel.bringToFront();

            sessionId = generateRandomId();

            RecyclerView filtersRecyclerView = findViewById(R.id.recycler_view_neural);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activityContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            filtersRecyclerView.setLayoutManager(linearLayoutManager);
            NeuralUtils.updateStyles(NeuralActivity.this.styles);

            NeuralUtils.updateStyles(NeuralActivity.this.styles);
            filtersRecyclerView.setAdapter(new StyleAdapter(styles,
                    new StyleAdapter.OnStyleClickListener() {

                        @SuppressLint("WrongConstant")
                        @Override
                        public void onStyleClick(int position) {
                            if (NeuralUtils.isNetworkAvailable(activityContext)) {
                                if (firstFilter){
                                    findViewById(R.id.tv_choose_filter).setVisibility(View.GONE);
                                }
                                requestStartTime = System.currentTimeMillis();
                                new NeuralNetworkTask(position, firstFilter).execute(new Void[0]);
                                firstFilter = false;
                                selectedFilterIndex = position;
                                // Each new style starts fully opaque on screen.
                                previewView.alpha = 0xff;
                            } else {
                                Toast toast = Toast.makeText(activityContext, "You need to connected to internet to use this app!", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                                toast.show();
                            }
                        }
                    }, 0, NeuralActivity.this.getResources().getColor(R.color.colorAccent)));
            filtersRecyclerView.setItemAnimator(new DefaultItemAnimator());

            // Derived from the photo file, so cached results are tied to this image.
            imageKey = FileKeyGenerator.generateKey(new File(imagePath));
            neuralToolMenu = findViewById(R.id.neural_tool_menu);
            // Cookies from the server are kept in shared preferences across launches, and each of
            // connect, read and write may take up to 60 seconds.
            httpClient = new OkHttpClient.Builder()
                    .cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getApplicationContext())))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            handler = new Handler();
            workerHandler = new Handler();
            progressBar = findViewById(R.id.circle_progress);
            admobButtonColor = getResources().getColor(R.color.admob_neural_native_ad_button_color);
            fanButtonColor = getResources().getColor(R.color.fan_button_green);
            buttonColor = admobButtonColor;
            watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.neural_watermark);
            // Smooths the watermark when it is scaled into its corner box.
            watermarkPaint.setFilterBitmap(true);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(NeuralActivity.this);
            showWatermark = sharedPreferences.getBoolean("addWatermark", true);
        }
    }

    String imagePath;
    Bitmap sourceBitmap;

    /**
     * Fetches one style result for the source photo and returns a status code: 200 for a cache hit
     * or HTTP 200, 406 to retry an undecodable body, 409 for a final failure or I/O error, 500 for
     * HTTP 403 or 404, and any other HTTP code with a decodable body as is.
     */
    private class NeuralNetworkTask extends AsyncTask<Void, Void, Integer> {
        int filterIndex;
        boolean useImage;
        Bitmap bitmap;
        int responseCode;

        NeuralNetworkTask(int index, boolean useImage) {
            this.filterIndex = index;
            this.useImage = useImage;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            Integer result = 0;
            boolean fileIsCached = false;
            // A cached file that decodes skips the network completely and reports 200 without the
            // minimum wait.
            String cachedFilePath = getCachedFilePath(styles[filterIndex].getName());
            File cachedFile = new File(cachedFilePath);
            if (cachedFile.exists()) {
                bitmap = BitmapFactory.decodeFile(cachedFilePath);
                Log.e(TAG, "file is cached " + filterIndex);
                fileIsCached = bitmap != null;
            }
            if (fileIsCached) {
                return 200;
            }
            RequestBody body = null;
            // The first request uploads the photo as a JPEG at quality 100; later ones send the
            // "nopic" text instead.
            if (useImage) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                body = RequestBody.create(MediaType.parse("image/jpg"), stream.toByteArray());
            } else {
                body = RequestBody.create(MediaType.parse("text/plain"), "nopic");
            }
            try {
                HttpUrl resultUrl = new HttpUrl.Builder()
                        .scheme("https").host(serverHost).port(serverPort)
                        .addPathSegment(sessionId).addPathSegment(styles[filterIndex].getName()).addPathSegment("com.lyrebirdstudio.art_filter")
                        .build();
                Request request = new Request.Builder()
                        .url(resultUrl)
                        .post(body)
                        .build();

                Response response = httpClient.newCall(request).execute();
                // Both of these HTTP codes map to 500, which onPostExecute answers with the
                // busy-server dialog.
                if (response.code() == 404 || response.code() == 403) {
                    result = 500;
                } else {
                    // The body is decoded whatever the status code, so an error page that is not
                    // an image ends up as a null bitmap.
                    bitmap = BitmapFactory.decodeStream(response.body().byteStream());

                    if (bitmap == null) {
                        if (retryCount < 5) {
                            result = 406;
                        } else {
                            result = 409;
                        }
                    } else {
                        result = responseCode = response.code();
                        if (response.code() == 200) {
                            lastResponseTime = System.currentTimeMillis();
                            long duration = lastResponseTime - requestStartTime;
                            Log.e(TAG, "duration " + duration);
                            // Keep the progress animation on screen for at least minDurationMs
                            if (duration >= 0 && duration < minDurationMs) {
                                try {
                                    Log.e(TAG, "sleeping like a baby!");
                                    Thread.sleep(minDurationMs - duration);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                response.close();
            } catch (IOException e) {
                // Connection errors and timeouts end as 409, which shows a toast and does not
                // retry.
                result = 409;
            }

            return result;


        }

        @Override
        @SuppressLint("WrongConstant")
        protected void onPostExecute(final Integer result) {
            updateProgressUi(result == 200 && selectedFilterIndex == filterIndex);
            if (selectedFilterIndex == filterIndex) {
                neuralToolMenu.setVisibility(View.VISIBLE);
            }
            if (result == 200 && selectedFilterIndex == filterIndex) {
                retryCount = 0;
                // The old bitmap is recycled only after the preview is invalidated with the new
                // one, and never when both are the same object.
                Bitmap bitmapToRecycle = filteredBitmap;
                filteredBitmap = bitmap;
                if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
                    Palette.from(filteredBitmap).generate(paletteCallback);
                }
                previewView.invalidate();
                if (bitmapToRecycle != null && bitmapToRecycle != filteredBitmap) {
                    bitmapToRecycle.recycle();
                }
            } else if (result == 406) {
                // A 406 always starts a new task that uploads the photo again, whichever style is
                // now selected.
                retryCount++;
                new NeuralNetworkTask(filterIndex, true).execute(new Void[0]);
                neuralToolMenu.setVisibility(View.VISIBLE);
            } else if (result == 500) {
                retryCount = 0;
                new AlertDialog.Builder(activityContext)
                        .setMessage("Servers are too busy, please try again later.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
            } else if (result == 409) {
                retryCount = 0;
                Toast toast = Toast.makeText(activityContext, "Servers are too busy, please try again after a few minutes.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                neuralToolMenu.setVisibility(View.VISIBLE);
            }
            // Runs for every outcome with action 4, so a successful result is cached under the
            // photo key and style name, while a null bitmap writes nothing.
            SaveImageTask saveImageTask = new SaveImageTask(bitmap,
                    getCachedFilePath(styles[filterIndex].getName()),
                    4);
            saveImageTask.execute(AsyncTask.SERIAL_EXECUTOR);

        }

        @Override
        protected void onPreExecute() {
            if (!new File(getCachedFilePath(styles[filterIndex].getName())).exists()) {
                showProgress();
            }
            neuralToolMenu.setVisibility(View.INVISIBLE);
        }
    }


    public void cancelHideProgress() {
        if (mainHandler != null && hideProgressTask != null) {
            mainHandler.removeCallbacks(hideProgressTask);
        }
    }

    void showProgress() {
        View progressContainer = findViewById(R.id.progress_view_container);
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true means a result is ready: the progress view is removed and the seek bar and save item
     * are shown, which requires optionsMenu to be set; false cancels the pending hide runnable and
     * only makes the progress view invisible.
     */
    void updateProgressUi(boolean show) {
        View progressContainer = findViewById(R.id.progress_view_container);
        if (progressContainer != null) {
            if (show) {
                progressContainer.setVisibility(View.GONE);
                findViewById(R.id.transSeekbar).setVisibility(View.VISIBLE);
                optionsMenu.findItem(R.id.action_save_neural).setVisible(true);
            } else {
                cancelHideProgress();
                progressContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        View progressContainer = findViewById(R.id.progress_view_container);
        if (progressContainer != null) {
            if (progressContainer.getVisibility() == View.VISIBLE) {
                return;
            }
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activityContext);
        alertDialogBuilder.setMessage(getString(R.string.save_image_lib_save_image_message)).setCancelable(true).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAndShare(5);
            }
        }).setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNeutralButton(getString(R.string.save_image_lib_save_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
        }
    }

    /**
     * Tries the store app through a market: URI and falls back to the https store page when no app
     * handles it; the fade transition is applied either way, and a null package name means this
     * app.
     */
    public static void openPlayStore(Activity activity, String packageName) {
        if (packageName == null) packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, marketUri(packageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, webStoreUri(packageName)));
        } finally {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private static Uri marketUri(String packageName) {
        return Uri.parse("market://details?id=" + packageName);
    }

    private static Uri webStoreUri(String packageName) {
        return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }

    /**
     * Connects to the media scanner in the constructor, scans the file once connected and
     * disconnects when that scan completes.
     */
    final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scanner;
        private String filePath;
        private String mimeType;

        public MediaScanListener(Context context, File file, String mimeType) {
            this.filePath = file.getAbsolutePath();
            this.scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(filePath, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
        }
    }

    // Decodes a Base64 string and XORs it with the bytes of the key
    private class StringDecoder {
        public String decrypt(String encodedString, String key) {
            // Both the decoded bytes and the key bytes go through the platform default charset.
            return new String(xorBytes(decodeBase64(encodedString), key.getBytes()));
        }

        /**
         * The key repeats cyclically: byte i is XORed with key byte i % key length, so with a
         * 16-byte key data byte 16 uses key byte 0 again.
         */
        private byte[] xorBytes(byte[] data, byte[] keyBytes) {
            byte[] xoredBytes = new byte[data.length];
            int index = 0;
            for (int i = 0; i < data.length; i++) {
                xoredBytes[i] = (byte) (data[index] ^ keyBytes[i % keyBytes.length]);
                index++;
            }
            return xoredBytes;
        }

        private byte[] decodeBase64(String string) {
            byte[] data = Base64.decode(string, Base64.DEFAULT);
            return data;
        }
    }


    int buttonColor;

    /**
     * The name is the URL path segment and the cache-file suffix for a style; the drawable and
     * title feed the list, and featured marks the highlighted entries.
     */
    public class StyleItem {
        private String name;
        private int drawableId;
        private boolean featured = false;
        private String title;

        StyleItem(String name, int drawable, String title) {
            this.name = name;
            this.drawableId = drawable;
            this.title = title;
        }

        StyleItem(String name, int drawable, String title, boolean featured) {
            this.name = name;
            this.drawableId = drawable;
            this.title = title;
            this.featured = featured;
        }

        public String getName() {
            return name;
        }

        public int getDrawableId() {
            return drawableId;
        }

        public boolean isFeatured() {
            return featured;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Order is the list order, and a tapped position is used as the index into this array, so
     * reordering changes which style a saved position refers to; the first three entries are
     * featured.
     */
    StyleItem[] styles = new StyleItem[]{
            new StyleItem("style61", R.drawable.s61, "Festival", true),
            new StyleItem("style60", R.drawable.s60, "Highlight", true),
            new StyleItem("style59", R.drawable.s59, "Shamrock", true),

            new StyleItem("style53", R.drawable.s53, "Rainbow", false),
            new StyleItem("style57", R.drawable.s57, "Surprise", false),
            new StyleItem("style51", R.drawable.s51, "Forest", false),
            new StyleItem("style25", R.drawable.s25, "Distance", false),
            new StyleItem("style11", R.drawable.s11, "Kinetic", false),
            new StyleItem("style16", R.drawable.s16, "Despair", false),
            new StyleItem("style5", R.drawable.s5, "Linear", false),
            new StyleItem("style35", R.drawable.s35, "Landscape", false),
            new StyleItem("style58", R.drawable.s58, "Lacrima", false),
            new StyleItem("style47", R.drawable.s47, "Singularity", false),
            new StyleItem("style37", R.drawable.s37, "Aviator", false),
            new StyleItem("style54", R.drawable.s54, "Childhood", false),
            new StyleItem("style55", R.drawable.s55, "Dreams", false),
            new StyleItem("style19", R.drawable.s19, "Projection", false),
            new StyleItem("style45", R.drawable.s45, "Innocence", false),
            new StyleItem("style18", R.drawable.s18, "Retrospect", false),
            new StyleItem("style12", R.drawable.s12, "Dialogue", false),
            new StyleItem("style6", R.drawable.s6, "Vision", false),
            new StyleItem("style41", R.drawable.s41, "Zone", false),
            new StyleItem("style8", R.drawable.s8, "Cosmic", false),
            new StyleItem("style1", R.drawable.s1, "Poetry", false),
            new StyleItem("style26", R.drawable.s26, "Ellipse", false),
            new StyleItem("style2", R.drawable.s2, "Elegance", false),
            new StyleItem("style44", R.drawable.s44, "Manifesto", false),
            new StyleItem("style17", R.drawable.s17, "Experience", false),
            new StyleItem("style52", R.drawable.s52, "Shadow", false),
            new StyleItem("style46", R.drawable.s46, "Sentiment", false),
            new StyleItem("style15", R.drawable.s15, "Sketch", false),
            new StyleItem("style29", R.drawable.s29, "Substance", false),
            new StyleItem("style43", R.drawable.s43, "Desire", false),
            new StyleItem("style30", R.drawable.s30, "Transform", false),
            new StyleItem("style34", R.drawable.s34, "Formation", false),
            new StyleItem("style48", R.drawable.s48, "Absence", false),
            new StyleItem("style38", R.drawable.s38, "Superhero", false),
            new StyleItem("style56", R.drawable.s56, "Galaxy", false),
            new StyleItem("style13", R.drawable.s13, "Limitation", false),
            new StyleItem("style4", R.drawable.s4, "Intensity", false),
            new StyleItem("style9", R.drawable.s9, "Joke", false),
            new StyleItem("style14", R.drawable.s14, "Deformation", false),
            new StyleItem("style31", R.drawable.s31, "Unique", false),
            new StyleItem("style50", R.drawable.s50, "Fountain", false),
            new StyleItem("style10", R.drawable.s10, "Mosaic", false),
            new StyleItem("style32", R.drawable.s32, "Passenger", false),
            new StyleItem("style42", R.drawable.s42, "Boundry", false),
            new StyleItem("style28", R.drawable.s28, "Present", false),
            new StyleItem("style36", R.drawable.s36, "Departure", false),
            new StyleItem("style49", R.drawable.s49, "Flash", false),
            new StyleItem("style24", R.drawable.s24, "Dimension", false),
            new StyleItem("style7", R.drawable.s7, "Abstract", false),
            new StyleItem("style21", R.drawable.s21, "Venus", false)

    };

    final int thumbnailSize = 96;
    /**
     * Set in onCreate from the photo file and used by getCachedFilePath.
     */
    String imageKey;
    OkHttpClient httpClient;
    /**
     * Empty until onCreate replaces it with a fresh random id for this activity instance.
     */
    String sessionId = "";
}
