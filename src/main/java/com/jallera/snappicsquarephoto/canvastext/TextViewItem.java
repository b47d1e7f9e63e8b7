/*
 * Draws one TextData full-size through its own matrix and moves it by editing that matrix in
 * place: a touch on the text's box starts a drag, each move shifts it by the finger's change since
 * the last event, and lifting or cancelling reports the data to the touch-up listener.
 */
package com.jallera.snappicsquarephoto.canvastext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/** Draws a TextData over the whole container; a finger on the text drags it. */
public class TextViewItem extends View implements TouchUpDecorView {
    final TextData textData;
    OnTouchUpListener touchUpListener;
    final Matrix inverse = new Matrix();
    float lastX, lastY;

    public TextViewItem(Context context, TextData textData) {
        super(context);
        this.textData = textData;
    }

    public TextData getTextData() {
        return textData;
    }

    @Override
    public void setOnDecorateViewTouchUp(OnTouchUpListener listener) {
        touchUpListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(textData.getMatrix());
        TextStickerHelper.drawText(canvas, textData, getWidth());
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches beside the text go on to the views below.
                float[] point = {event.getX(), event.getY()};
                // The touch is mapped back through the inverse matrix into the text's unmoved
                // coordinates, where its box is easy to test.
                textData.getMatrix().invert(inverse);
                inverse.mapPoints(point);
                Paint paint = TextStickerHelper.textPaint(textData);
                float halfWidth = paint.measureText(textData.text) / 2;
                // The box runs half the measured width either side of the centre and from ascent
                // (negative) to descent around the baseline; with yPos 500, ascent -30 and descent
                // 8, y must lie in 470 to 508.
                if (Math.abs(point[0] - getWidth() / 2f) > halfWidth
                        || point[1] < textData.yPos + paint.ascent() || point[1] > textData.yPos + paint.descent()) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                textData.getMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchUpListener != null) {
                    touchUpListener.onTouchUp(textData);
                }
                break;
        }
        // Kept after every handled event so the next move's delta starts from here.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
