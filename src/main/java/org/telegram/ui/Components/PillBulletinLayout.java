/*
 * A pill-shaped bulletin with an icon and up to two lines of white text on a translucent black
 * background, always 56dp tall. Its own Transition sends enter and exit to one ValueAnimator whose
 * value is elapsed milliseconds. Each frame sets four progress fields, and dispatchDraw reads them
 * to size the centered pill and fade its background and content. While the content is partly
 * transparent it is drawn from a blurred bitmap that is rendered once per animation and recycled
 * when a new animation starts or the view detaches. On API 31+ the whole layout also gets a blur
 * render effect during transitions.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Consumer;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.quickforward.BlurVisibilityDrawable;

public class PillBulletinLayout extends Bulletin.Layout {

    private final LinearLayout content;
    private final RLottieImageView image;
    private final TextView textView;
    private final RectF rect = new RectF();
    private final Path shadowClip = new Path();
    /**
     * Scale factors for the pill's width and height, and alphas for the content and the
     * background; all are 1 at rest, and dispatchDraw reads them every frame.
     */
    private float widthProgress = 1, heightProgress = 1, alpha = 1, backAlpha = 1;
    /**
     * Draws the content child into an alpha layer so that the blurred and faded content matches
     * the normal content.
     */
    private final BlurVisibilityDrawable blurredContent;
    private ValueAnimator animator;

    public PillBulletinLayout(Context context, Theme.ResourcesProvider resourcesProvider, Drawable icon, CharSequence text) {
        super(context, resourcesProvider);
        setPadding(dp(4), dp(4), dp(4), dp(4));

        setBackground(0x80000000, 24);

        content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(16), 0, dp(16), 0);

        image = new RLottieImageView(context);
        image.setImageDrawable(icon);
        image.setColorFilter(0xffffffff);
        content.addView(image, LayoutHelper.createLinear(24, 24));

        textView = new TextView(context);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        // Weight 1 with zero width lets the text take the room left after the icon and its 12dp
        // gap.
        content.addView(textView, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f, 12, 0, 0, 0));

        // The 48dp content row is centered in the fixed 56dp height set by onMeasure, inside the
        // 4dp padding.
        addView(content, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 48, Gravity.CENTER));
        blurredContent = new BlurVisibilityDrawable((canvas, alpha) -> {
            final int restoreCount = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha);
            drawChild(canvas, content, getDrawingTime());
            canvas.restoreToCount(restoreCount);
        });
    }

    /**
     * Loads a 24×24 Lottie resource into the icon after the shared setup; onShow starts it
     * playing.
     */
    public PillBulletinLayout(Context context, Theme.ResourcesProvider resourcesProvider, int imageRawId, CharSequence text) {
        this(context, resourcesProvider, null, text);
        image.setAnimation(imageRawId, 24, 24);
    }

    @Override
    protected void onShow() {
        super.onShow();
        image.playAnimation();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is 24dp less than offered, capped at 304dp: a 360dp offer gives 304dp, a 300dp
        // offer gives 276dp, and anything under 24dp gives 0.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(
                Math.min(
                    dp(304),
                    Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - dp(24))
                ),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(dp(56), MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected CharSequence getAccessibilityText() {
        return textView.getText();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The 8dp taken off the width matches the 4dp side padding, so at full progress the pill
        // fills the padded area; values above 1 during enter overshoot into it.
        float width = (getWidth() - dp(8)) * widthProgress;
        float height = dp(48) * heightProgress;
        rect.set((getWidth() - width) / 2f, (getHeight() - height) / 2f, (getWidth() + width) / 2f, (getHeight() + height) / 2f);
        background.setBounds(
            Math.round(rect.left), Math.round(rect.top),
            Math.round(rect.right), Math.round(rect.bottom)
        );
        // The background's alpha is restored to 255 after drawing, so the shared drawable is
        // opaque again for any other draw.
        background.setAlpha(Math.round(backAlpha * 255f));
        background.draw(canvas);
        background.setAlpha(255);

        if (alpha > 0f) {
            canvas.save();
            shadowClip.rewind();
            // A corner radius of half the height gives the clip fully round ends at every height.
            shadowClip.addRoundRect(rect, height / 2f, height / 2f, Path.Direction.CW);
            canvas.clipPath(shadowClip);
            // The blurred bitmap is only needed once the content is partly transparent, and it is
            // rendered at most once between recycles.
            if (alpha < 1f && !blurredContent.hasBitmap()) {
                blurredContent.render(getWidth(), getHeight(), dp(3), 2f);
            }
            blurredContent.setBounds(0, 0, getWidth(), getHeight());
            blurredContent.setAlpha(Math.round(alpha * 255f));
            blurredContent.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public Transition createTransition() {
        return new Transition() {
            @Override
            public void animateEnter(Bulletin.Layout layout, Runnable start, Runnable end, Consumer<Float> update, int bottomOffset) {
                PillBulletinLayout.this.animate(true, start, end, update, bottomOffset);
            }

            @Override
            public void animateExit(Bulletin.Layout layout, Runnable start, Runnable end, Consumer<Float> update, int bottomOffset) {
                PillBulletinLayout.this.animate(false, start, end, update, bottomOffset);
            }
        };
    }


    private void animate(boolean enter, Runnable start, Runnable end, Consumer<Float> update, int bottomOffset) {
        if (animator != null) {
            // Listeners are removed before the cancel so the old animation's end callback never
            // runs.
            animator.removeAllListeners(); animator.cancel(); transitionRunningEnter = false;
        }
        blurredContent.recycle();
        IN_OUT_OFFSET_Y.setValue(this, 0f);
        if (start != null) start.run();

        // The animated value is the elapsed time in milliseconds.
        float enterDuration = 320f;
        float exitDuration = 180f;
        float totalDuration = enter ? enterDuration : exitDuration;
        animator = ValueAnimator.ofFloat(0f, totalDuration);
        animator.setDuration((long) totalDuration);
        // A null interpolator makes ValueAnimator run linearly, so the animated value equals the
        // elapsed milliseconds.
        animator.setInterpolator(null);
        animator.addUpdateListener(animation -> {
            float elapsed = (float) animation.getAnimatedValue();
            if (enter) {
                // The width overshoots slightly, then settles back to full width.
                if (elapsed <= 200f) {
                    float progress = clamp(elapsed / 200f, 0f, 1f), reverse = 1f - progress;
                    // At 100 ms, progress is .5 and reverse is .5, giving .75 × 1.027 ≈ .77; at
                    // 200 ms the width peaks at about 1.027, then eases back to 1 by 320 ms.
                    widthProgress = (1f - reverse * reverse) * 1.027027f;
                } else {
                    float settle = clamp((elapsed - 200f) / 120f, 0f, 1f), reverse = 1f - settle;
                    widthProgress = 1f + .027027028f * reverse * reverse;
                }
                // Height eases in cubically to full at 160 ms, then bulges by up to 1/48 at 240 ms
                // and returns to 1 at 320 ms.
                heightProgress = elapsed < 160f
                    ? 1f - (float) Math.pow(1f - elapsed / 160f, 3)
                    : 1f + (float) Math.sin(clamp((elapsed - 160f) / 160f, 0f, 1f) * Math.PI) / 48f;
                // Content fades in between 130 and 200 ms; the background fades in over the first
                // 160 ms.
                alpha = clamp((elapsed - 130f) / 70f, 0f, 1f);
                backAlpha = clamp(elapsed / 160f, 0f, 1f);
            } else {
                // On exit the content is gone by 60 ms; by 150 ms the width falls to about 12% and
                // the height to 37.5%, and the background dims to 85% and then fades out from 150
                // to 180 ms.
                alpha = 1f - clamp(elapsed / 60f, 0f, 1f);
                float progress = clamp(elapsed / 150f, 0f, 1f);
                widthProgress = 1f - .8783784f * (float) Math.pow(progress, .7d);
                heightProgress = 1f - .625f * progress * progress;
                backAlpha = (1f - .15f * progress) * (1f - clamp((elapsed - 150f) / 30f, 0f, 1f));
            }

            // Blur the whole layout during the transition where render effects are available.
            if (Build.VERSION.SDK_INT >= 31) {
                // Entering blurs from 6dp down to 0 over 160 ms; exiting blurs from 3dp up to 6dp
                // over 180 ms, and a blur of .01 or less clears the effect.
                float blur = enter
                    ? dp(6f) * (1f - clamp(elapsed / 160f, 0f, 1f))
                    : dp(3f) * (1f + clamp(elapsed / 180f, 0f, 1f));
                setRenderEffect(blur > .01f ? RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.DECAL) : null);
            }
            // The update consumer is always given 0.
            if (update != null) update.accept(0f);
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null; if (end != null) end.run();
            }
        });
        // Only enter starts from a collapsed, invisible pill; exit starts from whatever the fields
        // currently hold.
        if (enter) {
            widthProgress = 0f;
            heightProgress = 0f;
            alpha = 0f;
            backAlpha = 0f;
        }
        animator.start();
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        blurredContent.recycle();
    }

}
