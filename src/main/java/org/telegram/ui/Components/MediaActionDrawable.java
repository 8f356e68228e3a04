/*
 * Draws a play triangle or two pause bars centred in its bounds and scaled to the shorter side.
 * setIcon records the icon and redraws only when it changes, and draw rebuilds the shape from the
 * current bounds each time.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The icon on a media item: play or pause, drawn in the middle of its bounds.
 */
public class MediaActionDrawable extends Drawable {

    public static final int ICON_PLAY = 0;
    public static final int ICON_PAUSE = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int icon = ICON_PLAY;

    public void setIcon(int icon, boolean animated) {
        // Setting the icon that is already shown does nothing, so there is no redundant
        // invalidation.
        if (this.icon != icon) {
            this.icon = icon;
            invalidateSelf();
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        // s is a quarter of the shorter side, e.g. 48x40 bounds give s = 10 and an icon 20 px
        // tall.
        float s = Math.min(b.width(), b.height()) / 4f;
        if (icon == ICON_PLAY) {
            // the triangle is shifted right by a sixth so it looks centred
            path.rewind();
            // With s = 10 the triangle runs from 7.5 px left of the centre to 10 px right of it.
            path.moveTo(cx - s * 0.75f, cy - s);
            path.lineTo(cx + s, cy);
            path.lineTo(cx - s * 0.75f, cy + s);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // Each bar is .55s wide with a .5s gap between them, e.g. s = 10 gives bars from -8 to
            // -2.5 and from 2.5 to 8 around cx.
            canvas.drawRect(cx - s * 0.8f, cy - s, cx - s * 0.25f, cy + s, paint);
            canvas.drawRect(cx + s * 0.25f, cy - s, cx + s * 0.8f, cy + s, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // A later setColor replaces this alpha, since Paint.setColor sets all four channels.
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
