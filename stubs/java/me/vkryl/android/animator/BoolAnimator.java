// Stands in for me.vkryl.android.animator.BoolAnimator (the messenger X utility library, served by
// no package registry); written from the callers in this project.
package me.vkryl.android.animator;

import android.view.animation.Interpolator;

/**
 * A boolean whose changes animate a 0..1 factor.
 */
public class BoolAnimator {

    private final FactorAnimator animator;
    private boolean value;

    public BoolAnimator(int id, FactorAnimator.Target target, Interpolator interpolator, long duration) {
        this(id, target, interpolator, duration, false);
    }

    public BoolAnimator(int id, FactorAnimator.Target target, Interpolator interpolator, long duration, boolean initialValue) {
        this.value = initialValue;
        this.animator = new FactorAnimator(id, target, interpolator, duration, initialValue ? 1f : 0f);
    }

    public boolean getValue() {
        return value;
    }

    public float getFloatValue() {
        return animator.getFactor();
    }

    public boolean isAnimating() {
        return animator.isAnimating();
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void setValue(boolean value, boolean animated) {
        this.value = value;
        if (animated) {
            animator.animateTo(value ? 1f : 0f);
        } else {
            animator.forceFactor(value ? 1f : 0f);
        }
    }
}
