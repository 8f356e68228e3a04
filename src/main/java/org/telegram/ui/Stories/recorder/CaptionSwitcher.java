/*
 * Draws two rounded pills, one above and one below a caption, showing the previous and next
 * caption texts between arrows, and reports a tap with the pill's delta of -1 or 1. The owner
 * feeds caption geometry and paint through setCaption and pill texts through setTexts. startSwitch
 * starts a 320 ms morph in which onDraw flies the tapped pill's text onto the caption and the old
 * caption onto the other pill, reporting eased progress through onSwitchProgress until
 * finishSwitch resets the state. Pill bounds computed in onDraw are reused by onTouchEvent for hit
 * testing and by drawFlying as flight targets, so both follow the last drawn frame.
 */
package org.telegram.ui.Stories.recorder;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.ButtonBounce;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.Text;

public class CaptionSwitcher extends View {

    /**
     * Sizes in dp: each pill is HEIGHT_DP tall and kept DISTANCE_DP away from the caption and from
     * the view edges.
     */
    private static final float HEIGHT_DP = 30f;
    private static final float DISTANCE_DP = 8f;
    private static final float TEXT_DP = 14f;
    private static final float GAP_DP = 7f;
    private static final float ARROW_DP = 14f;
    private static final float PAD_DP = 10f;

    /**
     * Length of the switch morph; onDraw divides the elapsed time by it to get raw progress and
     * ends the switch once that reaches 1.
     */
    private static final long SWITCH_MS = 320;

    /**
     * Delta -1 is the upper pill and +1 the lower one. oldText, oldWidth and hadText are snapshots
     * taken by startSwitch so onDraw can crossfade and resize from the pre-switch state.
     */
    private final class Pill {
        final int delta;
        final ButtonBounce bounce = new ButtonBounce(CaptionSwitcher.this);
        final AnimatedFloat shown = new AnimatedFloat(CaptionSwitcher.this, 0, 260, CubicBezierInterpolator.EASE_OUT_QUINT);
        final AnimatedFloat width = new AnimatedFloat(CaptionSwitcher.this, 0, 260, CubicBezierInterpolator.EASE_OUT_QUINT);
        final RectF bounds = new RectF();
        String string;
        Text text;
        Text oldText;
        float oldWidth;
        boolean hadText;
        final Drawable arrow;

        Pill(int delta) {
            this.delta = delta;
            // mutate gives this pill its own drawable state, so the per-frame setAlpha in onDraw
            // does not change other users of the same resource.
            arrow = getContext().getResources().getDrawable(delta < 0 ? R.drawable.caption_arrow_up : R.drawable.caption_arrow_down).mutate();
        }

        /**
         * Reserves PAD+ARROW+GAP (10+14+7 = 31 dp) on each side of the text, so text 100 px wide
         * gives 100 + 2·dp(31). Null text gives 0, which onDraw treats as a hidden pill.
         */
        float fullWidth(Text t) {
            return t == null ? 0 : dp(PAD_DP + ARROW_DP + GAP_DP) + t.getWidth() + dp(PAD_DP + ARROW_DP + GAP_DP);
        }

        /**
         * Equal strings return early so the text is not rebuilt on every call. Text is ellipsized
         * to the view width minus 110 dp but never below 40 dp, so before layout, at width 0, it
         * is cut to 40 dp; onSizeChanged rebuilds it then.
         */
        void set(String s) {
            if (TextUtils.equals(s, string)) return;
            string = s;
            text = s == null ? null : new Text(s, TEXT_DP, AndroidUtilities.bold()).ellipsize(Math.max(dp(40), getWidth() - dp(110)));
            invalidate();
        }

        float centerY() {
            final float h = dp(HEIGHT_DP);
            // The upper pill sits above captionTop but is clamped to stay at least DISTANCE_DP
            // below the view's top. The lower pill sits below captionBottom with no clamp.
            return delta < 0 ? Math.max(dp(DISTANCE_DP) + h / 2f, captionTop - dp(DISTANCE_DP) - h / 2f) : captionBottom + dp(DISTANCE_DP) + h / 2f;
        }
    }

    /**
     * Index 0 is the upper (previous) pill and index 1 the lower (next) one; startSwitch, setTexts
     * and onDraw all rely on this order.
     */
    private final Pill[] pills = new Pill[] { new Pill(-1), new Pill(1) };

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint flyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public CaptionSwitcher(Context context) {
        super(context);
    }

    private Utilities.Callback<Integer> onClick;

    public void setOnClick(Utilities.Callback<Integer> listener) {
        onClick = listener;
    }

    private Utilities.Callback<Float> onSwitchProgress;

    public void setOnSwitchProgress(Utilities.Callback<Float> listener) {
        onSwitchProgress = listener;
    }

