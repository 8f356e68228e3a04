/*
 * Detects whether any recorded capture input changed between rounds by comparing raw float bits
 * with the previous round. A round is begin(), any number of add calls, then end(). The two arrays
 * swap roles each round, so a steady state allocates nothing.
 */
package org.telegram.utils.glass;

import android.view.View;

import java.util.Arrays;

/**
 * Signature of the state a capture depends on, built from primitive values.
 * {@link #end()} reports whether the values recorded since {@link #begin()} differ bitwise,
 * or in count, from the previous round.
 */
public class GlassCaptureSignature {

    private float[] current = new float[64];

    private float[] previous = new float[64];

    private int count;

    /**
     * -1 matches no real count, so the first end(), and the first end() after reset(), always
     * reports a change.
     */
    private int previousCount = -1;

    public void begin() {
        count = 0;
    }

    public void add(float value) {
        if (count == current.length) {
            current = Arrays.copyOf(current, count * 2);
        }
        current[count++] = value;
    }

    public void add(boolean value) {
        add(value ? 1f : 0f);
    }

    public void add(View v) {
        if (v == null) {
            // A null view records one value instead of seventeen, so switching between null and a
            // view always changes the count.
            add(-1);
            return;
        }
        add(v.getVisibility());
        add(v.getLeft());
        add(v.getTop());
        add(v.getRight());
        add(v.getBottom());
        add(v.getScrollX());
        add(v.getScrollY());
        add(v.getTranslationX());
        add(v.getTranslationY());
        add(v.getScaleX());
        add(v.getScaleY());
        add(v.getRotation());
        add(v.getRotationX());
        add(v.getRotationY());
        add(v.getPivotX());
        add(v.getPivotY());
        add(v.getAlpha());
    }

    public boolean end() {
        boolean changed = count != previousCount;

        if (!changed) {
            for (int i = 0; i < count; i++) {
                // Comparing raw bits means a NaN matches only the same NaN bit pattern, and 0.0
                // and -0.0 count as different.
                if (Float.floatToRawIntBits(current[i]) != Float.floatToRawIntBits(previous[i])) {
                    changed = true;
                    break;
                }
            }
        }

        final float[] oldPrevious = previous;
        previous = current;
        current = oldPrevious.length >= previous.length ? oldPrevious : new float[previous.length];
        previousCount = count;
        return changed;
    }

    public void reset() {
        previousCount = -1;
    }
}
