/*
 * Draws wallpapers without a pattern: either frame.solidColor filling frame.fillRect, or the
 * gradient bitmap placed by frame.gradientMatrix, both at frame.alpha.
 */
package org.telegram.utils.wallpaper.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;

// single bitmap/color.

final class PlainRenderers {

    private PlainRenderers() {}

    static WallpaperRenderer color() {
        return new Color();
    }

    static WallpaperRenderer gradient() {
        return new Gradient();
    }

    private static final class Color implements WallpaperRenderer {
        private final Paint paint = new Paint();

        public void draw(Canvas canvas, WallpaperFrame frame) {
            paint.setColor(frame.solidColor);
            // Calling setAlpha after setColor replaces the color's own alpha byte with
            // frame.alpha.
            paint.setAlpha(frame.alpha);
            canvas.drawRect(frame.fillRect, paint);
        }
    }

    private static final class Gradient implements WallpaperRenderer {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        public void draw(Canvas canvas, WallpaperFrame frame) {
            paint.setAlpha(frame.alpha);
            // save and restore confine the gradient matrix to this one bitmap draw.
            canvas.save();
            canvas.concat(frame.gradientMatrix);
            canvas.drawBitmap(frame.gradient, 0, 0, paint);
            canvas.restore();
        }
    }
}
