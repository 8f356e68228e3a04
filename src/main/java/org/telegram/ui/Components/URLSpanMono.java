package org.telegram.ui.Components;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Inline monospace text (a code entity); tapping it may copy the text.
 */
public class URLSpanMono extends MetricAffectingSpan {

    private final CharSequence text;
    private final int start, end;

    public URLSpanMono(CharSequence text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    /** The monospace text this span covers. */
    public CharSequence getText() {
        return text.subSequence(start, end);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(paint.getTextSize() - 1);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        updateMeasureState(paint);
    }
}
