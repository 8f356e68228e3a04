package org.telegram.messenger.utils;

/**
 * Helpers for the eight-value corner radii arrays that Path.addRoundRect takes.
 */
public final class RadiiUtils {

    private RadiiUtils() {}

    /** True when every value equals the first one. */
    public static boolean radiiAreSame(float[] radii) {
        for (int i = 1; i < radii.length; i++) {
            if (radii[i] != radii[0]) {
                return false;
            }
        }
        return true;
    }
}
