/*
 * Both span callbacks, the one Android uses for measuring and the one for drawing, pass the paint
 * to the same TextStyleRun.applyStyle, so the measured width matches the drawn glyphs. The run's
 * flag bits pick the typeface and the strike and underline settings. Its start and end are only
 * stored and copied.
 */
package org.telegram.ui.Components;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import org.telegram.messenger.AndroidUtilities;

/**
 * A run of message text styles (bold, italic, mono, strike, underline, spoiler) as one span.
 * Spoiler text is drawn by the spoiler effect, not here.
 */
public class TextStyleSpan extends MetricAffectingSpan {

    /**
     * Each flag is its own bit, so a run combines them with OR; for example, bold italic is 1 | 2
     * = 3.
     */
    public static final int FLAG_STYLE_BOLD = 1;
    public static final int FLAG_STYLE_ITALIC = 2;
    public static final int FLAG_STYLE_MONO = 4;
    public static final int FLAG_STYLE_STRIKE = 8;
    public static final int FLAG_STYLE_UNDERLINE = 16;
    public static final int FLAG_STYLE_SPOILER = 32;

    /**
     * The reference passed in is kept and returned by getTextStyleRun, so changing its flags later
     * changes how this span styles text.
     */
    private final TextStyleRun style;

    public TextStyleSpan(TextStyleRun run) {
        style = run;
    }

    public TextStyleRun getTextStyleRun() {
        return style;
    }

    public boolean isBold() {
        return (style.flags & FLAG_STYLE_BOLD) != 0;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        style.applyStyle(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        style.applyStyle(paint);
    }

    public static class TextStyleRun {

        public int flags;
        public int start;
        public int end;

        public TextStyleRun() {
        }

        /**
         * Copies the flags and range into a separate run, so later edits to one don't reach the
         * other.
         */
        public TextStyleRun(TextStyleRun run) {
            flags = run.flags;
            start = run.start;
            end = run.end;
        }

        /**
         * Mono wins over bold and italic: flags 1 | 4 = 5 give plain monospace. With none of those
         * three bits the typeface is left as it was. Strike and underline are always set, so a
         * missing bit turns them off.
         */
        void applyStyle(TextPaint paint) {
            boolean bold = (flags & FLAG_STYLE_BOLD) != 0, italic = (flags & FLAG_STYLE_ITALIC) != 0;
            if ((flags & FLAG_STYLE_MONO) != 0) {
                paint.setTypeface(Typeface.MONOSPACE);
            } else if (bold && italic) {
                paint.setTypeface(Typeface.create(AndroidUtilities.bold(), Typeface.ITALIC));
            } else if (bold) {
                paint.setTypeface(AndroidUtilities.bold());
            } else if (italic) {
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            }
            paint.setStrikeThruText((flags & FLAG_STYLE_STRIKE) != 0);
            paint.setUnderlineText((flags & FLAG_STYLE_UNDERLINE) != 0);
        }
    }
}
