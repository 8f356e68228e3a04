/*
 * Displays a post's body text, drawing code spans as compact code cards and quote spans as tinted
 * cards, and hiding spoilers under particle effects until tapped. setPostText stores a spanned
 * copy in source with block spans added, and onMeasure rebuilds the shown text from source
 * whenever the content width changes, turning soft wraps inside quotes and code into hard
 * newlines. Each draw first runs updateBlocks, which recomputes card geometry and spoiler effects
 * only when the layout object has changed. The cards are painted behind the text, then the text is
 * drawn with spoiler areas clipped out, then the spoiler effects. Touches go to the superclass
 * link handling first; otherwise a press on a spoiler, copy control or mono span is held from down
 * to up and dropped once the finger moves past the touch slop.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.URLSpanMono;
import org.telegram.ui.Components.spoilers.SpoilerEffect;
import org.telegram.utils.code.highlight.CodeHighlighting;

/**
 * Body text of a feed post.
 * <p>
 * Code blocks ({@link CodeHighlighting.Span}) are drawn as compact code cards with a
 * tap-to-copy control, quotes ({@link QuoteSpan}) as an accent-tinted rounded card with a solid
 * accent stripe on the leading edge and a quote glyph top-trailing, and spoilers are revealed
 * with a ripple on tap.
 */
public class FeedPostTextView extends LinkSpanDrawable.LinksTextView {

    /**
     * Receives taps on URLSpanMono text; findTarget reports a mono target only while a copier is
     * set.
     */
    public interface MonoCopier {
        void copy(URLSpanMono span);
    }

    /**
     * Post text with block spans but without any inserted newlines; onMeasure rewraps from it, and
     * reveal compares its identity to ignore a ripple that ends after the text was replaced.
     */
    private SpannableStringBuilder source;
    private boolean noforwards;
    /**
     * revealing blocks a second reveal while a ripple runs; spoilersRevealed stops
     * invalidateSpoilers from rebuilding effects; setPostText resets both.
     */
    private boolean revealing;
    private boolean spoilersRevealed;

    /**
     * Zero means drawQuotes falls back to the theme's reply-line color.
     */
    private int accentColor;
    private MonoCopier monoCopier;

    private final ArrayList<CodeCard> codeCards = new ArrayList<>();

    /**
     * Layout for which quoteBlocks and codeCards were last computed; cleared on size or text
     * change so the next draw recomputes them.
     */
    private Layout lastLayout;
    /**
     * Content width the current text was wrapped for; zero forces a rewrap at the next measure.
     */
    private int wrappedWidth;
    private ArrayList<QuoteSpan.Block> quoteBlocks;

    /**
     * Active effects are returned to spoilersPool on each rebuild and reused by
     * SpoilerEffect.addSpoilers.
     */
    private final List<SpoilerEffect> spoilers = new ArrayList<>();
    private final Stack<SpoilerEffect> spoilersPool = new Stack<>();
    private final Path clipPath = new Path();

    private final Paint quotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path quotePath = new Path();
    /**
     * Eight values, an x and y radius for each of the four corners, all set to the same radius.
     */
    private final float[] quoteRadii = new float[8];
    private Drawable quoteIcon;
    /**
     * Color the icon's filter was built with, so a new filter is made only when the quote color
     * changes.
     */
    private int quoteIconColor;

    private final Theme.ResourcesProvider resourcesProvider;

    /**
     * Vertical extent of a code block's text in layout coordinates, with the span's top and bottom
     * padding already removed.
     */
    private static class CodeCard {
        CodeBlockSpan span;
        int codeTop, codeBottom;
    }

    /** Width reserved at the trailing edge of every quote, where the quote glyph sits. */
    private static final int QUOTE_RIGHT = 26;

    /**
     * Gives code text a monospace, smaller font and a 14dp leading margin, and grows the first and
     * last lines by padTop and padBottom so the card's header and spacing fit around the code.
     */
    private static class CodeBlockSpan extends MetricAffectingSpan implements LeadingMarginSpan, LineHeightSpan {
        final CodeHighlighting.Span code;
        final boolean first, last;
        /**
         * Card drawn behind the code; updateBlocks sets its height from the layout.
         */
        final MessageObject.TextLayoutBlock card = new MessageObject.TextLayoutBlock();

