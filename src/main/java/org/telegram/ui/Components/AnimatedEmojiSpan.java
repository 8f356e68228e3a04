/*
 * Reserves a square slot in text for a custom emoji and draws the emoji on top of it from the
 * hosting view. The span itself paints nothing. getSize makes the slot one line high and as wide
 * as it is high, and copies the chosen font metrics into the line's metrics. TextViewEmojis.onDraw
 * walks every span of its laid-out text and finds each span's position from the layout. It then
 * obtains a drawable from AnimatedEmojiDrawable.make for the selected account, cache type and
 * document id, and draws it over the slot. The drawables it registers with are kept in a list, so
 * it can unregister from all of them on detach.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import org.telegram.messenger.UserConfig;

import java.util.ArrayList;

/**
 * Keeps the place of a custom emoji (by document id) in text, one line high. The span draws
 * nothing itself: the view showing the text draws the emoji over it (TextViewEmojis).
 */
public class AnimatedEmojiSpan extends ReplacementSpan {

    /**
     * Passed to AnimatedEmojiDrawable.make to pick the emoji drawn over this span.
     */
    public final long documentId;
    /**
     * Metrics that set the slot's height; when null, the metrics of the paint passed to getSize
     * are used instead.
     */
    private final Paint.FontMetricsInt fontMetrics;

    public AnimatedEmojiSpan(long documentId, Paint.FontMetricsInt fontMetrics) {
        this.documentId = documentId;
        this.fontMetrics = fontMetrics;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Width equals height: with ascent -20 and descent 5 the slot is 25 wide. fm is filled
        // only when the layout asks for line metrics; onDraw passes null.
        Paint.FontMetricsInt metrics = fontMetrics != null ? fontMetrics : paint.getFontMetricsInt();
        if (fm != null) {
            fm.ascent = metrics.ascent;
            fm.descent = metrics.descent;
            fm.top = metrics.top;
            fm.bottom = metrics.bottom;
        }
        return metrics.descent - metrics.ascent;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    }

    /** A TextView that draws the custom emoji of its text's AnimatedEmojiSpans. */
    public static class TextViewEmojis extends TextView {

        /**
         * Passed to AnimatedEmojiDrawable.make on every draw; defaults to the messages cache type.
         */
        private int cacheType = AnimatedEmojiDrawable.CACHE_TYPE_MESSAGES;
        /**
         * Drawables this view has registered itself with through addView, each held once; emptied
         * on detach.
         */
        private final ArrayList<AnimatedEmojiDrawable> shown = new ArrayList<>();

        public TextViewEmojis(Context context) {
            super(context);
        }

        public void setCacheType(int cacheType) {
            this.cacheType = cacheType;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Undoes each addView made in onDraw before the list is cleared.
            for (int i = 0; i < shown.size(); i++) {
                shown.get(i).removeView(this);
            }
            shown.clear();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Layout layout = getLayout();
            // Only spanned text can carry emoji spans; with no layout yet, or plain text, only the
            // normal text is drawn.
            if (layout == null || !(layout.getText() instanceof Spanned)) {
                return;
            }
            Spanned text = (Spanned) layout.getText();
            AnimatedEmojiSpan[] spans = text.getSpans(0, text.length(), AnimatedEmojiSpan.class);
            canvas.save();
            // Layout coordinates start inside the padding, so the canvas is shifted there and
            // restored after the loop.
            canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            for (AnimatedEmojiSpan span : spans) {
                int start = text.getSpanStart(span);
                int line = layout.getLineForOffset(start);
                int size = span.getSize(getPaint(), text, start, text.getSpanEnd(span), null);
                int x = (int) layout.getPrimaryHorizontal(start);
                // The square's bottom sits on the line's descent: baseline 40, descent 8 and size
                // 30 give a top of 18, so the emoji spans 18..48.
                int y = layout.getLineBaseline(line) + getPaint().getFontMetricsInt().descent - size;
                AnimatedEmojiDrawable drawable = AnimatedEmojiDrawable.make(UserConfig.selectedAccount, cacheType, span.documentId);
                // make runs every frame; contains() keeps the list free of duplicates, so each
                // drawable gets one addView.
                if (!shown.contains(drawable)) {
                    shown.add(drawable);
                    drawable.addView(this);
                }
                drawable.setBounds(x, y, x + size, y + size);
                drawable.draw(canvas);
            }
            canvas.restore();
        }
    }
}
