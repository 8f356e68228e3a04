package org.telegram.ui.Components.Paint;

import android.graphics.Typeface;

/** A font offered for text drawn on a photo or video. */
public class PaintTypeface {

    private final Typeface typeface;

    public PaintTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
