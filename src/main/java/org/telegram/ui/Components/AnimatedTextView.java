/*
 * Animates changes of a single line of text by splitting the old and new strings into a shared
 * prefix, a shared suffix and a changed middle. AnimatedTextDrawable does the work. setText
 * measures both texts, finds the common parts and runs a linear ValueAnimator whose elapsed time
 * drives every piece. draw slides the common parts between their old and new positions, and draws
 * each changed character separately with its own delay, offset, scale and alpha. Width changes go
 * to a listener, which the view turns into requestLayout so that onMeasure follows the target
 * width. The view also adds animated colour changes and an optional background sized to the
 * current width.
 */
package org.telegram.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.Utilities;

/**
 * A one-line text view whose text changes animate: the part that stays slides to its new place,
 * the part that goes moves up and fades out, and the part that comes moves in from below and
 * fades in, character after character. The drawing is done by AnimatedTextDrawable, which other
 * views also use directly.
 */
public class AnimatedTextView extends View {

    /**
     * Its callback is this view, so invalidateSelf redraws the view.
     */
    private final AnimatedTextDrawable drawable;
    private Drawable sizeableBackground;
    /**
     * The running colour tween; cancelled by any later setTextColor.
     */
    private ValueAnimator colorAnimator;

    public AnimatedTextView(Context context) {
        this(context, false, false, false);
    }

    public AnimatedTextView(Context context, boolean splitByWords, boolean preserveIndex, boolean startFromEnd) {
        this(context, splitByWords, preserveIndex, startFromEnd, false, false);
    }

    public AnimatedTextView(Context context, boolean splitByWords, boolean preserveIndex, boolean startFromEnd, boolean ignoreRTL, boolean allowCancel) {
        super(context);
        drawable = new AnimatedTextDrawable(splitByWords, preserveIndex, startFromEnd, ignoreRTL, allowCancel);
        drawable.setCallback(this);
        // Each width notification relayouts the view; during a change this happens on every
        // animator frame.
        drawable.setOnWidthUpdatedListener(this::requestLayout);
    }

    public AnimatedTextDrawable getDrawable() {
        return drawable;
    }

    public TextPaint getPaint() {
        return drawable.getPaint();
    }

    public void setText(CharSequence text) {
        setText(text, true);
    }

    public void setText(CharSequence text, boolean animated) {
        // Animates only while attached; before that the text is set at once.
        drawable.setText(text, animated && isAttachedToWindow());
        requestLayout();
    }

    public CharSequence getText() {
        return drawable.getText();
    }

    public void setTextSize(float px) {
        drawable.setTextSize(px);
        requestLayout();
    }

    public void setTextColor(int color) {
        setTextColor(color, false);
    }

    public void setTextColor(int color, boolean animated) {
        // The newest colour wins: the old tween is stopped so its updates cannot overwrite the new
        // colour.
        if (colorAnimator != null) {
            colorAnimator.cancel();
            colorAnimator = null;
        }
        if (!animated || drawable.getTextColor() == color) {
            drawable.setTextColor(color);
            invalidate();
            return;
        }
        // Tweens from the current paint colour, so a colour interrupted mid-way continues from
        // what is shown.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), drawable.getTextColor(), color);
        colorAnimator.setDuration(200);
        colorAnimator.addUpdateListener(a -> {
            drawable.setTextColor((int) a.getAnimatedValue());
            invalidate();
        });
        colorAnimator.start();
    }

    public int getTextColor() {
        return drawable.getTextColor();
    }

    public void setTypeface(Typeface typeface) {
        drawable.setTypeface(typeface);
        requestLayout();
    }

    public void setGravity(int gravity) {
        drawable.setGravity(gravity);
    }

    public void setAnimationProperties(float moveAmplitude, long startDelay, long duration, TimeInterpolator interpolator) {
        drawable.setAnimationProperties(moveAmplitude, startDelay, duration, interpolator);
    }

    public void setAnimationProperties(float moveAmplitude, long startDelay, long duration, float characterDelay, TimeInterpolator interpolator) {
        drawable.setAnimationProperties(moveAmplitude, startDelay, duration, characterDelay, interpolator);
    }

    public void setScaleProperty(float scale) {
        drawable.setScaleProperty(scale);
    }

    public void setAllowCancel(boolean allowCancel) {
        drawable.setAllowCancel(allowCancel);
    }

