/*
 * Stands in for text while a value loads: the span reserves size pixels on the line and draws a
 * rounded bar in a faded text colour. Its opacity pulses on a 1200 ms period, and each draw
 * invalidates the host view so the next frame is drawn.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * A placeholder of the given width in text while a value loads: a rounded bar that pulses.
 */
public class LoadingSpan extends ReplacementSpan {

    private final View view;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingSpan(View view, int size) {
        this.view = view;
        this.size = size;
    }

    @Override
    public int getSize(Paint textPaint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Copies the text's font metrics into fm so the line keeps the height of the surrounding
        // text; the width is always size.
        if (fm != null) textPaint.getFontMetricsInt(fm);
        return size;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint textPaint) {
        float phase = (SystemClock.elapsedRealtime() % 1200) / 1200f;
        // |sin| over one period makes pulse run .5 to 1 and back; alpha is then 10–20% of the text
        // alpha, e.g. 51 at the peak for a fully opaque text.
        float pulse = .5f + .5f * (float) Math.abs(Math.sin(Math.PI * phase));
        paint.setColor(textPaint.getColor());
        paint.setAlpha((int) (textPaint.getAlpha() * (.1f + .1f * pulse)));
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // The bar spans from ascent to descent around baseline y, matching the height of the
        // glyphs.
        AndroidUtilities.rectTmp.set(x, y + fm.ascent, x + size, y + fm.descent);
        float r = AndroidUtilities.dp(4);
        canvas.drawRoundRect(AndroidUtilities.rectTmp, r, r, paint);
        // Redrawing the host on every frame keeps the pulse animating while the span is on screen.
        if (view != null) view.invalidate();
    }
}
