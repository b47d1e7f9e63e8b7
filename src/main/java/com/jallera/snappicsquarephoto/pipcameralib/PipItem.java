package com.jallera.snappicsquarephoto.pipcameralib;

import android.content.Context;

import com.jallera.snappicsquarephoto.api.ApiServiceFactory;
import com.jallera.snappicsquarephoto.pipserver.PipServerView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * One frame: a frame image with a transparent window and a mask placed at (offsetX, offsetY) in
 * frame image pixels. Built-in frames are drawables; downloaded ones are a folder of the pip directory
 * holding conf.json, frame.png, mask.png and icon.png.
 */
public class PipItem {
    public static final String FRAME_FILE = "frame.png";
    public static final String MASK_FILE = "mask.png";
    public static final String ICON_FILE = "icon.png";

    public int offsetX, offsetY;
    public boolean isLocal;
    public int imageResId, alphaResId;
    /** Downloaded frames: the folder's name inside PipServerView.getPipDirectory(context, ""). */
    public String folderPath;

    public PipItem(int imageResId, int alphaResId, int offsetX, int offsetY) {
        this.imageResId = imageResId;
        this.alphaResId = alphaResId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public String getFilePath(Context context) {
        return new File(PipServerView.getPipDirectory(context, folderPath), FRAME_FILE).getAbsolutePath();
    }

    public String getAlphaPath(Context context) {
        return new File(PipServerView.getPipDirectory(context, folderPath), MASK_FILE).getAbsolutePath();
    }

    /** Reads {"offsetX": int, "offsetY": int} from a frame folder's conf.json; null when it can't be read. */
    public static PipItem fromConfig(String confJsonPath, boolean isLocal) {
        File conf = new File(confJsonPath);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(conf)) {
            ApiServiceFactory.copy(in, data);
            JSONObject json = new JSONObject(data.toString("UTF-8"));
            PipItem item = new PipItem(0, 0, json.getInt("offsetX"), json.getInt("offsetY"));
            item.isLocal = isLocal;
            item.folderPath = conf.getParentFile().getName();
            return item;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
