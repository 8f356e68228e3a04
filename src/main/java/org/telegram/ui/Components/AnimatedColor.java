/*
 * Meant to be called with the wanted colour on each draw. When the target changes, set() blends
 * from the colour last returned toward the new one, eased over 320 ms, and invalidates the parent
 * until the blend finishes. The first call, or any call while animators are disabled, jumps
 * straight to the colour.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/** A colour that moves to each new target over 320 ms, redrawing its view while it moves. */
public class AnimatedColor {

    private final View parent;
    private int from, target, current;
    private long start;
    private boolean set;
    private static final long DURATION = 320;

    public AnimatedColor(View parent) {
        this.parent = parent;
    }

    public int set(int color) {
        if (!set || !ValueAnimator.areAnimatorsEnabled()) {
            set = true;
            from = target = current = color;
            return color;
        }
        // Wall-clock time, so progress depends on elapsed time, not on how often set() is called.
        long now = System.currentTimeMillis();
        if (color != target) {
            // Starting from current rather than the old target keeps a mid-blend change smooth.
            from = current;
            target = color;
            start = now;
        }
        // For example, 160 ms after a change gives t = 0.5 before easing.
        float t = Math.min(1f, (now - start) / (float) DURATION);
        current = ColorUtils.blendARGB(from, target, CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(t));
        if (t < 1f && parent != null) {
            parent.invalidate();
        }
        return current;
    }
}
