package com.jallera.snappicsquarephoto.mirror_collage;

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
import com.jallera.snappicsquarephoto.photoactivity.*;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.jallera.snappicsquarephoto.sbgallery.Gallery_Main;
import com.kj.photo.editing.lab.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;

import standin.server.ContentServer;

/** Issue 3, jobs a-l: the home screen's actions as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class HomeActionsTest {
    static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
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

    /** Clicks the view, returns what starts next. */
    static Intent tap(Activity activity, int id) {
        click(activity, id);
        return next(activity);
    }

    static Intent menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return next(activity);
    }

    /** A 40x20 PNG: left half `left`, right half `right`. */
    static byte[] png(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(20, 0, 40, 20);
        canvas.drawColor(right);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    File write(String path, byte[] bytes) throws IOException {
        File file = path.startsWith("/") ? new File(path) : new File(app.getCacheDir(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    Uri photoFile(String name, int left, int right) throws IOException {
        return Uri.fromFile(write(name, png(left, right)));
    }

    Uri content(String id, byte[] bytes) {
        Uri uri = Uri.parse("content://com.example.gallery/" + id);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Clicks the button, answers the screen it asks for with the picked photo, returns what starts next. */
    static Intent answer(MainActivity home, int buttonId, Uri picked) {
        click(home, buttonId);
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        return next(home);
    }

    static void assertStarts(Class<? extends Activity> type, Intent started) {
        assertEquals(type.getName(), started.getComponent().getClassName());
    }

    static <T extends Activity> T open(Class<T> type, Intent started) {
        assertStarts(type, started);
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static int pixel(Activity activity, int imageId, int x) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(imageId)).getDrawable()).getBitmap().getPixel(x, 10);
    }

    /** The right edge of the mirrored image, which shows the photo's left half. */
    static int mirrorPixel(Intent started) {
        return pixel(open(MirrorActivity.class, started), R.id.mirror_image, 39);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void assertToast(String expected) {
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    String ownMarketPage() {
        return "market://details?id=" + app.getPackageName();
    }

    @Test
    public void a_mirrorShowsLeftHalfOnBothSidesAndSaves() {
        Intent started = answer(home(), R.id.lnrMirror, content("a", png(Color.RED, Color.BLUE)));
        MirrorActivity mirror = open(MirrorActivity.class, started);
        assertEquals(Color.RED, pixel(mirror, R.id.mirror_image, 39));
        SaveImageActivity saved = open(SaveImageActivity.class, tap(mirror, R.id.mirror_save));
        File file = new File(saved.getIntent().getStringExtra("imagePath"));
        assertEquals(ImageUtils.getSaveFolder(app), file.getParentFile());
        int shown = pixel(saved, R.id.save_image_view, 38); // a JPEG of the mirrored photo
        assertTrue(Color.red(shown) > 200 && Color.blue(shown) < 50);
    }

    @Test
    public void b_mirrorCameraOpensTheTakenPhoto() throws Exception {
        MainActivity home = home();
        // A PIP pick before must not send the camera photo to PipActivity
        answer(home, R.id.lnrPip, photoFile("first.png", Color.RED, Color.RED));
        click(home, R.id.lnrMirrorCamera);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), png(Color.GREEN, Color.BLUE));
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Color.GREEN, mirrorPixel(next(home)));
    }

    @Test
    public void c_imageSentToTheAppOpensMirror() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, photoFile("sent.png", Color.BLUE, Color.RED));
        assertEquals(Color.BLUE, mirrorPixel(next(home(send))));
    }

    @Test
    public void d_pipOpensWithThePickedPhoto() throws Exception {
        Uri photo = photoFile("pip.png", Color.BLUE, Color.RED);
        Intent started = answer(home(), R.id.lnrPip, photo);
        assertStarts(PipActivity.class, started);
        assertEquals(photo.getPath(), started.getStringExtra("selectedImagePath"));
    }

    @Test
    public void e_photoEditorAnswerOpensSaveScreen() throws Exception {
        Uri picked = content("e", png(Color.GREEN, Color.GREEN));
        MainActivity home = home();
        Intent editor = answer(home, R.id.lnrDSLRCamera, picked);
        assertEquals(picked, editor.getData());
        Uri output = editor.getParcelableExtra("extra-output-uri");
        assertEquals(ImageUtils.getSaveFolder(app), new File(output.getPath()).getParentFile());
        write(output.getPath(), png(Color.YELLOW, Color.YELLOW)); // the outside editor's work
        shadowOf(home).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("extra-output-uri", output));
        assertEquals(Color.YELLOW, pixel(open(SaveImageActivity.class, next(home)), R.id.save_image_view, 5));
    }

    @Test
    public void f_cartoonArtWritesThePhotoForNeural() {
        Intent started = answer(home(), R.id.lnrShapeCamera, content("f", png(Color.BLUE, Color.RED)));
        assertStarts(NeuralActivity.class, started);
        // Robolectric's MediaStore shadow decodes uris to a bitmap of its own: only the written file is checked
        File written = new File(started.getStringExtra("selectedImagePath"));
        assertEquals("neural", written.getParentFile().getName());
        assertNotNull(BitmapFactory.decodeFile(written.getPath()));
    }

    @Test
    public void g_saveScreenSharesTheImageWithMessage() throws Exception {
        Uri photo = photoFile("saved.png", Color.RED, Color.RED);
        SaveImageActivity saved = open(SaveImageActivity.class, new Intent(app, SaveImageActivity.class)
                .putExtra("imagePath", photo.getPath()).putExtra("twitter_message", "#tag "));
        Intent share = tap(saved, R.id.save_image_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(photo, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("#tag ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void h_savedGalleryListsNewestFirstAndOpensSaveScreen() throws Exception {
        Intent galleryIntent = tap(home(), R.id.lnrGallery);
        GridView empty = (GridView) open(Gallery_Main.class, galleryIntent).findViewById(R.id.gallery_main_grid);
        assertEquals(0, empty.getAdapter().getCount()); // no folder yet
        String folder = ImageUtils.getSaveFolder(app).getPath();
        write(folder + "/old.jpg", png(Color.RED, Color.RED)).setLastModified(1_000_000_000L);
        write(folder + "/new.jpg", png(Color.BLUE, Color.BLUE)).setLastModified(2_000_000_000L);
        write(folder + "/notes.txt", new byte[1]);
        Gallery_Main gallery = open(Gallery_Main.class, galleryIntent);
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_main_grid);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(folder + "/new.jpg", next(gallery).getStringExtra("imagePath"));
    }

    @Test
    public void i_storeButtonsShareAppAndMoreAppsList() throws Exception {
        MainActivity home = home();
        assertTrue(tap(home, R.id.lnrMoreApps).getDataString().startsWith("https://play.google.com/store/apps/dev"));
        assertEquals(ownMarketPage(), tap(home, R.id.lnrRateUs).getDataString());
        Intent share = tap(home, R.id.lnrShareApp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.recommand_message)));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        ViewGroup list = (ViewGroup) home.findViewById(R.id.rvMoreApps);
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        list.getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.squarefit", next(home).getDataString());

        shadowOf(app).checkActivities(true); // no store app answers
        click(home, R.id.promo_button_image);
        assertToast("You don't have Google Play installed");
    }

    @Test
    public void i_menuRateShareAboutAndPro() {
        MainActivity home = home();
        assertEquals(ownMarketPage(), menu(home, R.id.action_rate).getDataString());
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        assertEquals("amzn://apps/android?p=" + app.getPackageName(), menu(home, R.id.action_rate).getDataString());

        Intent twitter = menu(home, R.id.action_twitter);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
        assertNull(menu(home, R.id.action_pro));
        assertFalse(AdsHelper.isAdsRemoved(home));

        AboutActivity about = open(AboutActivity.class, menu(home, R.id.action_about));
        assertEquals("Photo Editing Lab", text(about, R.id.about_app_name));
        assertEquals("Version 1.0", text(about, R.id.about_version));

        shadowOf(app).checkActivities(true);
        menu(home, R.id.action_face);
        assertToast(app.getString(R.string.no_face_app));
        menu(home, R.id.action_inst);
        assertToast(app.getString(R.string.no_instagram_app));
    }

    @Test
    public void j_backClosesTheGalleryThenAsksToExit() {
        MainActivity home = home();
        click(home, R.id.lnrCollage);
        idle();
        assertTrue(CollageHelper.getGalleryFragment(home).isVisible());
        home.onBackPressed();
        idle();
        assertNull(CollageHelper.getGalleryFragment(home));

        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.btnRate).performClick();
        assertEquals(ownMarketPage(), next(home).getDataString());
        assertFalse(home.isFinishing());
        exit.findViewById(R.id.btnCancel).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void k_pickersAskForStorageOrExplainAndRerunOnGrant() {
        int[] granted = {0};
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity home = home();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", tap(home, R.id.lnrPip).getAction()); // no chooser
        shadowOf(app).grantPermissions(STORAGE);
        home.onRequestPermissionsResult(104, new String[]{STORAGE}, granted);
        assertEquals(Intent.ACTION_CHOOSER, next(home).getAction());

        shadowOf(home).clearNextStartedActivities();
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertNull(tap(home, R.id.lnrMirrorCamera));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(56, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        home.onRequestPermissionsResult(56, new String[]{STORAGE}, granted);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next(home).getAction());
    }

    @Test
    public void l_backFromAnEditorShowsTheInterstitialUnlessAdsRemoved() throws Exception {
        MainActivity home = home();
        Intent editor = answer(home, R.id.lnrMirror, photoFile("l.png", Color.BLUE, Color.RED));
        AdsHelper.isPremium = true;
        shadowOf(home).receiveResult(editor, Activity.RESULT_OK, null);
        assertTrue(home.interstitialAd.isLoaded());
        AdsHelper.isPremium = false;
        shadowOf(home).receiveResult(editor, Activity.RESULT_OK, null);
        assertFalse(home.interstitialAd.isLoaded()); // shown, so it awaits a new load
    }

    @Test
    public void errors_unreadablePhotoShowsTheLoadingErrorAndOpensNothing() throws Exception {
        File broken = write("broken.jpg", new byte[2]);
        assertEquals(new Point(-1, -1), ImageSizeUtil.getImageSize(broken, 100));
        Uri gone = Uri.parse("content://com.example.gallery/gone");
        // never connected: every read throws an IOException
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(gone, PipedInputStream::new);
        assertNull(next(home(new Intent(Intent.ACTION_EDIT, gone))));
        String error = app.getString(R.string.save_image_lib_loading_error_message);
        assertToast(error);
        ShadowToast.reset();
        MirrorActivity mirror = Robolectric.buildActivity(MirrorActivity.class, new Intent()
                .putExtra("selectedImagePath", broken.getPath()).putExtra("MAX_SIZE", 500)).setup().get();
        assertTrue(mirror.isFinishing());
        assertToast(error);
    }
}