    public void setEllipsizeByGradient(boolean ellipsize) {
        drawable.setEllipsizeByGradient(ellipsize);
    }

    /** A background that follows the animated width of the text (plus the view's padding). */
    public void setSizeableBackground(Drawable background) {
        sizeableBackground = background;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the target width, not the animated one, so the view takes its final size when a
        // change begins.
        final int natural = (int) Math.ceil(drawable.getAnimateToWidth()) + getPaddingLeft() + getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            width = Math.min(width, natural);
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = natural;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Height comes from the font line height unless the parent fixes it exactly.
            height = drawable.getHeight() + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (sizeableBackground != null) {
            // Example: text 100 wide with padding 8 on each side gives a background 116 wide that
            // starts 8 px left of the text.
            final float w = drawable.getCurrentWidth() + getPaddingLeft() + getPaddingRight();
            final float left = drawable.getCurrentLeft() - getPaddingLeft();
            sizeableBackground.setBounds((int) left, 0, (int) (left + w), getHeight());
            sizeableBackground.draw(canvas);
        }
        drawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets invalidateSelf calls from the drawable reach this view.
        return who == drawable || super.verifyDrawable(who);
    }

    public static class AnimatedTextDrawable extends Drawable {

        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final boolean splitByWords, preserveIndex, startFromEnd;
        /** Keeps the gravity as given in RTL (otherwise LEFT and RIGHT swap). */
        public boolean ignoreRTL;
        /** The old part fades out fully before the new part fades in. */
        public boolean sequentialFade;
        /**
         * Whether a new animated text may end a running change; otherwise it waits.
         */
        private boolean allowCancel;

        /**
         * oldText is non-null only while a change is on screen; draw uses this to choose between
         * plain and animated drawing.
         */
        private CharSequence text = "", oldText;
        /**
         * The last text that arrived during a change that could not be cut short; earlier waiting
         * texts are overwritten.
         */
        private CharSequence pendingText;
        private boolean hasPending;
        /** Lengths of the common prefix and suffix of oldText and text. */
        private int prefix, suffix;
        /**
         * Measured widths of text and oldText with the current paint.
         */
        private float width, oldWidth;
        private int gravity = Gravity.LEFT;
        /**
         * When positive, right gravity uses the smaller of it and the bounds width.
         */
        private int overrideFullWidth;
        private boolean includeFontPadding = true;
        private boolean ellipsizeByGradient;
        /**
         * Created on first use in draw, with DST_OUT so its gradient erases the text.
         */
        private Paint fadePaint;
        private Runnable onWidthUpdated;

        private float moveAmplitude = .3f;
        private long startDelay;
        private long duration = 320;
        private float characterDelay;
        /**
         * 0 by default, meaning changed characters do not scale.
         */
        private float scaleProperty;
        private TimeInterpolator interpolator = CubicBezierInterpolator.EASE_OUT_QUINT;
        private ValueAnimator animator;
        /**
         * ms since the change began; -1 when none runs, which makes progress return 1.
         */
        private long elapsed = -1;
        /**
         * Length of the whole change: duration plus one characterDelay for each changed character.
         */
        private long total;

        public AnimatedTextDrawable() {
            this(false, false, false);
        }

        public AnimatedTextDrawable(boolean splitByWords, boolean preserveIndex, boolean startFromEnd) {
            this(splitByWords, preserveIndex, startFromEnd, false, false);
        }

        /**
         * @param splitByWords  the part that stays ends at word boundaries
         * @param preserveIndex only the common start stays (the end always changes)
         * @param startFromEnd  the common end is taken first, and characters come in from the end
         * @param ignoreRTL     see {@link #ignoreRTL}
         * @param allowCancel   see {@link #setAllowCancel}
         */
        public AnimatedTextDrawable(boolean splitByWords, boolean preserveIndex, boolean startFromEnd, boolean ignoreRTL, boolean allowCancel) {
            this.splitByWords = splitByWords;
            this.preserveIndex = preserveIndex;
            this.startFromEnd = startFromEnd;
            this.ignoreRTL = ignoreRTL;
            this.allowCancel = allowCancel;
            paint.setTextSize(AndroidUtilities.dp(14));
        }

        public TextPaint getPaint() {
            return paint;
        }

        public void setText(CharSequence value) {
            setText(value, true);
        }

