// Stand-in for Lyrebird Studio's EffectFragment (lyrebirdlibrary, not on Maven Central): only the static
// blur and colour effects PipActivity calls, done on the bitmap's pixels in place.
package com.lyrebirdstudio.lyrebirdlibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

public class EffectFragment {
    public static EffectFragment instance;

    public static void createInstance() {
        instance = new EffectFragment();
    }

    /** Box blur of the given radius, a horizontal then a vertical pass; the bitmap must be mutable. */
    public static void functionToBlur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        blurPass(pixels, tmp, w, h, 1, w, radius);
        blurPass(tmp, pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Averages each line (length len, pixel step, count lines at lineStep) over a window clamped to the line. */
    private static void blurPass(int[] in, int[] out, int len, int count, int step, int lineStep, int radius) {
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    a += Color.alpha(c);
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    n++;
                }
                out[base + i * step] = Color.argb(a / n, r / n, g / n, b / n);
            }
        }
    }

    /** 0 grey, 1 sepia, 2 invert, 3 warm; other values leave the bitmap as it is. */
    public static void applyEffect(int effect, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
            int grey = (r * 30 + g * 59 + b * 11) / 100;
            switch (effect) {
                case 0:
                    r = g = b = grey;
                    break;
                case 1:
                    r = Math.min(255, grey + 40);
                    g = Math.min(255, grey + 20);
                    b = Math.max(0, grey - 20);
                    break;
                case 2:
                    r = 255 - r;
                    g = 255 - g;
                    b = 255 - b;
                    break;
                case 3:
                    r = Math.min(255, r + 40);
                    b = Math.max(0, b - 40);
                    break;
                default:
                    return;
            }
            pixels[i] = Color.argb(Color.alpha(c), r, g, b);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
