/*
 * A full-size overlay view that draws one sticker bitmap at (xPos, yPos) under the StickerData
 * matrix and edits that matrix by touch. A gesture is accepted only if the first finger lands on
 * the sticker's bitmap as mapped through the current matrix. One finger translates by the change
 * since the last event. With two fingers, scale, rotation and midpoint shift are rebuilt each move
 * from the matrix and finger positions saved when the second finger went down. On release or
 * cancel, the sticker data is handed to the touch-up listener.
 */
package com.jallera.snappicsquarephoto.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.jallera.snappicsquarephoto.canvastext.TouchUpDecorView;

/** A sticker over the whole container: one finger on it drags it, two scale and rotate it. */
public class StickerView extends View implements TouchUpDecorView {
    public Bitmap stickerBitmap;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final StickerData stickerData;
    OnTouchUpListener touchUpListener;
    /**
     * The matrix as it was when the second finger went down; two-finger moves are rebuilt from it.
     */
    final Matrix startMatrix = new Matrix();
    /**
     * lastX/lastY hold the previous single-finger position. The start values are captured when the
     * second finger goes down.
     */
    float lastX, lastY, startDistance, startAngle, startMidX, startMidY;

    public StickerView(Context context, Bitmap stickerBitmap, StickerData stickerData) {
        super(context);
        this.stickerBitmap = stickerBitmap;
        this.stickerData = stickerData;
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    @Override
    public void setOnDecorateViewTouchUp(OnTouchUpListener listener) {
        touchUpListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Concatenating the matrix means the bitmap's position (xPos, yPos) is in untransformed
        // coordinates, and the matrix maps them onto the view.
        canvas.concat(stickerData.getMatrix());
        canvas.drawBitmap(stickerBitmap, stickerData.xPos, stickerData.yPos, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix matrix = stickerData.getMatrix();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches beside the sticker go on to the views below.
                float[] point = {event.getX(), event.getY()};
                Matrix inverse = new Matrix();
                // The touch is mapped back through the inverse matrix, so the bounds check works
                // in the bitmap's own unrotated, unscaled frame.
                matrix.invert(inverse);
                inverse.mapPoints(point);
                if (point[0] < stickerData.xPos || point[1] < stickerData.yPos
                        || point[0] > stickerData.xPos + stickerBitmap.getWidth()
                        || point[1] > stickerData.yPos + stickerBitmap.getHeight()) {
                    // Returning false on ACTION_DOWN refuses the whole gesture, so the rest of its
                    // events go to views below.
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger captures the start values; a third finger leaves them as
                // they are.
                if (event.getPointerCount() == 2) {
                    startMatrix.set(matrix);
                    // The floor of 1 keeps the division below from dividing by zero when both
                    // fingers touch the same spot.
                    startDistance = Math.max(1, distance(event));
                    startAngle = angle(event);
                    startMidX = (event.getX(0) + event.getX(1)) / 2;
                    startMidY = (event.getY(0) + event.getY(1)) / 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    // Fingers that started 100 px apart and are now 150 px apart give a scale of
                    // 1.5.
                    float scale = distance(event) / startDistance;
                    // The matrix is rebuilt from startMatrix on every move, so scale and rotation
                    // stay exact instead of compounding per event.
                    matrix.set(startMatrix);
                    matrix.postScale(scale, scale, startMidX, startMidY);
                    matrix.postRotate(angle(event) - startAngle, startMidX, startMidY);
                    // The sticker follows the movement of the fingers' midpoint from where it
                    // started.
                    matrix.postTranslate((event.getX(0) + event.getX(1)) / 2 - startMidX,
                            (event.getY(0) + event.getY(1)) / 2 - startMidY);
                } else {
                    // With one finger, the move is the difference from the previous event's
                    // position.
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the sticker goes on dragging it from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                // Returning early skips the update below, which would read pointer 0 even when
                // that is the finger being lifted.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchUpListener != null) {
                    touchUpListener.onTouchUp(stickerData);
                }
                break;
        }
        // Records the position for the next single-finger move.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    static float angle(MotionEvent event) {
        // Angle in degrees of the line from pointer 0 to pointer 1. With y growing downward, a
        // second finger straight right gives 0 and straight below gives 90.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