        public void setText(CharSequence value, boolean animated) {
            if (value == null) {
                value = "";
            }
            if (animator != null && !allowCancel && animated) {
                // Without cancelling, the new text waits for the running change to finish.
                pendingText = value;
                hasPending = true;
                return;
            }
            // Equal content keeps the current state and any running change.
            if (TextUtils.equals(value, text)) {
                return;
            }
            // Ends any running change so oldText and elapsed start fresh.
            cancelAnimation();
            if (!animated) {
                text = value;
                width = measure(value);
                notifyWidth();
                invalidateSelf();
                return;
            }
            oldText = text;
            // The old width is the width currently shown, so a change started mid-animation begins
            // from what the view shows.
            oldWidth = getCurrentWidth();
            text = value;
            width = measure(value);
            computeCommonParts();
            // The longer changed middle sets how far the delays stretch. "hello" to "help" has
            // prefix 3 and suffix 0, so changed is max(1, 2) = 2. With duration 320 and
            // characterDelay 20, total is 360.
            final int changed = Math.max(text.length() - prefix - suffix, oldText.length() - prefix - suffix);
            total = duration + (long) (characterDelay * changed);
            elapsed = 0;
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setStartDelay(startDelay);
            animator.setDuration(total);
            // Linear timing; the per-piece interpolator is applied in progress().
            animator.setInterpolator(null);
            animator.addUpdateListener(a -> {
                // Converts the linear fraction to ms, e.g. 0.5 of 360 gives 180.
                elapsed = (long) (a.getAnimatedFraction() * total);
                notifyWidth();
                invalidateSelf();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ignores the end of an animator already replaced; cancelAnimation clears the
                    // field before cancelling.
                    if (animator != animation) {
                        return;
                    }
                    animator = null;
                    oldText = null;
                    elapsed = -1;
                    notifyWidth();
                    invalidateSelf();
                    // The queued text starts as a new change from the text just shown.
                    if (hasPending) {
                        hasPending = false;
                        setText(pendingText, true);
                    }
                }
            });
            animator.start();
        }

        public CharSequence getText() {
            return text;
        }

        /** Ends a running change at once, showing the new text. */
        public void cancelAnimation() {
            if (animator != null) {
                // The field is cleared before cancel, so the end listener sees a different
                // animator and returns early.
                ValueAnimator a = animator;
                animator = null;
                a.cancel();
            }
            oldText = null;
            elapsed = -1;
            // A queued text is applied at once, without animation.
            if (hasPending) {
                hasPending = false;
                text = pendingText;
                width = measure(text);
            }
            notifyWidth();
            invalidateSelf();
        }

        private void computeCommonParts() {
            // Neither part may pass the shorter text, and the second loop is bounded by what the
            // first left, so prefix plus suffix never exceeds min.
            final int min = Math.min(oldText.length(), text.length());
            int p = 0, s = 0;
            // With startFromEnd the end is matched first and gets any overlap. Front-first,
            // "12:59" to "13:00" gives prefix 1 ("1") and suffix 0.
            if (startFromEnd) {
                while (s < min && oldText.charAt(oldText.length() - 1 - s) == text.charAt(text.length() - 1 - s)) s++;
                while (p < min - s && oldText.charAt(p) == text.charAt(p)) p++;
            } else {
                while (p < min && oldText.charAt(p) == text.charAt(p)) p++;
                while (s < min - p && oldText.charAt(oldText.length() - 1 - s) == text.charAt(text.length() - 1 - s)) s++;
            }
            // Only the prefix is kept, so everything after it counts as changed.
            if (preserveIndex) {
                s = 0;
            }
            // Boundaries move back to just after whitespace so only whole words stay. "red car" to
            // "red cat" gives a prefix of 6, trimmed to 4 ("red "). The loops run only while p or
            // s is below min, so a part covering the whole shorter text is kept.
            if (splitByWords) {
                while (p > 0 && p < min && !Character.isWhitespace(text.charAt(p - 1))) p--;
                while (s > 0 && s < min && !Character.isWhitespace(text.charAt(text.length() - s))) s--;
            }
            prefix = p;
            suffix = s;
        }

        /**
         * Empty text measures 0 without calling the paint.
         */
        private float measure(CharSequence value) {
            return value.length() == 0 ? 0 : paint.measureText(value, 0, value.length());
        }

