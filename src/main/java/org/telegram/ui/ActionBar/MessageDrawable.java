/*
 * Draws a chat bubble as one closed path: three rounded corners plus a tail that sweeps out from
 * the bottom corner on the outgoing or incoming side. The body is narrowed by the tail's width so
 * the tail stays inside the bounds. Each draw rebuilds the path from the current bounds and paint
 * style, so resizing needs no extra call.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;

/**
 * A message bubble: a rounded rect whose bottom corner on the sender's side (right for outgoing,
 * left for incoming) has the tail, drawn with paint (in overrideColor when set).
 */
public class MessageDrawable extends Drawable {

    public static final int TYPE_TEXT = 0;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean shadow = true;
    public int overrideColor;

    private final boolean isOut;
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public MessageDrawable(int type, boolean out, boolean selected) {
        isOut = out;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float r = AndroidUtilities.dp(16), tail = AndroidUtilities.dp(6);
        // A stroke is centred on the path, so for stroked styles the path moves in by half the
        // stroke width to keep the outline inside the bounds.
        float inset = paint.getStyle() == Paint.Style.FILL ? 0 : paint.getStrokeWidth() / 2f;
        float left = bounds.left + inset + (isOut ? 0 : tail), right = bounds.right - inset - (isOut ? tail : 0);
        float top = bounds.top + inset, bottom = bounds.bottom - inset;
        // The radius shrinks for small bubbles: a bubble 20dp tall gets a 10dp radius instead of
        // 16dp, so opposite arcs never overlap.
        r = Math.min(r, Math.min(right - left, bottom - top) / 2f);
        path.rewind();
        if (isOut) {
            // The path starts on the tail side just above the bottom corner, runs up and around
            // the three rounded corners, then along the bottom edge out to the tail tip and curves
            // back to the start.
            path.moveTo(right, bottom - r);
            rect.set(right - 2 * r, top, right, top + 2 * r);
            path.lineTo(right, top + r);
            path.arcTo(rect, 0, -90);
            rect.set(left, top, left + 2 * r, top + 2 * r);
            path.arcTo(rect, -90, -90);
            rect.set(left, bottom - 2 * r, left + 2 * r, bottom);
            path.arcTo(rect, 180, -90);
            // The tail tip sits tail pixels beyond the body, at the edge of the bounds.
            path.lineTo(right + tail, bottom);
            path.quadTo(right, bottom - AndroidUtilities.dp(2), right, bottom - r);
        } else {
            path.moveTo(left, bottom - r);
            rect.set(left, top, left + 2 * r, top + 2 * r);
            path.lineTo(left, top + r);
            path.arcTo(rect, 180, 90);
            rect.set(right - 2 * r, top, right, top + 2 * r);
            path.arcTo(rect, -90, 90);
            rect.set(right - 2 * r, bottom - 2 * r, right, bottom);
            path.arcTo(rect, 0, 90);
            path.lineTo(left - tail, bottom);
            path.quadTo(left, bottom - AndroidUtilities.dp(2), left, bottom - r);
        }
        path.close();
        // The override is written into the public paint, so that colour stays on the paint until
        // something sets it again.
        if (overrideColor != 0) {
            paint.setColor(overrideColor);
        }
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
