/*
 * Tests the home screen's actions under Robolectric. A content server is started, storage is
 * mounted and granted, and ads are reset before each test. Most tests click a home button or menu
 * item and take the next started intent. When the app expects a pick result, the test feeds a
 * picked content or file uri back as RESULT_OK and then builds the activity it started. Small
 * two-colour PNGs registered as content uris let the tests check which half of a photo ends up
 * where. Further tests cover the save screen, the saved gallery, store and share links, the
 * permission flow, the interstitial, the exit dialog and unreadable photos.
 */
package com.jallera.snappicsquarephoto.mirror_collage;

import static android.content.Intent.*;
import static android.graphics.Color.*;
import static com.kj.photo.editing.lab.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.*;

import com.jallera.cartoonartlib.neurallib.NeuralActivity;
import com.jallera.snappicsquarephoto.collagelib.CollageHelper;
import com.jallera.snappicsquarephoto.common_libs.AdsHelper;
import com.jallera.snappicsquarephoto.imagesavelib.*;
import com.jallera.snappicsquarephoto.mirrorlib.MirrorActivity;
import com.jallera.snappicsquarephoto.photoactivity.AboutActivity;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.jallera.snappicsquarephoto.sbgallery.Gallery_Main;
import com.kj.photo.editing.lab.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;

