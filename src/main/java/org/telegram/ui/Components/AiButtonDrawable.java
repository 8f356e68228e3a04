/*
 * Draws two four-point stars with curved sides, sized from the shorter side of the bounds.
 * animate() only records a start time. Each draw derives progress from that time and requests
 * another frame until 600 ms have passed. While it runs, the large star swells and the small one
 * shrinks by the same amount, so the pair stays balanced.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The AI sparkle icon: a four-point star with a small one beside it; animate() plays a short
 * twinkle that scales the stars up and back.
 */
public class AiButtonDrawable extends Drawable {

    private static final long DURATION = 600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Zero means animate() was never called, so draw uses t = 1 and both stars sit at their base
     * size.
     */
    private long startedAt;

    public AiButtonDrawable(Context context) {
        paint.setColor(0xFFFFFFFF);
    }

    public void animate() {
        startedAt = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float t = startedAt == 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - startedAt) / (float) DURATION);
        // Half a sine wave: pulse is 1 at t = 0 and t = 1, and peaks at 1.25 at t = 0.5 (300 ms
        // in).
        float pulse = 1f + 0.25f * (float) Math.sin(Math.PI * t);
        float s = Math.min(b.width(), b.height());
        star(canvas, b.left + s * 0.42f, b.top + s * 0.56f, s * 0.34f * pulse);
        // 2 - pulse mirrors the large star, so at the peak the small star is 0.75 of its base
        // radius.
        star(canvas, b.left + s * 0.78f, b.top + s * 0.24f, s * 0.16f * (2f - pulse));
        // Keeps requesting frames only while the twinkle is unfinished.
        if (t < 1f) invalidateSelf();
    }

    private void star(Canvas canvas, float cx, float cy, float r) {
        float k = r * 0.28f;
        // The single Path is reused for both stars, so it is rewound before each one.
        path.rewind();
        path.moveTo(cx, cy - r);
        // Each control point sits near the centre, which pulls every side inward between the four
        // tips at distance r.
        path.quadTo(cx + k * 0.3f, cy - k * 0.3f, cx + r, cy);
        path.quadTo(cx + k * 0.3f, cy + k * 0.3f, cx, cy + r);
        path.quadTo(cx - k * 0.3f, cy + k * 0.3f, cx - r, cy);
        path.quadTo(cx - k * 0.3f, cy - k * 0.3f, cx, cy - r);
        canvas.drawPath(path, paint);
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
        return PixelFormat.TRANSLUCENT;
    }
}
