/*
 * Sets one fixed typeface on the paint both when text is measured and when it is drawn, so the
 * widths match. A null typeface leaves the paint's current one, and the span then changes nothing.
 */
package org.telegram.ui.Components;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets a run of text in the given typeface.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        if (typeface != null) p.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        if (typeface != null) p.setTypeface(typeface);
    }
}
