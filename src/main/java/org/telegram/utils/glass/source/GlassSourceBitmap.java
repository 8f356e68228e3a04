/*
 * Draws a bitmap as a glass source. The bitmap is placed in root coordinates by a mutable matrix
 * that callers set up through getMatrix. It is clipped to the requested rectangle, so only that
 * area of the bitmap shows.
 */
package org.telegram.utils.glass.source;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A glass source drawn from a bitmap; the matrix maps bitmap pixels to root coordinates.
 */
public class GlassSourceBitmap implements GlassSource {

    private final Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GlassSourceBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        // A null or recycled bitmap draws nothing and leaves the area untouched.
        if (bitmap == null || bitmap.isRecycled()) return;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }
}
