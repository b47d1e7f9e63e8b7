/*
 * Tests NeuralActivity under Robolectric against a local art-filter HTTP server, which is started
 * on a free port before each test and stopped after it. setUp writes a config line that points the
 * activity at that server. It then renders a 1600x1200 two-colour JPEG and opens the activity on
 * it, waiting until the activity has taken the server port from the config. The helpers tap
 * entries in the style list and poll the main looper until results posted from background work
 * arrive. They also draw the preview so tests can read its pixels. Each test then checks one area:
 * loading, config parsing, caching by photo, failures and retries, saving and sharing, the back
 * dialog, the watermark switch and the ordering of styles.
 */
package com.jallera.cartoonartlib.neurallib;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.*;

import com.jallera.cartoonartlib.imageloader.ImageLoader;
import com.jallera.snappicsquarephoto.imagesavelib.SaveImageActivity;
import com.kj.photo.editing.lab.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.util.concurrent.atomic.*;
import java.util.function.*;

import standin.server.ArtFilterServer;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NeuralActivityTest {
    /**
     * The tests wait for this toast text whenever the server cannot deliver a picture: it is
     * stopped, it has no cached result, or it keeps answering with something that is not an image.
     */
    static final String BUSY = "Servers are too busy, please try again after a few minutes.";
    Application app = RuntimeEnvironment.getApplication();
    int port;
    NeuralActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and start returns the chosen one, so the config
        // line and the waits below use that value.
        port = ArtFilterServer.start(0);
        // The third field is a number of seconds for minDurationMs ("3" gives 3000 in the config
        // test), so 0 here keeps the tests from waiting on a minimum duration.
        config("127.0.0.1," + port + ",0");
        open(photo(true), true);
    }

    @After
    public void tearDown() {
        ArtFilterServer.stop();
    }

    void config(String line) throws Exception {
        // FileWriter is opened without append, so each call replaces config.inf with the single
        // line given. It must run before open, because the activity reads the file when it starts.
        new FileWriter(new File(ImageLoader.getDirectory(app, "", "/artconfig"), "config.inf")).append(line).close();
    }

    void idle() {
        ShadowLooper.idleMainLooper();
    }

    void waitFor(BooleanSupplier done) throws Exception {
        // The loop allows up to 1000 polls 20 ms apart, roughly 20 seconds, before failing with
        // "timed out". It idles the main looper after each sleep so that callbacks posted from
        // worker threads run and can change the state being checked.
        for (int tries = 0; !done.getAsBoolean(); tries++) {
            assertTrue("timed out", tries < 1000);
            Thread.sleep(20);
            idle();
        }
    }

    void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // PhotoActivity's copy: left (or top) half blue, rest yellow
    String photo(boolean leftDark) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.YELLOW);
        // The clip is either the left 800 of 1600 columns or the top 600 of 1200 rows, so the
        // second drawColor paints blue only inside it and the rest stays yellow. JPEG at quality
        // 95 shifts colours slightly, which is why the pixel checks compare with a tolerance.
        canvas.clipRect(0, 0, leftDark ? 800 : 1600, leftDark ? 1200 : 600);
        canvas.drawColor(Color.BLUE);
        // Every call writes to the same imgFile, so a new photo overwrites the previous one at the
        // same path.
        String path = NeuralFileUtils.getStorageDirectory(app, "/neural/") + "/imgFile";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return path;
    }

    NeuralActivity open(String path, boolean waitForConfig) throws Exception {
        // MAX_SIZE 1280 makes the 1600x1200 photo load as 1280x960, which the first test asserts.
        activity = Robolectric.buildActivity(NeuralActivity.class, new Intent(app, NeuralActivity.class)
                .putExtra("selectedImagePath", path).putExtra("MAX_SIZE", 1280)).setup().get();
        // Pass false when the config is not expected to take effect, or when the activity finishes
        // straight away; otherwise the wait would time out.
        if (waitForConfig) waitFor(() -> activity.serverPort == port);
        return activity;
    }

    View style(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_neural);
        // findViewHolderForAdapterPosition returns null for rows that are not bound. Scrolling
        // first and idling makes the RecyclerView bind the row before it is looked up.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int position) {
        style(position).performClick();
    }

    Bitmap pick(int position) throws Exception {
        Bitmap before = activity.filteredBitmap;
        tap(position);
        // Completion is detected by the filteredBitmap reference changing. A copy is returned so
        // the caller keeps the pixels of this pick after later picks replace the field.
        waitFor(() -> activity.filteredBitmap != before);
        return activity.filteredBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    // Draws the preview, also updating the bitmap to save
    Bitmap screen() {
        View view = activity.previewView;
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    // Middle of the watermark corner (square preview, 4:3 photo)
    int watermarkArea() {
        int width = activity.previewView.getWidth();
        // With a square preview of width w, the 4:3 photo is w wide and 3w/4 high, centred, so it
        // spans rows w/8 to 7w/8. The sampled point sits at 90% across and w/20 above the photo's
        // bottom edge. For example, w=800 gives the pixel (720, 660) while the photo ends at row
        // 700.
        return screen().getPixel(width - width / 10, width * 7 / 8 - width / 20);
    }

    int red(Bitmap bitmap, int x, int y) {
        return Color.red(bitmap.getPixel(x, y));
    }

    void backAndAnswer(int button) {
        // Back shows alertDialog. Clicking one of its buttons and then idling lets that button's
        // result, such as saving or finishing, run before the caller checks it.
        activity.onBackPressed();
        activity.alertDialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void opensPhotoToolbarAndStyleListOrClosesOnUnreadable() throws Exception {
        assertEquals(1280, activity.sourceBitmap.getWidth());
        assertEquals(960, activity.sourceBitmap.getHeight());
        assertNotNull(activity.<Toolbar>findViewById(R.id.toolbar).getNavigationIcon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_choose_filter).getVisibility());
        View first = style(0);
        assertEquals("Festival", first.<TextView>findViewById(R.id.style_item_title).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.style_item_featured).getVisibility());
        assertEquals(View.GONE, style(3).findViewById(R.id.style_item_featured).getVisibility());
        // An unreadable path makes the activity finish during setup and show the loading-error
        // toast.
        assertTrue(open(app.getFilesDir() + "/missing.jpg", false).isFinishing());
        waitForToast(app.getString(R.string.save_image_lib_loading_error_message));
    }

    @Test
    public void loadConfigTakesTwoOrThreeFieldsAndSkipsABrokenLine() throws Exception {
        config("127.0.0.1," + port);
        // With only host and port, minDurationMs falls back to 8000.
        assertEquals(8000, open(photo(true), true).minDurationMs);
        config("127.0.0.1," + port + ",3");
        assertEquals(3000, open(photo(true), true).minDurationMs);
        // A semicolon leaves the line unparsable. After a 1.5 s sleep the activity must still hold
        // its built-in host and port 8080.
        config("127.0.0.1;" + port);
        String builtIn = open(photo(true), false).serverHost;
        Thread.sleep(1500);
        idle();
        assertEquals(builtIn, activity.serverHost);
        assertEquals(8080, activity.serverPort);
    }

    @Test
    public void styleDrawsServerPictureFadedBySliderWithWatermark() throws Exception {
        tap(0);
        // The progress container appears as soon as a style is tapped, before the server has
        // answered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_view_container).getVisibility());
        waitFor(() -> activity.filteredBitmap != null);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_choose_filter).getVisibility());
        assertTrue(Color.blue(watermarkArea()) > 240);
        // At slider 0 the server picture is fully faded out. Pixel (20, mid-height) then shows the
        // original photo's blue left half, so red stays near zero.
        activity.transparencySeekBar.setProgress(0);
        assertTrue(red(screen(), 20, activity.previewView.getHeight() / 2) < 10);
    }

    @Test
    public void sameStyleAgainIsReadFromCacheKeyedByPhoto() throws Exception {
        Bitmap picture = pick(2);
        // The test waits until the cache file exists, so stopping the server afterwards proves
        // that reopening the same photo path takes the picture from the cache.
        waitFor(() -> new File(activity.getCachedFilePath("style59")).exists());
        ArtFilterServer.stop();
        open(activity.imagePath, true);
        assertTrue(Math.abs(red(picture, 20, 20) - red(pick(2), 20, 20)) < 8);
        // A photo with different content makes the same style miss the cache. With the server
        // down, that ends in the busy toast.
        open(photo(false), true);
        tap(2);
        waitForToast(BUSY);
    }

    @Test
    public void errorPaths() throws Exception {
        pick(0);
        ArtFilterServer.stop();
        // A restart on the same port checks that the next request succeeds and leaves retryCount
        // at 0.
        ArtFilterServer.start(port);
        pick(1);
        assertEquals(0, activity.retryCount);
        // A style name the server does not offer produces a dialog with its own busy message
        // instead of the toast.
        activity.styles[2] = activity.new StyleItem("sketch", 0, "Sketch");
        tap(2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Servers are too busy, please try again later.",
                ShadowDialog.getLatestDialog().<TextView>findViewById(android.R.id.message).getText().toString());
        ArtFilterServer.stop();
        tap(3);
        waitForToast(BUSY);
        // With no active network the activity shows the internet message instead of attempting a
        // request.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(3);
        waitForToast("You need to connected to internet to use this app!");
    }

    @Test
    public void notAnImageIsRetriedFiveTimesThenGivesUp() throws Exception {
        ArtFilterServer.stop();
        AtomicInteger requests = new AtomicInteger();
        HttpServer noImages = ArtFilterServer.create(port, exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends status 200 with no body. Six requests means the first attempt
            // plus five retries before the busy toast.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        noImages.start();
        tap(0);
        waitForToast(BUSY);
        assertEquals(6, requests.get());
        noImages.stop(0);
    }

    @Test
    public void saveAndShare() throws Exception {
        activity.findViewById(R.id.share_rate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.share_save).performClick();
        waitForToast("Please select a filter first!");
        pick(0);
        // screen() draws the preview, which also refreshes the bitmap that the save action writes.
        screen();
        shadowOf(activity).clickMenuItem(R.id.action_save_neural);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveImageActivity.class.getName(), save.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(save.getStringExtra("imagePath"));
        assertTrue(Math.abs(red(saved, 20, 480) - red(activity.previewView.canvasBitmap, 20, 480)) < 8);
        // The point (1152, 896) lies at 90% across and about 93% down the 1280x960 image, inside
        // the watermark corner.
        assertTrue(red(saved, 1152, 896) > 240); // watermark
        // Robolectric now fails to start intents that no installed activity can handle, so the
        // share button falls back to its "no app" toast.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.share_instagram).performClick();
        waitForToast(app.getString(R.string.no_instagram_app));
        File folder = new File(save.getStringExtra("imagePath")).getParentFile();
        for (File file : folder.listFiles()) file.delete();
        // The save folder is replaced by a plain file of the same name, so writing the image fails
        // and no save screen is started.
        assertTrue(folder.delete() && folder.createNewFile()); // no folder to save in
        shadowOf(activity).clickMenuItem(R.id.action_save_neural);
        waitForToast(app.getString(R.string.imagesave_save_error));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backWaitsForStyleThenAsks() throws Exception {
        tap(0);
        // While a style is still loading, back shows no dialog.
        activity.onBackPressed();
        assertNull(activity.alertDialog);
        waitFor(() -> activity.filteredBitmap != null);
        // Negative keeps the activity open, positive saves and finishes, and neutral on a new
        // activity with no style finishes without saving.
        backAndAnswer(BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        backAndAnswer(BUTTON_POSITIVE);
        waitForToast("Image saved in gallery!");
        assertTrue(activity.isFinishing());
        open(photo(true), false);
        backAndAnswer(BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void watermarkSwitchOffDrawsNoWatermark() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_settings_neural1);
        // The settings menu item starts PreferenceActivity. Clicking its switch turns the
        // watermark off, and the activity opened next reads that setting.
        Robolectric.buildActivity(PreferenceActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get()
                .findViewById(R.id.switch_add_watermark).performClick();
        open(photo(true), true);
        int corner = watermarkArea();
        // With the watermark off, the corner shows the photo's yellow right half, which means high
        // red and low blue.
        assertTrue(Color.red(corner) > 150 && Color.blue(corner) < 150);
    }

    @Test
    public void serverPictureFollowsThePhotoAndTheStyle() throws Exception {
        Bitmap leftDark = pick(4);
        // On the left-dark photo the server picture is darker on the left, and another style (5)
        // gives different pixels.
        assertTrue(red(leftDark, 20, 480) < red(leftDark, 1260, 480));
        assertFalse(leftDark.sameAs(pick(5)));
        open(photo(false), true);
        Bitmap topDark = pick(4);
        assertTrue(red(topDark, 640, 20) < red(topDark, 640, 940));
        // Bottom-left of the top-dark photo and bottom-right of the left-dark photo are both
        // yellow in the source, so the same style renders them alike.
        assertTrue(Math.abs(red(topDark, 20, 940) - red(leftDark, 1260, 940)) < 8);
    }

    @Test
    public void updateStylesPutsFeaturedFirstKeepingOrder() {
        NeuralActivity.StyleItem[] styles = {activity.new StyleItem("a", 0, "A"),
                activity.new StyleItem("b", 0, "B", true), activity.new StyleItem("c", 0, "C"),
                activity.new StyleItem("d", 0, "D", true)};
        // The featured items b and d move to the front in their original order, and a and c follow
        // in theirs.
        NeuralUtils.updateStyles(styles);
        assertEquals("bdac", styles[0].getName() + styles[1].getName() + styles[2].getName() + styles[3].getName());
    }
}
