/*
 * Draws a three-stroke back arrow and turns it into a cross by moving each stroke's endpoints with
 * a progress p from 0 to 1, while blending the stroke colour from color to rotatedColor.
 * setRotation either jumps straight to a value or records where and when an animation starts. draw
 * then moves the animation forward by itself over DURATION with an ease-out curve, invalidating
 * until it ends, so no separate animator is needed.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.CubicBezierInterpolator;

/**
 * The back arrow, which turns into a close cross as its rotation goes from 0 to 1 (always a cross
 * when made with {@code alwaysClose}). It draws from the canvas origin in its intrinsic size.
 */
public class BackDrawable extends Drawable {

    /**
     * Length of one animated rotation, in milliseconds.
     */
    private static final long DURATION = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean alwaysClose;
    private int color = 0xffffffff;
    private int rotatedColor = 0xffffffff;
    private float currentRotation;
    private float startRotation;
    private float finalRotation;
    /**
     * Zero means no animation is running; otherwise it holds the elapsedRealtime at which the
     * animation began.
     */
    private long animationStart;

    public BackDrawable(boolean close) {
        alwaysClose = close;
        paint.setStrokeWidth(AndroidUtilities.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int value) {
        color = value;
        invalidateSelf();
    }

    public void setRotatedColor(int value) {
        rotatedColor = value;
        invalidateSelf();
    }

    public void setRotation(float rotation, boolean animated) {
        // An animated change starts from the current, possibly mid-animation, rotation, so a
        // retarget never jumps; a request for the value already shown just snaps and stops any
        // animation.
        if (animated && currentRotation != rotation) {
            startRotation = currentRotation;
            animationStart = SystemClock.elapsedRealtime();
        } else {
            currentRotation = rotation;
            animationStart = 0;
        }
        finalRotation = rotation;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (animationStart != 0) {
            // Fraction of the animation elapsed, capped at 1; for example 150 ms in gives t = 0.5
            // before easing.
            float t = Math.min(1f, (SystemClock.elapsedRealtime() - animationStart) / (float) DURATION);
            currentRotation = startRotation + (finalRotation - startRotation) * CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(t);
            if (t >= 1f) {
                animationStart = 0;
            } else {
                invalidateSelf();
            }
        }
        float p = alwaysClose ? 1f : currentRotation;
        // paint keeps the setAlpha value, but setColor overwrites it with the blended colour's
        // alpha, so the two are multiplied: setAlpha 128 with an opaque colour draws at 128. The
        // saved alpha is restored after drawing.
        int alpha = paint.getAlpha();
        paint.setColor(ColorUtils.blendARGB(color, rotatedColor, p));
        paint.setAlpha(alpha * paint.getAlpha() / 255);

        // Centre of the 24dp box, 12dp, since drawing starts at the canvas origin.
        float c = getIntrinsicWidth() / 2f;
        float h = AndroidUtilities.dp(7);
        // The arrow is a shaft and two wings from its tip. As p grows the shaft shrinks to nothing
        // and the wings turn into the two diagonals of the cross.
        if (p < 1f) {
            canvas.drawLine(lerp(c - h, c, p), c, lerp(c + h, c, p), c, paint);
        }
        // At p = 0 the upper wing runs from the tip (c-h, c) to (c-0.2h, c-0.8h); at p = 1 it runs
        // from (c-h, c-h) to (c+h, c+h), one diagonal of the cross.
        canvas.drawLine(c - h, lerp(c, c - h, p), lerp(c - h * 0.2f, c + h, p), lerp(c - h * 0.8f, c + h, p), paint);
        canvas.drawLine(c - h, lerp(c, c + h, p), lerp(c - h * 0.2f, c + h, p), lerp(c + h * 0.8f, c - h, p), paint);
        paint.setAlpha(alpha);
    }

    private static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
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
        return AndroidUtilities.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(24);
    }
}
