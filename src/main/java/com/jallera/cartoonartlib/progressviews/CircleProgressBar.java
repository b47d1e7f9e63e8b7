/*
 * Draws a 270-degree rounded arc that advances 8 degrees each frame and schedules the next frame
 * about 16 ms later while the view is shown, so it spins without an animator.
 */
package com.jallera.cartoonartlib.progressviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.kj.photo.editing.lab.R;

// A busy indicator: an arc that keeps turning while the view is shown
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float startAngle;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke is drawn outside the arc's path, so the bounds are inset by half the
        // width to keep it inside the view.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, startAngle, 270, false, paint);
        // Wraps at 360: from 356 the next start is 4.
        startAngle = (startAngle + 8) % 360;
        if (isShown()) {
            postInvalidateDelayed(16);
        }
    }
}
