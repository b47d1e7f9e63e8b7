package com.jallera.snappicsquarephoto.mirror_collage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.*;

import com.jallera.cartoonartlib.neurallib.NeuralActivity;
import com.jallera.snappicsquarephoto.collagelib.CollageHelper;
import com.jallera.snappicsquarephoto.common_libs.AdsHelper;
import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;
import com.jallera.snappicsquarephoto.imagesavelib.SaveImageActivity;
import com.jallera.snappicsquarephoto.mirrorlib.MirrorActivity;
import com.jallera.snappicsquarephoto.photoactivity.AboutActivity;
import com.jallera.snappicsquarephoto.photoactivity.ImageSizeUtil;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.jallera.snappicsquarephoto.sbgallery.Gallery_Main;
import com.kj.photo.editing.lab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return home;
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** A 40x20 PNG: left half `left`, right half `right`. */
    static byte[] png(int left, int right) {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(left);
        Canvas canvas = new Canvas(b);
        canvas.clipRect(20, 0, 40, 20);
        canvas.drawColor(right);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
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

    Uri content(String id, final byte[] bytes) {
        Uri uri = Uri.parse("content://com.example.gallery/" + id);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Clicks the button, answers the screen it asks for with data, returns what starts next. */
    static Intent answer(MainActivity home, int buttonId, Intent data) {
        click(home, buttonId);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        return next(home);
    }

    static <T extends Activity> T open(Class<T> type, Intent started) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static int pixel(Activity activity, int imageId, int x) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(imageId)).getDrawable()).getBitmap().getPixel(x, 10);
    }

    String market(String pkg) {
        return "market://details?id=" + (pkg == null ? app.getPackageName() : pkg);
    }

    @Test
    public void a_mirrorShowsLeftHalfOnBothSidesAndSaves() {
        Intent started = answer(home(), R.id.lnrMirror, new Intent().setData(content("a", png(Color.RED, Color.BLUE))));
        MirrorActivity mirror = open(MirrorActivity.class, started);
        assertEquals(Color.RED, pixel(mirror, R.id.mirror_image, 39));
        click(mirror, R.id.mirror_save);
        SaveImageActivity saved = open(SaveImageActivity.class, next(mirror));
        File file = new File(saved.getIntent().getStringExtra("imagePath"));
        assertEquals(ImageUtils.getSaveFolder(app), file.getParentFile());
        int shown = pixel(saved, R.id.save_image_view, 38); // a JPEG of the mirrored photo
        assertTrue(Color.red(shown) > 200 && Color.blue(shown) < 50);
    }

    @Test
    public void b_mirrorCameraOpensTheTakenPhoto() throws Exception {
        MainActivity home = home();
        // A PIP pick before must not send the camera photo to PipActivity
        answer(home, R.id.lnrPip, new Intent().setData(Uri.fromFile(write("first.png", png(Color.RED, Color.RED)))));
        click(home, R.id.lnrMirrorCamera);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), png(Color.GREEN, Color.BLUE));
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Color.GREEN, pixel(open(MirrorActivity.class, next(home)), R.id.mirror_image, 39));
    }

    @Test
    public void c_imageSentToTheAppOpensMirror() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(write("sent.png", png(Color.BLUE, Color.RED))));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        assertEquals(Color.BLUE, pixel(open(MirrorActivity.class, next(home)), R.id.mirror_image, 39));
    }

    @Test
    public void d_pipOpensWithThePickedPhoto() throws Exception {
        File photo = write("pip.png", png(Color.BLUE, Color.RED));
        Intent started = answer(home(), R.id.lnrPip, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(PipActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(photo.getPath(), started.getStringExtra("selectedImagePath"));
    }

    @Test
    public void e_photoEditorAnswerOpensSaveScreen() throws Exception {
        Uri uri = content("e", png(Color.GREEN, Color.GREEN));
        MainActivity home = home();
        Intent editor = answer(home, R.id.lnrDSLRCamera, new Intent().setData(uri));
        assertEquals(uri, editor.getData());
        Uri output = editor.getParcelableExtra("extra-output-uri");
        assertEquals(ImageUtils.getSaveFolder(app), new File(output.getPath()).getParentFile());
        write(output.getPath(), png(Color.YELLOW, Color.YELLOW)); // the outside editor's work
        shadowOf(home).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("extra-output-uri", output));
        SaveImageActivity saved = open(SaveImageActivity.class, next(home));
        assertEquals(Color.YELLOW, pixel(saved, R.id.save_image_view, 5));
    }

    @Test
    public void f_cartoonArtWritesThePhotoForNeural() {
        Intent started = answer(home(), R.id.lnrShapeCamera, new Intent().setData(content("f", png(Color.BLUE, Color.RED))));
        assertEquals(NeuralActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric's MediaStore shadow decodes uris to a bitmap of its own: only the written file is checked
        File written = new File(started.getStringExtra("selectedImagePath"));
        assertEquals("neural", written.getParentFile().getName());
        assertNotNull(BitmapFactory.decodeFile(written.getPath()));
    }

    @Test
    public void g_saveScreenSharesTheImageWithMessage() throws Exception {
        File photo = write("saved.png", png(Color.RED, Color.RED));
        SaveImageActivity saved = open(SaveImageActivity.class, new Intent(app, SaveImageActivity.class)
                .putExtra("imagePath", photo.getPath()).putExtra("twitter_message", "#tag "));
        assertEquals(Color.RED, pixel(saved, R.id.save_image_view, 5));
        click(saved, R.id.save_image_share);
        Intent share = next(saved).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("#tag ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void h_savedGalleryListsNewestFirstAndOpensSaveScreen() throws Exception {
        MainActivity home = home();
        click(home, R.id.lnrGallery);
        Intent galleryIntent = next(home);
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
        click(home, R.id.lnrMoreApps);
        assertTrue(next(home).getDataString().startsWith("https://play.google.com/store/apps/dev"));
        click(home, R.id.lnrRateUs);
        assertEquals(market(null), next(home).getDataString());
        click(home, R.id.lnrShareApp);
        Intent share = next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.recommand_message)));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        ViewGroup list = (ViewGroup) home.findViewById(R.id.rvMoreApps);
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        list.getChildAt(0).performClick();
        assertEquals(market("com.example.squarefit"), next(home).getDataString());

        shadowOf(app).checkActivities(true); // no store app answers
        click(home, R.id.promo_button_image);
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void i_menuRateShareAboutAndPro() {
        MainActivity home = home();
        shadowOf(home).clickMenuItem(R.id.action_rate);
        assertEquals(market(null), next(home).getDataString());
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        shadowOf(home).clickMenuItem(R.id.action_rate);
        assertEquals("amzn://apps/android?p=" + app.getPackageName(), next(home).getDataString());

        shadowOf(home).clickMenuItem(R.id.action_twitter);
        Intent twitter = next(home);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));
        shadowOf(home).clickMenuItem(R.id.action_pro);
        assertNull(next(home));
        assertFalse(AdsHelper.isAdsRemoved(home));

        shadowOf(home).clickMenuItem(R.id.action_about);
        AboutActivity about = open(AboutActivity.class, next(home));
        assertEquals("Photo Editing Lab", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        shadowOf(app).checkActivities(true);
        shadowOf(home).clickMenuItem(R.id.action_face);
        assertEquals(app.getString(R.string.no_face_app), ShadowToast.getTextOfLatestToast());
        shadowOf(home).clickMenuItem(R.id.action_inst);
        assertEquals(app.getString(R.string.no_instagram_app), ShadowToast.getTextOfLatestToast());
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
        assertEquals(market(null), next(home).getDataString());
        assertFalse(home.isFinishing());
        exit.findViewById(R.id.btnCancel).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void k_pickersAskForStorageOrExplainAndRerunOnGrant() {
        int[] granted = {0};
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity home = home();
        click(home, R.id.lnrPip);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(home).getAction()); // no chooser
        shadowOf(app).grantPermissions(STORAGE);
        home.onRequestPermissionsResult(104, new String[]{STORAGE}, granted);
        assertEquals(Intent.ACTION_CHOOSER, next(home).getAction());

        shadowOf(home).clearNextStartedActivities();
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        click(home, R.id.lnrMirrorCamera);
        assertNull(next(home));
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
        Intent editor = answer(home, R.id.lnrMirror, new Intent().setData(Uri.fromFile(write("l.png", png(Color.BLUE, Color.RED)))));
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
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(gone, () -> new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        });
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_EDIT, gone)).setup().get();
        assertNull(next(home));
        String error = app.getString(R.string.save_image_lib_loading_error_message);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        MirrorActivity mirror = Robolectric.buildActivity(MirrorActivity.class, new Intent()
                .putExtra("selectedImagePath", broken.getPath()).putExtra("MAX_SIZE", 500)).setup().get();
        assertTrue(mirror.isFinishing());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }
}
