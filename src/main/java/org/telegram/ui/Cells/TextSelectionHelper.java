package org.telegram.ui.Cells;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.RichMessageLayout;

/**
 * Text selection across the text blocks of a message: a long press selects the word under it,
 * a tap on another word of the same message moves the nearer end of the selection over it.
 * Offsets are in the message's text blocks joined one after another.
 */
public class TextSelectionHelper {

    /** A laid-out piece of selectable text inside a message, at (x, y) in its row. */
    public interface TextLayoutBlock {
        Layout getLayout();
        int getX();
        int getY();
        int getRow();
    }

    public MessageObject messageObject;
    public int selectionStart, selectionEnd;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TextSelectionHelper(int color) {
        paint.setColor(color);
    }

    public boolean isSelected(MessageObject messageObject) {
        return messageObject != null && this.messageObject == messageObject;
    }

    public void clear() {
        messageObject = null;
    }

    /** The joined-text offset of the char at (x, y) of the layout's origin, or -1 off its text. */
    public static int offsetAt(RichMessageLayout layout, float x, float y) {
        for (int i = 0; i < layout.textBlocks.size(); i++) {
            TextLayoutBlock block = layout.textBlocks.get(i);
            Layout text = block.getLayout();
            if (y < block.getY() || y >= block.getY() + text.getHeight()) continue;
            int line = text.getLineForVertical((int) (y - block.getY()));
            if (x < block.getX() + text.getLineLeft(line) || x > block.getX() + text.getLineRight(line)) return -1;
            return layout.textBlockCharOffsets.get(i) + text.getOffsetForHorizontal(line, x - block.getX());
        }
        return -1;
    }

    /** The [start, end) of the word around the joined-text offset. */
    public static int[] wordAt(RichMessageLayout layout, int offset) {
        StringBuilder all = new StringBuilder();
        for (TextLayoutBlock block : layout.textBlocks) all.append(block.getLayout().getText());
        int start = Math.min(offset, all.length()), end = start;
        while (start > 0 && Character.isLetterOrDigit(all.charAt(start - 1))) start--;
        while (end < all.length() && Character.isLetterOrDigit(all.charAt(end))) end++;
        if (start == end && end < all.length()) end++;
        return new int[] {start, end};
    }

    /** A long press: the word at the offset becomes the selection. */
    public void select(MessageObject messageObject, int offset) {
        int[] word = wordAt(messageObject.richLayout, offset);
        this.messageObject = messageObject;
        selectionStart = word[0];
        selectionEnd = word[1];
    }

    /** A tap on a word while selecting: the end nearer to it moves over it. */
    public void extend(int offset) {
        int[] word = wordAt(messageObject.richLayout, offset);
        if (word[0] < selectionStart || word[1] <= selectionEnd && word[0] - selectionStart < selectionEnd - word[1]) {
            selectionStart = word[0];
        } else {
            selectionEnd = word[1];
        }
    }

    /** Shades the selected text, on a canvas at the layout's origin. */
    public void draw(Canvas canvas, RichMessageLayout layout) {
        for (int i = 0; i < layout.textBlocks.size(); i++) {
            TextLayoutBlock block = layout.textBlocks.get(i);
            int offset = layout.textBlockCharOffsets.get(i);
            int length = block.getLayout().getText().length();
            int start = Math.max(selectionStart - offset, 0), end = Math.min(selectionEnd - offset, length);
            if (start >= end) continue;
            path.reset();
            block.getLayout().getSelectionPath(start, end, path);
            canvas.save();
            canvas.translate(block.getX(), block.getY());
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }
}
