package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;

import org.telegram.messenger.AndroidUtilities;

import java.util.ArrayList;

/**
 * A block quote in message text: indents its lines and, with adaptLineHeight, adds space above
 * its first and below its last line. The card itself is drawn by the view from the blocks that
 * {@link #updateQuoteBlocksSpanned} finds.
 */
public class QuoteSpan implements LeadingMarginSpan, LineHeightSpan {

    public boolean adaptLineHeight = true;
    public final QuoteStyleSpan styleSpan;

    public QuoteSpan() {
        styleSpan = new QuoteStyleSpan(this);
    }

    /** Marks start..end of the text as a quote (the quote span and its style span). */
    public static void putQuote(android.text.Spannable text, int start, int end) {
        QuoteSpan quote = new QuoteSpan();
        text.setSpan(quote, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(quote.styleSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return AndroidUtilities.dp(10);
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        if (!adaptLineHeight || !(text instanceof Spanned)) return;
        Spanned spanned = (Spanned) text;
        if (start <= spanned.getSpanStart(this)) {
            fm.ascent -= AndroidUtilities.dp(6);
            fm.top -= AndroidUtilities.dp(6);
        }
        if (end >= spanned.getSpanEnd(this)) {
            fm.descent += AndroidUtilities.dp(6);
            fm.bottom += AndroidUtilities.dp(6);
        }
    }

    /** Marks the quoted range as a whole, paired with its QuoteSpan. */
    public static class QuoteStyleSpan {

        public final QuoteSpan span;

        public QuoteStyleSpan(QuoteSpan span) {
            this.span = span;
        }
    }

    /** Where a quote lies in a layout. */
    public static class Block {

        public final QuoteSpan span;
        public final int top, bottom;

        public Block(Layout layout, Spanned text, QuoteSpan span) {
            this.span = span;
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            top = layout.getLineTop(layout.getLineForOffset(start));
            bottom = layout.getLineBottom(layout.getLineForOffset(Math.max(start, end - 1)));
        }
    }

    /** The quote blocks of the layout, reusing the given list; empty without a layout. */
    public static ArrayList<Block> updateQuoteBlocksSpanned(Layout layout, ArrayList<Block> blocks) {
        if (blocks == null) blocks = new ArrayList<>();
        blocks.clear();
        if (layout == null || !(layout.getText() instanceof Spanned)) return blocks;
        Spanned text = (Spanned) layout.getText();
        for (QuoteSpan span : text.getSpans(0, text.length(), QuoteSpan.class)) {
            if (text.getSpanStart(span) >= 0 && text.getSpanEnd(span) > text.getSpanStart(span)) {
                blocks.add(new Block(layout, text, span));
            }
        }
        return blocks;
    }
}
