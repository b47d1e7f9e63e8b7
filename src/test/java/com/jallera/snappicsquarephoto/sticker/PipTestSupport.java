package com.jallera.snappicsquarephoto.sticker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.kj.photo.editing.lab.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Drives PipActivity (on a grey photo) and its overlays for the sticker and text tests. */
public class PipTestSupport {
    public static ActivityController<PipActivity> startPip() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, PipActivity.class).putExtra("selectedImagePath", photo.getPath())
                .putExtra("MAX_SIZE", 600);
        ActivityController<PipActivity> controller = Robolectric.buildActivity(PipActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's sticker images, as a finished download leaves them. */
    public static void copyStickers() throws Exception {
        File dir = StickerDownloader.getStickerDir(RuntimeEnvironment.getApplication(), "/stickers/");
        for (File file : new File("stubs/content/stickers").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
    }

    public static FrameLayout overlays(PipActivity activity) {
        return (FrameLayout) activity.findViewById(R.id.sticker_view_container);
    }

    public static int page(PipActivity activity) {
        return ((ViewFlipper) activity.findViewById(R.id.pip_view_flipper)).getDisplayedChild();
    }

    /** Sticker button, then the first sticker of the panel. */
    public static StickerView addSticker(PipActivity activity) {
        activity.findViewById(R.id.button_pip_sticker).performClick();
        ((GridView) activity.findViewById(R.id.sticker_panel_grid)).performItemClick(null, 0, 0);
        return (StickerView) overlays(activity).getChildAt(overlays(activity).getChildCount() - 1);
    }

    /** Text button, the text, preset colour 7 (red), OK. */
    public static void addText(PipActivity activity, String text) {
        activity.findViewById(R.id.button_pip_text).performClick();
        ((EditText) activity.findViewById(R.id.text_panel_input)).setText(text);
        activity.findViewById(R.id.text_panel_colour).performClick();
        ((LinearLayout) activity.findViewById(R.id.text_panel_colours)).getChildAt(7).performClick();
        activity.findViewById(R.id.text_panel_ok).performClick();
    }

    /** One touch event to the overlay container; xy: each pointer's x and y. */
    public static void touch(PipActivity activity, int action, float... xy) {
        idle(); // lays out overlays just added
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        overlays(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    public static void drag(PipActivity activity, float x, float y, float dx, float dy) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(activity, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
