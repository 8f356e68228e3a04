package org.telegram.ui.Components.blur3.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds nine-patches in code: the chunk for one stretch strip per axis, and a baked rounded
 * rect with its shadow.
 */
public final class NinePatchBuilder {

    private NinePatchBuilder() {}

    /** Colour hint of a cell that is not one solid colour. */
    public static final int NO_COLOR = 0x00000001;

    /**
     * The serialized chunk of a 3x3 nine-patch whose middle column is [x1, x2) and middle row is
     * [y1, y2), with the given content padding. Every cell gets the colour hint color.
     */
    public static ByteBuffer createNinePatchChunk(int x1, int x2, int y1, int y2, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int color) {
        return createChunk(x1, x2, y1, y2, paddingLeft, paddingTop, paddingRight, paddingBottom, color, color);
    }

    private static ByteBuffer createChunk(int x1, int x2, int y1, int y2, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int cellColor, int centerColor) {
        final int colors = 9;
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * 4 + colors * 4).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1); // wasDeserialized
        buffer.put((byte) 2); // x divs
        buffer.put((byte) 2); // y divs
        buffer.put((byte) colors);
        buffer.putInt(0); // x divs offset, filled in by the platform
        buffer.putInt(0); // y divs offset
        buffer.putInt(paddingLeft);
        buffer.putInt(paddingRight);
        buffer.putInt(paddingTop);
        buffer.putInt(paddingBottom);
        buffer.putInt(0); // colors offset
        buffer.putInt(x1);
        buffer.putInt(x2);
        buffer.putInt(y1);
        buffer.putInt(y2);
        for (int i = 0; i < colors; i++) {
            buffer.putInt(i == 4 ? centerColor : cellColor);
        }
        return buffer;
    }

    /**
     * A rounded rect of color with its shadow baked around it. The corners and the shadow margin
     * are fixed cells and a 2px strip in the middle stretches, so one small bitmap serves any
     * size. The drawable's padding is the shadow margin: bounds widened by it put the body
     * exactly on the original bounds. bitmapRef[0] keeps the bitmap, reused when its size fits.
     * contentColor is the colour hint of the middle cell.
     */
    public static NinePatchDrawable createNinePatch(Bitmap[] bitmapRef, int color, float[] radii, float shadowRadius, int shadowColor, float shadowDx, float shadowDy, int contentColor) {
        final boolean hasShadow = Color.alpha(shadowColor) != 0 && shadowRadius > 0;
        final int pad = hasShadow ? (int) Math.ceil(shadowRadius * 1.5f + Math.max(Math.abs(shadowDx), Math.abs(shadowDy))) + 1 : 1;
        final int cornerL = (int) Math.ceil(Math.max(radii[0], radii[6]));
        final int cornerR = (int) Math.ceil(Math.max(radii[2], radii[4]));
        final int cornerT = (int) Math.ceil(Math.max(radii[1], radii[3]));
        final int cornerB = (int) Math.ceil(Math.max(radii[5], radii[7]));
        final int width = pad + cornerL + 2 + cornerR + pad;
        final int height = pad + cornerT + 2 + cornerB + pad;

        Bitmap bitmap = bitmapRef[0];
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapRef[0] = bitmap;
        } else {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        Canvas canvas = new Canvas(bitmap);
        Path path = new Path();
        path.addRoundRect(new RectF(pad, pad, width - pad, height - pad), radii, Path.Direction.CW);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (hasShadow) {
            // The shadow is cast by an opaque body that is then cut out, so only the part outside
            // the body stays, and the fill below decides the body alone.
            paint.setColor(Color.BLACK);
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            canvas.drawPath(path, paint);
            paint.clearShadowLayer();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPath(path, paint);
            paint.setXfermode(null);
        }
        if (Color.alpha(color) != 0) {
            paint.setColor(color);
            canvas.drawPath(path, paint);
        }

        final int x1 = pad + cornerL, y1 = pad + cornerT;
        byte[] chunk = createChunk(x1, x1 + 2, y1, y1 + 2, pad, pad, pad, pad, NO_COLOR, contentColor).array();
        return new NinePatchDrawable(null, bitmap, chunk, new Rect(pad, pad, pad, pad), null);
    }
}
