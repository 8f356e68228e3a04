package org.telegram.messenger.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;

import androidx.annotation.RequiresApi;

/**
 * Shared render effects for render nodes (API 31+).
 */
public final class RenderNodeEffects {

    private RenderNodeEffects() {}

    private static RenderEffect saturationX3;

    /** Triples the saturation of what the node draws, as glass does to the content behind it. */
    @RequiresApi(31)
    public static RenderEffect getSaturationX3RenderEffect() {
        if (saturationX3 == null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(3f);
            saturationX3 = RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(matrix));
        }
        return saturationX3;
    }
}