import standin.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActionsTest {
    static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        // isPremium is static and one test changes it, so it is reset here before every test.
        AdsHelper.isPremium = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity home(Intent launch) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return home;
    }

    static MainActivity home() {
        return home(null);
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static Intent clickThenNext(Activity activity, int id) {
        click(activity, id);
        return next(activity);
    }

    static Intent menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return next(activity);
    }

    /** A 40x20 PNG: left half `left`, right half `right`. */
    static byte[] png(int left, int right) {
        // The 2x1 bitmap is scaled to 40x20 without filtering, so columns 0-19 take the left
        // colour and columns 20-39 take the right one.
        Bitmap halves = Bitmap.createBitmap(new int[]{left, right}, 2, 1, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(halves, 40, 20, false).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    File write(String path, byte[] bytes) throws IOException {
        // Absolute paths are used as given, so a test can write where an intent points. Other
        // paths land under the cache dir.
        File file = path.startsWith("/") ? new File(path) : new File(app.getCacheDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    Uri content(String id, byte[] bytes) {
        Uri uri = Uri.parse("content://com.example.gallery/" + id);
        // The supplier makes a new stream over the same bytes on each open, so the uri can be read
        // more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    static Intent answer(MainActivity home, int buttonId, Uri picked) {
        click(home, buttonId);
        // The test takes the request the click started for a result and answers it as the picker
        // would, with the picked uri as data. It then returns whatever home starts in response.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        return next(home);
    }

    static <T extends Activity> T open(Class<T> type, Intent started) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static int pixel(Activity activity, int imageId, int x) {
        // Sampling is on row 10, the middle of the 20-pixel-high test images.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(imageId)).getDrawable()).getBitmap().getPixel(x, 10);
    }

    static void assertToast(String expected) {
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    String ownMarketPage() {
        return "market://details?id=" + app.getPackageName();
    }

    @Test
    public void mirrorShowsLeftHalfOnBothSidesAndSaves() {
        Intent started = answer(home(), lnrMirror, content("a", png(RED, BLUE)));
        MirrorActivity mirror = open(MirrorActivity.class, started);
        // Column 39 lies in the right half, yet it shows the left half's red.
        assertEquals(RED, pixel(mirror, mirror_image, 39));
        SaveImageActivity saved = open(SaveImageActivity.class, clickThenNext(mirror, mirror_save));
        assertEquals(ImageUtils.getSaveFolder(app), new File(saved.getIntent().getStringExtra("imagePath")).getParentFile());
        int shown = pixel(saved, save_image_view, 38);
        // The saved copy is checked with a tolerance rather than an exact colour.
        assertTrue(red(shown) > 200 && blue(shown) < 50);
    }

    @Test
    public void mirrorCameraOpensTheTakenPhoto() throws Exception {
        MainActivity home = home();
        // after a PIP pick, the camera photo must still go to MirrorActivity
        answer(home, lnrPip, content("b", png(RED, RED)));
        click(home, lnrMirrorCamera);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        // The photo is written to the path the capture intent gave as its output, which is where
        // home then reads it from.
        write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), png(GREEN, BLUE));
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(GREEN, pixel(open(MirrorActivity.class, next(home)), mirror_image, 39));
    }

    @Test
    public void imageSentToTheAppOpensMirror() {
        Intent send = new Intent(ACTION_SEND).setType("image/png").putExtra(EXTRA_STREAM, content("c", png(BLUE, RED)));
        // A shared image stream opens MirrorActivity directly, without a picker.
        assertEquals(BLUE, pixel(open(MirrorActivity.class, next(home(send))), mirror_image, 39));
    }

    @Test
    public void pipOpensWithThePickedPhoto() throws Exception {
        File photo = write("pip.png", png(BLUE, RED));
        Intent started = answer(home(), lnrPip, Uri.fromFile(photo));
        assertEquals(PipActivity.class.getName(), started.getComponent().getClassName());
        // A file uri is passed on to the PIP screen as a plain path extra.
        assertEquals(photo.getPath(), started.getStringExtra("selectedImagePath"));
    }

    @Test
    public void photoEditorAnswerOpensSaveScreen() throws Exception {
        Uri picked = content("e", png(GREEN, GREEN));
        MainActivity home = home();
        Intent editor = answer(home, lnrDSLRCamera, picked);
        // The editor receives the picked uri as data and an output uri inside the save folder. The
        // test writes yellow there and returns it, so the save screen must show yellow.
        assertEquals(picked, editor.getData());
        Uri output = editor.getParcelableExtra("extra-output-uri");
        assertEquals(ImageUtils.getSaveFolder(app), new File(output.getPath()).getParentFile());
        write(output.getPath(), png(YELLOW, YELLOW));
        shadowOf(home).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("extra-output-uri", output));
        assertEquals(YELLOW, pixel(open(SaveImageActivity.class, next(home)), save_image_view, 5));
    }

    @Test
    public void cartoonArtWritesThePhotoForNeural() {
        Intent started = answer(home(), lnrShapeCamera, content("f", png(BLUE, RED)));
        assertEquals(NeuralActivity.class.getName(), started.getComponent().getClassName());
        // MediaStore's shadow decodes uris to its own bitmap: check only the written file
        File written = new File(started.getStringExtra("selectedImagePath"));
        assertEquals("neural", written.getParentFile().getName());
        assertNotNull(BitmapFactory.decodeFile(written.getPath()));
    }

    @Test
    public void saveScreenSharesTheImageWithMessage() throws Exception {
        File photo = write("saved.png", png(RED, RED));
        SaveImageActivity saved = open(SaveImageActivity.class, new Intent(app, SaveImageActivity.class)
                .putExtra("imagePath", photo.getPath()).putExtra("twitter_message", "#tag "));
        Intent share = clickThenNext(saved, save_image_share).getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(EXTRA_STREAM));
        assertEquals("#tag ", share.getStringExtra(EXTRA_TEXT));
        // Three zero bytes do not decode. The second pass uses imagePath1 with a content uri that
        // has no registered stream, and both cases must finish with the loading-error toast.
        String broken = write("broken.jpg", new byte[3]).getPath();
        for (String extra : new String[] {"imagePath", "imagePath1"}) {
            // The toast is reset so the assertion sees the toast from this pass and not one left
            // from the first.
            ShadowToast.reset();
            assertTrue(open(SaveImageActivity.class, new Intent(app, SaveImageActivity.class)
                    .putExtra(extra, extra.equals("imagePath") ? broken : "content://nowhere/1")).isFinishing());
            assertToast(app.getString(R.string.save_image_lib_loading_error_message));
        }
    }

    @Test
    public void savedGalleryListsNewestFirstAndOpensSaveScreen() throws Exception {
        Intent galleryIntent = clickThenNext(home(), lnrGallery);
        Gallery_Main empty = open(Gallery_Main.class, galleryIntent);
        assertEquals(0, ((GridView) empty.findViewById(gallery_main_grid)).getAdapter().getCount());
        String folder = ImageUtils.getSaveFolder(app).getPath();
        // The timestamps are in ms, so new.jpg is newer. The .txt file must be left out, leaving 2
        // items with new.jpg at position 0.
        write(folder + "/old.jpg", png(RED, RED)).setLastModified(1_000_000_000L);
        write(folder + "/new.jpg", png(BLUE, BLUE)).setLastModified(2_000_000_000L);
        write(folder + "/notes.txt", new byte[1]);
        // The same intent is opened again after the files exist, so the grid rereads the folder.
        Gallery_Main gallery = open(Gallery_Main.class, galleryIntent);
        GridView grid = (GridView) gallery.findViewById(gallery_main_grid);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(folder + "/new.jpg", next(gallery).getStringExtra("imagePath"));
    }

    @Test
    public void storeButtonsShareAppAndMoreAppsList() throws Exception {
        MainActivity home = home();
        assertTrue(clickThenNext(home, lnrMoreApps).getDataString().startsWith("https://play.google.com/store/apps/dev"));
        assertEquals(ownMarketPage(), clickThenNext(home, lnrRateUs).getDataString());
        Intent share = clickThenNext(home, lnrShareApp).getParcelableExtra(EXTRA_INTENT);
        assertTrue(share.getStringExtra(EXTRA_TEXT).startsWith(app.getString(R.string.recommand_message)));
        assertNotNull(share.getParcelableExtra(EXTRA_STREAM));
        ViewGroup list = (ViewGroup) home.findViewById(rvMoreApps);
        // The more-apps list fills asynchronously. The test waits up to about 5 seconds, idling
        // between sleeps, for its first child.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        list.getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.squarefit", next(home).getDataString());
        // From here on, intents that no installed activity can handle fail to start, so the promo
        // button falls back to its toast.
        shadowOf(app).checkActivities(true);
        click(home, promo_button_image);
        assertToast("You don't have Google Play installed");
    }

    @Test
    public void menuRateShareAboutAndPro() {
        MainActivity home = home();
        assertEquals(ownMarketPage(), menu(home, action_rate).getDataString());
        // Changing the installer package switches the rate link to that installer's scheme.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        assertEquals("amzn://apps/android?p=" + app.getPackageName(), menu(home, action_rate).getDataString());
        Intent twitter = menu(home, action_twitter);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertTrue(twitter.getStringExtra(EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
        assertTrue(twitter.getStringExtra(EXTRA_TEXT).startsWith("Try this photo editor: https://"));
        // action_pro starts nothing and leaves ads not removed.
        assertNull(menu(home, action_pro));
        assertFalse(AdsHelper.isAdsRemoved(home));
        AboutActivity about = open(AboutActivity.class, menu(home, action_about));
        assertEquals("Photo Editing Lab", ((TextView) about.findViewById(about_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(about_version)).getText().toString());
        shadowOf(app).checkActivities(true);
        menu(home, action_face);
        assertToast(app.getString(R.string.no_face_app));
        menu(home, action_inst);
        assertToast(app.getString(R.string.no_instagram_app));
    }

    @Test
    public void backClosesTheGalleryThenAsksToExit() {
        MainActivity home = home();
        click(home, lnrCollage);
        idle();
        assertTrue(CollageHelper.getGalleryFragment(home).isVisible());
        home.onBackPressed();
        idle();
        assertNull(CollageHelper.getGalleryFragment(home));
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        // The rate button in the exit dialog opens the store page and keeps home open; btnCancel
        // is the button that finishes home.
        exit.findViewById(btnRate).performClick();
        assertEquals(ownMarketPage(), next(home).getDataString());
        assertFalse(home.isFinishing());
        exit.findViewById(btnCancel).performClick();
        assertTrue(home.isFinishing());
    }

    Intent grantStorage(MainActivity home, int requestCode) {
        shadowOf(app).grantPermissions(STORAGE);
        // The grant result 0 is PERMISSION_GRANTED, and the request code decides which pending
        // action runs again.
        home.onRequestPermissionsResult(requestCode, new String[]{STORAGE}, new int[]{0});
        return next(home);
    }

    @Test
    public void pickersAskForStorageOrExplainAndRerunOnGrant() {
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity home = home();
        // With storage denied, the PIP button only requests the permission. Granting with code 104
        // then reruns the pick, which opens a chooser.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", clickThenNext(home, lnrPip).getAction());
        assertEquals(ACTION_CHOOSER, grantStorage(home, 104).getAction());
        shadowOf(home).clearNextStartedActivities();
        shadowOf(app).denyPermissions(STORAGE);
        // When a rationale is due, no intent starts at first. A dialog appears instead, its
        // positive button requests with code 56, and granting 56 starts image capture.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertNull(clickThenNext(home, lnrMirrorCamera));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(56, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, grantStorage(home, 56).getAction());
    }

    @Test
    public void backFromAnEditorShowsTheInterstitialUnlessAdsRemoved() {
        MainActivity home = home();
        Intent editor = answer(home, lnrMirror, content("l", png(BLUE, RED)));
        // With ads removed, returning from the editor leaves the loaded interstitial loaded. With
        // ads on, returning leaves it no longer loaded.
        AdsHelper.isPremium = true;
        shadowOf(home).receiveResult(editor, Activity.RESULT_OK, null);
        assertTrue(home.interstitialAd.isLoaded());
        AdsHelper.isPremium = false;
        shadowOf(home).receiveResult(editor, Activity.RESULT_OK, null);
        assertFalse(home.interstitialAd.isLoaded());
    }

    @Test
    public void errors_unreadablePhotoShowsTheLoadingErrorAndOpensNothing() throws Exception {
        Uri gone = Uri.parse("content://com.example.gallery/gone");
        // never connected: every read throws
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(gone, PipedInputStream::new);
        // An ACTION_EDIT launch with a uri that cannot be read starts nothing and shows the
        // loading-error toast.
        assertNull(next(home(new Intent(ACTION_EDIT, gone))));
        String error = app.getString(R.string.save_image_lib_loading_error_message);
        assertToast(error);
        ShadowToast.reset();
        MirrorActivity mirror = Robolectric.buildActivity(MirrorActivity.class, new Intent()
                .putExtra("selectedImagePath", write("broken.jpg", new byte[2]).getPath()).putExtra("MAX_SIZE", 500))
                .setup().get();
        assertTrue(mirror.isFinishing());
        assertToast(error);
    }
}
