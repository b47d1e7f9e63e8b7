package com.jallera.snappicsquarephoto.collagelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.ContentServer;

/** Issue 4: collage, scrapbook and shape from the in-app gallery, driven from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Before
    public void setUp() {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Red oldest, green, blue newest (listed blue, green, red), and a file that is no image. */
    private void writeThreePhotos() throws Exception {
        photo(new File(dcim, "Camera/a.jpg"), Color.RED, 1000);
        photo(new File(pictures, "b.png"), Color.GREEN, 2000);
        photo(new File(dcim, "c.jpeg"), Color.BLUE, 3000);
        new File(pictures, "notes.txt").createNewFile();
    }

    private static File photo(File file, int color, long time) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        file.setLastModified(time * 1000);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GalleryFragment open(MainActivity activity, int buttonId) {
        activity.myClickHandler(activity.findViewById(buttonId));
        idle();
        return CollageHelper.getGalleryFragment(activity);
    }

    private static RecyclerView grid(GalleryFragment fragment) {
        RecyclerView grid = fragment.getView().findViewById(R.id.gallery_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1200);
        return grid;
    }

    private static void tap(GalleryFragment fragment, int... positions) {
        for (int position : positions) grid(fragment).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static void ok(GalleryFragment fragment) {
        fragment.getView().findViewById(R.id.gallery_ok).performClick();
        idle();
    }

    private static Intent next(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static CollageActivity collageScreen(Intent intent) {
        return Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
    }

    private static Bitmap collage(Intent intent) {
        return ((BitmapDrawable) ((ImageView) collageScreen(intent).findViewById(R.id.collage_image)).getDrawable()).getBitmap();
    }

    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) assertEquals((expected >> shift) & 255, (actual >> shift) & 255, 12);
    }

    /** Job a: a tap selects, a second unselects; OK gives a grid collage, one cell per photo. */
    @Test
    public void collageFromGallery() throws Exception {
        writeThreePhotos();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GalleryFragment fragment = open(activity, R.id.lnrCollage);
        assertEquals(R.id.colmir_gallery_fragment_container, ((View) fragment.getView().getParent()).getId());
        assertEquals(3, grid(fragment).getAdapter().getItemCount());
        tap(fragment, 0, 1, 2, 1);
        View check = grid(fragment).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.gallery_item_check);
        assertEquals(View.INVISIBLE, check.getVisibility());
        tap(fragment, 1);
        ok(fragment);
        assertNull(CollageHelper.getGalleryFragment(activity));
        Bitmap out = collage(next(activity, CollageActivity.class));
        Rect[] cells = CollageActivity.gridCells(3, out.getWidth());
        int[] colors = {Color.BLUE, Color.RED, Color.GREEN};
        for (int i = 0; i < 3; i++) assertColor(colors[i], out.getPixel(cells[i].centerX(), cells[i].centerY()));
    }

    /** Job b: the photos overlap (the later on top) and are turned. */
    @Test
    public void scrapbookFromGallery() throws Exception {
        writeThreePhotos();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GalleryFragment fragment = open(activity, R.id.lnrScrapbook);
        tap(fragment, 0, 1, 2);
        ok(fragment);
        Bitmap out = collage(next(activity, CollageActivity.class));
        int s = out.getWidth() / 108;
        assertColor(Color.BLUE, out.getPixel(15 * s, 15 * s));
        assertColor(Color.GREEN, out.getPixel(93 * s, 15 * s));
        assertColor(Color.RED, out.getPixel(54 * s, 95 * s));
        assertColor(Color.GREEN, out.getPixel(54 * s, 20 * s)); // where blue and green overlap
        assertEquals(CollageActivity.SCRAPBOOK_BACKGROUND, out.getPixel(3, 3)); // by a turned corner
    }

    /** Job c: one tap picks one photo and closes the gallery; the photo fills a heart. */
    @Test
    public void shapeFromGallery() throws Exception {
        writeThreePhotos();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GalleryFragment fragment = open(activity, R.id.lntInstaShape);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.gallery_ok).getVisibility());
        tap(fragment, 1);
        assertNull(CollageHelper.getGalleryFragment(activity));
        Intent intent = next(activity, CollageActivity.class);
        assertEquals(1, intent.getStringArrayExtra(CollageActivity.EXTRA_PATHS).length);
        Bitmap out = collage(intent);
        int s = out.getWidth();
        assertColor(Color.GREEN, out.getPixel(s / 2, s / 2));
        assertEquals(Color.WHITE, out.getPixel(s / 2, s * 15 / 100)); // the notch between the lobes
        assertEquals(Color.WHITE, out.getPixel(2, s - 3));
    }

    /** Job d: the camera's photo (request 55) opens a one-photo collage. */
    @Test
    public void cameraPhotoIntoCollage() throws Exception {
        photo(new File(Environment.getExternalStorageDirectory(), "pic.jpg"), Color.BLUE, 1000);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onActivityResult(55, Activity.RESULT_OK, null);
        Intent intent = next(activity, CollageActivity.class);
        assertNotNull(intent.getStringExtra("selected_image_path"));
        Bitmap out = collage(intent);
        assertColor(Color.BLUE, out.getPixel(out.getWidth() / 2, out.getHeight() / 2));
    }

    /** Job e: save writes a JPEG into the app's folder and opens SaveImageActivity with it;
     *  an unreadable photo gives the loading error and closes the screen. */
    @Test
    public void saveAndUnreadablePhoto() throws Exception {
        File photo = photo(new File(pictures, "x.jpg"), Color.RED, 1000);
        CollageActivity activity = collageScreen(new Intent().putExtra("selected_image_path", photo.getPath()));
        activity.findViewById(R.id.collage_save).performClick();
        File saved = new File(next(activity, SaveImageActivity.class).getStringExtra("imagePath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                activity.getString(com.wang.avi.R.string.app_name)), saved.getParentFile());
        Bitmap back = BitmapFactory.decodeFile(saved.getPath());
        assertColor(Color.RED, back.getPixel(back.getWidth() / 2, back.getHeight() / 2));
        File bad = new File(pictures, "bad.jpg");
        bad.createNewFile();
        activity = collageScreen(new Intent().putExtra("selected_image_path", bad.getPath()));
        assertEquals(activity.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Job f: an empty gallery's OK opens nothing; after a rotation the gallery is back (listing
     *  anew) and answers; back closes it. */
    @Test
    public void emptyOkRotationAndBack() throws Exception {
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        GalleryFragment fragment = open(controller.get(), R.id.lnrCollage);
        assertEquals(0, grid(fragment).getAdapter().getItemCount());
        ok(fragment);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        writeThreePhotos();
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        fragment = CollageHelper.getGalleryFragment(activity);
        assertTrue(fragment.isVisible());
        tap(fragment, 2);
        ok(fragment);
        next(activity, CollageActivity.class);
        open(activity, R.id.lnrCollage);
        activity.onBackPressed();
        idle();
        assertNull(CollageHelper.getGalleryFragment(activity));
        assertFalse(activity.isFinishing());
    }

    /** Rule: grid cells tile the square, the last row's cells sharing its width; scrapbook pieces
     *  stay inside, each overlapping another; the heart holds the centre only. */
    @Test
    public void layoutPlacement() {
        for (int n = 1; n <= 9; n++) {
            Rect[] cells = CollageActivity.gridCells(n, 1000);
            long area = 0;
            for (int i = 0; i < n; i++) {
                area += cells[i].width() * cells[i].height();
                for (int j = i + 1; j < n; j++) assertFalse(Rect.intersects(cells[i], cells[j]));
            }
            assertEquals(1000 * 1000, area);
        }
        assertEquals(new Rect(0, 500, 1000, 1000), CollageActivity.gridCells(3, 1000)[2]);
        assertEquals(new Rect(50, 0, 250, 200), CollageActivity.cropSource(300, 200, 500, 500));
        for (int n = 2; n <= 9; n++) {
            RectF[] pieces = CollageActivity.scrapbookPieces(n, 1000);
            for (int i = 0; i < n; i++) {
                assertTrue(new RectF(0, 0, 1000, 1000).contains(pieces[i]));
                boolean overlaps = false;
                for (int j = 0; j < n; j++) overlaps |= i != j && RectF.intersects(pieces[i], pieces[j]);
                assertTrue(overlaps);
            }
        }
        Region heart = new Region();
        heart.setPath(CollageActivity.heartPath(1000), new Region(0, 0, 1000, 1000));
        assertTrue(heart.contains(500, 500));
        assertFalse(heart.contains(500, 150));
        assertFalse(heart.contains(5, 5));
        assertFalse(heart.contains(995, 995));
    }
}