    /**
     * Caption geometry from setCaption: top and bottom place the pills, while x and y are the
     * pivot that flying text rotates and scales around.
     */
    private float captionX, captionY, captionTop, captionBottom;
    private float captionRotation;
    private float captionScale = 1f;
    private float captionTextX, captionTextY, captionTextWidth;
    private Layout.Alignment captionAlignment = Layout.Alignment.ALIGN_CENTER;
    private int captionColor = 0xFFFFFFFF;
    private float shadowRadius, shadowDx, shadowDy;
    private int shadowColor;

    /**
     * Two cached layouts: index 0 for the text flying in and 1 for the text flying out.
     * flyLayoutSizes keeps the width and text size for each index at 2·index and 2·index+1.
     */
    private final StaticLayout[] flyLayouts = new StaticLayout[2];
    private final String[] flyLayoutTexts = new String[2];
    private final float[] flyLayoutSizes = new float[4];

    /**
     * Rebuilds only when the text, the rounded-up width or the paint's text size changed;
     * alignment is not part of this key, so setCaption clears the cache itself when alignment
     * changes. The width is kept at least 1 px, and text is cut to three lines.
     */
    private StaticLayout flyLayout(int index, String text, float textWidth) {
        final int w = Math.max(1, (int) Math.ceil(textWidth));
        if (flyLayouts[index] == null || !text.equals(flyLayoutTexts[index]) || flyLayoutSizes[index * 2] != w || flyLayoutSizes[index * 2 + 1] != flyPaint.getTextSize()) {
            flyLayoutTexts[index] = text;
            flyLayoutSizes[index * 2] = w;
            flyLayoutSizes[index * 2 + 1] = flyPaint.getTextSize();
            flyLayouts[index] = StaticLayout.Builder.obtain(text, 0, text.length(), flyPaint, w)
                .setAlignment(captionAlignment)
                .setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE)
                .setHyphenationFrequency(LineBreaker.HYPHENATION_FREQUENCY_NONE)
                .setIncludePad(true)
                .setMaxLines(3)
                .build();
        }
        return flyLayouts[index];
    }

    /**
     * Copies the caption's paint into flyPaint with left alignment so the layout's own alignment
     * places the lines. The view is redrawn only if the caption moved or a switch is running.
     */
    public void setCaption(float x, float y, float top, float bottom, float rotation, float scale, TextPaint textPaint, int color, float tx, float ty, float textWidth, Layout.Alignment align) {
        final boolean moved = captionX != x || captionY != y || captionTop != top || captionBottom != bottom;
        captionX = x;
        captionY = y;
        captionTop = top;
        captionBottom = bottom;
        captionRotation = rotation;
        captionScale = scale;
        captionTextX = tx;
        captionTextY = ty;
        captionTextWidth = textWidth;
        if (align != null && align != captionAlignment) {
            captionAlignment = align;
            flyLayouts[0] = flyLayouts[1] = null;
        }
        captionColor = color;
        flyPaint.set(textPaint);
        flyPaint.setTextAlign(Paint.Align.LEFT);
        // The shadow-layer getters exist only from API 29; on older devices flying text is drawn
        // without a shadow.
        if (Build.VERSION.SDK_INT >= 29) {
            shadowRadius = textPaint.getShadowLayerRadius();
            shadowDx = textPaint.getShadowLayerDx();
            shadowDy = textPaint.getShadowLayerDy();
            shadowColor = textPaint.getShadowLayerColor();
        } else {
            shadowRadius = 0;
        }
        if (moved || isSwitching()) invalidate();
    }

    public void setTexts(CharSequence prev, CharSequence next) {
        // Texts are ignored mid-switch so the new pill contents that startSwitch set are not
        // replaced before the morph ends.
        if (isSwitching()) return; // mid-switch: startSwitch already set the targets
        pills[0].set(prev == null ? null : prev.toString());
        pills[1].set(next == null ? null : next.toString());
    }

    private Pill switchFrom;
    private String flyIn, flyOut;
    private float flyOutTextX, flyOutTextY, flyOutTextWidth; // the old caption's last on-screen text position
    private long switchStart;

    public boolean isSwitching() {
        return switchFrom != null;
    }

    /**
     * Morph both captions into each other: the text of the tapped pill flies onto the caption,
     * and the old caption flies back onto the other pill.
     */
    public void startSwitch(int fromDelta, CharSequence flyOutText, float outTextX, float outTextY, float outTextWidth, CharSequence prevText, CharSequence nextText) {
        // Ends any running switch first, so a new tap mid-morph snaps the old one to its final
        // widths before new snapshots are taken.
        finishSwitch();
        flyOutTextX = outTextX;
        flyOutTextY = outTextY;
        flyOutTextWidth = outTextWidth;
        final Pill from = pills[fromDelta < 0 ? 0 : 1];
        for (Pill p : pills) {
            p.oldText = p.text;
            p.hadText = p.text != null;
            p.oldWidth = p.width.get();
        }
        // Read before the pills get their new texts, because set replaces from.string.
        flyIn = from.string;
        flyOut = flyOutText == null ? "" : flyOutText.toString();
        pills[0].set(prevText == null ? null : prevText.toString());
        pills[1].set(nextText == null ? null : nextText.toString());
        switchFrom = from;
        switchStart = SystemClock.elapsedRealtime();
        invalidate();
    }

    /**
     * Snaps each pill's width to the full width of its current text and reports progress 1 so
     * listeners land in the end state; it does nothing when no switch is running.
     */
    public void finishSwitch() {
        if (switchFrom == null) return;
        switchFrom = null;
        for (Pill p : pills) {
            p.oldText = null;
            p.width.set(p.fullWidth(p.text), true);
        }
        if (onSwitchProgress != null) onSwitchProgress.run(1f);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change alters the ellipsis width, so a height-only change keeps the texts.
        if (w == oldw) return;
        for (Pill p : pills) { // re-ellipsize the texts for the new width
            final String s = p.string;
            // Clearing the string defeats the equality check in set, which forces the text to be
            // re-ellipsized.
            p.string = null;
            p.text = null;
            p.set(s);
        }
    }

    /**
     * Maps progress into 0..1 across [a, b]; for example range(0.125, 0, 0.25) gives 0.5.
     */
    private static float range(float progress, float a, float b) {
        return Utilities.clamp((progress - a) / (b - a), 1f, 0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = 1f;
        if (isSwitching()) {
            // Linear progress before easing; 160 ms after the start this is 0.5.
            s = (SystemClock.elapsedRealtime() - switchStart) / (float) SWITCH_MS;
            if (s >= 1f) {
                // finishSwitch clears switchFrom, so s stays 1 and swap below is false for this
                // frame.
                finishSwitch(); // the switch is over
            } else {
                s = CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(s);
                if (onSwitchProgress != null) onSwitchProgress.run(s);
                invalidate();
            }
        }
        final boolean swap = isSwitching();
        // the pills, possibly stretching to fit their actual text width
        for (Pill p : pills) {
            // shown animates toward 1 while the pill has text and toward 0 once it has none.
            final float showing = p.shown.set(p.text != null);
            final float fullW = p.fullWidth(p.text);
            float out = 0f, in = 1f;
            float width;
            if (swap) {
                // A pill that gains text starts at its new full width, and one that loses text
                // keeps its old width, so only a pill that had text and still has it changes width
                // during the morph.
                width = AndroidUtilities.lerp(p.hadText ? p.oldWidth : fullW, p.text != null ? fullW : p.oldWidth, s);
                p.width.set(width, true);
                // The tapped pill's old text fades out over the first quarter and its new text
                // fades in over the second half. The other pill fades out over the first 40% and
                // fades in over the last quarter, while the flying old caption fades out.
                if (p == switchFrom) { // the pill whose text flies onto the caption
                    out = 1f - range(s, 0f, 0.25f);
                    in = range(s, 0.5f, 1f);
                } else { // the pill the old caption flies onto
                    out = 1f - range(s, 0f, 0.4f);
                    in = range(s, 0.75f, 1f);
                }
            } else {
                width = p.width.set(fullW, showing <= 0);
            }
            // Empty bounds make touches miss this pill and make drawFlying fall back to captionX
            // for its horizontal target.
            if (showing <= 0 || width <= 0) {
                p.bounds.setEmpty();
                continue;
            }
            final float cy = p.centerY();
            final float h = dp(HEIGHT_DP);
            // Keeps the pill at least DISTANCE_DP from both edges; with captionX near the left
            // edge, cx becomes dp(8) + width/2.
            final float cx = Utilities.clamp(captionX, getWidth() - dp(DISTANCE_DP) - width / 2f, dp(DISTANCE_DP) + width / 2f);
            p.bounds.set(cx - width / 2f, cy - h / 2f, cx + width / 2f, cy + h / 2f);
            // The pill grows from 80% to full size as it appears, times the press bounce.
            final float scale = AndroidUtilities.lerp(0.8f, 1f, showing) * p.bounce.getScale(0.04f);
            canvas.save();
            canvas.scale(scale, scale, cx, cy);
            backgroundPaint.setColor(Theme.multAlpha(0x8C000000, showing));
            canvas.drawRoundRect(p.bounds, h / 2f, h / 2f, backgroundPaint);
            final int asize = dp(ARROW_DP);
            p.arrow.setAlpha((int) (0xD9 * showing));
            for (int i = 0; i < 2; ++i) { // arrows on both sides
                final int left = (int) (i == 0 ? p.bounds.left + dp(PAD_DP) : p.bounds.right - dp(PAD_DP) - asize);
                p.arrow.setBounds(left, (int) (cy - asize / 2f), left + asize, (int) (cy - asize / 2f) + asize);
                p.arrow.draw(canvas);
            }
            canvas.save();
            // Clips between the arrows so crossfading texts wider than the gap do not draw over
            // them.
            canvas.clipRect(p.bounds.left + dp(PAD_DP + ARROW_DP), p.bounds.top, p.bounds.right - dp(PAD_DP + ARROW_DP), p.bounds.bottom);
            if (p.oldText != null && out > 0) {
                p.oldText.draw(canvas, cx - p.oldText.getWidth() / 2f, cy, 0xFFFFFFFF, showing * .85f * out);
            }
            if (p.text != null && in > 0) {
                p.text.draw(canvas, cx - p.text.getWidth() / 2f, cy, 0xFFFFFFFF, showing * .85f * in);
            }
            canvas.restore();
            canvas.restore();
        }
        // the flying captions: the pill text flies onto the caption and the old caption flies onto
        // the other pill, morphing position/size/angle and fading the content
        if (swap) {
            final Pill from = switchFrom, to = pills[from == pills[0] ? 1 : 0];
            // Flying in starts at the pill (pillToCaption = 1 − s) and ends at the caption's
            // current text position, fading in over the first quarter. Flying out starts at the
            // old caption's last position and ends on the other pill, fading out over the last
            // quarter.
            drawFlying(canvas, 0, flyIn, /* target */from, 1f - s, captionTextX, captionTextY, captionTextWidth, range(s, 0f, 0.25f));
            drawFlying(canvas, 1, flyOut, /* target */to, s, flyOutTextX, flyOutTextY, flyOutTextWidth, 1f - range(s, 0.75f, 1f));
        }
    }

    private void drawFlying(Canvas canvas, int layoutIndex, String text, Pill target, float pillToCaption, float fromTextX, float fromTextY, float fromTextWidth, float alpha) {
        // Nothing to draw for empty text, full transparency or zero width.
        if (TextUtils.isEmpty(text) || alpha <= 0 || fromTextWidth <= 0) return;
        flyPaint.setColor(Theme.multAlpha(captionColor, alpha));
        // Squaring the alpha makes the shadow fade faster than the text.
        if (shadowRadius > 0) flyPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, Theme.multAlpha(shadowColor, alpha * alpha));
        else flyPaint.clearShadowLayer();
        final StaticLayout layout = flyLayout(layoutIndex, text, fromTextWidth);
        // Scale that brings the caption's text size to TEXT_DP at the pill; a 28 dp paint gives
        // 0.5.
        final float toScale = AndroidUtilities.dpf2(TEXT_DP) / Math.max(1, flyPaint.getTextSize());
        final float w = layout.getWidth(), h = layout.getHeight();
        // At pillToCaption 1 the layout is centered on the pill. At 0 it uses the caption's own
        // text offset under the caption's rotation and scale.
        final float tx = -w / 2f, ty = -h / 2f;
        final float scale = AndroidUtilities.lerp(captionScale, toScale, pillToCaption);
        canvas.save();
        canvas.translate(AndroidUtilities.lerp(captionX, target.bounds.isEmpty() ? captionX : target.bounds.centerX(), pillToCaption), AndroidUtilities.lerp(captionY, target.centerY(), pillToCaption));
        canvas.rotate(AndroidUtilities.lerp(captionRotation, 0, pillToCaption));
        canvas.scale(scale, scale);
        canvas.translate(AndroidUtilities.lerp(fromTextX, tx, pillToCaption), AndroidUtilities.lerp(fromTextY, ty, pillToCaption));
        layout.draw(canvas);
        canvas.restore();
    }

    private Pill pressed;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press is claimed only on a pill that has text and lies inside the bounds drawn last.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = null;
            for (Pill p : pills) {
                if (p.text != null && p.bounds.contains(event.getX(), event.getY())) {
                    pressed = p;
                    p.bounce.setPressed(true);
                    return true;
                }
            }
            return false;
        } else if (pressed == null) {
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Dragging off the pill drops the press, so lifting later sends no click.
            if (!pressed.bounds.contains(event.getX(), event.getY())) {
                pressed.bounce.setPressed(false);
                pressed = null;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            final Pill p = pressed;
            pressed = null;
            p.bounce.setPressed(false);
            // Only UP reports the click, with delta -1 or 1; CANCEL just releases the bounce.
            if (event.getAction() == MotionEvent.ACTION_UP && onClick != null) {
                onClick.run(p.delta);
            }
        }
        return true;
    }
}
