/*
 * Stacks two optional drawables: the background stretched over the whole bounds, and the icon
 * centred at its intrinsic size, both given new bounds on every draw. It registers itself as both
 * children's callback and passes their invalidate and schedule requests on to its own host, so
 * animated children still redraw. Alpha reaches both children; a colour filter reaches only the
 * icon.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A background drawable with an icon drawn centred over it at the icon's own size.
 */
public class CombinedDrawable extends Drawable implements Drawable.Callback {

    private final Drawable background;
    private final Drawable icon;

    public CombinedDrawable(Drawable background, Drawable icon) {
        this.background = background;
        this.icon = icon;
        if (background != null) background.setCallback(this);
        if (icon != null) icon.setCallback(this);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (background != null) {
            background.setBounds(bounds);
            background.draw(canvas);
        }
        if (icon != null) {
            // An icon with no intrinsic size, reported as 0 or -1, takes the full bounds instead.
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : bounds.width();
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : bounds.height();
            // The halves are integers; a 24px icon in 100px bounds starting at 0 gets a left edge
            // of 50 - 12 = 38.
            int x = bounds.centerX() - w / 2, y = bounds.centerY() - h / 2;
            icon.setBounds(x, y, x + w, y + h);
            icon.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // The size follows the background when there is one, else the icon; -1 means no intrinsic
        // size.
        return background != null ? background.getIntrinsicWidth() : icon != null ? icon.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return background != null ? background.getIntrinsicHeight() : icon != null ? icon.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (background != null) background.setAlpha(alpha);
        if (icon != null) icon.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the icon is filtered, so a tint leaves the background's colours as they are.
        if (icon != null) icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Any child's change redraws this whole drawable.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
