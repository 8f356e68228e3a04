/*
 * Holds the card face's size in model units, where the half width is 1, and scales its 0.15 corner
 * radius to pixel widths and heights to build the rounded face outline.
 */
package org.telegram.ui.Wallet;

import android.graphics.Path;

final class WalletCardGeometry {

    // Card face in normalized model units: 1.0 = half width.
    static final float HALF_WIDTH = 1f;
    static final float TOP = 0.618561f;
    static final float BOTTOM = -0.593561f;
    static final float HALF_THICKNESS = 0.0125f;
    private static final float CORNER_RADIUS = 0.15f;

    /**
     * For example, a width of 400 gives 0.15 × 400 / 2 = 30.
     */
    static float radiusX(float width) {
        return CORNER_RADIUS * width / (2f * HALF_WIDTH);
    }

    static float radiusY(float height) {
        return CORNER_RADIUS * height / (TOP - BOTTOM);
    }

    static void setFacePath(Path path, float width, float height) {
        // Rewinds first, so repeated calls replace the outline instead of adding to it.
        path.rewind();
        path.addRoundRect(0, 0, width, height, radiusX(width), radiusY(height), Path.Direction.CW);
    }
}
