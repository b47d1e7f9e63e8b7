package com.jallera.snappicsquarephoto.sticker;

import static com.jallera.snappicsquarephoto.sticker.PipTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.GridView;

import com.jallera.snappicsquarephoto.linecolorpicker.PresetColors;
import com.jallera.snappicsquarephoto.mirror_collage.MainActivity;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.kj.photo.editing.lab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickerJobsTest {
    @Test
    public void homeScreenDownloadsTheStickerJsonAndItsImages() throws Exception {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(MainActivity.class).setup();
        File dir = StickerDownloader.getStickerDir(RuntimeEnvironment.getApplication(), "/stickers/");
        for (int i = 0; i < 100 && !new File(dir, "sticker.json").exists(); i++) {
            Thread.sleep(50);
        }
        for (String name : new String[] {"s1.png", "s2.png", "s3.png"}) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/content/stickers", name).toPath()),
                    Files.readAllBytes(new File(dir, name).toPath()));
        }
    }

    @Test
    public void pickedStickerIsAddedAndDragsAndPinches() throws Exception {
        copyStickers();
        PipActivity activity = startPip().get();
        activity.findViewById(R.id.button_pip_sticker).performClick();
        assertEquals(2, page(activity));
        assertEquals(3, ((GridView) activity.findViewById(R.id.sticker_panel_grid)).getCount());
        StickerData data = addSticker(activity).getStickerData();
        assertEquals(1, overlays(activity).getChildCount());
        assertNull(activity.findViewById(R.id.sticker_panel_grid));

        float x = overlays(activity).getWidth() / 2f, y = overlays(activity).getHeight() / 2f;
        drag(activity, x, y, 40, 30);
        RectF place = new RectF(data.xPos, data.yPos, data.xPos + 64, data.yPos + 64);
        data.getMatrix().mapRect(place);
        assertEquals(x + 40, place.centerX(), 0.5f);
        // Two fingers 10 px apart spread to 20 px: twice the size.
        touch(activity, MotionEvent.ACTION_DOWN, x + 40, y + 30);
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x + 40, y + 30, x + 50, y + 30);
        touch(activity, MotionEvent.ACTION_MOVE, x + 40, y + 30, x + 60, y + 30);
        place.set(data.xPos, data.yPos, data.xPos + 64, data.yPos + 64);
        data.getMatrix().mapRect(place);
        assertEquals(128, place.width(), 0.5f);
    }

    @Test
    public void savedJpegHoldsTheStickerAndTheRedTextWhereTheyStand() throws Exception {
        copyStickers();
        PipActivity activity = startPip().get();
        addSticker(activity);
        float x = overlays(activity).getWidth() / 2f, y = overlays(activity).getHeight() / 2f;
        drag(activity, x, y, 0, -80);
        addText(activity, "WWWW");
        activity.findViewById(R.id.button_save_pip_image).performClick();
        Intent saved = null;
        for (int i = 0; i < 200 && saved == null; i++) {
            Thread.sleep(50);
            idle();
            saved = shadowOf(activity).getNextStartedActivity();
        }
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getStringExtra("imagePath"));
        // Screen to JPEG, as PipView.saveImage maps a framed photo.
        Object view = field(activity, "canvasView");
        float scale = jpeg.getWidth() / (float) (Integer) field(activity, "screenWidth");
        Matrix toJpeg = new Matrix();
        toJpeg.setTranslate(-(Float) field(view, "offsetX"), -(Float) field(view, "offsetY"));
        toJpeg.postScale(scale, scale);
        float[] points = {x, y - 80, x, y - 16}; // sticker centre, middle of the text
        toJpeg.mapPoints(points);
        assertTrue(near(Color.rgb(0, 160, 255), jpeg.getPixel((int) points[0], (int) points[1])));
        boolean red = false;
        for (int i = -900; i < 900; i++) { // within 30 px of it
            red |= near(PresetColors.presetColors[7], jpeg.getPixel((int) points[2] + i % 30, (int) points[3] + i / 30));
        }
        assertTrue(red);
    }

    static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }
}
