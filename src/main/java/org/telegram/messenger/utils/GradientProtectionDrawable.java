package org.telegram.messenger.utils;

import android.animation.TimeInterpolator;

import org.telegram.ui.Components.CubicBezierInterpolator;

/**
 * Colours of a protection gradient: a colour that fades to transparent along the range, eased so
 * the end of the fade has no visible edge.
 */
public final class GradientProtectionDrawable {

    private GradientProtectionDrawable() {}

    public static final TimeInterpolator DEFAULT_INTERPOLATOR = CubicBezierInterpolator.EASE_BOTH;

    /**
     * Fills out with the colour at full strength first and fully transparent last; the steps in
     * between follow the interpolator.
     */
    public static void fillColors(TimeInterpolator interpolator, int color, int[] out) {
        final int alpha = color >>> 24;
        final int last = out.length - 1;
        for (int i = 0; i <= last; i++) {
            float t = last == 0 ? 0f : i / (float) last;
            int a = Math.round(alpha * (1f - interpolator.getInterpolation(t)));
            out[i] = (a << 24) | (color & 0x00FFFFFF);
        }
    }
}
