/*
 * Builds a square collage bitmap from photo paths passed in the intent and lets the user save it.
 * onCreate loads each path scaled to SIZE, passes the array and mode to render, recycles the
 * sources and shows the result, and the save button hands that same bitmap to
 * ImageUtils.saveAndShow. render picks one of three layouts by mode: the heart clip uses only the
 * first photo, scrapbook draws tilted framed pieces from scrapbookPieces, and any other mode fills
 * gridCells. All three layouts draw through drawCropped, which centre-crops with cropSource so
 * photos keep their aspect ratio.
 */
package com.jallera.snappicsquarephoto.collagelib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jallera.snappicsquarephoto.gallery.GalleryFragment;
import com.jallera.snappicsquarephoto.imagesavelib.ImageUtils;
import com.kj.photo.editing.lab.R;


/** Lays the photos out as a grid collage, a scrapbook or one photo in a heart, and saves the result. */
public class CollageActivity extends AppCompatActivity {
    public static final String EXTRA_PATHS = "image_paths";
    public static final String EXTRA_MODE = "collage_mode";
    /**
     * Side in pixels of the square output, and also the cap passed to loadScaledBitmap, so no
     * source is decoded larger than the collage.
     */
    static final int SIZE = 1080;
    static final int SCRAPBOOK_BACKGROUND = 0xFFD7CCC8;