        private void notifyWidth() {
            if (onWidthUpdated != null) {
                onWidthUpdated.run();
            }
        }

        /**
         * A piece with delay d starts d ms after the change and takes duration ms. Math.max(1, …)
         * keeps a zero duration from dividing by zero.
         */
        private float progress(long delay) {
            if (elapsed < 0) {
                return 1f;
            }
            float t = Utilities.clamp((elapsed - delay) / (float) Math.max(1, duration), 1f, 0f);
            return interpolator != null ? interpolator.getInterpolation(t) : t;
        }

        public float getCurrentWidth() {
            // Uses the delay-free progress, the same curve that moves the prefix.
            return oldText == null ? width : AndroidUtilities.lerp(oldWidth, width, progress(0));
        }

        public float getAnimateToWidth() {
            return width;
        }

        public int getHeight() {
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // With font padding the line spans top..bottom, otherwise ascent..descent.
            return includeFontPadding ? fm.bottom - fm.top : fm.descent - fm.ascent;
        }

        public void setOverrideFullWidth(int value) {
            overrideFullWidth = value;
        }

        public void setOnWidthUpdatedListener(Runnable listener) {
            onWidthUpdated = listener;
        }

        public void setIncludeFontPadding(boolean include) {
            includeFontPadding = include;
        }

        public void setEllipsizeByGradient(boolean ellipsize) {
            ellipsizeByGradient = ellipsize;
            invalidateSelf();
        }

        public void setTextSize(float px) {
            paint.setTextSize(px);
            // Widths are remeasured because they depend on the paint's size.
            width = measure(text);
            if (oldText != null) {
                oldWidth = measure(oldText);
            }
            invalidateSelf();
        }

        public float getTextSize() {
            return paint.getTextSize();
        }

        /** Bounds from float edges, rounded to whole pixels. */
        public void setBounds(float left, float top, float right, float bottom) {
            setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        }

        public void setTextColor(int color) {
            paint.setColor(color);
            invalidateSelf();
        }

        public int getTextColor() {
            return paint.getColor();
        }

        public void setTypeface(Typeface typeface) {
            paint.setTypeface(typeface);
            width = measure(text);
            invalidateSelf();
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
            invalidateSelf();
        }

        public void setAnimationProperties(float moveAmplitude, long startDelay, long duration, TimeInterpolator interpolator) {
            setAnimationProperties(moveAmplitude, startDelay, duration, 0, interpolator);
        }

        /** characterDelay: ms between one changed character and the next. */
        public void setAnimationProperties(float moveAmplitude, long startDelay, long duration, float characterDelay, TimeInterpolator interpolator) {
            this.moveAmplitude = moveAmplitude;
            this.startDelay = startDelay;
            this.duration = duration;
            this.characterDelay = characterDelay;
            this.interpolator = interpolator;
        }

        /** How much a changed part shrinks as it goes (and grows from as it comes). */
        public void setScaleProperty(float scale) {
            scaleProperty = scale;
        }

        /** Whether a new text may cut a running change short; otherwise it waits for it. */
        public void setAllowCancel(boolean allowCancel) {
            this.allowCancel = allowCancel;
        }

