/*
 * Tests the collage, scrapbook and shape flows that start from MainActivity's in-app gallery
 * fragment, using photos written to the emulated DCIM and Pictures folders with controlled
 * timestamps. The helpers tap gallery cells and the OK button, idling the main looper after each
 * action. The next intent is then checked to target CollageActivity, which is built from that
 * intent so its rendered bitmap can be sampled. layoutPlacement checks the static geometry helpers
 * directly: grid cells, scrapbook pieces, the source crop and the heart path.
 */
package com.jallera.snappicsquarephoto.collagelib;

import static android.graphics.Color.*;
import static android.os.Environment.*;
import static com.jallera.snappicsquarephoto.collagelib.CollageActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.jallera.snappicsquarephoto.gallery.GalleryFragment;
import com.jallera.snappicsquarephoto.imagesavelib.SaveImageActivity;
import com.jallera.snappicsquarephoto.mirror_collage.MainActivity;
import com.kj.photo.editing.lab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;

import standin.server.ContentServer;

/** Collage, scrapbook and shape from the in-app gallery. */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {
    /**
     * These are resolved in setUp after the external storage reset, so each test writes its photos
     * into its own folders.
     */
    private File dcim;
    private File pictures;
    /**
     * The controller is kept rather than just the activity so that a test can recreate the
     * activity for rotation.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() {
        // The previous test's sticker download may still have been running after that test ended, and
        // its getExternalFilesDir call pointed the external folders at that test's folder, photos and all.
        ShadowEnvironment.reset();
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        dcim = getExternalStoragePublicDirectory(DIRECTORY_DCIM);
        pictures = getExternalStoragePublicDirectory(DIRECTORY_PICTURES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Red oldest, green, blue newest (listed blue, green, red), and a file that is no image. */
    private void writeThreePhotos() throws Exception {
        // The times are in seconds and become ms in photo(). Newest-first listing gives blue,
        // green, red. notes.txt must be left out, which is why the grid counts 3.
        photo(new File(dcim, "Camera/a.jpg"), RED, 1000);
        photo(new File(pictures, "b.png"), GREEN, 2000);
        photo(new File(dcim, "c.jpeg"), BLUE, 3000);
        new File(pictures, "notes.txt").createNewFile();
    }

    private static File photo(File file, int color, long time) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The extension picks PNG or JPEG. JPEG shifts colours slightly, which is why
            // assertColor allows a tolerance.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        file.setLastModified(time * 1000);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GalleryFragment gallery() {
        return CollageHelper.getGalleryFragment(home.get());
    }

    private void open(int buttonId) {
        home.get().myClickHandler(home.get().findViewById(buttonId));
        idle();
    }

    private RecyclerView grid() {
        return gallery().getView().findViewById(R.id.gallery_grid);
    }

    private void tap(int... positions) {
        // The taps are made in the order given and the looper is idled once at the end, so
        // selection order follows the argument order.
        for (int position : positions) grid().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private void ok() {
        gallery().getView().findViewById(R.id.gallery_ok).performClick();
        idle();
    }

    private static Intent next(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent nextCollage() {
        return next(home.get(), CollageActivity.class);
    }

    private static CollageActivity collageScreen(Intent intent) {
        return Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
    }

    private static Bitmap collage(Intent intent) {
        // The collage bitmap is taken from the ImageView's drawable, which must be a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) collageScreen(intent).findViewById(R.id.collage_image)).getDrawable()).getBitmap();
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void assertColor(int expected, int actual) {
        // The check compares the blue, green and red bytes (shifts 0, 8 and 16), each within 12,
        // and ignores alpha.
        for (int shift = 0; shift <= 16; shift += 8) assertEquals((expected >> shift) & 255, (actual >> shift) & 255, 12);
    }

    /** Tap selects, tap again unselects; OK gives a grid cell per photo. */
    @Test
    public void collageFromGallery() throws Exception {
        writeThreePhotos();
        open(R.id.lnrCollage);
        assertEquals(R.id.colmir_gallery_fragment_container, gallery().getId());
        assertEquals(3, grid().getAdapter().getItemCount());
        // The cells list blue, green, red. Taps 0, 1, 2 and then 1 again leave blue and red
        // selected, and the later tap(1) adds green. That gives the selection order blue, red,
        // green, which the cell colours below must follow.
        tap(0, 1, 2, 1);
        View item = grid().findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.INVISIBLE, item.findViewById(R.id.gallery_item_check).getVisibility());
        tap(1);
        ok();
        // OK removes the gallery fragment as it starts the collage.
        assertNull(gallery());
        Bitmap out = collage(nextCollage());
        // gridCells is recomputed at the output width, so each cell centre can be sampled and
        // matched to the selection order.
        Rect[] cells = gridCells(3, out.getWidth());
        int[] colors = {BLUE, RED, GREEN};
        for (int i = 0; i < 3; i++) assertColor(colors[i], out.getPixel(cells[i].centerX(), cells[i].centerY()));
    }

    /** The photos overlap, the later on top, and are turned. */
    @Test
    public void scrapbookFromGallery() throws Exception {
        writeThreePhotos();
        open(R.id.lnrScrapbook);
        tap(0, 1, 2);
        ok();
        Bitmap out = collage(nextCollage());
        // s scales coordinates written for a 108-unit-wide canvas to the real width.
        int s = out.getWidth() / 108;
        assertColor(BLUE, out.getPixel(15 * s, 15 * s));
        assertColor(GREEN, out.getPixel(93 * s, 15 * s));
        assertColor(RED, out.getPixel(54 * s, 95 * s));
        assertColor(GREEN, out.getPixel(54 * s, 20 * s)); // where blue and green overlap
        // An exact match is required because the corner pixel is background that no photo covers.
        assertEquals(SCRAPBOOK_BACKGROUND, out.getPixel(3, 3)); // by a turned corner
    }

    /** One tap picks a photo, closes the gallery; it fills a heart. */
    @Test
    public void shapeFromGallery() throws Exception {
        writeThreePhotos();
        open(R.id.lntInstaShape);
        tap(1);
        assertNull(gallery());
        Intent intent = nextCollage();
        // The shape flow closes after one tap, so the intent carries exactly one path.
        assertEquals(1, intent.getStringArrayExtra(EXTRA_PATHS).length);
        Bitmap out = collage(intent);
        int s = out.getWidth();
        assertColor(GREEN, centre(out));
        // The notch between the heart's lobes and the bottom-left corner lie outside the heart, so
        // they must be exactly white.
        assertEquals(WHITE, out.getPixel(s / 2, s * 15 / 100)); // the notch between the lobes
        assertEquals(WHITE, out.getPixel(2, s - 3));
    }

    /** The camera's photo opens a one-photo collage. */
    @Test
    public void cameraPhotoIntoCollage() throws Exception {
        photo(new File(getExternalStorageDirectory(), "pic.jpg"), BLUE, 1000);
        // A successful result for request code 55 with no data makes the activity open pic.jpg
        // from the external storage root as a one-photo collage.
        home.get().onActivityResult(55, Activity.RESULT_OK, null);
        Intent intent = nextCollage();
        assertNotNull(intent.getStringExtra("selected_image_path"));
        assertColor(BLUE, centre(collage(intent)));
    }

    /** Save writes into the app's folder; an unreadable photo closes. */
    @Test
    public void saveAndUnreadablePhoto() throws Exception {
        File photo = photo(new File(pictures, "x.jpg"), RED, 1000);
        CollageActivity screen = collageScreen(new Intent().putExtra("selected_image_path", photo.getPath()));
        screen.findViewById(R.id.collage_save).performClick();
        File saved = new File(next(screen, SaveImageActivity.class).getStringExtra("imagePath"));
        // The saved file must sit in a folder named after the app, directly under external
        // storage.
        assertEquals(new File(getExternalStorageDirectory(), screen.getString(R.string.app_name)), saved.getParentFile());
        assertColor(RED, centre(BitmapFactory.decodeFile(saved.getPath())));
        screen = collageScreen(new Intent().putExtra("selected_image_path", pictures + "/missing.jpg"));
        // The missing photo makes the collage screen toast the loading error and finish during
        // setup.
        assertEquals(screen.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** Empty OK opens nothing; the gallery survives rotation; back closes it. */
    @Test
    public void emptyOkRotationAndBack() throws Exception {
        open(R.id.lnrCollage);
        // No photos have been written yet, so the grid is empty and OK starts nothing.
        assertEquals(0, grid().getAdapter().getItemCount());
        ok();
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        writeThreePhotos();
        // recreate simulates rotation. The gallery fragment must come back visible and still work
        // for a pick.
        home.recreate();
        idle();
        assertTrue(gallery().isVisible());
        tap(2);
        ok();
        nextCollage();
        open(R.id.lnrCollage);
        // Back with the gallery open removes only the fragment and leaves the home activity
        // running.
        home.get().onBackPressed();
        idle();
        assertNull(gallery());
        assertFalse(home.get().isFinishing());
    }

    /** Rule: grid cells tile the square; scrapbook pieces stay inside and overlap. */
    @Test
    public void layoutPlacement() {
        // For 1 to 9 photos, the cells must not overlap and their areas must sum to 1000x1000, so
        // they tile the square. Each scrapbook piece must lie inside the square and overlap at
        // least one other piece; a single piece passes that check trivially.
        for (int n = 1; n <= 9; n++) {
            Rect[] cells = gridCells(n, 1000);
            RectF[] pieces = scrapbookPieces(n, 1000);
            long area = 0;
            for (int i = 0; i < n; i++) {
                area += cells[i].width() * cells[i].height();
                assertTrue(new RectF(0, 0, 1000, 1000).contains(pieces[i]));
                boolean overlaps = n == 1;
                for (int j = 0; j < n; j++) {
                    assertTrue(i == j || !Rect.intersects(cells[i], cells[j]));
                    overlaps |= i != j && RectF.intersects(pieces[i], pieces[j]);
                }
                assertTrue(overlaps);
            }
            assertEquals(1000 * 1000, area);
        }
        // With 3 photos the third cell takes the whole bottom half.
        assertEquals(new Rect(0, 500, 1000, 1000), gridCells(3, 1000)[2]);
        // The centre square of a 300x200 source is 200x200 starting at x=(300-200)/2=50, whatever
        // the 500x500 target size.
        assertEquals(new Rect(50, 0, 250, 200), cropSource(300, 200, 500, 500));
        Region heart = new Region();
        // The path is turned into a Region clipped to the square, so point tests can show the
        // centre inside and both corners outside.
        heart.setPath(heartPath(1000), new Region(0, 0, 1000, 1000));
        assertTrue(heart.contains(500, 500));
        assertFalse(heart.contains(5, 5));
        assertFalse(heart.contains(995, 995));
    }
}
