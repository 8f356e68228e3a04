/*
 * Animates a shimmer by moving two cached horizontal gradients, one for the fill and one for the
 * stroke, across a shape on every frame. The shape is the usePath path if set, else the bounds.
 * draw starts the clock on its first call and derives the sweep offset from time elapsed. It sets
 * alpha from the disappear fade or the appear ramp, then draws through drawContent and invalidates
 * itself to request the next frame. The setters only record values and drop the shaders so the
 * next draw rebuilds them. reset and resetDisappear clear the two timestamps that the drawing and
 * the isDisappeared checks read.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import org.telegram.ui.ActionBar.Theme;

/**
 * A shimmer over a shape (a path given by usePath, else the bounds): a gradient band in the fill
 * and one in the stroke sweep across it, every singleCycleDuration ms (0: for good) until
 * disappear() fades it out.
 */
public class LoadingDrawable extends Drawable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Sweep period used when singleCycleDuration is 0; DISAPPEAR is the length of the fade-out
     * started by disappear().
     */
    private static final long CYCLE = 1200;
    private static final long DISAPPEAR = 320;

    private int color1, color2, strokeColor1, strokeColor2;
    private float gradientScale = 1f;
    private float gradientWidth;
    private Path usePath;
    private final Path boundsPath = new Path();
    private final Matrix matrix = new Matrix();
    private boolean appearByGradient;
    private long singleCycleDuration;
    /**
     * -1 marks "not yet drawn" for start and "not fading" for disappearStart.
     */
    private long start = -1;
    private long disappearStart = -1;

    public LoadingDrawable() {
        this(null);
    }

    public LoadingDrawable(Theme.ResourcesProvider resourcesProvider) {
        strokePaint.setStyle(Paint.Style.STROKE);
        int gray = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider);
        setColors(Theme.multAlpha(gray, 0.05f), Theme.multAlpha(gray, 0.15f), Theme.multAlpha(gray, 0.1f), Theme.multAlpha(gray, 0.3f));
    }

    public void setColors(int color1, int color2, int strokeColor1, int strokeColor2) {
        this.color1 = color1;
        this.color2 = color2;
        this.strokeColor1 = strokeColor1;
        this.strokeColor2 = strokeColor2;
        // Dropping both shaders makes the next draw rebuild the gradients with the new colours.
        paint.setShader(null);
        strokePaint.setShader(null);
    }

    public void setGradientScale(float scale) {
        gradientScale = scale;
        // Clearing only the fill shader is enough, because draw rebuilds both gradients whenever
        // the fill shader is null.
        paint.setShader(null);
    }

    public void setBounds(android.graphics.RectF rect) {
        // Rounds outwards so the integer bounds cover the whole rect, e.g. 1.5..10.2 becomes
        // 1..11.
        setBounds((int) Math.floor(rect.left), (int) Math.floor(rect.top), (int) Math.ceil(rect.right), (int) Math.ceil(rect.bottom));
    }

    public void usePath(Path path) {
        usePath = path;
    }

    /** The shimmer appears as its first sweep comes in, rather than at once. */
    public void setAppearByGradient(boolean value) {
        appearByGradient = value;
    }

    /** One sweep of this many ms, then it is gone; 0 sweeps until disappear(). */
    public void setSingleCycleDuration(long duration) {
        singleCycleDuration = duration;
    }

    public void reset() {
        start = -1;
    }

    public void resetDisappear() {
        disappearStart = -1;
    }

    public void disappear() {
        // A second call while already fading does not restart the fade.
        if (disappearStart < 0) {
            disappearStart = SystemClock.elapsedRealtime();
            invalidateSelf();
        }
    }

    public boolean isDisappearing() {
        return disappearStart >= 0 && SystemClock.elapsedRealtime() - disappearStart < DISAPPEAR;
    }

    public boolean isDisappeared() {
        long now = SystemClock.elapsedRealtime();
        // Gone either after the fade ends or, in single-cycle mode, once one cycle has passed
        // since the first draw, e.g. 600 ms after it with a duration of 600.
        return disappearStart >= 0 && now - disappearStart >= DISAPPEAR
            || singleCycleDuration > 0 && start >= 0 && now - start >= singleCycleDuration;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Returning without invalidateSelf stops the frame loop once the bounds are empty or the
        // shimmer has gone.
        if (bounds.isEmpty() || isDisappeared()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (start < 0) {
            // The animation clock starts at the first visible draw; after reset() the next draw
            // restarts it.
            start = now;
        }
        float width = bounds.width() * gradientScale;
        if (paint.getShader() == null || gradientWidth != width) {
            gradientWidth = width;
            // Edges in color1 and a color2 peak in the middle, repeated so the shifted shader
            // still covers the whole shape.
            paint.setShader(new LinearGradient(0, 0, width, 0, new int[]{color1, color2, color1}, new float[]{0, .5f, 1}, Shader.TileMode.REPEAT));
            strokePaint.setShader(new LinearGradient(0, 0, width, 0, new int[]{strokeColor1, strokeColor2, strokeColor1}, new float[]{0, .5f, 1}, Shader.TileMode.REPEAT));
        }
        long cycle = singleCycleDuration > 0 ? singleCycleDuration : CYCLE;
        // Fraction of the current cycle, e.g. 1500 ms elapsed with a 1200 ms cycle gives 300/1200
        // = .25, shifting the band a quarter of the gradient width.
        float t = ((now - start) % cycle) / (float) cycle;
        matrix.setTranslate(bounds.left + width * t, 0);
        paint.getShader().setLocalMatrix(matrix);
        strokePaint.getShader().setLocalMatrix(matrix);
        float alpha = 1f;
        if (disappearStart >= 0) {
            // Linear fade from 1 to 0 over DISAPPEAR, e.g. 160 ms in gives .5.
            alpha = 1f - (now - disappearStart) / (float) DISAPPEAR;
        } else if (appearByGradient) {
            // Ramps up over half a cycle, e.g. fully visible after 600 ms with the 1200 ms
            // default.
            alpha = Math.min(1f, (now - start) / (float) (cycle / 2));
        }
        paint.setAlpha((int) (255 * alpha));
        strokePaint.setAlpha((int) (255 * alpha));
        Path path = usePath;
        if (path == null) {
            boundsPath.rewind();
            // Rebuilt each frame so the fallback shape follows the current bounds.
            boundsPath.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom, Path.Direction.CW);
            path = boundsPath;
        }
        drawContent(canvas, path);
        // Requests the next frame, which keeps the sweep moving until the early return above stops
        // it.
        invalidateSelf();
    }

    /** Draws the fill and the stroke of the shape; subclasses add what shimmers with it. */
    protected void drawContent(Canvas canvas, Path path) {
        canvas.drawPath(path, paint);
        canvas.drawPath(path, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