        /**
         * In RTL, LEFT and RIGHT swap unless ignoreRTL is set; center and other values stay as
         * given.
         */
        private float startX(float textWidth) {
            final Rect b = getBounds();
            int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (!ignoreRTL && LocaleController.isRTL) {
                horizontal = horizontal == Gravity.LEFT ? Gravity.RIGHT : horizontal == Gravity.RIGHT ? Gravity.LEFT : horizontal;
            }
            final float boundsWidth = overrideFullWidth > 0 ? overrideFullWidth : b.width();
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                return b.left + (b.width() - textWidth) / 2f;
            } else if (horizontal == Gravity.RIGHT) {
                // Example: bounds 0..200, overrideFullWidth 150 and text 60 give x = 0 + 150 - 60
                // = 90.
                return b.left + Math.min(b.width(), boundsWidth) - textWidth;
            }
            return b.left;
        }

        /** Where the text starts now (for backgrounds that follow it). */
        public float getCurrentLeft() {
            return startX(getCurrentWidth());
        }

        @Override
        public void draw(Canvas canvas) {
            final Rect b = getBounds();
            // Centres the line vertically. Subtracting top (or ascent), which is negative, moves
            // from the line's top down to the baseline.
            final float baseline = b.top + (b.height() - getHeight()) / 2f - (includeFontPadding ? paint.getFontMetrics().top : paint.getFontMetrics().ascent);
            // Fades only when the shown text is wider than the bounds. The layer lets DST_OUT
            // erase just this text's pixels.
            final boolean fade = ellipsizeByGradient && getCurrentWidth() > b.width();
            if (fade) {
                canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, 255);
            }
            // Saved because drawChanged sets the alpha per character; it is restored after the
            // animated branch.
            final int alpha = paint.getAlpha();
            if (oldText == null) {
                canvas.drawText(text, 0, text.length(), startX(width), baseline, paint);
            } else {
                final float t = progress(0);
                final float newX = startX(width), oldX = startX(oldWidth);
                // The parts that stay slide from their old place to the new one.
                final float prefixX = AndroidUtilities.lerp(oldX, newX, t);
                canvas.drawText(text, 0, prefix, prefixX, baseline, paint);
                // The suffix is right-aligned to each text's end, e.g. start 10, width 80 and
                // suffix width 20 give 70.
                final float suffixNewX = newX + width - measure(text.subSequence(text.length() - suffix, text.length()));
                final float suffixOldX = oldX + oldWidth - measure(oldText.subSequence(oldText.length() - suffix, oldText.length()));
                canvas.drawText(text, text.length() - suffix, text.length(), AndroidUtilities.lerp(suffixOldX, suffixNewX, t), baseline, paint);
                // Old middle goes out, new middle comes in; each is placed from its own text's
                // start rather than the sliding prefix position.
                drawChanged(canvas, oldText, oldX, baseline, alpha, false);
                drawChanged(canvas, text, newX, baseline, alpha, true);
                paint.setAlpha(alpha);
            }
            if (fade) {
                if (fadePaint == null) {
                    fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                }
                final float fadeWidth = AndroidUtilities.dp(16);
                // Transparent to opaque over the last 16 dp; with DST_OUT the opaque end erases,
                // so the text fades out at the right edge.
                fadePaint.setShader(new LinearGradient(b.right - fadeWidth, 0, b.right, 0, 0, 0xFF000000, Shader.TileMode.CLAMP));
                canvas.drawRect(b.right - fadeWidth, b.top, b.right, b.bottom, fadePaint);
                // Closes the layer from saveLayerAlpha and composites it.
                canvas.restore();
            }
        }

        /**
         * Draws the changed middle of value one character at a time. Going characters rise and
         * fade out; incoming ones rise from below and fade in, each offset by its own delay.
         */
        private void drawChanged(Canvas canvas, CharSequence value, float x, float baseline, int alpha, boolean in) {
            final int end = value.length() - suffix;
            x += measure(value.subSequence(0, prefix));
            final float height = getHeight();
            for (int i = prefix; i < end; i++) {
                // Order sets each character's delay. With prefix 2 and end 5, i = 2 has order 0
                // front-first, but order 2 when startFromEnd.
                final int order = startFromEnd ? end - 1 - i : i - prefix;
                float t = progress((long) (characterDelay * order));
                if (sequentialFade) {
                    // Halves the time: going characters use the first half of their progress,
                    // incoming characters the second.
                    t = in ? Utilities.clamp(t * 2 - 1, 1f, 0f) : Utilities.clamp(t * 2, 1f, 0f);
                }
                final float shown = in ? t : 1f - t;
                final float charWidth = paint.measureText(value, i, i + 1);
                if (shown > 0) {
                    // Going characters rise from 0 to -moveAmplitude × height; incoming ones start
                    // that far below and settle at 0. With amplitude 0.3 and height 40, an
                    // incoming character starts 12 px low.
                    final float dy = (in ? 1f - t : -t) * moveAmplitude * height;
                    // With scaleProperty 0.5, a half-shown character draws at 0.75, scaled about
                    // its centre on the baseline.
                    final float scale = 1f - scaleProperty * (1f - shown);
                    canvas.save();
                    canvas.scale(scale, scale, x + charWidth / 2f, baseline);
                    paint.setAlpha((int) (alpha * shown));
                    canvas.drawText(value, i, i + 1, x, baseline + dy, paint);
                    canvas.restore();
                }
                // Advances even past hidden characters so later ones keep their places.
                x += charWidth;
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
