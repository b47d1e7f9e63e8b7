/*
 * Shared image helpers. They decode a file to a size cap, write a bitmap as a JPEG into the app's
 * folder and open SaveImageActivity on it, open the app's store page, send the app link to one
 * given app, and show an interstitial ad with an analytics event. saveAndShow chains saveBitmap to
 * SaveImageActivity through the "imagePath" extra. The public static flags are shared by callers
 * across screens.
 */
package com.jallera.snappicsquarephoto.imagesavelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kj.photo.editing.lab.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    /** Whether the interstitial may show on return from an editor (PhotoActivity) or the save screen (PIP). */
    public static boolean shareFlag = true;
    /**
     * Passed as the flag to showInterstitial when the gallery answers for a collage; when it is
     * false, no ad is shown there.
     */
    public static boolean adPlacement = true;

    /** Decodes the file with its longest side at most maxSize, as a mutable ARGB_8888 bitmap; null when unreadable. */
    public static Bitmap loadScaledBitmap(String path, int maxSize) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions; a non-positive size means the file is not a
        // decodable image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int side = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        options.inSampleSize = 1;
        // The sample size doubles while the halved side would still reach maxSize, so the decoded
        // image stays at least maxSize long. For a 4000x3000 photo and maxSize 1080: 4000/2 = 2000
        // ≥ 1080 gives 2, then 4000/4 = 1000 < 1080 stops, so about 2000x1500 is decoded.
        while (side / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // This is the exact scale down to maxSize; continuing the example, 1080/2000 = 0.54 gives
        // 1080x810. Images already within maxSize are returned unscaled.
        float scale = maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        // Each side is at least 1 px, so a very thin image never gets a zero dimension.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A filtered draw into a new ARGB_8888 bitmap, which is mutable like the decoded one; the
        // larger decode is then recycled.
        new Canvas(scaled).drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        bitmap.recycle();
        return scaled;
    }

    /** The app's save folder on external storage, named after the app. */
    public static File getSaveFolder(Context context) {
        return new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name));
    }

    /** Saves the bitmap (saveBitmap) and opens the save screen with it; a toast when it can't be written. */
    public static void saveAndShow(Activity activity, Bitmap bitmap) {
        File file = saveBitmap(activity, bitmap);
        if (file == null) {
            Toast.makeText(activity, R.string.imagesave_save_error, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(activity, SaveImageActivity.class);
        intent.putExtra("imagePath", file.getAbsolutePath());
        activity.startActivity(intent);
    }

    /** Writes the bitmap as a JPEG into the save folder; returns the file, or null on failure. */
    public static File saveBitmap(Context context, Bitmap bitmap) {
        File folder = getSaveFolder(context);
        // The result of mkdirs is not checked; if the folder cannot be made, opening the stream
        // fails and null is returned.
        folder.mkdirs();
        File file = new File(folder, context.getString(R.string.app_name) + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is written as JPEG at quality 90, and a false return from compress also
            // counts as a failure.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Scanning the file puts it into the device's media index, and the call returns without
        // waiting.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return file;
    }

    public static void openAppPage(String packageName, Activity activity) {
        try {
            // A market: uri opens the store app, and ActivityNotFoundException means no installed
            // app handles it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    public static void shareToFacebook(Activity activity) {
        shareAppTo(activity, "com.facebook.katana", R.string.no_face_app);
    }

    public static void shareToTwitter(Activity activity) {
        shareAppTo(activity, "com.twitter.android", R.string.imagesave_no_twitter_app);
    }

    public static void shareToInstagram(Activity activity) {
        shareAppTo(activity, "com.instagram.android", R.string.no_instagram_app);
    }

    /** Sends the app's recommendation and store link to one app; a toast when that app is missing. */
    private static void shareAppTo(Activity activity, String targetPackage, int missingMessage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.photo_actvity_app_recommand)
                + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // setPackage limits the send to that one app, so a missing app throws
        // ActivityNotFoundException instead of opening a chooser.
        intent.setPackage(targetPackage);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, missingMessage, Toast.LENGTH_LONG).show();
        }
    }

    public static void showInterstitial(InterstitialAd interstitialAd, Activity activity, boolean flag, String screenName) {
        // Nothing happens unless the flag is set and an ad has finished loading. A shown ad is
        // logged as a select_content event with the screen name.
        if (flag && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            Bundle bundle = new Bundle();
            bundle.putString("interstitial", screenName);
            FirebaseAnalytics.getInstance(activity).logEvent("select_content", bundle);
        }
    }
}