    /**
     * Kept as a field because the save listener reads it after onCreate has returned.
     */
    private Bitmap collage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage);
        String[] paths = getIntent().getStringArrayExtra(EXTRA_PATHS);
        int mode = getIntent().getIntExtra(EXTRA_MODE, GalleryFragment.DEFAULT_MODE);
        // A single path under "selected_image_path" replaces the array, so a one-photo launch
        // still goes through the same loading loop.
        String single = getIntent().getStringExtra("selected_image_path");
        if (single != null) paths = new String[]{single};
        Bitmap[] photos = new Bitmap[paths.length];
        for (int i = 0; i < paths.length; i++) {
            photos[i] = ImageUtils.loadScaledBitmap(paths[i], SIZE);
            // One unreadable photo ends the screen with a toast, and no partial collage is built.
            if (photos[i] == null) {
                Toast.makeText(this, R.string.save_image_lib_loading_error_message, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        collage = render(photos, mode, SIZE);
        // The sources can be recycled here because render has already drawn their pixels into the
        // collage, which is the only bitmap still needed.
        for (Bitmap photo : photos) photo.recycle();
        ((ImageView) findViewById(R.id.collage_image)).setImageBitmap(collage);
        findViewById(R.id.collage_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.saveAndShow(CollageActivity.this, collage);
            }
        });
    }

    static Bitmap render(Bitmap[] photos, int mode, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        if (mode == GalleryFragment.MODE_SHAPE) {
            canvas.drawColor(Color.WHITE);
            // The clip is set after the white fill, so the area outside the heart stays white and
            // the photo is drawn only inside it.
            canvas.clipPath(heartPath(size));
            drawCropped(canvas, photos[0], new RectF(0, 0, size, size), paint);
        } else if (mode == GalleryFragment.MODE_SCRAPBOOK) {
            canvas.drawColor(SCRAPBOOK_BACKGROUND);
            RectF[] pieces = scrapbookPieces(photos.length, size);
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setColor(Color.WHITE);
            for (int i = 0; i < photos.length; i++) {
                RectF piece = pieces[i];
                // The white frame is one twenty-fifth of the piece's width; a 675 px piece gets a
                // 27 px border around its photo.
                float inset = piece.width() / 25;
                // save and restore keep each rotation local to its piece; without restore the
                // angles would add up from one piece to the next.
                canvas.save();
                // Even-indexed pieces turn 6 degrees one way and odd ones 6 degrees the other,
                // each about its own centre.
                canvas.rotate(i % 2 == 0 ? -6 : 6, piece.centerX(), piece.centerY());
                canvas.drawRect(piece, border);
                drawCropped(canvas, photos[i], new RectF(piece.left + inset, piece.top + inset,
                        piece.right - inset, piece.bottom - inset), paint);
                canvas.restore();
            }
        } else {
            canvas.drawColor(Color.WHITE);
            Rect[] cells = gridCells(photos.length, size);
            // Each photo is inset by gap on every side, 5 px at 1080, which leaves 10 px between
            // neighbouring cells.
            int gap = size / 200;
            for (int i = 0; i < photos.length; i++) {
                Rect c = cells[i];
                drawCropped(canvas, photos[i], new RectF(c.left + gap, c.top + gap, c.right - gap, c.bottom - gap), paint);
            }
        }
        return out;
    }

    private static void drawCropped(Canvas canvas, Bitmap photo, RectF dst, Paint paint) {
        canvas.drawBitmap(photo, cropSource(photo.getWidth(), photo.getHeight(), dst.width(), dst.height()), dst, paint);
    }

    /** The centred part of a w x h photo that has the destination's aspect ratio. */
    static Rect cropSource(int w, int h, float dstW, float dstH) {
        // scale is the larger of the two ratios, so the crop, once scaled, covers dst in both
        // directions. For a 4000x3000 photo into 500x500, scale = max(0.125, 0.1667) = 0.1667,
        // which gives a 3000x3000 crop at left 500, top 0.
        float scale = Math.max(dstW / w, dstH / h);
        int cw = Math.round(dstW / scale);
        int ch = Math.round(dstH / scale);
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    /** n cells filling the square: ceil(sqrt(n)) columns; the last row's cells share its whole width. */
    static Rect[] gridCells(int n, int size) {
        // For n = 5 at size 1080 there are 3 columns and 2 rows of 540 px. Row 0 has three 360 px
        // cells; the last row has inRow = 5 - 3 = 2, so cells 3 and 4 are each 540 px wide.
        int cols = (int) Math.ceil(Math.sqrt(n));
        int rows = (n + cols - 1) / cols;
        Rect[] cells = new Rect[n];
        for (int i = 0; i < n; i++) {
            int row = i / cols;
            int inRow = row == rows - 1 ? n - cols * row : cols;
            int col = i - cols * row;
            // Multiplying before dividing in integers makes neighbouring edges meet exactly, and
            // the last edge lands on size.
            cells[i] = new Rect(col * size / inRow, row * size / rows,
                    (col + 1) * size / inRow, (row + 1) * size / rows);
        }
        return cells;
    }

    /** Square pieces centred on the grid cells but larger than them, kept inside the square, so they overlap. */
    static RectF[] scrapbookPieces(int n, int size) {
        Rect[] cells = gridCells(n, size);
        // The side is 1.25 times the cell spacing of a square grid, capped at 70% of the collage.
        // For n = 4 at 1080: min(756, 675) = 675. The cell centres at 270 and 810 are clamped to
        // 337.5 and 742.5, so the pieces span 0–675 and 405–1080 and overlap by 270 px.
        float side = (float) Math.min(size * 0.7, size * 1.25 / Math.sqrt(n));
        float half = side / 2;
        RectF[] pieces = new RectF[n];
        for (int i = 0; i < n; i++) {
            float cx = Math.max(half, Math.min(size - half, cells[i].exactCenterX()));
            float cy = Math.max(half, Math.min(size - half, cells[i].exactCenterY()));
            pieces[i] = new RectF(cx - half, cy - half, cx + half, cy + half);
        }
        return pieces;
    }

    /** A heart filling the square with a small margin. */
    static Path heartPath(int size) {
        float s = size;
        Path path = new Path();
        // The points are fractions of s and mirror about x = 0.5. The path starts at the top
        // notch, runs over the left lobe down to the tip at 0.95 s and back up the right lobe; the
        // sides reach 0.04 s and 0.96 s.
        path.moveTo(0.5f * s, 0.25f * s);
        path.cubicTo(0.5f * s, 0.2f * s, 0.42f * s, 0.08f * s, 0.27f * s, 0.08f * s);
        path.cubicTo(0.1f * s, 0.08f * s, 0.04f * s, 0.25f * s, 0.04f * s, 0.37f * s);
        path.cubicTo(0.04f * s, 0.6f * s, 0.25f * s, 0.78f * s, 0.5f * s, 0.95f * s);
        path.cubicTo(0.75f * s, 0.78f * s, 0.96f * s, 0.6f * s, 0.96f * s, 0.37f * s);
        path.cubicTo(0.96f * s, 0.25f * s, 0.9f * s, 0.08f * s, 0.73f * s, 0.08f * s);
        path.cubicTo(0.58f * s, 0.08f * s, 0.5f * s, 0.2f * s, 0.5f * s, 0.25f * s);
        path.close();
        return path;
    }
}
