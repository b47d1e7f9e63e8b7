package com.jallera.snappicsquarephoto.collagelib;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

public class Utility {
    private static final String TAG = "Utility";

    /** Longest bitmap side for count photos on screen: the screen's longest side, within an eighth of the heap, at most upperLimit. */
    public static int maxSizeForDimension(Context context, int count, float upperLimit) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int memorySide = sideForMemory(Runtime.getRuntime().maxMemory() / (8L * Math.max(1, count)));
        return (int) Math.min(upperLimit, Math.min(screenSide, memorySide));
    }

    /** Longest side of a saved image: maxSize, within a quarter of the heap. */
    public static int maxSizeForSave(Context context, int maxSize) {
        return Math.min(maxSize, sideForMemory(Runtime.getRuntime().maxMemory() / 4));
    }

    /** Side of a square ARGB_8888 bitmap that fits in the given bytes. */
    private static int sideForMemory(long bytes) {
        return (int) Math.sqrt(bytes / 4.0);
    }

    public static void logFreeMemory(Context context) {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        Log.d(TAG, "memory used " + used / 1024 + " KB of " + runtime.maxMemory() / 1024 + " KB");
    }

    /** True when the app was installed from Amazon's store. */
    public static boolean getAmazonMarket(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "com.amazon.venezia".equals(installer);
    }
}
