/*
 * Turns a rich message into a flat list of blocks. build makes one paragraph block per text root,
 * a bold title block for each details section followed by its folded contents, and a widget block
 * for each embed the widget class supports. reposition stacks the blocks vertically and sets each
 * block's origin and row. updateTextBlocks gathers the text of the shown blocks, with running
 * character offsets, for selection. After attach, draw translates the canvas for each block, and a
 * touch goes to the block under its initial press.
 */
package org.telegram.messenger;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.telegram.tgnet.tl.TL_iv;

import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.TextSelectionHelper;

/**
 * A message laid out as blocks stacked top to bottom inside its bubble. The host view (the cell)
 * attaches it, measures it with {@link #getHeight}, and passes drawing and touches on.
 */
public class RichMessageLayout {

    /** One block: it draws from its content origin, {@code padding} in from its slot. */
    public abstract static class RichBlock {
        public final RichMessageLayout root;
        public final Rect padding;
        public final int maxWidth;
        /** The host while the block is on screen, else null. */
        public View view;
        /**
         * Set by reposition. layoutX and layoutY are the content origin inside the host (slot plus
         * padding), and layoutRow is the block's index in blocks.
         */
        public int layoutX, layoutY, layoutRow;
        /** The details block this one is folded in, if any. */
        public RichDetailsBlock parentDetails;

        public RichBlock(RichMessageLayout root, Rect padding, int maxWidth) {
            this.root = root;
            this.padding = padding;
            this.maxWidth = maxWidth;
        }

        public abstract int getHeight();

        protected void onAttachedToWindow() {
        }

        protected void onDetachedFromWindow() {
        }

        protected void onDraw(Canvas canvas) {
        }

        protected TextSelectionHelper.TextLayoutBlock[] getText() {
            return null;
        }

        /** The event is already offset past the padding. */
        protected boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        public boolean isHorizontallyDragging() {
            return false;
        }

        public boolean isInQuote() {
            return false;
        }

        /** Shown unless a details block around it is closed. */
        public boolean isVisible() {
            // Walks up the chain of enclosing details blocks, so a block inside nested details
            // shows only when every one of them is open. A details title's own chain starts at its
            // outer details, so closing it hides only its contents.
            for (RichDetailsBlock details = parentDetails; details != null; details = details.parentDetails) {
                if (!details.isOpen()) return false;
            }
            return true;
        }

        public void requestDisallowParentIntercept(boolean disallow) {
            // With no host, or a host that has no parent yet, the request is dropped.
            if (view != null && view.getParent() != null) {
                view.getParent().requestDisallowInterceptTouchEvent(disallow);
            }
        }
    }

    /** Marks the whole laid-out text of one text root; {@code flags} is the Typeface style it was formatted with. */
    public static class QuoteRootSpan {
        public final TL_iv.RichText text;
        public final int flags;

        public QuoteRootSpan(TL_iv.RichText text, int flags) {
            this.text = text;
            this.flags = flags;
        }
    }

    /** One text root of the message laid out as a paragraph, its text marked with a {@link QuoteRootSpan}. */
    public static class RichTextBlock extends RichBlock implements TextSelectionHelper.TextLayoutBlock {
        private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        private final StaticLayout layout;

