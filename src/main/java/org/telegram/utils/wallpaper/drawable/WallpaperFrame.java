/*
 * Holds the inputs every renderer reads for one wallpaper draw: the target rectangle, opacity,
 * gradient and mask bitmaps, colors, darkening amount, and the gradient and pattern transforms.
 * Derived bitmaps and colors come through accessor methods, each backed by its own WallpaperMemos
 * object, except darkenedSolid, which calls the static darken directly.
 */
package org.telegram.utils.wallpaper.drawable;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

final class WallpaperFrame {
    final RectF fillRect = new RectF();

    int alpha = 255;
    boolean solid;
    Bitmap gradient, mask;
    int solidColor, softLightColor;
    float darkIntensity;

    final Matrix gradientMatrix = new Matrix();
    final Matrix patternMatrix = new Matrix();
    /**
     * patternScale and the two offsets are read only by the tiled mask drawing; with the defaults,
     * the tile grid starts at 0,0 with the mask at its natural size.
     */
    float patternScale = 1f, patternTx, patternTy;

    private final WallpaperMemos.SoftLight softLight = new WallpaperMemos.SoftLight();
    private final WallpaperMemos.SoftLightSolid softLightSolid = new WallpaperMemos.SoftLightSolid();
    private final WallpaperMemos.Darkened darkened = new WallpaperMemos.Darkened();
    private final WallpaperMemos.InvertedMask invertedMask = new WallpaperMemos.InvertedMask();

    Bitmap softLight() {
        return softLight.get(gradient, softLightColor);
    }

    int softLightSolid() {
        return softLightSolid.get(solidColor, softLightColor);
    }

    Bitmap darkenedGradient() {
        return darkened.get(gradient, darkIntensity);
    }

    int darkenedSolid() {
        return WallpaperMemos.Darkened.darken(solidColor, darkIntensity);
    }

    Bitmap invertedMask() {
        return invertedMask.get(mask);
    }
}
