package org.telegram.ui.Components.blur3.utils;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

/**
 * Helpers that draw a view's content into a blur capture.
 */
public final class Blur3Utils {

    private Blur3Utils() {}

    public static void captureRelativeParent(View view, Canvas canvas, RectF position, View child, View parent) {
        captureRelativeParent(view, canvas, position, child, parent, 255);
    }

    /**
     * Draws view into a canvas that is in parent's coordinates, placed where it sits inside parent
     * (child is view itself or the ancestor through which it sits in parent). Only the captured position is drawn,
     * faded by alpha.
     */
    public static void captureRelativeParent(View view, Canvas canvas, RectF position, View child, View parent, int alpha) {
        if (alpha <= 0) return;
        // Walks up from view (through child) to parent: each step adds the view's place and
        // takes off its parent's scroll.
        float x = 0, y = 0;
        View v = view;
        while (v != null && v != parent) {
            x += v.getX();
            y += v.getY();
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
            if (v != null) {
                x -= v.getScrollX();
                y -= v.getScrollY();
            }
        }
        canvas.save();
        canvas.translate(x, y);
        final float l = position.left - x, t = position.top - y, r = position.right - x, b = position.bottom - y;
        canvas.clipRect(l, t, r, b);
        if (alpha < 255) {
            canvas.saveLayerAlpha(l, t, r, b, alpha);
        }
        // View.draw paints in the view's own coordinates, which start at its scroll position.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        if (alpha < 255) {
            canvas.restore();
        }
        canvas.restore();
    }
}
