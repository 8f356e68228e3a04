package org.telegram.ui.Components.quickforward;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import org.telegram.messenger.Utilities;

/**
 * A blurred snapshot of some content, drawn in its place while the content fades: render() draws
 * the content into a downscaled bitmap and blurs it, draw() stretches that bitmap over the bounds
 * while the drawable is translucent and draws the content itself once it is opaque.
 */
public class BlurVisibilityDrawable extends Drawable {

    public interface DrawRunnable {
        void draw(Canvas canvas, int alpha);
    }

    private final DrawRunnable drawRunnable;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private Bitmap bitmap;

    public BlurVisibilityDrawable(DrawRunnable drawRunnable) {
        this.drawRunnable = drawRunnable;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    /** Snapshots the content at w x h, scaled down by scale, blurred by radius px (at full size). */
    public void render(int w, int h, int radius, float scale) {
        recycle();
        int bw = Math.max(1, (int) (w / scale)), bh = Math.max(1, (int) (h / scale));
        bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(bw / (float) Math.max(1, w), bh / (float) Math.max(1, h));
        drawRunnable.draw(canvas, 255);
        Utilities.stackBlurBitmap(bitmap, Math.max(1, (int) (radius / scale)));
        src.set(0, 0, bw, bh);
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // fully visible content is drawn itself, sharp; while fading, its blurred snapshot
        if (bitmap != null && paint.getAlpha() < 255) {
            canvas.drawBitmap(bitmap, src, getBounds(), paint);
        } else {
            drawRunnable.draw(canvas, paint.getAlpha());
        }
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
