/*
 * Robolectric tests, on a 360x640 dp xhdpi screen, of the sticker and text overlays that
 * PipActivity places in its sticker_view_container, and of StickerDownloader and
 * TextStickerHelper. startPip opens the activity on a grey 300x300 photo. Helpers then open panels
 * with button clicks, pick grid items, type text and send single- or multi-pointer MotionEvents to
 * the overlay container, idling the main looper before each event. Results are read from each
 * overlay's data and matrices, from private activity fields through reflection, and from the
 * pixels of the saved JPEG. Sticker images come either from a download served by a local
 * ContentServer or from copying stubs/content/stickers into the sticker folder.
 */
package com.jallera.snappicsquarephoto.sticker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.os.*;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.jallera.snappicsquarephoto.api.ApiConfig;
import com.jallera.snappicsquarephoto.canvastext.*;
import com.jallera.snappicsquarephoto.linecolorpicker.PresetColors;
import com.jallera.snappicsquarephoto.mirror_collage.MainActivity;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.kj.photo.editing.lab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.server.ContentServer;

/** Stickers and texts through PipActivity on a grey photo, then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickerTextTest {
    /**
     * Marks storage mounted, writes the photo into the cache folder and launches with MAX_SIZE
     * 600; the controller is returned so a test can recreate the activity.
     */
    static ActivityController<PipActivity> startPip() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        var app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.png");
        var bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (var out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        var intent = new Intent(app, PipActivity.class).putExtra("selectedImagePath", photo.getPath())
                .putExtra("MAX_SIZE", 600);
        var controller = Robolectric.buildActivity(PipActivity.class, intent).setup();
        // Runs work posted during start-up before a test touches views.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File stickerDir() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resolved after storage is marked mounted; tests write into and compare against this
        // folder.
        return StickerDownloader.getStickerDir(RuntimeEnvironment.getApplication(), "/stickers/");
    }

    /** The stand-in's sticker images, as a download leaves them. */
    static void copyStickers() throws Exception {
        for (File file : new File("stubs/content/stickers").listFiles()) {
            // REPLACE_EXISTING lets the copy go over images left by earlier tests.
            Files.copy(file.toPath(), new File(stickerDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void click(PipActivity activity, int id) {
        // The click runs synchronously and nothing is idled afterwards.
        activity.findViewById(id).performClick();
    }

    static FrameLayout overlays(PipActivity activity) {
        return (FrameLayout) activity.findViewById(R.id.sticker_view_container);
    }

    static void type(PipActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.text_panel_input)).setText(text);
    }

    static GridView stickerGrid(PipActivity activity) {
        return (GridView) activity.findViewById(R.id.sticker_panel_grid);
    }

    static TextData text(PipActivity activity, int index) {
        // index counts every child of the container, stickers included; a non-text child there
        // makes the cast fail.
        return ((TextViewItem) overlays(activity).getChildAt(index)).getTextData();
    }

    /** Sticker button, then the first sticker of the panel. */
    static StickerView addSticker(PipActivity activity) {
        click(activity, R.id.button_pip_sticker);
        stickerGrid(activity).performItemClick(null, 0, 0);
        // The newest overlay is the container's last child.
        return (StickerView) overlays(activity).getChildAt(overlays(activity).getChildCount() - 1);
    }

    /** Text button, the text, preset colour 7 (red), OK. */
    static void addText(PipActivity activity, String text) {
        click(activity, R.id.button_pip_text);
        type(activity, text);
        click(activity, R.id.text_panel_colour);
        ((LinearLayout) activity.findViewById(R.id.text_panel_colours)).getChildAt(7).performClick();
        click(activity, R.id.text_panel_ok);
    }

    /** One touch event to the overlay container; xy: each pointer's x and y. */
    static void touch(PipActivity activity, int action, float... xy) {
        idle(); // lays out overlays just added
        // xy must hold pairs; integer division drops an odd last value.
        var properties = new MotionEvent.PointerProperties[xy.length / 2];
        var coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the order of the pairs, starting at 0.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Uses the fourteen-argument obtain: button state 0, precisions 1, then zero device, edge
        // flags, source and flags.
        overlays(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void drag(PipActivity activity, float x, float y, float dx, float dy) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(activity, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class and not its superclasses, so a name
        // declared higher up throws NoSuchFieldException.
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void homeScreenDownloadsTheStickerJsonAndItsImages() throws Exception {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        File dir = stickerDir();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 100 × 50 ms for sticker.json; the images are then compared with no further
        // wait.
        for (int i = 0; i < 100 && !new File(dir, "sticker.json").exists(); i++) {
            Thread.sleep(50);
        }
        for (File file : new File("stubs/content/stickers").listFiles()) {
            // Files.mismatch returns -1 only when both files hold the same bytes.
            assertEquals(-1, Files.mismatch(file.toPath(), new File(dir, file.getName()).toPath()));
        }
    }

    @Test
    public void pickedStickerIsAddedAndDragsAndPinches() throws Exception {
        copyStickers();
        PipActivity activity = startPip().get();
        click(activity, R.id.button_pip_sticker);
        // Three images copied, so three grid items.
        assertEquals(3, stickerGrid(activity).getCount());
        StickerData data = addSticker(activity).getStickerData();
        // Picking a sticker closes the panel, taking the grid out of the view tree.
        assertNull(stickerGrid(activity));

        float x = overlays(activity).getWidth() / 2f, y = overlays(activity).getHeight() / 2f;
        drag(activity, x, y, 40, 30);
        // A sticker is treated as 64x64 from (xPos, yPos); mapping that box through its matrix
        // gives where it now stands, with its centre moved 40 px right.
        RectF place = new RectF(data.xPos, data.yPos, data.xPos + 64, data.yPos + 64);
        data.getMatrix().mapRect(place);
        assertEquals(x + 40, place.centerX(), 0.5f);
        // Two fingers 10 px apart spread to 20 px: twice the size.
        touch(activity, MotionEvent.ACTION_DOWN, x + 40, y + 30);
        // Second pointer down: its index 1 is shifted into the action with
        // ACTION_POINTER_INDEX_SHIFT.
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x + 40, y + 30, x + 50, y + 30);
        touch(activity, MotionEvent.ACTION_MOVE, x + 40, y + 30, x + 60, y + 30);
        // mapRadius(1) returns the matrix's scale, expected to be 2.
        assertEquals(2, data.getMatrix().mapRadius(1), 0.01f);
    }

    @Test
    public void typedTextInThePickedColourIsAddedAndDrags() throws Exception {
        PipActivity activity = startPip().get();
        addText(activity, "Hello");
        // OK closes the text panel.
        assertNull(activity.findViewById(R.id.text_panel_input));
        TextData data = text(activity, 0);
        assertEquals("Hello", data.text);
        assertEquals(PresetColors.presetColors[7], data.colour);

        // Grabbed at the container's centre 5 px above yPos, the text moves by (25, -40), which
        // its matrix must hold as a pure translation.
        drag(activity, overlays(activity).getWidth() / 2f, data.yPos - 5, 25, -40);
        var moved = new Matrix();
        moved.setTranslate(25, -40);
        assertEquals(moved, data.getMatrix());
    }

    @Test
    public void touchUpGivesEachOverlayThePhotoMatrix() throws Exception {
        copyStickers();
        PipActivity activity = startPip().get();
        StickerView sticker = addSticker(activity);
        float x = overlays(activity).getWidth() / 2f, y = overlays(activity).getHeight() / 2f;
        // Moves the sticker 150 px up so the later text drag near the centre does not land on it.
        drag(activity, x, y, 5, -150);
        addText(activity, "Hi");
        // The text is child 1, after the sticker; lifting the finger should copy the activity's
        // imageMatrix into each overlay's canvasMatrix.
        drag(activity, x, text(activity, 1).yPos - 5, 5, 5);
        var photo = (Matrix) field(activity, "imageMatrix");
        assertFalse(photo.isIdentity());
        assertEquals(photo, sticker.getStickerData().canvasMatrix);
        assertEquals(photo, text(activity, 1).canvasMatrix);
    }

    @Test
    public void savedJpegHoldsTheStickerAndTheRedTextWhereTheyStand() throws Exception {
        copyStickers();
        PipActivity activity = startPip().get();
        addSticker(activity);
        float x = overlays(activity).getWidth() / 2f, y = overlays(activity).getHeight() / 2f;
        drag(activity, x, y, 0, -80);
        addText(activity, "WWWW");
        click(activity, R.id.button_save_pip_image);
        Intent saved = null;
        // Polls up to 200 × 50 ms for the started save screen; saved stays null on timeout, and
        // then the decode line throws.
        for (int i = 0; i < 200 && saved == null; i++) {
            Thread.sleep(50);
            idle();
            saved = shadowOf(activity).getNextStartedActivity();
        }
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getStringExtra("imagePath"));
        // Screen to JPEG, as PipView.saveImage maps a framed photo.
        Object view = field(activity, "canvasView");
        // Screen pixels to JPEG pixels: subtract the canvas view's offsets, then scale by JPEG
        // width over screen width.
        float scale = jpeg.getWidth() / (float) (Integer) field(activity, "screenWidth");
        var toJpeg = new Matrix();
        toJpeg.setTranslate(-(Float) field(view, "offsetX"), -(Float) field(view, "offsetY"));
        toJpeg.postScale(scale, scale);
        float[] points = {x, y - 80, x, y - 16}; // sticker centre, middle of the text
        toJpeg.mapPoints(points);
        // The sticker's centre is expected to hold its image's colour.
        assertTrue(near(Color.rgb(0, 160, 255), jpeg.getPixel((int) points[0], (int) points[1])));
        boolean red = false;
        // With Java's truncating division, i % 30 runs over -29..29 and i / 30 over -30..29 as
        // offsets around the text point; one near-red pixel is enough.
        for (int i = -900; i < 900; i++) { // within 30 px of it
            red |= near(PresetColors.presetColors[7], jpeg.getPixel((int) points[2] + i % 30, (int) points[3] + i / 30));
        }
        assertTrue(red);
    }

    /**
     * Sum of absolute red, green and blue differences below 40, with alpha ignored; a pixel 13 off
     * in each channel gives 39 and passes, while 14 off gives 42 and fails.
     */
    static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    @Test
    public void rotationBringsTextsBackOnceAndOpenPanelsStillWork() throws Exception {
        copyStickers();
        var controller = startPip();
        PipActivity activity = controller.get();
        addSticker(activity);
        addText(activity, "Turn");
        TextData before = text(activity, 1);
        // Leaves the text panel open with "Again" typed and the sticker panel open as well, so the
        // recreate must carry open panels too.
        drag(activity, overlays(activity).getWidth() / 2f, before.yPos - 5, 30, 20);
        click(activity, R.id.button_pip_text);
        type(activity, "Again");
        click(activity, R.id.button_pip_sticker);

        // recreate() rebuilds the activity from its saved state; overlays must come back once, not
        // doubled, with the text's content, colour and matrix.
        activity = controller.recreate().get();
        idle();
        assertEquals(2, overlays(activity).getChildCount());
        assertTrue(overlays(activity).getChildAt(0) instanceof StickerView);
        TextData after = text(activity, 1);
        assertEquals("Turn", after.text);
        assertEquals(before.colour, after.colour);
        assertEquals(before.getMatrix(), after.getMatrix());

        // The restored text panel still adds its typed text as child 2, and the restored grid
        // still adds a sticker, making four.
        click(activity, R.id.text_panel_ok);
        assertEquals("Again", text(activity, 2).text);
        stickerGrid(activity).performItemClick(null, 0, 0);
        assertEquals(4, overlays(activity).getChildCount());
    }

    /** Downloads url into "/stickers/"; true when the callback came. */
    static boolean download(Activity activity, String url) throws Exception {
        // A one-element array lets the lambda record the callback.
        boolean[] finished = {false};
        StickerDownloader.downloadStickerJson(activity, url, "/stickers/", () -> finished[0] = true);
        // Up to 60 × 50 ms, idling the main looper so a posted callback can run.
        for (int i = 0; i < 60 && !finished[0]; i++) {
            Thread.sleep(50);
            idle();
        }
        return finished[0];
    }

    @Test
    public void imagesAlreadyHereAreKeptAndAJsonWithoutStickersIsNotWritten() throws Exception {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        File dir = stickerDir();
        // A one-byte s1.png is placed first; its length is still 1 after the download, so an image
        // already present is not fetched again.
        Files.write(new File(dir, "s1.png").toPath(), new byte[] {1});
        var activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(download(activity, ApiConfig.BASE_URL + "sticker.json"));
        assertEquals(1, new File(dir, "s1.png").length());

        // app_data holds no stickers: the callback never comes and no file is written under that
        // name.
        assertFalse(download(activity, ApiConfig.BASE_URL + "app_data"));
        assertFalse(new File(dir, "app_data").exists());
    }

    @Test
    public void emptyInputsAddNothingAndBackClosesPanelsInOrder() throws Exception {
        // Home screen tests in the same run leave downloaded stickers behind
        for (File file : stickerDir().listFiles()) {
            file.delete();
        }
        PipActivity activity = startPip().get();
        click(activity, R.id.button_pip_text);
        // A text of one space adds no overlay.
        type(activity, " ");
        click(activity, R.id.text_panel_ok);
        assertEquals(0, overlays(activity).getChildCount());
        click(activity, R.id.button_pip_sticker);
        assertEquals(0, stickerGrid(activity).getCount());
        click(activity, R.id.button_pip_text);
        click(activity, R.id.text_panel_colour);
        View colours = activity.findViewById(R.id.text_panel_colours);
        // Back closes the innermost layer first: the colour row, then the text panel, then the
        // sticker grid, and only after that opens the activity's exit dialog.
        activity.onBackPressed();
        assertEquals(View.GONE, colours.getVisibility());
        assertNotNull(activity.findViewById(R.id.text_panel_input));
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.text_panel_input));
        assertNotNull(stickerGrid(activity));
        activity.onBackPressed();
        assertNull(stickerGrid(activity));
        assertNull(field(activity, "dialog"));
        activity.onBackPressed();
        assertTrue(((AlertDialog) field(activity, "dialog")).isShowing());
    }

    @Test
    public void hasTextViewsAndStateRoundTrip() {
        var host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        var container = new FrameLayout(host);
        // A sticker alone does not count as a text view.
        container.addView(new StickerView(host, null, null));
        assertFalse(TextStickerHelper.hasTextViews(container));
        TextData moved = new TextData(), fixed = new TextData();
        moved.text = "a";
        moved.colour = Color.RED;
        moved.size = 40;
        moved.yPos = 100;
        // moved gets a rotated matrix, while fixed keeps the default one.
        moved.getMatrix().setRotate(30);
        fixed.text = "b";
        container.addView(new TextViewItem(host, moved));
        container.addView(new TextViewItem(host, fixed));
        assertTrue(TextStickerHelper.hasTextViews(container));
        var photo = new Matrix();
        photo.setScale(2, 3);
        var state = new Bundle();
        // Saves every text overlay along with the photo matrix scale(2, 3); restoreState rebuilds
        // them in a new container.
        new TextStickerHelper().saveState(state, container, photo);

        var restored = new FrameLayout(host);
        new TextStickerHelper().restoreState(host, state, restored, R.id.pip_text_view_fragment_container, null);
        TextData a = ((TextViewItem) restored.getChildAt(0)).getTextData();
        // Fields are compared as one string, with size and yPos printed as floats.
        assertEquals("a " + Color.RED + " 40.0 100.0", a.text + " " + a.colour + " " + a.size + " " + a.yPos);
        assertEquals(photo, a.canvasMatrix);
        // The rotated text is not fixed; the untouched one is.
        assertFalse(a.isFixed());
        assertTrue(((TextViewItem) restored.getChildAt(1)).getTextData().isFixed());
    }
}
