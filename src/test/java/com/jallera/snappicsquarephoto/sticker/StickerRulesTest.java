package com.jallera.snappicsquarephoto.sticker;

import static com.jallera.snappicsquarephoto.sticker.PipTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.GridView;

import com.jallera.snappicsquarephoto.api.ApiConfig;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.kj.photo.editing.lab.R;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StickerRulesTest {
    Activity activity;
    File dir;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dir = StickerDownloader.getStickerDir(activity, "/stickers/");
    }

    /** Downloads url and waits; true when the callback came. */
    boolean download(String url) throws Exception {
        final boolean[] finished = {false};
        StickerDownloader.downloadStickerJson(activity, url, "/stickers/", new StickerDownloader.DownloadCallback() {
            @Override
            public void onDownloadFinished() {
                finished[0] = true;
            }
        });
        for (int i = 0; i < 60 && !finished[0]; i++) {
            Thread.sleep(50);
            idle();
        }
        return finished[0];
    }

    @Test
    public void jsonListsImagePathsAndABadJsonIsAnError() throws Exception {
        assertEquals(Arrays.asList("stickers/s1.png", "a/b.png"),
                StickerDownloader.parseStickerList("{\"stickers\": [\"stickers/s1.png\", \"a/b.png\"]}"));
        try {
            StickerDownloader.parseStickerList("{\"frames\": []}");
            assertTrue(false);
        } catch (JSONException expected) {
        }
    }

    @Test
    public void imagesAlreadyHereAreKeptAndAFailedFetchWritesNoJson() throws Exception {
        Files.write(new File(dir, "s1.png").toPath(), new byte[] {1});
        assertTrue(download(ApiConfig.BASE_URL + "sticker.json"));
        assertEquals(1, new File(dir, "s1.png").length());
        assertTrue(new File(dir, "s2.png").length() > 1);

        assertFalse(download(ApiConfig.BASE_URL + "missing/sticker2.json"));
        assertFalse(new File(dir, "sticker2.json").exists());
    }

    @Test
    public void withNoStickersThePanelIsEmpty() throws Exception {
        PipActivity pip = startPip().get();
        pip.findViewById(R.id.button_pip_sticker).performClick();
        assertEquals(0, ((GridView) pip.findViewById(R.id.sticker_panel_grid)).getAdapter().getCount());
    }
}
