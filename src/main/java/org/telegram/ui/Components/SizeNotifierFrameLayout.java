/*
 * Paints a drawable behind the children, scaled evenly to cover the whole view and centred, with
 * any overflow falling outside; setBackgroundImage swaps it and redraws.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

/**
 * The root of a chat screen: draws the wallpaper behind its children, scaled to cover it.
 */
public class SizeNotifierFrameLayout extends FrameLayout {

    private Drawable backgroundDrawable;

    public SizeNotifierFrameLayout(Context context) {
        super(context);
        // FrameLayout skips onDraw by default, so without this the background would never be
        // painted.
        setWillNotDraw(false);
    }

    public void setBackgroundImage(Drawable drawable) {
        backgroundDrawable = drawable;
        invalidate();
    }

    public Drawable getBackgroundImage() {
        return backgroundDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundDrawable == null) {
            super.onDraw(canvas);
            return;
        }
        int w = getWidth(), h = getHeight();
        int dw = backgroundDrawable.getIntrinsicWidth(), dh = backgroundDrawable.getIntrinsicHeight();
        // A drawable with no intrinsic size, such as a plain colour, has no aspect to keep, so it
        // is stretched to the view.
        if (dw <= 0 || dh <= 0) {
            backgroundDrawable.setBounds(0, 0, w, h);
        } else {
            // The larger ratio makes both sides cover: a 1000x1000 image in a 1080x1920 view
            // scales by 1.92 to 1920x1920 and is placed at x=-420, y=0.
            float scale = Math.max(w / (float) dw, h / (float) dh);
            int sw = (int) Math.ceil(dw * scale), sh = (int) Math.ceil(dh * scale);
            int x = (w - sw) / 2, y = (h - sh) / 2;
            backgroundDrawable.setBounds(x, y, x + sw, y + sh);
        }
        backgroundDrawable.draw(canvas);
    }
}
