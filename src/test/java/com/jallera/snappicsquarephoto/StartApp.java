/*
 * Starts the app for a manual look. It runs a content server on the port given by the content.port
 * system property, serving stubs/content, and an art-filter server on a free port whose config it
 * writes. It then opens MainActivity on a 360x640dp xhdpi screen, waits for the more-apps list to
 * get an adapter, and renders the whole window to target/home-screen.png.
 */
package com.jallera.snappicsquarephoto;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jallera.cartoonartlib.imageloader.ImageLoader;
import com.jallera.snappicsquarephoto.mirror_collage.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.ArtFilterServer;
import standin.server.ContentServer;

/** The README's start command: the launcher activity with the stand-in servers, and a screenshot. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        ContentServer.start(Integer.getInteger("content.port"), new File("stubs/content"));
        int artPort = ArtFilterServer.start(0);
        ArtFilterServer.writeConfig(ImageLoader.getDirectory(RuntimeEnvironment.getApplication(), "", "/artconfig"), artPort, 60);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop makes up to 100 passes 50 ms apart, about 5 seconds, idling the main looper so
        // the list's loading result is applied. If the adapter never appears it still goes on and
        // takes the screenshot.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (((android.support.v7.widget.RecyclerView) activity.findViewById(
                    com.kj.photo.editing.lab.R.id.rvMoreApps)).getAdapter() != null) break;
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // The root is measured and laid out at its current size with EXACTLY specs, so every child
        // has its bounds before draw renders it into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen: target/home-screen.png");
    }
}
