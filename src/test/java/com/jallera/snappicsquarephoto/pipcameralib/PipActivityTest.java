/*
 * Robolectric tests of PipActivity, which shows a photo inside a frame over a blurred copy of
 * itself. Each test writes a two-colour PNG with photo, opens the activity on it with open, then
 * drives it through clicks, taps on recycler items, synthetic touch events, dialogs and activity
 * results, idling the main looper after each step. Results are read back as pixels: at maps a
 * frame point through the activity's thumbMatrix and renders the canvas view, and near compares
 * colours with a tolerance. The act field holds the most recently opened activity, and every
 * helper acts on it.
 */
package com.jallera.snappicsquarephoto.pipcameralib;

import static android.graphics.Color.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.net.*;
import android.os.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.jallera.snappicsquarephoto.common_libs.AdsHelper;
import com.jallera.snappicsquarephoto.imagesavelib.SaveImageActivity;
import com.jallera.snappicsquarephoto.pipserver.PipServerView;
import com.kj.photo.editing.lab.R;
import com.lyrebirdstudio.hdrlightlib.HdrLightHelper;
import com.lyrebirdstudio.lyrebirdlibrary.EffectFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PipActivityTest {
    /**
     * Application used by the helpers for intents, resources and the frame folder.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity under test; replaced by each call to open.
     */
    PipActivity act;

    String photo(int left, int right) throws Exception {
        // A 2x1 bitmap scaled to 300x200 without filtering gives a photo whose left 150 columns
        // are one colour and right 150 the other, with a hard edge between them.
        var halves = Bitmap.createBitmap(new int[]{left, right}, 2, 1, Bitmap.Config.ARGB_8888);
        var b = Bitmap.createScaledBitmap(halves, 300, 200, false);
        // Written as PNG to a temp file so the activity loads it from a path.
        var f = File.createTempFile("photo", ".png");
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
        return f.getPath();
    }

    void open(String path) {
        // MAX_SIZE 600 travels with the path; setup() runs create through resume before open
        // returns.
        act = Robolectric.buildActivity(PipActivity.class, new Intent(app, PipActivity.class)
                .putExtra("selectedImagePath", path).putExtra("MAX_SIZE", 600)).setup().get();
    }

    void idle() {
        ShadowLooper.idleMainLooper();
    }

    void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 200 passes of 25 ms, about five seconds, with the main looper idled between; the
        // final call is asserted, so a timeout fails the test.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.call());
    }

    void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    void tap(int recyclerId, int position) {
        RecyclerView rv = act.findViewById(recyclerId);
        // Laid out by hand at 1000x64 so a view holder exists for the position; without a layout
        // findViewHolderForAdapterPosition returns null.
        rv.layout(0, 0, 1000, 64);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The screen's pixel at a point of the 400x400 frame. */
    int at(float fx, float fy) {
        // The frame point is mapped to screen coordinates, then the whole canvas view is drawn
        // into a screen-sized bitmap and the pixel read there; a point mapped off the screen makes
        // getPixel throw.
        float[] p = {fx, fy};
        act.thumbMatrix.mapPoints(p);
        var screen = Bitmap.createBitmap(act.screenWidth, act.screenHeight, Bitmap.Config.ARGB_8888);
        act.canvasView.draw(new Canvas(screen));
        return screen.getPixel((int) p[0], (int) p[1]);
    }

    void near(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 14; alpha is
        // not compared. For example an expected red byte of 200 accepts 213 but not 215.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals((expected >> shift) & 0xff, (actual >> shift) & 0xff, 14);
        }
    }

    RectF photoRect() {
        // The photo's 300x200 bounds mapped through imageMatrix give where and how large it stands
        // on the screen.
        var r = new RectF(0, 0, 300, 200);
        act.imageMatrix.mapRect(r);
        return r;
    }

    void touch(int action, float y, float... xs) {
        // Every pointer shares y and xs gives one x per pointer; the ids {0, 1} allow at most two
        // pointers.
        var pc = new PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pc[i] = new PointerCoords();
            pc[i].x = xs[i];
            pc[i].y = y;
        }
        // Uses the thirteen-argument obtain: zero times, meta state 0, precisions 1, and zero
        // device, edge flags, source and flags.
        act.canvasView.dispatchTouchEvent(obtain(0, 0, action, xs.length, new int[]{0, 1}, pc, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * One down, a single move by (dx, dy), and an up there.
     */
    void drag(float x, float y, float dx, float dy) {
        touch(ACTION_DOWN, y, x);
        touch(ACTION_MOVE, y + dy, x + dx);
        touch(ACTION_UP, y + dy, x + dx);
    }

    void pinch(float x0, float y, float... spans) {
        // The first finger stays at x0; the second goes down spans[0] px to its right, each move
        // sets the gap to the next span, and both lift at the last span, so spans must not be
        // empty.
        touch(ACTION_DOWN, y, x0);
        touch(ACTION_POINTER_2_DOWN, y, x0, x0 + spans[0]);
        for (float s : spans) touch(ACTION_MOVE, y, x0, x0 + s);
        touch(ACTION_POINTER_2_UP, y, x0, x0 + spans[spans.length - 1]);
        touch(ACTION_UP, y, x0);
    }

    void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    Intent saveAndWaitForSaveScreen() throws Exception {
        // Saving runs in the background, so the helper waits until a start-for-result is recorded
        // before taking its intent.
        click(R.id.button_save_pip_image);
        waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
        return shadowOf(act).getNextStartedActivityForResult().intent;
    }

    File frameDir(String name, String conf) throws Exception {
        // Fills the app's frame folder for name with the files of stubs/content/pip/oval plus the
        // given conf.json; Files.copy without REPLACE_EXISTING throws if a copied file already
        // exists there.
        var dir = PipServerView.getPipDirectory(app, name);
        dir.mkdirs();
        for (File file : new File("stubs/content/pip/oval").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        Files.write(new File(dir, "conf.json").toPath(), conf.getBytes());
        return dir;
    }

    @Test
    public void opensPhotoInFrameOverItsBlur() throws Exception {
        open(photo(RED, BLUE));
        var adapter = (PipAdapter) ((RecyclerView) act.findViewById(R.id.pip_recyler)).getAdapter();
        // Three frames are expected in the list.
        assertEquals(3, adapter.getItemCount());
        assertEquals(act.blurBitmap.getWidth(), act.blurBitmap.getHeight());
        // At frame x 70 a fixed mixed colour is expected, at 120 the photo's red half and at 280
        // its blue half.
        near(0xffc83c3c, at(70, 200));
        near(RED, at(120, 200));
        near(BLUE, at(280, 200));
        // Near the top the blur mixes both halves, so red and blue each exceed 60.
        int blurred = at(200, 20);
        assertTrue(red(blurred) > 60 && blue(blurred) > 60);
        // Out-of-range indexes are clamped: 99 selects the last frame (2), and -3 selects the
        // first (0).
        adapter.selectItem(99, false);
        assertEquals(2, act.selectedIndex);
        adapter.selectItem(-3, true);
        assertEquals(0, act.selectedIndex);
        // A missing file ends the activity with the loading-error toast.
        open("/nothing.jpg");
        assertTrue(act.isFinishing());
        assertEquals(act.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void framesMaskThePhoto() throws Exception {
        open(photo(RED, RED));
        tap(R.id.pip_recyler, 2);
        // Painting the blurred copy green shows which pixels come from the backdrop, such as the
        // corner at (65, 65).
        act.blurredCopy.eraseColor(GREEN);
        near(0xff3c78c8, at(200, 48));
        near(RED, at(200, 200));
        near(GREEN, at(65, 65));
        // Frame 0 fits the photo to the screen width; above the photo, at frame y 10, nothing is
        // drawn and the pixel is 0.
        tap(R.id.pip_recyler, 0);
        assertEquals(act.screenWidth, photoRect().width(), 1);
        near(RED, at(200, 200));
        assertEquals(0, at(200, 10));
    }

    @Test
    public void pinchAndDragKeepPhotoOverMask() throws Exception {
        open(photo(RED, RED));
        RectF mask = act.canvasView.maskRect, r = photoRect();
        // Fingers spread through gaps of 180, 220 and 286 px; the photo must end 1.3 times as wide
        // and stay centred on the mask.
        pinch(mask.centerX() - 120, mask.centerY(), 180, 220, 286);
        assertEquals(r.width() * 1.3f, photoRect().width(), 2);
        assertEquals(mask.centerX(), photoRect().centerX(), 0.5);
        // Closing from 300 to 180 px brings it back to its starting width and no smaller.
        pinch(mask.centerX() - 120, mask.centerY(), 300, 260, 180);
        assertEquals(r.width(), photoRect().width(), 0.1);
        r = photoRect();
        // A drag that starts 5 px left of the mask leaves the photo where it was.
        drag(mask.left - 5, mask.centerY(), 30, 0);
        assertEquals(r, photoRect());
        // A drag of (20, 10) is expected to shift the photo 20 px right and not down.
        drag(mask.centerX(), mask.centerY(), 20, 10);
        r.offset(20, 0);
        assertEquals(r, photoRect());
        // A 500 px drag is stopped with the photo's left edge on the mask's left edge.
        drag(mask.centerX(), mask.centerY(), 500, 0);
        assertEquals(mask.left, photoRect().left, 0.5);
    }

    int page() {
        return act.viewFlipper.getDisplayedChild();
    }

    /**
     * A selected footer button is recognised by its ColorDrawable background.
     */
    boolean highlighted(int buttonId) {
        return act.findViewById(buttonId).getBackground() instanceof ColorDrawable;
    }

    @Test
    public void footerFlipsPages() throws Exception {
        open(photo(RED, RED));
        assertTrue(highlighted(R.id.button_pip));
        click(R.id.button_pip_adj);
        assertEquals(1, page());
        assertTrue(highlighted(R.id.button_pip_adj));
        assertFalse(highlighted(R.id.button_pip));
        click(R.id.button_pip_sticker);
        assertEquals(2, page());
        // From page 0 the text button shows page 2, the same page as stickers.
        click(R.id.button_pip);
        click(R.id.button_pip_text);
        assertEquals(2, page());
    }

    @Test
    public void filterWhereFxButtonsSay() throws Exception {
        open(photo(RED, RED));
        // Inverting red gives cyan; at first the filter reaches both the framed photo at (200,
        // 200) and the backdrop at (20, 200).
        tap(R.id.pip_filter_recycler_view, 2); // invert
        near(CYAN, at(200, 200));
        near(CYAN, at(20, 200));
        // The fg button limits the filter to the framed photo, and the bg button limits it to the
        // backdrop.
        click(R.id.button_pip_fx_fg);
        near(CYAN, at(200, 200));
        near(RED, at(20, 200));
        click(R.id.button_pip_fx_bg);
        near(RED, at(200, 200));
        near(CYAN, at(20, 200));
        // Changing frames keeps the fx target: after frame 0 the photo at the centre stays
        // unfiltered until fg is chosen again.
        tap(R.id.pip_recyler, 0);
        near(RED, at(200, 200));
        click(R.id.button_pip_fx_fg);
        near(CYAN, at(200, 200));
        // On a dark grey photo the effect bitmap must equal the original run through the same
        // effect calls directly.
        open(photo(DKGRAY, DKGRAY));
        tap(R.id.pip_filter_recycler_view, 3); // warm, 3
        var expected = act.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        EffectFragment.applyEffect(3, expected);
        assertTrue(act.effectBitmap.sameAs(expected));
        tap(R.id.pip_filter_recycler_view, 4); // HDR, 34
        expected = act.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        new HdrLightHelper(app).applyEffect(expected, 0);
        assertTrue(act.effectBitmap.sameAs(expected));
    }

    /**
     * Picks list item which in the replace dialog (0 for the photo and 1 for the backdrop, as the
     * tests use them), then answers the recorded pick request with a file URI for path.
     */
    void replace(int which, String path) {
        click(R.id.button_pip_replace);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        var request = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        idle();
    }

    @Test
    public void replaceForegroundOrBackground() throws Exception {
        open(photo(RED, RED));
        replace(0, photo(GREEN, GREEN));
        near(GREEN, at(200, 200));
        replace(1, photo(BLUE, BLUE));
        near(BLUE, at(20, 200));
        var broken = File.createTempFile("broken", ".jpg");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        replace(1, broken.getPath()); // an unreadable background keeps the old one
        near(BLUE, at(20, 200));
    }

    @Test
    public void saveOpensSaveScreenThenInterstitial() throws Exception {
        // Set to false so the interstitial is expected after the save screen returns.
        AdsHelper.isPremium = false;
        open(photo(RED, RED));
        var intent = saveAndWaitForSaveScreen();
        assertEquals(SaveImageActivity.class.getName(), intent.getComponent().getClassName());
        var saved = BitmapFactory.decodeFile(intent.getStringExtra("imagePath"));
        // The framed result is saved at 1280x1280, so frame x 70 maps to 70 * 1280 / 400 = 224 in
        // it.
        assertEquals(1280, saved.getWidth());
        assertEquals(1280, saved.getHeight());
        near(RED, saved.getPixel(640, 640));
        near(0xffc83c3c, saved.getPixel(70 * 1280 / 400, 640));
        tap(R.id.pip_recyler, 0);
        saved = BitmapFactory.decodeFile(saveAndWaitForSaveScreen().getStringExtra("imagePath"));
        assertEquals(1280, saved.getWidth());
        // With frame 0 the saved image keeps the photo's 3:2 shape: 1280 * 200 / 300 ≈ 853, within
        // 3.
        assertEquals(853, saved.getHeight(), 3);
        // Returning from the save screen is expected to log under the InterstitialAd tag.
        shadowOf(act).receiveResult(intent, Activity.RESULT_OK, null);
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
    }

    @Test
    public void cancelAndBackAskToSave() throws Exception {
        open(photo(RED, RED));
        // Negative in the cancel dialog keeps the activity open.
        click(R.id.button_cancel_pip_image);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(act.isFinishing());
        act.onBackPressed(); // page 2
        act.onBackPressed();
        // Positive saves and then finishes, leaving exactly one file in the app-name folder.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(act::isFinishing);
        assertEquals("Image saved to /Photo Editing Lab/", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(Environment.getExternalStorageDirectory(),
                act.getString(R.string.app_name)).list().length);
        open(photo(RED, RED));
        click(R.id.button_cancel_collage_image);
        // Neutral finishes without saving.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(act.isFinishing());
        var folder = new File(Environment.getExternalStorageDirectory(), act.getString(R.string.app_name));
        for (File file : folder.listFiles()) file.delete();
        // The folder is replaced by a plain file of the same name, so the save has nowhere to go:
        // the error toast follows, no save screen starts and the activity stays open.
        assertTrue(folder.delete() && folder.createNewFile()); // no folder to save in
        open(photo(RED, RED));
        click(R.id.button_save_pip_image);
        waitFor(() -> app.getString(R.string.imagesave_save_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        assertFalse(act.isFinishing());
    }

    @Test
    public void onlineFrameDownloadedAppearsNextTime() throws Exception {
        standin.server.ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        var conf = "{\"offsetX\": 40, \"offsetY\": 90}";
        // Three local frame folders: oval with an old modification time, three without icon.png,
        // and broken with cut-off JSON.
        frameDir("oval", conf).setLastModified(1000);
        new File(frameDir("three", conf), "icon.png").delete();
        frameDir("broken", "{\"offsetX\": ");
        open(photo(RED, RED));
        click(R.id.pip_online_open_lib);
        var frames = act.pipServerView.getAdapter();
        // The online list settles at two entries: diamond, not yet on disk, and oval marked as
        // downloaded.
        waitFor(() -> frames.getCount() == 2);
        assertEquals("diamond", frames.getItem(0));
        assertEquals(app.getString(R.string.pip_server_downloaded, "oval"), frames.getItem(1));
        // Clicking diamond downloads it, after which its label takes the downloaded form.
        act.pipServerView.performItemClick(null, 0, 0);
        waitFor(() -> frames.getItem(0).equals(app.getString(R.string.pip_server_downloaded, "diamond")));
        // Back closes the online list.
        act.onBackPressed();
        assertFalse(act.pipServerView.isShown());
        open(photo(RED, RED));
        // On the next open five frames are listed, and the one at index 2 carries offsets 40 and
        // 90 from conf.json.
        assertEquals(5, act.pipItems.size());
        assertEquals(40, act.pipItems.get(2).offsetX);
        assertEquals(90, act.pipItems.get(2).offsetY);
        tap(R.id.pip_recyler, 1);
        near(0xff3caa50, at(200, 35));
        // With no active network, opening the online list shows the connection-error dialog
        // instead.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.pip_online_open_lib);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.pip_lib_connection_error), message.getText().toString());
    }
}
