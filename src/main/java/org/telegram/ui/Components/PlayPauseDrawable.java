/*
 * Morphs between a play triangle and two pause bars by moving one progress value from 0 to 1 and
 * back. setPause stores the target and restarts the frame clock. Each draw steps progress toward
 * the target by the time since the previous frame and keeps invalidating until it arrives. The
 * shape is built from two quads whose corners are interpolated with progress. A parent view can be
 * set so it is redrawn along with the drawable.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * A play triangle that morphs into two pause bars and back.
 */
public class PlayPauseDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int size;
    private View parent;
    private long duration = 300;
    private boolean pause;
    private float progress;
    /**
     * Time of the previous draw; draw uses it to size each animation step.
     */
    private long lastFrame;

    public PlayPauseDrawable(int sizeDp) {
        size = AndroidUtilities.dp(sizeDp);
        paint.setColor(0xFFFFFFFF);
    }

    public void setParent(View parent) {
        this.parent = parent;
    }

    public void setDuration(int ms) {
        duration = ms;
    }

    public void setPause(boolean pause) {
        if (this.pause != pause) {
            this.pause = pause;
            // Restarting the clock at the toggle keeps the first step from spanning the idle time
            // since the last draw.
            lastFrame = SystemClock.uptimeMillis();
            invalidateSelf();
            if (parent != null) parent.invalidate();
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        float target = pause ? 1f : 0f;
        if (progress != target) {
            // Each step is the elapsed fraction of the duration, e.g. a 16 ms frame of 300 ms
            // moves about .053, about 19 frames; a duration of 0 or less jumps straight to the
            // target.
            float step = duration <= 0 ? 1f : (now - lastFrame) / (float) duration;
            progress = pause ? Math.min(1f, progress + step) : Math.max(0f, progress - step);
            invalidateSelf();
            // Redraws are requested only while progress is still moving toward the target.
            if (parent != null) parent.invalidate();
        }
        // Updated on every draw, even when idle, so the next step is measured from this frame.
        lastFrame = now;
        Rect b = getBounds();
        float cx = b.centerX(), cy = b.centerY(), h = size / 2f;
        // The gap between the two halves grows from 0 at play to .35 of the half-size at pause.
        float gap = h * 0.35f * progress;
        path.rewind();
        // Each half of the triangle flattens into a bar as progress goes to 1.
        path.moveTo(cx - h * 0.8f, cy - h);
        // At progress 0 the inner edge sits at cx, running from cy - h/2 to cy + h/2; at progress
        // 1 it moves to cx - gap and reaches the full height.
        path.lineTo(cx - gap, cy - h + h * 0.5f * (1f - progress));
        path.lineTo(cx - gap, cy + h - h * 0.5f * (1f - progress));
        path.lineTo(cx - h * 0.8f, cy + h);
        path.close();
        path.moveTo(cx + gap, cy - h + h * 0.5f * (1f - progress));
        // At progress 0 these two points meet at cy and form the triangle's tip; at progress 1
        // they reach the top and bottom, giving the right bar.
        path.lineTo(cx + h * 0.8f, cy - h * progress);
        path.lineTo(cx + h * 0.8f, cy + h * progress);
        path.lineTo(cx + gap, cy + h - h * 0.5f * (1f - progress));
        path.close();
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

    @Override
    public int getIntrinsicWidth() {
        // Intrinsic width and height are both the size given in dp to the constructor, converted
        // to pixels.
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
