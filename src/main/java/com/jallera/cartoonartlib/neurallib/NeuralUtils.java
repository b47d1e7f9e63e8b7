/*
 * Small helpers for the art filter: the absolute path of one of its storage folders, whether a
 * connected network is present, and an in-place reordering of the style list.
 */
package com.jallera.cartoonartlib.neurallib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.Comparator;

public class NeuralUtils {

    /**
     * The trailing "/" lets callers append a file name directly; the folder is made if missing by
     * the call beneath.
     */
    public static String getDirectoryPath(Context context, String sub) {
        return NeuralFileUtils.getStorageDirectory(context, sub).getAbsolutePath() + "/";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service or an active network the answer is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Featured styles first; Arrays.sort on objects is stable, so the order is kept otherwise
    public static void updateStyles(NeuralActivity.StyleItem[] styles) {
        Arrays.sort(styles, new Comparator<NeuralActivity.StyleItem>() {
            @Override
            public int compare(NeuralActivity.StyleItem a, NeuralActivity.StyleItem b) {
                return Boolean.compare(b.isFeatured(), a.isFeatured());
            }
        });
    }
}
