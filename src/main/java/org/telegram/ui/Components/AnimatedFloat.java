/*
 * Eases a float toward its latest target as a side effect of reading it. set records a new target
 * and start time when the target changes. It then computes the eased value for the current time
 * and invalidates the parent view or runnable until the target is reached. The value advances only
 * when set is called, so callers call it on every frame. A delay holds the value at its start
 * before the curve begins; force, or a duration of zero or less, jumps straight to the target.
 */
package org.telegram.ui.Components;

import android.animation.TimeInterpolator;
import android.os.SystemClock;
import android.view.View;

/**
 * A value that eases toward its latest target while it is read from onDraw: each {@code set} moves
 * it one frame further along the curve and invalidates the parent until it arrives. Without an
 * initial value the first target is taken at once.
 */
public class AnimatedFloat {

    /**
     * Invalidation targets; either may be null, and both run when both are set.
     */
    private View parent;
    private Runnable invalidate;

    private float value;
    private float startValue;
    private float targetValue;
    /**
     * True until the first set, which then jumps to its target instead of easing from 0; the
     * initialValue constructor starts with it false.
     */
    private boolean firstSet;

    private long transitionDelay;
    private long transitionDuration = 200;
    private TimeInterpolator transitionInterpolator = CubicBezierInterpolator.DEFAULT;
    private boolean transition;
    /**
     * elapsedRealtime when the current transition began; -1 before any.
     */
    private long transitionStart = -1;

    public AnimatedFloat(View parent, long transitionDuration, TimeInterpolator transitionInterpolator) {
        this(parent, 0, transitionDuration, transitionInterpolator);
    }

    public AnimatedFloat(View parent, long transitionDelay, long transitionDuration, TimeInterpolator transitionInterpolator) {
        this.parent = parent;
        this.transitionDelay = transitionDelay;
        this.transitionDuration = transitionDuration;
        this.transitionInterpolator = transitionInterpolator;
        this.firstSet = true;
    }

    public AnimatedFloat(Runnable invalidate, long transitionDelay, long transitionDuration, TimeInterpolator transitionInterpolator) {
        this.invalidate = invalidate;
        this.transitionDelay = transitionDelay;
        this.transitionDuration = transitionDuration;
        this.transitionInterpolator = transitionInterpolator;
        this.firstSet = true;
    }

    public AnimatedFloat(float initialValue, Runnable invalidate, long transitionDelay, long transitionDuration, TimeInterpolator transitionInterpolator) {
        this.invalidate = invalidate;
        this.transitionDelay = transitionDelay;
        this.transitionDuration = transitionDuration;
        this.transitionInterpolator = transitionInterpolator;
        this.value = this.targetValue = initialValue;
        this.firstSet = false;
    }

    public float get() {
        return value;
    }

    public float set(boolean mustBeTrue) {
        return set(mustBeTrue ? 1 : 0, false);
    }

    public float set(boolean mustBeTrue, boolean force) {
        return set(mustBeTrue ? 1 : 0, force);
    }

    public float set(float mustBe) {
        return set(mustBe, false);
    }

    public float set(float mustBe, boolean force) {
        long now = SystemClock.elapsedRealtime();
        // Jump cases: forced, no duration, or the first value ever set.
        if (force || transitionDuration <= 0 || firstSet) {
            value = targetValue = mustBe;
            transition = false;
            firstSet = false;
        } else if (targetValue != mustBe) {
            transition = true;
            targetValue = mustBe;
            startValue = value;
            transitionStart = now;
        }
        if (transition) {
            // The delay is subtracted from the elapsed time. With delay 100 and duration 200, at
            // 150 ms elapsed is 50 and t = 0.25. Before 100 ms elapsed is negative, so the value
            // stays put, but invalidation continues.
            long elapsed = now - transitionStart - transitionDelay;
            if (elapsed >= 0) {
                float t = Math.min(1f, elapsed / (float) transitionDuration);
                value = startValue + (targetValue - startValue) * transitionInterpolator.getInterpolation(t);
                // At the end the value is set to exactly the target, whatever the interpolator
                // returns at 1.
                if (t >= 1f) {
                    value = targetValue;
                    transition = false;
                }
            }
            // Invalidation continues only while moving, so the parent redraws and calls set again
            // for the next step.
            if (transition) {
                invalidateParent();
            }
        }
        return value;
    }

    /**
     * Jumps to 1 or 0 without animation.
     */
    public void force(boolean mustBeTrue) {
        set(mustBeTrue ? 1 : 0, true);
    }

    public void force(float mustBe) {
        set(mustBe, true);
    }

    public boolean isInProgress() {
        return transition;
    }

    /**
     * Takes effect from the next set; 0 or less makes later sets jump.
     */
    public void setDuration(long duration) {
        transitionDuration = duration;
    }

    private void invalidateParent() {
        if (parent != null) {
            parent.invalidate();
        }
        if (invalidate != null) {
            invalidate.run();
        }
    }
}
