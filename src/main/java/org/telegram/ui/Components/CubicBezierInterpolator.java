package org.telegram.ui.Components;

import android.view.animation.Interpolator;

/**
 * A timing curve given by the two inner control points of a cubic Bezier from (0, 0) to (1, 1),
 * as in CSS: x is the time, y the progress.
 */
public class CubicBezierInterpolator implements Interpolator {

    public static final CubicBezierInterpolator DEFAULT = new CubicBezierInterpolator(0.25, 0.1, 0.25, 1);
    public static final CubicBezierInterpolator EASE_OUT = new CubicBezierInterpolator(0, 0, .58, 1);
    public static final CubicBezierInterpolator EASE_OUT_QUINT = new CubicBezierInterpolator(.23, 1, .32, 1);
    public static final CubicBezierInterpolator EASE_BOTH = new CubicBezierInterpolator(.42, 0, .58, 1);
    public static final CubicBezierInterpolator EASE_OUT_BACK = new CubicBezierInterpolator(.34, 1.56, .64, 1);

    // Polynomial coefficients: x(t) = ((ax t + bx) t + cx) t, and the same for y.
    private final float ax, bx, cx, ay, by, cy;

    public CubicBezierInterpolator(float startX, float startY, float endX, float endY) {
        cx = 3 * startX;
        bx = 3 * (endX - startX) - cx;
        ax = 1 - cx - bx;
        cy = 3 * startY;
        by = 3 * (endY - startY) - cy;
        ay = 1 - cy - by;
    }

    public CubicBezierInterpolator(double startX, double startY, double endX, double endY) {
        this((float) startX, (float) startY, (float) endX, (float) endY);
    }

    @Override
    public float getInterpolation(float time) {
        float t = solveT(time);
        return ((ay * t + by) * t + cy) * t;
    }

    /** Finds t with x(t) = x: Newton's method, then bisection where the slope is too flat. */
    private float solveT(float x) {
        float t = x;
        for (int i = 0; i < 8; i++) {
            float err = ((ax * t + bx) * t + cx) * t - x;
            if (Math.abs(err) < 1e-5f) {
                return t;
            }
            float slope = (3 * ax * t + 2 * bx) * t + cx;
            if (Math.abs(slope) < 1e-6f) {
                break;
            }
            t -= err / slope;
        }
        float lo = 0, hi = 1;
        t = Math.max(0, Math.min(1, x));
        for (int i = 0; i < 40; i++) {
            float v = ((ax * t + bx) * t + cx) * t;
            if (Math.abs(v - x) < 1e-5f) {
                break;
            }
            if (v < x) {
                lo = t;
            } else {
                hi = t;
            }
            t = (lo + hi) / 2;
        }
        return t;
    }
}
