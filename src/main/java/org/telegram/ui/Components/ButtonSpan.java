/*
 * A ReplacementSpan that draws its text at 85% of the surrounding text size in a theme blue, on a
 * rounded rectangle of the same blue at 15% alpha. make wraps a whole CharSequence in the span,
 * plus a ClickableSpan when a callback is given. getSize reserves the badge width in the line, and
 * draw paints the badge into that slot using the line's shared Paint.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/** A small rounded badge with a text, inline in a text. */
public class ButtonSpan extends ReplacementSpan {

    /**
     * The resources provider picks the badge colour in each draw, so a themed screen gets its own
     * blue.
     */
    private final Theme.ResourcesProvider resourcesProvider;

    private ButtonSpan(Theme.ResourcesProvider resourcesProvider) {
        this.resourcesProvider = resourcesProvider;
    }

    /** The text as a badge; onClick (or null) runs when a link-aware view taps it. */
    public static CharSequence make(CharSequence text, Runnable onClick, Theme.ResourcesProvider resourcesProvider) {
        SpannableString string = new SpannableString(text);
        // Both spans cover the whole text, so the entire badge is a single tap target.
        string.setSpan(new ButtonSpan(resourcesProvider), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (onClick != null) {
            string.setSpan(new android.text.style.ClickableSpan() {
                @Override
                public void onClick(android.view.View widget) {
                    onClick.run();
                }
            }, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return string;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width is the full-size text width scaled by .85, plus 10dp for 5dp of padding on
        // each side; e.g. 100px of text reserves 85px + 10dp.
        return (int) (paint.measureText(text, start, end) * .85f) + AndroidUtilities.dp(10);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The Paint belongs to the whole line, so its size and colour are saved here and restored
        // at the end; without that the text after the badge would come out small and blue.
        float size = paint.getTextSize();
        int color = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider);
        paint.setTextSize(size * .85f);
        float width = paint.measureText(text, start, end) + AndroidUtilities.dp(10);
        // The background is inset 1dp from the line's top and bottom so that badges on lines next
        // to each other don't touch.
        AndroidUtilities.rectTmp.set(x, top + AndroidUtilities.dp(1), x + width, bottom - AndroidUtilities.dp(1));
        int oldColor = paint.getColor();
        paint.setColor(Theme.multAlpha(color, .15f));
        canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(6), AndroidUtilities.dp(6), paint);
        paint.setColor(color);
        // The text starts 5dp in, to match the padding in getSize, and sits on the line's own
        // baseline y.
        canvas.drawText(text, start, end, x + AndroidUtilities.dp(5), y, paint);
        paint.setColor(oldColor);
        paint.setTextSize(size);
    }
}
