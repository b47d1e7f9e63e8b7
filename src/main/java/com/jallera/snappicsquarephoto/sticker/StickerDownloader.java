package com.jallera.snappicsquarephoto.sticker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.jallera.snappicsquarephoto.api.ApiServiceFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the sticker json ({"stickers": [image paths relative to the json's address]}) and the
 * images it lists into a folder of the app's external files dir.
 */
public class StickerDownloader {
    static final String TAG = "StickerDownloader";

    public interface DownloadCallback {
        void onDownloadFinished();
    }

    /** The sticker folder subDir (e.g. "/stickers/") of the app's external files dir, made if missing. */
    static File getStickerDir(Context context, String subDir) {
        File dir = new File(context.getExternalFilesDir(null), subDir);
        dir.mkdirs();
        return dir;
    }

    /** The local copy of url: its last path segment, in the sticker folder subDir. */
    public static File getStickerFile(Context context, String url, String subDir) {
        return new File(getStickerDir(context, subDir), url.substring(url.lastIndexOf('/') + 1));
    }

    static ArrayList<String> parseStickerList(String json) throws JSONException {
        JSONArray stickers = new JSONObject(json).getJSONArray("stickers");
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < stickers.length(); i++) {
            paths.add(stickers.getString(i));
        }
        return paths;
    }

    /**
     * On a worker thread: fetches the json at url and each listed image not yet in the folder, then
     * writes the json last (its date tells when a download last completed) and calls back on the
     * main thread. A failure is logged and leaves the old json in place.
     */
    public static void downloadStickerJson(final Activity activity, final String url, final String subDir,
            final DownloadCallback callback) {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] json = ApiServiceFactory.fetch(new URL(url));
                    for (String path : parseStickerList(new String(json, "UTF-8"))) {
                        URL imageUrl = new URL(new URL(url), path);
                        File image = getStickerFile(context, imageUrl.toString(), subDir);
                        if (!image.exists()) {
                            ApiServiceFactory.write(ApiServiceFactory.fetch(imageUrl), image);
                        }
                    }
                    ApiServiceFactory.write(json, getStickerFile(context, url, subDir));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadFinished();
                        }
                    });
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "sticker download failed: " + e);
                }
            }
        }).start();
    }
}
