/*
 * Loads the photo named by the intent extras, scaled to MAX_SIZE, and builds a mirrored copy in
 * which the right half repeats the left half flipped. It shows that copy and saves it when the
 * save button is tapped. If the photo can't be loaded, a toast appears and the activity finishes
 * before any layout is set. The source bitmap is recycled once the copy exists, so only
 * mirrorBitmap lives on.
 */
package com.jallera.snappicsquarephoto.mirrorlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;
import com.kj.photo.editing.lab.R;


/** Shows the photo of extra "selectedImagePath" with its left half mirrored onto its right half. */
public class MirrorActivity extends AppCompatActivity {
    private Bitmap mirrorBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // A null result means the file could not be decoded; the branch below handles it.
        Bitmap photo = ImageUtils.loadScaledBitmap(extras.getString("selectedImagePath"), extras.getInt("MAX_SIZE"));
        if (photo == null) {
            Toast toast = Toast.makeText(this, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            // Halving the default offsets moves the toast closer to the centre than the default
            // offsets would place it.
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
            // Returning here keeps the finished activity from setting a layout with no bitmap.
            return;
        }
        mirrorBitmap = mirrorLeftHalf(photo);
        // The canvas drew the pixels into a new bitmap, so the source is no longer needed.
        photo.recycle();

        setContentView(R.layout.mirror_activity);
        ((ImageView) findViewById(R.id.mirror_image)).setImageBitmap(mirrorBitmap);
        findViewById(R.id.mirror_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the mirrored bitmap kept in the field, not the recycled source.
                ImageUtils.saveAndShow(MirrorActivity.this, mirrorBitmap);
            }
        });
    }

    /** Left half as it is; the right half is the left half flipped (pixel x shows pixel width-1-x). */
    static Bitmap mirrorLeftHalf(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        Matrix flip = new Matrix();
        // The -1 x-scale followed by a translate by width maps source x to width - x, so source
        // column 0 lands at the right edge.
        flip.setScale(-1, 1);
        flip.postTranslate(width, 0);
        // The clip starts at width - width/2, so only the right half is overwritten. For width 100
        // it covers 50 to 100, and x=50 shows source 49; for width 101 it covers 51 to 101, and
        // the middle column 50 keeps its own pixels.
        canvas.clipRect(width - width / 2, 0, width, height);
        canvas.drawBitmap(source, flip, null);
        return result;
    }
}
