package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;

/**
 * A small piece of text drawn straight onto a canvas: one line (optionally ellipsized to a
 * width) or, after multiline(), up to that many lines wrapped at setMaxWidth().
 */
public class Text {

    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private StaticLayout layout;
    private float width, left;
    private float ellipsizeWidth = -1;
    private int maxLines = 1;
    private int maxWidth = AndroidUtilities.dp(9999);
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

    public Text(CharSequence text, float textSizeDp) {
        this(text, textSizeDp, null);
    }

    public Text(CharSequence text, float textSizeDp, Typeface typeface) {
        paint.setTextSize(AndroidUtilities.dpf2(textSizeDp));
        paint.setTypeface(typeface);
        setText(text);
    }

    public Text setText(CharSequence value) {
        text = value == null ? "" : value;
        update();
        return this;
    }

    /** Cuts the line with an ellipsis at this width; a negative width shows it whole. */
    public Text ellipsize(float width) {
        ellipsizeWidth = width;
        update();
        return this;
    }

    public Text multiline(int maxLines) {
        this.maxLines = maxLines;
        update();
        return this;
    }

    public Text align(Layout.Alignment alignment) {
        this.alignment = alignment;
        update();
        return this;
    }

    public Text setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        update();
        return this;
    }

    private void update() {
        if (maxLines <= 1) {
            CharSequence shown = ellipsizeWidth >= 0 ? TextUtils.ellipsize(text, paint, ellipsizeWidth, TextUtils.TruncateAt.END) : text;
            int w = (int) Math.ceil(Layout.getDesiredWidth(shown, paint));
            layout = StaticLayout.Builder.obtain(shown, 0, shown.length(), paint, Math.max(1, w)).setMaxLines(1).setIncludePad(false).build();
        } else {
            // As wide as the widest line (up to maxWidth), so aligned lines line up within it.
            final int w = Math.min(maxWidth, (int) Math.ceil(Layout.getDesiredWidth(text, paint)));
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, w))
                .setMaxLines(maxLines).setAlignment(alignment).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();
        }
        width = 0;
        left = layout.getLineCount() > 0 ? Float.MAX_VALUE : 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineRight(i) - layout.getLineLeft(i));
            left = Math.min(left, layout.getLineLeft(i));
        }
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return layout.getHeight();
    }

    public StaticLayout getLayout() {
        return layout;
    }

    /**
     * Draws the text from x. A single line is centred on y; several lines start at y as their
     * top (matching getLayout() drawn there).
     */
    public void draw(Canvas canvas, float x, float y, int color, float alpha) {
        paint.setColor(color);
        paint.setAlpha((int) (paint.getAlpha() * alpha));
        canvas.save();
        canvas.translate(x - left, maxLines <= 1 ? y - layout.getHeight() / 2f : y);
        layout.draw(canvas);
        canvas.restore();
    }
}