        CodeBlockSpan(CodeHighlighting.Span code, boolean first, boolean last, boolean noforwards, TextPaint paint) {
            this.code = code;
            this.first = first;
            this.last = last;
            card.layoutCompactCode(code.lng, noforwards);
            TextPaint tp = new TextPaint(paint);
            apply(tp);
            // Gives the card a one-line layout measured with the same code paint that apply sets
            // on the text.
            card.textLayout = StaticLayout.Builder.obtain("M", 0, 1, tp, AndroidUtilities.dp(100)).setIncludePad(false).build();
        }

        /**
         * Card header height from compactCodeTop, plus an 8dp gap above unless the block starts
         * the text.
         */
        int padTop() {
            return card.compactCodeTop() + (first ? 0 : AndroidUtilities.dp(8));
        }
        /**
         * 12dp below the code, plus an 8dp gap unless the block ends the text.
         */
        int padBottom() {
            return AndroidUtilities.dp(12) + (last ? 0 : AndroidUtilities.dp(8));
        }

        private void apply(TextPaint p) {
            // The code font is decrementSize smaller than the chat font; for example a font size
            // of 16 with a decrement of 2 gives 14dp.
            p.setTextSize(AndroidUtilities.dp(SharedConfig.fontSize - code.decrementSize));
            p.setTypeface(Typeface.MONOSPACE);
        }
        @Override public void updateMeasureState(TextPaint p) { apply(p); }
        @Override public void updateDrawState(TextPaint p) { apply(p); }
        @Override public int getLeadingMargin(boolean first) { return AndroidUtilities.dp(14); }
        @Override public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean f, Layout layout) { }
        /**
         * Runs for each line the span covers: the line holding the span start gets a taller
         * ascent, the line holding its end a deeper descent, and a one-line block gets both.
         */
        @Override public void chooseHeight(CharSequence t, int s, int e, int a, int l, Paint.FontMetricsInt fm) {
            if (!(t instanceof Spanned)) return;
            Spanned sp = (Spanned) t;
            if (s <= sp.getSpanStart(this)) { fm.ascent -= padTop(); fm.top -= padTop(); }
            if (e >= sp.getSpanEnd(this)) { fm.descent += padBottom(); fm.bottom += padBottom(); }
        }
    }

    /**
     * Sets quote text two units below the chat font, indents it 2dp and adds 10dp above the first
     * line and below the last, which leaves room for the 4dp card inset drawn by drawQuotes.
     */
    private static class QuoteBlockSpan extends MetricAffectingSpan implements LeadingMarginSpan, LineHeightSpan {
        final float size;

        QuoteBlockSpan(float size) {
            this.size = size;
        }

        private void apply(TextPaint textPaint) {
            textPaint.setTextSize(size);
            // The text scale is reset only when measuring; drawing sets just the size.
            textPaint.setTextScaleX(1f);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            apply(tp);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTextSize(size);
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {

        }

        @Override
        public int getLeadingMargin(boolean first) {
            return AndroidUtilities.dp(2);
        }

        @Override
        public void chooseHeight(CharSequence t, int s, int e, int a, int l, Paint.FontMetricsInt fm) {
            if (!(t instanceof Spanned)) return;
            Spanned sp = (Spanned) t;
            if (s <= sp.getSpanStart(this)) {
                fm.ascent -= AndroidUtilities.dp(10);
                fm.top -= AndroidUtilities.dp(10);
            }
            if (e >= sp.getSpanEnd(this)) {
                fm.descent += AndroidUtilities.dp(10);
                fm.bottom += AndroidUtilities.dp(10);
            }
        }
    }

    public void setMonoCopier(MonoCopier monoCopier) {
        this.monoCopier = monoCopier;
    }

    public void setAccentColor(int accentColor) {
        if (this.accentColor != accentColor) {
            this.accentColor = accentColor;
            invalidate();
        }
    }

    public FeedPostTextView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        this.resourcesProvider = resourcesProvider;
    }

    /**
     * Resets reveal and wrap state for the new text; a null text clears source and the view.
     */
    public void setPostText(CharSequence text, boolean noforwards) {
        this.noforwards = noforwards;
        spoilersRevealed = false;
        revealing = false;
        wrappedWidth = 0;

        if (text == null) {
            source = null;
            setText(null);
            return;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        for (CodeHighlighting.Span code : sb.getSpans(0, sb.length(), CodeHighlighting.Span.class)) {
            int start = sb.getSpanStart(code);
            int end = sb.getSpanEnd(code);
            if (start >= 0 && end > start) {
                // A block counts as last when it ends at the text end or one character before it;
                // with a length of 20, an end of 19 still sets last.
                sb.setSpan(new CodeBlockSpan(code, start == 0, end >= sb.length() || end + 1 >= sb.length(), noforwards, getPaint()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        for (QuoteSpan quote : sb.getSpans(0, sb.length(), QuoteSpan.class)) {
            int start = sb.getSpanStart(quote);
            int end = sb.getSpanEnd(quote);
            if (start >= 0 && end > start) {
                // The quote's adaptLineHeight flag is turned off here, with QuoteBlockSpan added
                // next to set the font size and padding.
                quote.adaptLineHeight = false;
                sb.setSpan(new QuoteBlockSpan(AndroidUtilities.dp(SharedConfig.fontSize - 2)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Stored before applyText so onMeasure can always rewrap from the unwrapped text.
        source = sb;

        applyText(sb);
        requestLayout();
    }

    /**
     * Sets the text, then highlights each code block that names a language inside the view's own
     * text; a failed highlight is swallowed and leaves plain monospace code.
     */
    private void applyText(SpannableStringBuilder sb) {
        setText(sb, BufferType.SPANNABLE);
        if (getText() instanceof Spannable) {
            Spannable s = (Spannable) getText();
            for (CodeBlockSpan block : s.getSpans(0, s.length(), CodeBlockSpan.class)) {
                if (!TextUtils.isEmpty(block.code.lng)) {
                    int st = s.getSpanStart(block), en = s.getSpanEnd(block);
                    try {
                        CodeHighlighting.highlight(s, st, en, block.code.lng, 0, null, true);
                    } catch (Exception ignored) { }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width left for text after compound padding, the width the layout will wrap at.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Rewraps only when the width changes, so repeated measures at one width reuse the current
        // text.
        if (source != null && width > 0 && width != wrappedWidth) {
            wrappedWidth = width;
            // Each rewrap starts from source, so newlines inserted for an earlier width never pile
            // up.
            SpannableStringBuilder sb = new SpannableStringBuilder(source);
            boolean changed = false;
            // Quotes keep QUOTE_RIGHT dp free at the trailing edge for the glyph. Code's 14dp
            // leading margin is already applied by CodeBlockSpan in the measured text.
            changed |= wrapShort(sb, QuoteSpan.class, width - AndroidUtilities.dp(QUOTE_RIGHT));
            // Code is wrapped at full width because its 14dp margin is already applied by the span
            // in the measured text.
            changed |= wrapShort(sb, CodeBlockSpan.class, width);
            // Also resets text when nothing was wrapped but the shown text still has newlines from
            // an earlier width, which shows as a length different from source.
            if (changed || getText() == null || getText().length() != source.length()) {
                applyText(sb);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Turns soft wraps inside each span of cls into hard newlines, measured at maxWidth, which may
     * be narrower than the view. The layout then breaks those lines at that width, leaving
     * room for the quote glyph. Returns false and leaves sb alone when there
     * are no spans, no positive width, or no soft wrap inside a span.
     */
    private boolean wrapShort(SpannableStringBuilder sb, Class<?> cls, int maxWidth) {
        Object[] spans = sb.getSpans(0, sb.length(), cls);
        if (spans.length == 0 || maxWidth <= 0) return false;

        // Built with the view's own paint, spacing, padding, break strategy and hyphenation so its
        // line breaks match the real layout.
        Layout measure = StaticLayout.Builder.obtain(sb, 0, sb.length(), getPaint(), maxWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .setBreakStrategy(getBreakStrategy())
                .setHyphenationFrequency(getHyphenationFrequency())
                .build();

        ArrayList<Integer> breaks = new ArrayList<>();
        for (Object span : spans) {
            int start = sb.getSpanStart(span);
            int end = sb.getSpanEnd(span);
            if (start < 0 || end <= start) continue;
            int first = measure.getLineForOffset(start);
            int last = measure.getLineForOffset(end - 1);
            // Every line inside the span except its last ends at a soft wrap unless its last
            // character is already a newline; for a span 10..50 whose first line ends at 30, a
            // newline goes in at 30.
            for (int line = first; line < last; line++) {
                int lineEnd = measure.getLineEnd(line);
                if (lineEnd > start && lineEnd < end && sb.charAt(lineEnd - 1) != '\n') {
                    breaks.add(lineEnd);
                }
            }
        }
        if (breaks.isEmpty()) return false;

        // Inserting from the highest offset down keeps the lower, still pending offsets valid.
        Collections.sort(breaks);
        for (int i = breaks.size() - 1; i >= 0; i--) {
            sb.insert(breaks.get(i), "\n");
        }
        return true;
    }

    /**
     * Rebuilds quote blocks, code cards and spoilers only when getLayout returns a different
     * object than last time.
     */
    private void updateBlocks() {
        Layout layout = getLayout();
        if (layout == lastLayout) return;
        lastLayout = layout;
        quoteBlocks = QuoteSpan.updateQuoteBlocksSpanned(layout, quoteBlocks);
        codeCards.clear();
        if (layout != null && layout.getText() instanceof Spanned) {
            Spanned sp = (Spanned) layout.getText();
            for (CodeBlockSpan span : sp.getSpans(0, sp.length(), CodeBlockSpan.class)) {
                int start = sp.getSpanStart(span);
                int end = sp.getSpanEnd(span);
                if (start < 0 || end <= start) continue;
                CodeCard card = new CodeCard();
                card.span = span;
                int firstLine = layout.getLineForOffset(start);
                // Math.max keeps the lookup offset at or after start.
                int lastLine = layout.getLineForOffset(Math.max(start, end - 1));
                // Removing the same padding chooseHeight added gives the span's text lines alone;
                // the clamp keeps the card height from going negative.
                card.codeTop = layout.getLineTop(firstLine) + span.padTop();
                card.codeBottom = layout.getLineBottom(lastLine) - span.padBottom();
                span.card.height = Math.max(0, card.codeBottom - card.codeTop);
                codeCards.add(card);
            }
        }
        // Spoiler bounds depend on line positions, so they are rebuilt with every new layout.
        invalidateSpoilers();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs before any drawing so card and spoiler positions match the layout being drawn.
        updateBlocks();
        float left = getTotalPaddingLeft() - getScrollX();
        float top = getTotalPaddingTop() - getScrollY();
        Layout layout = getLayout();

        // Card backgrounds are painted before the text so the text lands on top of them.
        if (layout != null && ((quoteBlocks != null && !quoteBlocks.isEmpty()) || !codeCards.isEmpty())) {
            canvas.save();
            canvas.translate(left, top);
            drawQuotes(canvas, layout);
            int shade = Theme.getColor(Theme.key_chat_inArticleCodeBackground, resourcesProvider);
            int dim = Theme.multAlpha(Theme.getColor(Theme.key_chat_messageTextIn, resourcesProvider), 0.5f);
            for (CodeCard card : codeCards) {
                canvas.save();
                canvas.translate(0, card.codeTop);
                // The card matching pressedCopy is drawn in its pressed state.
                card.span.card.drawCompactCode(canvas, layout.getWidth(), shade, dim, pressedCopy == card, 1f);
                canvas.restore();
            }
            canvas.restore();
        }
        if (spoilers.isEmpty()) {
            super.onDraw(canvas);
        } else {
            canvas.save();
            clipPath.rewind();
            for (SpoilerEffect s : spoilers) {
                Rect b = s.getBounds();
                clipPath.addRect(left + b.left, top + b.top, left + b.right, top + b.bottom, Path.Direction.CW);
            }
            // Draws all text except what lies under spoiler bounds.
            canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
            super.onDraw(canvas);
            canvas.restore();

            // While a ripple runs, text inside both the spoiler bounds and the ripple path is
            // drawn, uncovering it as the ripple grows.
            if (spoilers.get(0).hasRipplePath()) {
                canvas.save();
                canvas.clipPath(clipPath);
                clipPath.rewind();
                spoilers.get(0).getRipplePath(clipPath);
                canvas.clipPath(clipPath);
                super.onDraw(canvas);
                canvas.restore();
            }

            // A progress of -1 means no ripple; otherwise an offscreen layer is used so the clear
            // paint below erases only spoiler particles inside the ripple, not the text drawn
            // beneath.
            boolean drawingRipple = spoilers.get(0).getRippleProgress() != -1;
            if (drawingRipple) {
                canvas.saveLayer(0, 0, getMeasuredWidth(), getMeasuredHeight(), null, Canvas.ALL_SAVE_FLAG);
            } else {
                canvas.save();
            }
            // Spoiler effects are drawn 2dp lower than the layout origin.
            canvas.translate(left, top + AndroidUtilities.dp(2));
            for (SpoilerEffect s : spoilers) {
                s.setColor(getPaint().getColor());
                s.draw(canvas);
            }
            if (drawingRipple) {
                clipPath.rewind();
                spoilers.get(0).getRipplePath(clipPath);
                canvas.drawPath(clipPath, Theme.PAINT_CLEAR);
            }
            canvas.restore();
        }
    }

    /**
     * Quote look: an accent-tinted rounded card with a solid accent stripe on the left edge and
     * the quote glyph top-right. Physical geometry, so RTL renders the glyph top-right too.
     */
    private void drawQuotes(Canvas canvas, Layout layout) {
        if (!(layout.getText() instanceof Spanned)) return;
        Spanned sp = (Spanned) layout.getText();
        QuoteSpan[] quotes = sp.getSpans(0, sp.length(), QuoteSpan.class);
        if (quotes.length == 0) return;

        int color = accentColor != 0 ? accentColor : Theme.getColor(Theme.key_chat_inReplyLine, resourcesProvider);
        if (quoteIcon == null) {
            // mutate gives this view its own drawable state, so the color filter set below applies
            // only here.
            quoteIcon = getContext().getResources().getDrawable(R.drawable.mini_quote).mutate();
        }
        if (quoteIconColor != color) {
            quoteIcon.setColorFilter(new PorterDuffColorFilter(quoteIconColor = color, PorterDuff.Mode.SRC_IN));
        }

        float right = layout.getWidth();
        float radius = AndroidUtilities.dp(5);
        for (QuoteSpan quote : quotes) {
            int start = sp.getSpanStart(quote);
            int end = sp.getSpanEnd(quote);
            if (start < 0 || end <= start) continue;
            int firstLine = layout.getLineForOffset(start);
            int lastLine = layout.getLineForOffset(Math.max(start, end - 1));
            // The card is inset 4dp inside the first and last lines, within the 10dp padding
            // QuoteBlockSpan adds there.
            float top = layout.getLineTop(firstLine) + AndroidUtilities.dp(4);
            float bottom = layout.getLineBottom(lastLine) - AndroidUtilities.dp(4);
            android.graphics.RectF rect = AndroidUtilities.rectTmp;
            rect.set(0, top, right, bottom);

            for (int i = 0; i < 8; i++) quoteRadii[i] = radius;
            quotePath.rewind();
            quotePath.addRoundRect(rect, quoteRadii, Path.Direction.CW);

            canvas.save();
            // Clipping to the rounded path rounds the fill and the left stripe together.
            canvas.clipPath(quotePath);
            // translucent-accent fill
            quotePaint.setColor(Theme.multAlpha(color, 0.1f));
            canvas.drawRect(rect, quotePaint);
            // solid accent stripe on the left edge
            quotePaint.setColor(color);
            canvas.drawRect(0, top, AndroidUtilities.dp(3), bottom, quotePaint);
            canvas.restore();

            int w = quoteIcon.getIntrinsicWidth(), h = quoteIcon.getIntrinsicHeight();
            // The glyph sits 4dp in from the top and right edges, inside the width kept free by
            // QUOTE_RIGHT.
            quoteIcon.setBounds((int) (right - AndroidUtilities.dp(4) - w),
                    (int) (top + AndroidUtilities.dp(4)),
                    (int) (right - AndroidUtilities.dp(4)),
                    (int) (top + AndroidUtilities.dp(4) + h));
            quoteIcon.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces updateBlocks to recompute at the next draw.
        lastLayout = null;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // New text means new span positions, so card geometry is recomputed at the next draw.
        lastLayout = null;
        invalidate();
    }

    /**
     * Moves current effects to the pool, then rebuilds them from the layout unless spoilers are
     * already revealed, in which case none remain.
     */
    private void invalidateSpoilers() {
        if (spoilers == null) return;
        spoilersPool.addAll(spoilers);
        spoilers.clear();
        if (!spoilersRevealed) {
            if (getLayout() != null && getText() instanceof Spanned) {
                SpoilerEffect.addSpoilers(this, spoilersPool, spoilers, quoteBlocks);
            }
        }
        invalidate();
    }

    /**
     * Starts a ripple on every spoiler from the tap point with a radius equal to the view's
     * diagonal, for example 500 for a 300 by 400 view, so it covers the whole view from any point.
     */
    private void reveal(float x, float y) {
        if (spoilersRevealed || revealing) return;
        if (spoilers.isEmpty()) return;
        revealing = true;
        SpannableStringBuilder revealSource = source;
        // All ripples start together, so the callback is hooked on the first effect only; it is
        // posted to the view and ignored if setPostText replaced source meanwhile.
        spoilers.get(0).setOnRippleEndCallback(() -> post(() -> {
            if (source != revealSource) return;
            revealing = false;
            spoilersRevealed = true;
            invalidateSpoilers();
        }));
        float rad = (float) Math.hypot(getWidth(), getHeight());
        for (SpoilerEffect s : spoilers) s.startRipple(x, y, rad);
    }

    private float downX, downY;
    private boolean linkDown;
    private CodeCard pressedCopy;
    private URLSpanMono pressedMono;

    /**
     * Kind of press held since ACTION_DOWN; only TARGET_NONE lets events reach the superclass.
     */
    private static final int TARGET_NONE = 0, TARGET_SPOILER = 1, TARGET_COPY = 2, TARGET_MONO = 3;
    private int target = TARGET_NONE;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Moving past the touch slop abandons any press: a link press gets a synthetic cancel, and
        // returning false after releasing the parent lets a scrolling parent take the gesture.
        if ((linkDown || target != TARGET_NONE) && action == MotionEvent.ACTION_MOVE) {
            float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                if (linkDown) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                clearPress();
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        }
        // A held target consumes the rest of the gesture, acting on ACTION_UP and clearing on
        // ACTION_CANCEL.
        if (target != TARGET_NONE) {
            if (action == MotionEvent.ACTION_UP) {
                performTarget(event.getX(), event.getY());
                clearPress();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                clearPress();
            }
            return true;
        }
        // The superclass sees the event first, so links win over spoilers, copy controls and mono
        // spans.
        boolean handled = super.onTouchEvent(event);
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            linkDown = handled;
            if (!handled) {
                target = findTarget(event.getX(), event.getY());
                handled = target != TARGET_NONE;
                // Redraws so the copy control shows its pressed state.
                if (target == TARGET_COPY) invalidate();
            }
            // Keeps the parent from intercepting while this view owns the press.
            if (handled) getParent().requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            linkDown = false;
        }
        return handled;
    }

    private void clearPress() {
        linkDown = false;
        target = TARGET_NONE;
        pressedMono = null;
        if (pressedCopy != null) {
            pressedCopy = null;
            invalidate();
        }
    }

    /**
     * Converts to layout coordinates and checks spoilers first, then copy controls, then mono
     * spans, so a spoiler covering mono text is revealed rather than copied.
     */
    private int findTarget(float x, float y) {
        Layout layout = getLayout();
        if (layout == null) return TARGET_NONE;
        float lx = x - getTotalPaddingLeft() + getScrollX();
        float ly = y - getTotalPaddingTop() + getScrollY();

        for (SpoilerEffect s : spoilers) {
            if (s.getBounds().contains((int) lx, (int) ly)) return TARGET_SPOILER;
        }
        for (CodeCard card : codeCards) {
            // The hit test runs in the card's own coordinates, measured from codeTop.
            if (card.span.card.isCompactCopyHit(lx, ly - card.codeTop, layout.getWidth())) {
                pressedCopy = card;
                return TARGET_COPY;
            }
        }
        if (ly < 0 || ly > layout.getHeight()) return TARGET_NONE;
        int line = layout.getLineForVertical((int) ly);
        // A tap in empty space past the end of a line is ignored instead of mapping to the nearest
        // offset.
        if (lx < layout.getLineLeft(line) || lx > layout.getLineRight(line)) return TARGET_NONE;
        int off = layout.getOffsetForHorizontal(line, lx);
        if (layout.getText() instanceof Spanned) {
            URLSpanMono[] monos = ((Spanned) layout.getText()).getSpans(off, off, URLSpanMono.class);
            if (monos.length > 0 && monoCopier != null) {
                pressedMono = monos[0];
                return TARGET_MONO;
            }
        }
        return TARGET_NONE;
    }

    /**
     * Acts on the target chosen at ACTION_DOWN; the up coordinates are used only as the ripple
     * origin for a spoiler.
     */
    private void performTarget(float x, float y) {
        switch (target) {
            case TARGET_SPOILER:
                reveal(x - getTotalPaddingLeft() + getScrollX(), y - getTotalPaddingTop() + getScrollY());
                break;
            case TARGET_COPY:
                // Copies the block's raw code text, shows a copied notice and gives haptic
                // feedback.
                if (pressedCopy != null && pressedCopy.span.code.code != null) {
                    AndroidUtilities.addToClipboard(pressedCopy.span.code.code);
                    BulletinFactory.global().createCopyBulletin(LocaleController.getString(R.string.CodeCopied)).show();
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                break;
            case TARGET_MONO:
                if (pressedMono != null && monoCopier != null) {
                    monoCopier.copy(pressedMono);
                }
                break;
        }
    }
}