        public RichTextBlock(RichMessageLayout root, int maxWidth, TL_iv.RichText text, int flags) {
            super(root, new Rect(), maxWidth);
            paint.setTextSize(AndroidUtilities.dp(SharedConfig.fontSize));
            // The ranges recorded into this fresh map are not kept; only the styled text is used.
            SpannableStringBuilder sb = new SpannableStringBuilder(root.formatTextRecording(text, flags, new IdentityHashMap<>()));
            sb.setSpan(new QuoteRootSpan(text, flags), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            // StaticLayout needs a positive width, so a zero or negative maxWidth becomes 1 pixel.
            // Multiplier 1 and extra 0 keep the font's own line spacing.
            layout = new StaticLayout(sb, paint, Math.max(1, maxWidth), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }

        public int getHeight() {
            // A hidden block takes no height, so reposition stacks the next shown block where this
            // one would have started.
            return isVisible() ? layout.getHeight() : 0;
        }

        protected void onDraw(Canvas canvas) {
            // The colour is set on every draw, so it follows the current theme and the message
            // direction.
            paint.setColor(org.telegram.ui.ActionBar.Theme.getColor(root.isOut() ? org.telegram.ui.ActionBar.Theme.key_chat_messageTextOut : org.telegram.ui.ActionBar.Theme.key_chat_messageTextIn));
            if (isVisible()) layout.draw(canvas);
        }

        protected TextSelectionHelper.TextLayoutBlock[] getText() {
            return new TextSelectionHelper.TextLayoutBlock[] {this};
        }

        public Layout getLayout() {
            return layout;
        }

        /**
         * These coordinates come from the last reposition.
         */
        public int getX() {
            return layoutX;
        }

        public int getY() {
            return layoutY;
        }

        public int getRow() {
            return layoutRow;
        }
    }

    /** The bold title of a details block; the blocks folded in it show while it is open. */
    public static class RichDetailsBlock extends RichTextBlock {
        /**
         * Starts false, so folded contents start hidden.
         */
        private boolean open;

        public RichDetailsBlock(RichMessageLayout root, int maxWidth, TL_iv.RichText title) {
            super(root, maxWidth, title, Typeface.BOLD);
        }

        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean open) {
            this.open = open;
            // Opening or closing changes which blocks show. The selectable text list is rebuilt
            // first, then the blocks are restacked with their new heights.
            root.updateTextBlocks();
            root.reposition();
        }
    }

    public final MessageObject messageObject;
    public final ArrayList<RichBlock> blocks = new ArrayList<>();
    /** The message the blocks were built from. */
    public TL_iv.RichMessage richMessage;
    /** The text of the shown blocks, in order, and where each starts in their joined text. */
    public final ArrayList<TextSelectionHelper.TextLayoutBlock> textBlocks = new ArrayList<>();
    public final ArrayList<Integer> textBlockCharOffsets = new ArrayList<>();
    /**
     * Added to every block's x, but only on the next reposition.
     */
    public int padLeft;
    private ChatMessageCell cell;
    private ChatMessageCell.ChatMessageCellDelegate delegate;
    /**
     * The block receiving the current gesture, chosen on ACTION_DOWN.
     */
    private RichBlock touched;

    public RichMessageLayout(MessageObject messageObject) {
        this.messageObject = messageObject;
    }

    /** Builds a text block for each text root of the message, details titles with their folded blocks after them. */
    public void build(TL_iv.RichMessage message, int maxWidth) {
        richMessage = message;
        addBlocks(message.blocks, null, maxWidth);
        // The text list and the positions both depend on visibility, so both run once all blocks
        // exist.
        updateTextBlocks();
        reposition();
    }

    private void addBlocks(ArrayList<TL_iv.PageBlock> pageBlocks, RichDetailsBlock parent, int maxWidth) {
        for (TL_iv.PageBlock b : pageBlocks) {
            if (b instanceof TL_iv.pageBlockDetails) {
                // The title is added before its contents, and the recursion gives the contents
                // this title as their parent; nested details form a parent chain.
                RichDetailsBlock details = new RichDetailsBlock(this, maxWidth, ((TL_iv.pageBlockDetails) b).title);
                details.parentDetails = parent;
                blocks.add(details);
                addBlocks(((TL_iv.pageBlockDetails) b).blocks, details, maxWidth);
                continue;
            }
            if (b instanceof TL_iv.pageBlockEmbed && org.telegram.ui.Components.RichWidgetBlock.supports((TL_iv.pageBlockEmbed) b)) {
                TL_iv.pageBlockEmbed embed = (TL_iv.pageBlockEmbed) b;
                // The widget gets a content width worked out from the embed and the maximum width.
                // It is also told whether it is the message's first block, because blocks is still
                // empty then.
                RichBlock widget = new org.telegram.ui.Components.RichWidgetBlock(this, new Rect(), org.telegram.ui.Components.RichWidgetBlock.contentWidth(embed, maxWidth), embed, blocks.isEmpty());
                widget.parentDetails = parent;
                blocks.add(widget);
                continue;
            }
            // Wraps the single page block in a one-block message so RichQuote.collectNodes can
            // find its text roots. Each root becomes its own paragraph with no extra style (flags
            // 0).
            TL_iv.RichMessage one = new TL_iv.RichMessage();
            one.blocks.add(b);
            for (TL_iv.RichText text : RichQuote.collectNodes(one)) {
                RichTextBlock block = new RichTextBlock(this, maxWidth, text, 0);
                block.parentDetails = parent;
                blocks.add(block);
            }
        }
    }

