/*
 * Holds one lazily built instance whose star drawable is a ten-point path in a 24x24 box, with
 * points alternating between radius 12 and radius 5 around the centre (12, 12).
 */
package org.telegram.ui.Components.Premium;

import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

/**
 * Premium's shared drawables.
 */
public class PremiumGradient {

    private static PremiumGradient instance;

    /** The Premium star shown next to menu items. */
    public final ShapeDrawable premiumStarMenuDrawable;

    public static PremiumGradient getInstance() {
        // The first call builds the instance and every later call returns that same object, so all
        // callers share one ShapeDrawable.
        if (instance == null) instance = new PremiumGradient();
        return instance;
    }

    private PremiumGradient() {
        Path star = new Path();
        for (int i = 0; i < 10; i++) {
            // The angle steps by 36 degrees from straight up. Example: i = 0 gives (12, 0), the
            // top tip; i = 1 gives about (14.9, 8.0), an inner corner.
            double a = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? 12 : 5;
            float x = 12 + (float) Math.cos(a) * r, y = 12 + (float) Math.sin(a) * r;
            if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
        }
        star.close();
        premiumStarMenuDrawable = new ShapeDrawable(new PathShape(star, 24, 24));
        premiumStarMenuDrawable.getPaint().setColor(0xFF9A6BFF);
        premiumStarMenuDrawable.setIntrinsicWidth(24);
        premiumStarMenuDrawable.setIntrinsicHeight(24);
    }
}
