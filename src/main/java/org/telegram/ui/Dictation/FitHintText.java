package org.telegram.ui.Dictation;

import android.graphics.Canvas;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;

/**
 * Single-line animated hint text for dictation, drawn into a host view. Text changes
 * animate through an AnimatedTextDrawable (not in RTL), the text is scaled down to fit
 * its bounds, and an AnimatedFloat fades it in and out.
 */
public class FitHintText {

    private final AnimatedTextView.AnimatedTextDrawable text;
    private final AnimatedFloat shown;
    private boolean visible;

    public FitHintText(View host) {
        this(host, AndroidUtilities.dp(16));
    }

    public FitHintText(View host, float textSizePx) {
        // Animation frames invalidate the host view, which owns the drawing.
        text = new AnimatedTextView.AnimatedTextDrawable(false, false, false, true, true) {
            @Override
            public void invalidateSelf() {
                host.invalidate();
            }
        };
        text.setTextSize(textSizePx);
        text.setAnimationProperties(0.3f, 0, 420, 6f, CubicBezierInterpolator.EASE_OUT_QUINT);
        text.setScaleProperty(0.2f);
        text.setAllowCancel(true);
        // The very wide override lets the text lay out at its natural single-line width. Fitting
        // is done by scaling in draw.
        text.setOverrideFullWidth(AndroidUtilities.dp(4000));
        // RTL is handled in draw by right alignment instead.
        text.ignoreRTL = true;

        shown = new AnimatedFloat(host, 0, 220, CubicBezierInterpolator.EASE_OUT_QUINT);
        shown.set(0, true);
    }

    public void setText(CharSequence value, boolean animated) {
        boolean show = !TextUtils.isEmpty(value);
        if (show) {
            // An empty value keeps the old text, so it stays visible while fading out. The change
            // animates only when the hint is already shown and the layout is not RTL.
            text.setText(value, animated && visible && !LocaleController.isRTL);
        }
        if (visible != show) {
            visible = show;
            if (!animated) {
                // Animated visibility changes are driven by shown(), which must be called each
                // frame. draw only reads the current value.
                shown.set(show, true);
            }
        }
        text.invalidateSelf();
    }

    public boolean isVisible() {
        return visible;
    }

    public float shown() {
        return shown.set(visible);
    }

    /**
     * Draws the current text with its baseline area centered at {@code cy} inside
     * [left..right], scaled down when it does not fit and aligned to the right edge in
     * RTL. Nothing is drawn while hidden or when the current width is 0.
     */
    public void draw(Canvas canvas, float left, float right, float cy, float textSizePx, int color, Shader shader, int alpha) {
        float a = shown.get();
        if (a <= 0f || right <= left) {
            return;
        }
        if (Math.abs(text.getTextSize() - textSizePx) > 0.1f) {
            text.setTextSize(textSizePx);
        }
        text.setTextColor(color);
        float w = text.getCurrentWidth();
        if (w <= 0) {
            return;
        }
        // Shrink to fit, never enlarge.
        float scale = Math.min(1f, (right - left) / w);
        int h = (int) Math.ceil(textSizePx);
        // In RTL the text is right-aligned by its scaled width.
        float drawLeft = LocaleController.isRTL ? right - w * scale : left;
        canvas.save();
        canvas.translate(drawLeft, cy);
        canvas.scale(scale, scale);
        // Bounds are in local, translated coordinates, spanning ±textSize around cy. The width
        // matches the override.
        text.setBounds(0, -h, AndroidUtilities.dp(4000), h);
        text.setAlpha((int) (alpha * a));
        // Swap in the given shader for this draw only.
        Shader previous = text.getPaint().getShader();
        if (shader != null) {
            text.getPaint().setShader(shader);
        }
        text.draw(canvas);
        if (shader != null) {
            text.getPaint().setShader(previous);
        }
        canvas.restore();
    }
}
