/*
 * Draws one line of text, cut with an ellipsis, between an optional left and right drawable,
 * without using TextView. Measuring builds a StaticLayout for the width the parent allows and
 * records textWidth and textHeight. Layout and each draw then work out where the text with its
 * drawables starts from the gravity. Setters that change the text's width clear the cached layout
 * and request layout. Setters that only move or recolour things just invalidate, since onDraw
 * places everything again each time.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * A light one-line text view: the text is ellipsized to the width it gets, placed by gravity,
 * with an optional drawable on each side. setText tells whether the text changed.
 */
public class SimpleTextView extends View {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    /**
     * Null means stale; updateTextStart rebuilds it from the current width before it is drawn.
     */
    private Layout layout;
    private int gravity = Gravity.LEFT | Gravity.TOP;
    private Drawable leftDrawable, rightDrawable;
    private int drawablePadding = AndroidUtilities.dp(4);
    private int leftDrawableTopPadding, rightDrawableTopPadding;
    private int emojiColor;
    private int textWidth, textHeight;
    private float textStartX;

    public SimpleTextView(Context context) {
        super(context);
        textPaint.setTextSize(AndroidUtilities.dp(14));
    }

    public boolean setText(CharSequence value) {
        if (value == null) {
            // Null is stored as an empty string, so setting null twice, or null after "", reports
            // no change.
            value = "";
        }
        if (TextUtils.equals(value, text)) {
            return false;
        }
        text = value;
        // Clearing the layout forces a rebuild with the new text, and requestLayout lets a
        // wrap_content parent resize the view.
        layout = null;
        requestLayout();
        invalidate();
        return true;
    }

    public CharSequence getText() {
        return text;
    }

    public void setTextSize(int dp) {
        textPaint.setTextSize(AndroidUtilities.dp(dp));
        layout = null;
        requestLayout();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    /** The colour of emoji drawn as a tinted glyph in the text. */
    public void setEmojiColor(int color) {
        emojiColor = color;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        layout = null;
        requestLayout();
    }

    public void setGravity(int value) {
        gravity = value;
        invalidate();
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public void setDrawablePadding(int padding) {
        drawablePadding = padding;
        requestLayout();
    }

    public void setLeftDrawable(Drawable drawable) {
        leftDrawable = drawable;
        requestLayout();
        invalidate();
    }

    public void setRightDrawable(Drawable drawable) {
        rightDrawable = drawable;
        requestLayout();
        invalidate();
    }

    public Drawable getLeftDrawable() {
        return leftDrawable;
    }

    public Drawable getRightDrawable() {
        return rightDrawable;
    }

    /**
     * Changes only the vertical offset of the drawable, so the width stays valid and a redraw is
     * enough.
     */
    public void setLeftDrawableTopPadding(int padding) {
        leftDrawableTopPadding = padding;
        invalidate();
    }

    public void setRightDrawableTopPadding(int padding) {
        rightDrawableTopPadding = padding;
        invalidate();
    }

    /** Width taken by the side drawables and their padding. */
    public int getSideDrawablesSize() {
        int size = 0;
        if (leftDrawable != null) {
            // Each drawable present adds its width plus one padding: a 20dp left drawable with 4dp
            // padding takes 24dp.
            size += leftDrawable.getIntrinsicWidth() + drawablePadding;
        }
        if (rightDrawable != null) {
            size += rightDrawable.getIntrinsicWidth() + drawablePadding;
        }
        return size;
    }

    public int getTextWidth() {
        return textWidth;
    }

    public int getTextHeight() {
        return textHeight;
    }

    /** Where the text, with its left drawable, starts in this view. */
    public float getTextStartX() {
        return textStartX;
    }

    private void createLayout(int width) {
        // The side drawables are taken from the width first; if they need more than the whole
        // width, the text gets 0 and the ellipsis cuts it all.
        final int available = Math.max(0, width - getSideDrawablesSize());
        CharSequence shown = TextUtils.ellipsize(text, textPaint, available, TextUtils.TruncateAt.END);
        // textWidth is the real width of the shown text, never more than available, so short text
        // doesn't claim empty space used by gravity.
        textWidth = (int) Math.ceil(Math.min(available, Layout.getDesiredWidth(shown, textPaint)));
        // The builder needs a positive width, hence at least 1 even when all text was cut.
        layout = StaticLayout.Builder.obtain(shown, 0, shown.length(), textPaint, Math.max(1, textWidth)).setMaxLines(1).setIncludePad(false).build();
        textHeight = layout.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        // The width the full text would need, with both drawables and padding, and no ellipsis.
        final int natural = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)) + getSideDrawablesSize() + horizontalPadding;
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            // With AT_MOST 100 and a natural width of 150 the view takes 100, and createLayout
            // then ellipsizes the text into what remains after padding and drawables.
            width = Math.min(widthSize, natural);
        } else {
            width = natural;
        }
        createLayout(width - horizontalPadding);
        // Height follows the one-line layout unless the parent fixes it exactly.
        int height = textHeight + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    private void updateTextStart() {
        if (layout == null) {
            // Covers a setter having cleared the layout after the last measure, so drawing never
            // meets a null layout.
            createLayout(getWidth() - getPaddingLeft() - getPaddingRight());
        }
        final int blockWidth = textWidth + getSideDrawablesSize();
        final int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        textStartX = getPaddingLeft();
        if (horizontal == Gravity.CENTER_HORIZONTAL) {
            // The text and both drawables move as one block: an inner width of 200 and a block of
            // 120 start it 40 in from the left padding.
            textStartX += (innerWidth - blockWidth) / 2f;
        } else if (horizontal == Gravity.RIGHT) {
            textStartX += innerWidth - blockWidth;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateTextStart();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed each draw because setGravity only invalidates and never triggers a layout
        // pass.
        updateTextStart();
        float x = textStartX;
        final int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        float y = getPaddingTop();
        if (vertical == Gravity.CENTER_VERTICAL) {
            y += (getHeight() - getPaddingTop() - getPaddingBottom() - textHeight) / 2f;
        } else if (vertical == Gravity.BOTTOM) {
            y = getHeight() - getPaddingBottom() - textHeight;
        }
        final float centerY = y + textHeight / 2f;
        if (leftDrawable != null) {
            int w = leftDrawable.getIntrinsicWidth(), h = leftDrawable.getIntrinsicHeight();
            // Each drawable is centred on the middle of the text line, then shifted down by its
            // own top padding.
            int top = (int) (centerY - h / 2f) + leftDrawableTopPadding;
            leftDrawable.setBounds((int) x, top, (int) x + w, top + h);
            leftDrawable.draw(canvas);
            x += w + drawablePadding;
        }
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
        // Skips past the text by its measured width plus padding, so the right drawable sits one
        // padding after the text, whatever gravity was used.
        x += textWidth + drawablePadding;
        if (rightDrawable != null) {
            int w = rightDrawable.getIntrinsicWidth(), h = rightDrawable.getIntrinsicHeight();
            int top = (int) (centerY - h / 2f) + rightDrawableTopPadding;
            rightDrawable.setBounds((int) x, top, (int) x + w, top + h);
            rightDrawable.draw(canvas);
        }
    }
}
