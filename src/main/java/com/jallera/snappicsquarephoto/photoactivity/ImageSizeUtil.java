/*
 * Computes the size an image would have after being fitted into a square bound, without decoding
 * its pixels.
 */
package com.jallera.snappicsquarephoto.photoactivity;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.File;

public class ImageSizeUtil {
    /** The image's size once fitted into maxSize, read from its header only; (-1, -1) when unreadable. */
    public static Point getImageSize(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // An unreadable or non-image file leaves the out sizes at zero or below, which gives the
        // (-1, -1) marker.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Point(-1, -1);
        }
        // min with 1 never enlarges: 4000x3000 with maxSize 1000 gives scale 0.25 and 1000x750,
        // while 500x300 stays 500x300.
        float scale = Math.min(1f, maxSize / (float) Math.max(options.outWidth, options.outHeight));
        return new Point(Math.round(options.outWidth * scale), Math.round(options.outHeight * scale));
    }
}
