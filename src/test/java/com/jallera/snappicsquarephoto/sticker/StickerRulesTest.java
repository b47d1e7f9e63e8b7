package com.jallera.snappicsquarephoto.sticker;

import static com.jallera.snappicsquarephoto.sticker.PipTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;
import android.widget.GridView;

import com.jallera.snappicsquarephoto.api.ApiConfig;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.kj.photo.editing.lab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StickerRulesTest {
    /** Downloads url into "/stickers/"; true when the callback came. */
    static boolean download(Activity activity, String url) throws Exception {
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
    public void imagesAlreadyHereAreKeptAndAJsonWithoutStickersIsNotWritten() throws Exception {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = StickerDownloader.getStickerDir(activity, "/stickers/");
        Files.write(new File(dir, "s1.png").toPath(), new byte[] {1});
        assertTrue(download(activity, ApiConfig.BASE_URL + "sticker.json"));
        assertEquals(1, new File(dir, "s1.png").length());
        assertTrue(new File(dir, "s2.png").length() > 1);

        assertFalse(download(activity, ApiConfig.BASE_URL + "app_data"));
        assertFalse(new File(dir, "app_data").exists());
    }

    @Test
    public void withNoStickersThePanelIsEmpty() throws Exception {
        PipActivity activity = startPip().get();
        activity.findViewById(R.id.button_pip_sticker).performClick();
        assertEquals(0, ((GridView) activity.findViewById(R.id.sticker_panel_grid)).getCount());
    }
}
