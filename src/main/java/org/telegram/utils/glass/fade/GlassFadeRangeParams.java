package org.telegram.utils.glass.fade;

/**
 * Placement of the gradient range along the fade axis.
 */
public final class GlassFadeRangeParams {
    public enum Gravity {START, CENTER, END}

    /**
     * Covers the whole axis with no margins; -1 is the only non-positive height the constructor
     * accepts.
     */
    public static final GlassFadeRangeParams FILL = new GlassFadeRangeParams(-1, Gravity.START, 0, 0);

    /** Range size along the gradient axis, or {@code -1} to fill the whole bounds. */
    public final int height;
    public final Gravity gravity;
    public final int marginStart, marginEnd;

    public GlassFadeRangeParams (int height, Gravity gravity, int marginStart, int marginEnd) {
        // Zero and negative heights other than -1 are rejected.
        if (height != -1 && height <= 0) {
            throw new IllegalArgumentException("height must be positive or -1");
        }
        if (marginStart < 0 || marginEnd < 0) {
            throw new IllegalArgumentException("invalid gradient range");
        }
        this.height = height;
        this.gravity = gravity;
        this.marginStart = marginStart;
        this.marginEnd = marginEnd;
    }
}
