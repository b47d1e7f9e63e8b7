// Stand-in for Lyrebird Studio's HdrLightHelper (hdrlightlib, not on Maven Central): the HDR/light
// effects PipActivity applies, as plain in-place pixel changes.
package com.lyrebirdstudio.hdrlightlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class HdrLightHelper {

    public HdrLightHelper(Context context) {
    }

    /** 0 "HDR": contrast x1.5 around mid grey; 1 "light": +50 brightness; other values: no change. */
    public void applyEffect(Bitmap bitmap, int effect) {
        if (effect != 0 && effect != 1) {
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = Color.argb(Color.alpha(c), change(Color.red(c), effect), change(Color.green(c), effect),
                    change(Color.blue(c), effect));
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static int change(int value, int effect) {
        int v = effect == 0 ? 128 + (value - 128) * 3 / 2 : value + 50;
        return Math.max(0, Math.min(255, v));
    }
}
