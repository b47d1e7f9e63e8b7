/*
 * Resolves the image carried by an intent to a local file path and notifies a callback.
 * handleIntent takes the intent's data uri, or its EXTRA_STREAM uri when there is none, and
 * converts it with toFilePath into selectedPath. It then calls onImageReady or shows a toast.
 * release drops the activity and callback references.
 */
package com.jallera.snappicsquarephoto.imagesavelib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.jallera.snappicsquarephoto.api.ApiServiceFactory;
import com.kj.photo.editing.lab.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the image an intent names (a picker's result, EDIT data or SEND's EXTRA_STREAM) into a
 * readable file path, then tells the callback.
 */
public class ImagePicker {

    public interface ImagePickerCallback {
        void onImageReady();
    }

    private Activity activity;
    private ImagePickerCallback callback;
    public String selectedPath;
    public String croppedPath;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            // Falls back to EXTRA_STREAM, which is where SEND intents put their image.
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri == null) {
            return;
        }
        selectedPath = toFilePath(uri);
        // On failure selectedPath stays null and the callback is not called.
        if (selectedPath == null) {
            Toast.makeText(activity, R.string.save_image_lib_loading_error_message, Toast.LENGTH_LONG).show();
        } else if (callback != null) {
            callback.onImageReady();
        }
    }

    /** file: uris (and bare paths) are used as they are; other uris are copied into the cache folder. */
    private String toFilePath(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        // The millisecond timestamp keeps successive picks from overwriting each other's copy.
        File copy = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis());
        // try-with-resources closes both streams, on success and on failure alike.
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            ApiServiceFactory.copy(in, out);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        return copy.getAbsolutePath();
    }

    public void release() {
        activity = null;
        callback = null;
    }
}
