/*
 * Draws a filled white star. The path string is parsed once into a shared Path, scaled into a
 * bitmap the size of the current bounds, and that bitmap is drawn on every call. The bitmap is
 * rebuilt only when the bounds width or height changes. Alpha and the color filter live on a
 * separate paint and are applied when the bitmap is drawn.
 */
package org.telegram.ui.QrShare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

import org.telegram.messenger.AndroidUtilities;

/**
 * White star shape, rasterized once per bounds size and drawn as a bitmap.
 */
final class QrStarDrawable extends Drawable {

    /**
     * Side of the square coordinate box the path data is written in. The shape is scaled by
     * width/52 and height/52, so bounds that are not square stretch the star.
     */
    private static final float VIEWPORT = 52f;
    private static final String PATH = "M25.0339 38.8535L16.4947 44.2223C15.6075 44.7802 14.4361 44.5131 13.8782 43.6258C13.6038 43.1893 13.5188 42.6601 13.6426 42.1598L15.0264 36.5704C15.4811 34.7334 16.7041 33.1809 18.3835 32.3088L26.359 28.1671C26.7894 27.9436 26.9572 27.4137 26.7337 26.9833C26.5595 26.6481 26.1903 26.4617 25.8172 26.5208L16.9312 27.9261C14.8088 28.2617 12.6463 27.6475 11.0173 26.2465L7.5978 23.3054C6.8032 22.622 6.71306 21.4239 7.39646 20.6293C7.7225 20.2503 8.18486 20.0153 8.68322 19.9753L18.8056 19.1622C19.5221 19.1046 20.1443 18.6473 20.4134 17.9809L24.2843 8.39097C24.6766 7.41912 25.7823 6.94929 26.7542 7.34157C27.232 7.53443 27.6108 7.91321 27.8037 8.39097L31.6745 17.9809C31.9435 18.6473 32.5659 19.1046 33.2822 19.1622L43.4582 19.9795C44.5029 20.0634 45.2817 20.9784 45.1978 22.023C45.1582 22.5159 44.9279 22.9737 44.5559 23.2992L36.7229 30.1527C36.1947 30.6149 35.9647 31.3308 36.125 32.0141L38.5201 42.2261C38.7594 43.2465 38.1263 44.2677 37.106 44.507C36.6119 44.6228 36.0921 44.536 35.6626 44.2659L27.054 38.8535C26.4366 38.4654 25.6513 38.4654 25.0339 38.8535Z";
    /**
     * Parsed on the first call to shape() and then shared by every instance.
     */
    private static Path shape;

    /**
     * Used only to draw the cached bitmap, so changing alpha or the color filter never forces the
     * star to be drawn again.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;

    private static Path shape() {
        if (shape == null) {
            shape = PathParser.createPathFromPathData(PATH);
        }
        return shape;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // Rebuilds when there is no cache or the size differs. For example, bounds going from
        // 48x48 to 54x54 allocate a new ARGB_8888 bitmap and scale the path by 54/52 on both axes.
        if (bitmap == null || bitmap.getWidth() != bounds.width() || bitmap.getHeight() != bounds.height()) {
            bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            Path scaled = new Path();
            Matrix matrix = new Matrix();
            matrix.setScale(bounds.width() / VIEWPORT, bounds.height() / VIEWPORT);
            shape().transform(matrix, scaled);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(Color.WHITE);
            new Canvas(bitmap).drawPath(scaled, fill);
        }
        // The star was drawn at the bitmap's origin, so the bitmap is placed at the bounds'
        // top-left corner.
        canvas.drawBitmap(bitmap, bounds.left, bounds.top, paint);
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
        // Default size of 18dp each way, used by hosts that size the drawable from it.
        return AndroidUtilities.dp(18);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(18);
    }
}
