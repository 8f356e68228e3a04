/*
 * Draws a round-capped arc of fixed size, centred in its bounds, whose start angle and length are
 * computed from the time since construction. It calls invalidateSelf after every draw, so its host
 * keeps asking for new frames. All animation state comes from the clock, so nothing has to start
 * or stop it.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import androidx.annotation.NonNull;

/**
 * A spinning arc, centred in its bounds, that keeps redrawing itself while drawn.
 */
public class CircularProgressDrawable extends android.graphics.drawable.Drawable {

    private final float size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    /**
     * The animation's origin; each frame's angle and sweep come from the time since this moment.
     */
    private final long start = SystemClock.elapsedRealtime();

    public CircularProgressDrawable(int size, int thickness, int color) {
        this.size = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(thickness);
        paint.setColor(color);
    }

    public void setColor(int color) {
        // The alpha is saved and put back because setColor replaces the paint's alpha with the new
        // colour's.
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        float t = (SystemClock.elapsedRealtime() - start) / 1000f;
        arc.set(b.centerX() - size / 2f, b.centerY() - size / 2f, b.centerX() + size / 2f, b.centerY() + size / 2f);
        // One turn per second; the arc breathes between 30 and 270 degrees every 1.5 s.
        float sweep = 150f + 120f * (float) Math.sin(t * Math.PI * 4 / 3);
        // The start angle wraps into 0..360; at t = 0.25 s it starts at 90 degrees, with a sweep
        // of 150 + 120·sin(π/3) ≈ 254 degrees.
        canvas.drawArc(arc, (t * 360f) % 360f, sweep, false, paint);
        // Asking for another frame from inside draw keeps the spinner moving for as long as its
        // callback keeps redrawing it.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the arc covers only part of the bounds.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) size;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) size;
    }
}
