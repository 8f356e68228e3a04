/*
 * Replaces a run of text with a drawable, sized by setSize and setWidth or by the drawable's
 * intrinsic size, and placed by one of three vertical alignments. getSize reports the same width
 * that draw later uses, so layout and drawing agree. In draw, the tint comes from the colour key
 * or the text paint, and a new SRC_IN filter is built only when that colour changes. The drawable
 * is then shifted by the translate values and faded by both its own alpha and the paint's.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import androidx.core.content.ContextCompat;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.Theme;

/**
 * An icon inside text, tinted with the text colour (or a theme colour) unless told not to.
 */
public class ColoredImageSpan extends ReplacementSpan {

    public static final int ALIGN_DEFAULT = 0;
    public static final int ALIGN_BASELINE = 1;
    public static final int ALIGN_CENTER = 2;

    public boolean recolorDrawable = true;
    private final Drawable drawable;
    private final int verticalAlignment;
    private int colorKey = -1;
    /**
     * The last colour a filter was built for, so draw can skip rebuilding while the colour stays
     * the same.
     */
    private int drawableColor;
    private int size, width;
    private float translateX, translateY;
    private float alpha = 1f;

    public ColoredImageSpan(int imageRes) {
        this(imageRes, ALIGN_DEFAULT);
    }

    public ColoredImageSpan(int imageRes, int verticalAlignment) {
        // mutate gives this span its own drawable state, so its filter and alpha do not spread to
        // other users of the same resource.
        this(ContextCompat.getDrawable(ApplicationLoader.applicationContext, imageRes).mutate(), verticalAlignment);
    }

    public ColoredImageSpan(Drawable drawable, int verticalAlignment) {
        this.drawable = drawable;
        this.verticalAlignment = verticalAlignment;
    }

    public void setColorKey(int colorKey) {
        this.colorKey = colorKey;
    }

    /** The icon's height (and width, unless set apart). */
    public void setSize(int size) {
        this.size = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    public void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    public ColoredImageSpan translate(float x, float y) {
        translateX = x;
        translateY = y;
        return this;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    private int height() {
        return size != 0 ? size : drawable.getIntrinsicHeight();
    }

    private int width() {
        // An explicit width wins; with only a size, the width keeps the aspect ratio, so size 20
        // on a 24×32 icon gives 20*24/32 = 15, and Math.max keeps a zero or negative intrinsic
        // height from dividing by zero.
        return width != 0 ? width : size != 0 ? size * drawable.getIntrinsicWidth() / Math.max(1, drawable.getIntrinsicHeight()) : drawable.getIntrinsicWidth();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // fm is left untouched, so the line's height comes from the text, not the icon.
        return width();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (recolorDrawable) {
            // A key of 0 or more picks a theme colour; otherwise the text paint's colour is used,
            // so the icon matches its text.
            int color = colorKey >= 0 ? Theme.getColor(colorKey) : paint.getColor();
            if (color != drawableColor) {
                drawableColor = color;
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
        int w = width(), h = height();
        float drawY;
        if (verticalAlignment == ALIGN_BASELINE) {
            // Baseline: the icon's bottom sits on the text baseline y.
            drawY = y - h;
        } else if (verticalAlignment == ALIGN_CENTER) {
            // Centre: the icon is centred between the line's top and bottom; top 0, bottom 40 and
            // h 20 put its top at 10.
            drawY = (top + bottom - h) / 2f;
        } else {
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // Default: the icon is centred on the font's glyph box around the baseline; ascent is
            // negative, so ascent -30, descent 8 and h 20 put its top at y - 21.
            drawY = y + (fm.ascent + fm.descent - h) / 2f;
        }
        // save and restore keep the translation from shifting text drawn after the span.
        canvas.save();
        canvas.translate(x + translateX, drawY + translateY);
        drawable.setBounds(0, 0, w, h);
        // Its own alpha is multiplied by the paint's; alpha 0.5 with paint alpha 255 gives 127.
        drawable.setAlpha((int) (255 * alpha * paint.getAlpha() / 255f));
        drawable.draw(canvas);
        canvas.restore();
    }
}
