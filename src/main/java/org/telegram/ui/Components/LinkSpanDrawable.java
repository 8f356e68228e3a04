/*
 * Draws a filled highlight over the text of one clickable span and hosts the text view that uses
 * it. On a down event, LinksTextView finds the span under the finger and builds a LinkSpanDrawable
 * for it. It traces that span's outline from the layout and schedules a long-press callback.
 * onDraw paints the outline under the text until an up, cancel or the long press clears
 * pressedLink. An up over the same span counts as a tap. ClickableSmallTextView only keeps a
 * resources provider for code built on it.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.ActionBar.Theme;

/**
 * The highlight of a pressed link, and the text views that show it.
 */
public class LinkSpanDrawable {

    /**
     * The span whose text is outlined; LinksTextView compares it by identity to decide whether an
     * up event lands on the pressed link.
     */
    private final ClickableSpan span;
    /**
     * Outline in layout coordinates, not view coordinates; the drawing view must translate by
     * padding and scroll before drawing it.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LinkSpanDrawable(ClickableSpan span, int color) {
        this.span = span;
        paint.setColor(color);
    }

    public ClickableSpan getSpan() {
        return span;
    }

    /** Covers the span's text in the layout. */
    void update(Layout layout) {
        path.rewind();
        // The cast assumes the layout's text is Spanned; LinksTextView only calls this after
        // spanAt found a span, which already required Spanned text.
        Spanned text = (Spanned) layout.getText();
        layout.getSelectionPath(text.getSpanStart(span), text.getSpanEnd(span), path);
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    /**
     * A TextView whose ClickableSpans highlight while pressed, run on tap, and report a long press.
     */
    public static class LinksTextView extends TextView {

        public interface OnLinkPress {
            void run(ClickableSpan span);
        }

        private final Theme.ResourcesProvider resourcesProvider;
        private LinkSpanDrawable pressedLink;
        private OnLinkPress onPressListener, onLongPressListener;
        /**
         * Runs once the long-press timeout passes with a link still pressed. Clearing pressedLink
         * before calling the listener sends the later up event to super, so a long press never
         * also fires a tap. With no long-press listener it does nothing, and the press stays until
         * up or cancel.
         */
        private final Runnable longPress = () -> {
            if (pressedLink != null && onLongPressListener != null) {
                ClickableSpan span = pressedLink.getSpan();
                pressedLink = null;
                invalidate();
                onLongPressListener.run(span);
            }
        };

        public LinksTextView(Context context) {
            this(context, null);
        }

        public LinksTextView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
        }

        public void setOnLinkPressListener(OnLinkPress listener) {
            onPressListener = listener;
        }

        public void setOnLinkLongPressListener(OnLinkPress listener) {
            onLongPressListener = listener;
        }

        private ClickableSpan spanAt(float x, float y) {
            Layout layout = getLayout();
            if (layout == null || !(layout.getText() instanceof Spanned)) return null;
            // Maps view coordinates into layout coordinates by removing padding and adding scroll,
            // e.g. x 50 with left padding 10 and no scroll gives lx 40.
            int lx = (int) (x - getTotalPaddingLeft() + getScrollX()), ly = (int) (y - getTotalPaddingTop() + getScrollY());
            if (ly < 0 || ly > layout.getHeight()) return null;
            int line = layout.getLineForVertical(ly);
            // Rejects the blank space beside a line's text, so tapping past the end of a short
            // line does not hit the span on its last character.
            if (lx < layout.getLineLeft(line) || lx > layout.getLineRight(line)) return null;
            int off = layout.getOffsetForHorizontal(line, lx);
            // A zero-length query returns every span covering the offset, including ones that
            // start or end there; only the first is used.
            ClickableSpan[] spans = ((Spanned) layout.getText()).getSpans(off, off, ClickableSpan.class);
            return spans.length > 0 ? spans[0] : null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ClickableSpan span = spanAt(event.getX(), event.getY());
                if (span != null) {
                    // Highlight colour is taken from the view's link colour with a .15 factor, so
                    // it follows the text's link style.
                    pressedLink = new LinkSpanDrawable(span, Theme.multAlpha(getLinkTextColors().getDefaultColor(), .15f));
                    pressedLink.update(getLayout());
                    AndroidUtilities.runOnUIThread(longPress, ViewConfiguration.getLongPressTimeout());
                    invalidate();
                    // Claiming the down event routes the rest of the gesture here; touches that
                    // miss every span fall through to the TextView.
                    return true;
                }
            } else if (pressedLink != null && event.getAction() == MotionEvent.ACTION_UP) {
                AndroidUtilities.cancelRunOnUIThread(longPress);
                ClickableSpan span = pressedLink.getSpan();
                pressedLink = null;
                invalidate();
                // A tap fires only if the finger lifts over the same span; lifting elsewhere just
                // removes the highlight.
                if (spanAt(event.getX(), event.getY()) == span) {
                    // A press listener replaces the span's own onClick instead of running
                    // alongside it.
                    if (onPressListener != null) onPressListener.run(span);
                    else span.onClick(this);
                }
                return true;
            } else if (pressedLink != null && event.getAction() == MotionEvent.ACTION_CANCEL) {
                AndroidUtilities.cancelRunOnUIThread(longPress);
                pressedLink = null;
                invalidate();
                return true;
            } else if (pressedLink != null) {
                // While a link is pressed, move events are swallowed; moving does not cancel the
                // scheduled long press.
                return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (pressedLink != null) {
                canvas.save();
                // Applies the inverse of spanAt's mapping so the layout-space outline sits over
                // the text, which is drawn offset by padding and scroll.
                canvas.translate(getTotalPaddingLeft() - getScrollX(), getTotalPaddingTop() - getScrollY());
                pressedLink.draw(canvas);
                canvas.restore();
            }
            // The highlight is drawn first, so the text stays on top of it.
            super.onDraw(canvas);
        }
    }

    /** A SimpleTextView used as a small clickable label. */
    public static class ClickableSmallTextView extends SimpleTextView {

        /**
         * Kept for subclasses; nothing in this class reads it.
         */
        protected final Theme.ResourcesProvider resourcesProvider;

        public ClickableSmallTextView(Context context) {
            this(context, null);
        }

        public ClickableSmallTextView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
        }
    }
}