    /** Lists the text of the shown blocks, one after another. */
    public void updateTextBlocks() {
        textBlocks.clear();
        textBlockCharOffsets.clear();
        int offset = 0;
        for (RichBlock block : blocks) {
            // Hidden blocks, and blocks whose getText returns null, add nothing and take no
            // offset.
            TextSelectionHelper.TextLayoutBlock[] text = block.isVisible() ? block.getText() : null;
            if (text == null) continue;
            for (TextSelectionHelper.TextLayoutBlock t : text) {
                textBlocks.add(t);
                textBlockCharOffsets.add(offset);
                // Roots of lengths 5 and 3 get offsets 0 and 5; the next one would start at 8.
                offset += t.getLayout().getText().length();
            }
        }
    }

    /**
     * The shown text of a rich text, styled, with {@code flags} (a Typeface style) over all of it;
     * records each node's [start, end) in it. An image takes one object-replacement char.
     */
    public CharSequence formatTextRecording(TL_iv.RichText root, int flags, IdentityHashMap<TL_iv.RichText, int[]> ranges) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        format(root, sb, ranges);
        if (flags != 0 && sb.length() > 0) {
            sb.setSpan(new StyleSpan(flags), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static String getString(TL_iv.RichText text) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        format(text, sb, new IdentityHashMap<>());
        return sb.toString();
    }

    private static void format(TL_iv.RichText r, SpannableStringBuilder sb, IdentityHashMap<TL_iv.RichText, int[]> ranges) {
        // A null node appends nothing and gets no range.
        if (r == null) return;
        int start = sb.length();
        Object span = null;
        if (r instanceof TL_iv.textPlain) {
            if (((TL_iv.textPlain) r).text != null) sb.append(((TL_iv.textPlain) r).text);
        } else if (r instanceof TL_iv.textMath) {
            if (((TL_iv.textMath) r).source != null) sb.append(((TL_iv.textMath) r).source);
        } else if (r instanceof TL_iv.textCustomEmoji) {
            String alt = ((TL_iv.textCustomEmoji) r).alt;
            // With no alt text, a fixed fallback character is appended so the emoji still takes
            // space in the text.
            sb.append(TextUtils.isEmpty(alt) ? "\uD83D\uDE00" : alt);
        } else if (r instanceof TL_iv.textImage) {
            sb.append('\uFFFC');
        } else if (r instanceof TL_iv.textConcat) {
            for (TL_iv.RichText t : r.texts) format(t, sb, ranges);
        } else if (r instanceof TL_iv.textDiff) {
            // Shows the new text unless it is empty, then the old text.
            format(org.telegram.ui.iv.RichTextStyle.isEmpty(r.text) ? ((TL_iv.textDiff) r).old_text : r.text, sb, ranges);
        } else {
            // The remaining types wrap one child. The child is formatted first, and the style span
            // then covers exactly what it appended.
            format(r.text, sb, ranges);
            if (r instanceof TL_iv.textBold) span = new StyleSpan(Typeface.BOLD);
            else if (r instanceof TL_iv.textItalic) span = new StyleSpan(Typeface.ITALIC);
            else if (r instanceof TL_iv.textUnderline) span = new UnderlineSpan();
            else if (r instanceof TL_iv.textStrike) span = new StrikethroughSpan();
            else if (r instanceof TL_iv.textFixed) span = new TypefaceSpan("monospace");
            else if (r instanceof TL_iv.textUrl) span = new URLSpan(((TL_iv.textUrl) r).url);
        }
        // A span over an empty range is skipped.
        if (span != null && sb.length() > start) {
            sb.setSpan(span, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Recorded after the children, so every nested node has its own range. A concat of plain
        // "ab" and bold "cd" records [0,2] for the first plain node, [2,4] for the bold node and
        // its inner text, and [0,4] for the concat.
        ranges.put(r, new int[] {start, sb.length()});
    }

    public boolean isOut() {
        return messageObject != null && messageObject.isOutOwner();
    }

    public boolean hasNameOffset() {
        return false;
    }

    public boolean isPinnedTop() {
        return false;
    }

    public ChatMessageCell getCell() {
        return cell;
    }

    public ChatMessageCell.ChatMessageCellDelegate getDelegate() {
        return delegate;
    }

    /** Stacks the blocks again after one changed its height, and asks the host for a new layout. */
    public void reposition() {
        int y = 0;
        for (int i = 0; i < blocks.size(); i++) {
            RichBlock block = blocks.get(i);
            // Each slot starts where the previous block's height ends, and padding only moves the
            // content origin inside it. For example, heights 40, 0 (hidden) and 30 put the slots
            // at y 0, 40 and 40.
            block.layoutX = padLeft + block.padding.left;
            block.layoutY = y + block.padding.top;
            block.layoutRow = i;
            y += block.getHeight();
        }
        // With no host attached, only the positions are updated.
        if (cell != null) cell.requestLayout();
    }

    public int getHeight() {
        int height = 0;
        for (RichBlock block : blocks) height += block.getHeight();
        return height;
    }

    public void attach(ChatMessageCell cell, ChatMessageCell.ChatMessageCellDelegate delegate) {
        this.cell = cell;
        this.delegate = delegate;
        // Positions are brought up to date before the blocks are attached to the cell.
        reposition();
        for (RichBlock block : blocks) {
            block.view = cell;
            block.onAttachedToWindow();
        }
    }

    public void detach() {
        for (RichBlock block : blocks) {
            block.onDetachedFromWindow();
            // Cleared so that requestDisallowParentIntercept does nothing after detach.
            block.view = null;
        }
        cell = null;
        delegate = null;
    }

    public void draw(Canvas canvas) {
        for (RichBlock block : blocks) {
            // save and restore undo each block's translation before the next block is drawn.
            // Hidden blocks still get onDraw, so each block checks its own visibility.
            canvas.save();
            canvas.translate(block.layoutX, block.layoutY);
            block.onDraw(canvas);
            canvas.restore();
        }
    }

    /** Touches go to the block under the press until it is lifted, offset to its content origin. */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touched = null;
            for (RichBlock block : blocks) {
                // Only y is compared, against the slot top and the block's current height. A
                // hidden block, with height 0, can never be hit, and the first match wins.
                int top = block.layoutY - block.padding.top;
                if (event.getY() >= top && event.getY() < top + block.getHeight()) {
                    touched = block;
                    break;
                }
            }
        }
        if (touched == null) return false;
        RichBlock block = touched;
        // The event is moved to the block's content origin and then moved back, so the caller sees
        // it unchanged.
        event.offsetLocation(-block.layoutX, -block.layoutY);
        boolean handled = block.onTouchEvent(event);
        event.offsetLocation(block.layoutX, block.layoutY);
        int action = event.getActionMasked();
        // The target ends with the gesture. Later moves that follow a down on no block go nowhere,
        // and this returns false.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) touched = null;
        return handled;
    }
}
