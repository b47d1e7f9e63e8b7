package com.jallera.cartoonartlib.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.jallera.snappicsquarephoto.api.ApiConfig;
import com.jallera.snappicsquarephoto.api.ApiServiceFactory;
import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class ImageLoader {

    public interface DownloadListener {
        void onDownloadComplete(String path);

        void onDownloadFailed();
    }

    // <app files>/<parent><sub> (external app files when there are), made if missing
    public static File getDirectory(Context context, String parent, String sub) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File directory = new File(base, parent + sub);
        directory.mkdirs();
        return directory;
    }

    // Fetches the file the url names from the content server (ApiConfig.BASE_URL) into the folder sub,
    // off the main thread; the listener hears the answer on the main thread.
    public static void downloadFile(final Context context, final String url, final String sub, final DownloadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try {
                    File file = new File(getDirectory(context, "", sub), url.substring(url.lastIndexOf('/') + 1));
                    ApiServiceFactory.write(ApiServiceFactory.fetch(new URL(ApiConfig.BASE_URL + file.getName())), file);
                    path = file.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String result = path;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onDownloadComplete(result);
                        } else {
                            listener.onDownloadFailed();
                        }
                    }
                });
            }
        }).start();
    }

    // The photo scaled to fit maxSize, or null when it can't be read
    public static Bitmap decodeBitmap(String path, int maxSize) {
        return ImageUtils.loadScaledBitmap(path, maxSize);
    }
}
