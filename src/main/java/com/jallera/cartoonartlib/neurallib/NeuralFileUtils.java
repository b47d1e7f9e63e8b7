package com.jallera.cartoonartlib.neurallib;

import android.content.Context;

import com.jallera.cartoonartlib.imageloader.ImageLoader;

import java.io.File;

public class NeuralFileUtils {

    // The art filter's folder "sub" in the app's files, made if missing
    public static File getStorageDirectory(Context context, String sub) {
        return ImageLoader.getDirectory(context, "", sub);
    }
}
