/*
 * Robolectric tests of the home screen in MainActivity. Each test builds the activity through its
 * full lifecycle, then checks its views, the more-apps list, the sticker JSON download, the
 * show-case picture chosen per launch, the swipe hint and the rating prompt. Before each test,
 * external storage is reported mounted and a local ContentServer serves the stubs/content folder
 * on the port from the content.port system property. Background work is awaited by polling with
 * await, which alternates short sleeps with idling the main looper. Several tests launch the
 * activity more than once and rely on preferences and files kept between those launches.
 */
package com.jallera.snappicsquarephoto.mirror_collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jallera.snappicsquarephoto.api.ApiConfig;
import com.jallera.snappicsquarephoto.sticker.StickerDownloader;
import com.kj.photo.editing.lab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import standin.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Sticker JSON address under the API base URL; stickerJson turns it into the local file the
     * downloader writes.
     */
    private static final String STICKER_URL = ApiConfig.BASE_URL + "sticker.json";

    @Before
    public void setUp() {
        // Set before every launch so the activity sees mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started again for each test; Integer.getInteger yields null when content.port is not
        // set.
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
    }

    private MainActivity launch() {
        // setup() drives create, start and resume, so each call is a fresh launch that still
        // shares the application's preferences and files with earlier launches in the same test.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper until the condition holds or five seconds pass. */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each pass sleeps 50 ms on the test thread so background threads can advance, then idles
        // the main looper so callbacks they posted run; 100 passes bound the wait.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met by the last idle still returns
        // true.
        return condition.getAsBoolean();
    }

    /**
     * Resolves the file for STICKER_URL in the "/stickers/" folder without creating it, so
     * exists() tells whether a download has written it.
     */
    private static File stickerJson() {
        return StickerDownloader.getStickerFile(RuntimeEnvironment.getApplication(), STICKER_URL, "/stickers/");
    }

    @Test
    public void homeScreenOpensWithToolbarPagersAppsAndBanners() throws Exception {
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_awesome_toolbar).getVisibility());
        assertNotNull(activity.getSupportActionBar());
        // Pending main-thread work is run before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_about));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());

        LinearLayout container = activity.findViewById(R.id.colmir_show_case_container);
        // The third child of the show-case container is expected to be the com.facebook.ads
        // AdView.
        assertTrue(container.getChildAt(2) instanceof com.facebook.ads.AdView);
        // The Facebook banner reports an error here, so the AdMob banner shows instead.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.colmir_main_ad_id).getVisibility());

        RecyclerView apps = activity.findViewById(R.id.rvMoreApps);
        // The adapter is awaited, as it is expected to be set only after the app list is fetched.
        assertTrue(await(() -> apps.getAdapter() != null));
        // stubs/content/app_data lists five apps, this one among them: it is left out.
        assertEquals(4, apps.getAdapter().getItemCount());
        // The sticker JSON is fetched in the background, so the test waits for the file to appear.
        assertTrue(await(() -> stickerJson().exists()));
    }

    @Test
    public void showCaseRotatesAndSwipeHintStopsAfterThreeLaunches() {
        // Expected drawables for four launches in a row: the cycle of three wraps back to show_0
        // on the fourth.
        int[] expected = {R.drawable.show_0, R.drawable.show_1, R.drawable.show_2, R.drawable.show_0};
        for (int launch = 0; launch < 4; launch++) {
            MainActivity activity = launch();
            ImageView showCase = activity.findViewById(R.id.colmir_show_case);
            assertEquals(expected[launch], shadowOf(showCase.getDrawable()).getCreatedFromResId());

            ViewPager pager = activity.findViewById(R.id.viewpager);
            // After 2.6 s the swipe hint should have moved the pager to page 1 on the first three
            // launches and left it at 0 on the fourth.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
            assertEquals(launch < 3 ? 1 : 0, pager.getCurrentItem());
            // One more second should bring the pager back to page 0 on every launch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(0, pager.getCurrentItem());
        }
    }

    @Test
    public void stickerJsonIsFetchedOnlyWhenMissingOrOlderThanAnHour() throws Exception {
        File json = stickerJson();
        // A five-byte file written just now counts as fresh.
        json.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(json)) {
            writer.write("fresh");
        }
        launch();
        // Half a second plus idling gives a download the chance to run; a length still of 5 shows
        // nothing replaced the file.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, json.length());

        // Backdating by 2 × 60 × 60 × 1000 = 7,200,000 ms (two hours) makes the file older than an
        // hour, so the next launch must fetch it again and change its length.
        json.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        launch();
        assertTrue(await(() -> json.length() != 5));
    }

    @Test
    public void ratePromptAsksOnceThresholdsAreMetAndRateOpensTheStore() {
        // Marks the first launch as two days ago, so the elapsed-time threshold is already met and
        // the number of launches decides.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("rate_prompt_first_launch", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).commit();
        launch();
        launch();
        // No dialog after two launches; the third one must show the prompt.
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity activity = launch();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The positive (rate) button should start an activity whose data is the store page for
        // this package.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }
}
