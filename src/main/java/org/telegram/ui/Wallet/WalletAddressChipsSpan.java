/*
 * Splits a shortened wallet address at its ellipsis into a head and a tail, takes two characters
 * from each side of the hidden middle out of the full address, and draws all three parts as
 * rounded chips through one replacement span over the whole string. of checks the input and builds
 * the span. getSize and draw each call prepare first, so both measure with a text size taken from
 * the host paint. draw repeats the width sum from getSize, so the chips fill exactly the width
 * that was reserved. The mono typeface is loaded once and shared by every instance.
 */
package org.telegram.ui.Wallet;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.Theme;

/**
 * Renders a wallet address as three rounded "chips": the head, a middle chip that shows only the
 * two characters after the head and the two before the tail with its center faded out, and the tail.
 * <p>
 * Construct it through {@link #of(String, String, Theme.ResourcesProvider)}, which takes the full
 * address and its {@code "head…tail"} string; all three chips are carried by one span and laid out
 * consecutively.
 */
public class WalletAddressChipsSpan extends ReplacementSpan {

    /**
     * Number of address characters shown on each side of the middle chip; of also requires at
     * least twice this many characters between the head and the tail.
     */
    private static final int MIDDLE_CHARS = 2;

    /**
     * Set on first use by getTypeface and then reused by all later spans.
     */
    private static Typeface typeface;

    private final String head;
    private final String middleLeft;
    private final String middleRight;
    private final String tail;
    private final Theme.ResourcesProvider resourcesProvider;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Cache for the middle chip's gradient; fadeX and fadeColor record the text x and color it was
     * built for, so draw rebuilds it only when one of them changes.
     */
    private LinearGradient fade;
    private float fadeX;
    private int fadeColor;

    private WalletAddressChipsSpan(String head, String middleLeft, String middleRight, String tail, Theme.ResourcesProvider resourcesProvider) {
        this.head = head;
        this.middleLeft = middleLeft;
        this.middleRight = middleRight;
        this.tail = tail;
        this.resourcesProvider = resourcesProvider;
        textPaint.setTypeface(getTypeface());
    }

    /**
     * Builds the chip spannable for {@code displayed} - the {@code "head…tail"} string - taken from
     * the full {@code address}. Returns {@code displayed} unchanged if either one is missing or they
     * do not line up.
     */
    public static CharSequence of(String address, String displayed, Theme.ResourcesProvider resourcesProvider) {
        // A null displayed is returned as is, so callers get null back for null input.
        if (address == null || displayed == null) return displayed;
        int ellipsis = displayed.indexOf('\u2026');
        // indexOf gives -1 when there is no ellipsis; ellipsis <= 0 also rejects an empty head,
        // and the upper check rejects an empty tail. For "UQAb…xY9z" the ellipsis is at 4 of 9, so
        // the head is "UQAb" and the tail is "xY9z".
        if (ellipsis <= 0 || ellipsis >= displayed.length() - 1) return displayed;
        String head = displayed.substring(0, ellipsis);
        String tail = displayed.substring(ellipsis + 1);
        int length = address.length();
        // With a head and a tail of 4 characters each, the address must have at least 12
        // characters, so that both middle pairs exist.
        if (!address.startsWith(head) || !address.endsWith(tail) || length < head.length() + tail.length() + 2 * MIDDLE_CHARS) {
            // Anything unexpected: keep the plain address text rather than show a broken chip.
            return displayed;
        }
        // For a 48-character address with a 4-character tail, middleLeft is characters 4–5 and
        // middleRight is substring(42, 44).
        String middleLeft = address.substring(head.length(), head.length() + MIDDLE_CHARS);
        String middleRight = address.substring(length - tail.length() - MIDDLE_CHARS, length - tail.length());
        SpannableString spannable = new SpannableString(displayed);
        // The span covers the whole displayed string, so only the chips are drawn and none of the
        // underlying characters.
        spannable.setSpan(new WalletAddressChipsSpan(head, middleLeft, middleRight, tail, resourcesProvider), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Lets callers tell a chip result from the plain string that of returns when it falls back.
     */
    public static boolean isChips(CharSequence text) {
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), WalletAddressChipsSpan.class).length > 0;
    }

