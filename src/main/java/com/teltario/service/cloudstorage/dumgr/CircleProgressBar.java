/*
 * Keeps a clamped percentage and repaints on each change; onDraw sizes the stroke from the view's
 * current size, then paints a full grey ring and the progress arc over it with one shared Paint.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A transfer's progress, from 0 to 100, drawn as an arc around a grey ring.
 */
public class CircleProgressBar extends View {
    /**
     * Shared by both arcs, so each draw sets its colour just before use.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so 150 draws a full circle and -5 an empty one; invalidate schedules
        // onDraw.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side and the oval is inset by it, so a 200x100 view
        // gets stroke 10 and bounds (10,10,190,90); the stroke, centred on that oval, stays inside
        // the view.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mPaint.setStrokeWidth(stroke);
        mBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setColor(Color.LTGRAY);
        // The ring is drawn first so the progress arc lands on top of it.
        canvas.drawArc(mBounds, 0, 360, false, mPaint);
        mPaint.setColor(Color.rgb(0, 120, 215));
        // Starts at -90 degrees, the top, and sweeps clockwise; progress 25 sweeps 360*25/100 = 90
        // degrees.
        canvas.drawArc(mBounds, -90, 360f * mProgress / 100, false, mPaint);
    }
}
