// Stands in for me.vkryl.android.animator.FactorAnimator (the messenger X utility library, served by
// no package registry); written from the callers in this project.
package me.vkryl.android.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

/**
 * Animates a float factor over time with an interpolator and reports each frame to its target.
 */
public class FactorAnimator {

    public interface Target {
        void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee);

        default void onFactorChangeFinished(int id, float finalFactor, FactorAnimator callee) {}
    }

    private final int id;
    private final Target target;
    private Interpolator interpolator;
    private long duration;
    private float factor;
    private float toFactor;
    private ValueAnimator animator;

    public FactorAnimator(int id, Target target, Interpolator interpolator, long duration) {
        this(id, target, interpolator, duration, 0f);
    }

    public FactorAnimator(int id, Target target, Interpolator interpolator, long duration, float startFactor) {
        this.id = id;
        this.target = target;
        this.interpolator = interpolator;
        this.duration = duration;
        this.factor = this.toFactor = startFactor;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public float getFactor() {
        return factor;
    }

    public boolean isAnimating() {
        return animator != null;
    }

    /** Jumps to the factor without notifying the target; a running animation is dropped. */
    public void forceFactor(float factor) {
        cancel();
        this.factor = this.toFactor = factor;
    }

    public void cancel() {
        if (animator != null) {
            ValueAnimator a = animator;
            animator = null;
            a.cancel();
        }
    }

    public void animateTo(float to) {
        if (animator != null && toFactor == to) {
            return;
        }
        cancel();
        toFactor = to;
        if (factor == to) {
            return;
        }
        final float from = factor;
        final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(duration);
        a.setInterpolator(interpolator);
        a.addUpdateListener(va -> {
            if (animator != va) return;
            float fraction = (float) va.getAnimatedValue();
            factor = from + (to - from) * fraction;
            target.onFactorChanged(id, factor, fraction, this);
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator != animation) return;
                animator = null;
                factor = to;
                target.onFactorChanged(id, factor, 1f, FactorAnimator.this);
                target.onFactorChangeFinished(id, factor, FactorAnimator.this);
            }
        });
        animator = a;
        a.start();
    }
}