    private static Typeface getTypeface() {
        if (typeface == null) {
            // Typeface.Builder and variation settings need API 26; older devices use the static
            // mono file instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Pin the weight of the variable mono font.
                typeface = new Typeface.Builder(ApplicationLoader.applicationContext.getAssets(), "fonts/rmono_var.ttf")
                        .setFontVariationSettings("'wght' 500")
                        .setWeight(500)
                        .build();
            } else {
                typeface = AndroidUtilities.getTypeface("fonts/rmono.ttf");
            }
        }
        return typeface;
    }

    private static float chipHeight() {
        return AndroidUtilities.dp(21);
    }

    private static float padding() {
        return AndroidUtilities.dp(5);
    }

    private static float gap() {
        return AndroidUtilities.dp(3);
    }

    /** Gap between the two visible characters pairs inside the middle chip, relative to the font size. */
    private float middleGap() {
        return textPaint.measureText(" ") * 0.3f;
    }

    /**
     * Content width of the middle chip: both pairs plus the small gap; draw aligns middleRight
     * flush to the right end of this width.
     */
    private float middleWidth() {
        return textPaint.measureText(middleLeft) + middleGap() + textPaint.measureText(middleRight);
    }

    /**
     * Every width below depends on textPaint's size, so prepare must run before any measurement;
     * the host paint size can change between calls.
     */
    private void prepare(Paint paint) {
        // Slightly smaller than the surrounding text.
        textPaint.setTextSize(paint.getTextSize() * 0.95f);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        prepare(paint);
        // Replaces the line metrics with a band chipHeight tall, centered on the middle of the
        // text's ascent and descent. For example, ascent -20 and descent 6 give a center of -7; a
        // 21 px chip then sets the ascent to floor(-17.5) = -18 and the descent to ceil(3.5) = 4.
        if (fm != null) {
            Paint.FontMetricsInt textMetrics = textPaint.getFontMetricsInt();
            float center = (textMetrics.ascent + textMetrics.descent) / 2f;
            fm.ascent = fm.top = (int) Math.floor(center - chipHeight() / 2f);
            fm.descent = fm.bottom = (int) Math.ceil(center + chipHeight() / 2f);
            fm.leading = 0;
        }
        // Three chips, each padded on both sides, plus the two gaps between them; draw places the
        // chips in the same order with the same sizes.
        float w = padding() + textPaint.measureText(head) + padding()
                + padding() + middleWidth() + padding()
                + padding() + textPaint.measureText(tail) + padding()
                + gap() * 2;
        return (int) Math.ceil(w);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        prepare(paint);
        // The text takes its color from the host paint, so the chips match the surrounding text.
        int textColor = paint.getColor();
        textPaint.setColor(textColor);
        chipPaint.setColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));

        Paint.FontMetricsInt textMetrics = textPaint.getFontMetricsInt();
        // Centers the chips on the glyphs' vertical middle relative to baseline y, the same band
        // that getSize reserved.
        float center = y + (textMetrics.ascent + textMetrics.descent) / 2f;
        float radius = AndroidUtilities.dp(6);
        float height = chipHeight();
        float pad = padding();

        float cursor = x;

        // Head
        float headWidth = textPaint.measureText(head);
        rect.set(cursor, center - height / 2f, cursor + headWidth + 2 * pad, center + height / 2f);
        canvas.drawRoundRect(rect, radius, radius, chipPaint);
        canvas.drawText(head, cursor + pad, y, textPaint);
        cursor += headWidth + 2 * pad + gap();

        // Middle - partially hidden
        float mw = middleWidth();
        rect.set(cursor, center - height / 2f, cursor + mw + 2 * pad, center + height / 2f);
        canvas.drawRoundRect(rect, radius, radius, chipPaint);
        float textX = cursor + pad;
        if (fade == null || fadeX != textX || fadeColor != textColor) {
            // edge is the share of the middle width taken by one digit, capped at 0.4. The text
            // stays solid up to edge, fades until clearStart, then mirrors back. With a 10 px
            // digit and mw 50: edge 0.2, clearStart min(0.49, 0.2 + 0.75 × 0.3) = 0.425, so the
            // text is fully faded from 0.425 to 0.575.
            float edge = textPaint.measureText("0") / mw;
            edge = Math.max(0f, Math.min(0.4f, edge));
            float clearStart = Math.min(0.49f, edge + 0.75f * (0.5f - edge));
            int less = Theme.multAlpha(textColor, 0f);
            // The gradient uses absolute x from textX to textX + mw, so it fits only this
            // position; that is why it is keyed on fadeX.
            fade = new LinearGradient(textX, 0, textX + mw, 0, new int[]{
                    textColor, textColor, less, less, textColor, textColor,
            }, new float[]{0f, edge, clearStart, 1f - clearStart, 1f - edge, 1f}, Shader.TileMode.CLAMP);
            fadeX = textX;
            fadeColor = textColor;
        }
        textPaint.setShader(fade);
        canvas.drawText(middleLeft, textX, y, textPaint);
        canvas.drawText(middleRight, textX + mw - textPaint.measureText(middleRight), y, textPaint);
        // Removes the shader so the tail text is drawn solid.
        textPaint.setShader(null);
        // rect still holds the middle chip, so its right edge plus a gap starts the tail.
        cursor = rect.right + gap();

        // Tail
        float tailWidth = textPaint.measureText(tail);
        rect.set(cursor, center - height / 2f, cursor + tailWidth + 2 * pad, center + height / 2f);
        canvas.drawRoundRect(rect, radius, radius, chipPaint);
        canvas.drawText(tail, cursor + pad, y, textPaint);
    }
}
