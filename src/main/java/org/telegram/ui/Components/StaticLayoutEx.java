/*
 * Builds a StaticLayout from one flat argument list, passing each argument to its matching Builder
 * setter.
 */
package org.telegram.ui.Components;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Builds a StaticLayout that keeps at most maxLines lines, ellipsizing the last one.
 */
public class StaticLayoutEx {

    public static StaticLayout createStaticLayout(CharSequence source, TextPaint paint, int outerWidth, Layout.Alignment align, float spacingMult, float spacingAdd, boolean includePad, TextUtils.TruncateAt ellipsize, int ellipsisWidth, int maxLines) {
        // Negative widths are clamped to 0 before reaching the Builder. setLineSpacing takes the
        // added spacing first and the multiplier second, the reverse of this method's parameter
        // order.
        return StaticLayout.Builder.obtain(source, 0, source.length(), paint, Math.max(0, outerWidth))
                .setAlignment(align)
                .setLineSpacing(spacingAdd, spacingMult)
                .setIncludePad(includePad)
                .setEllipsize(ellipsize)
                .setEllipsizedWidth(Math.max(0, ellipsisWidth))
                .setMaxLines(maxLines)
                .build();
    }
}
