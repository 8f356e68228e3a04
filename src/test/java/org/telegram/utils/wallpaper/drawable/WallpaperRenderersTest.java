/*
 * Checks small wallpaper drawing pieces driven by a WallpaperFrame: the plain color renderer, the
 * memoized darkened gradient, the soft-light blend of a solid color, and the inverted mask. Each
 * test uses a tiny bitmap or one color and compares exact channel values.
 */
package org.telegram.utils.wallpaper.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperRenderersTest {

    @Test
    public void plainColorFillsFillRect() {
        WallpaperFrame frame = new WallpaperFrame();
        frame.solidColor = 0xFF336699;
        frame.fillRect.set(0, 0, 10, 5);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // Only fillRect is painted, so (15, 15), outside it, stays transparent.
        PlainRenderers.color().draw(new Canvas(bitmap), frame);
        assertEquals(0xFF336699, bitmap.getPixel(5, 2));
        assertEquals(0, bitmap.getPixel(15, 15));
    }

    @Test
    public void darkenedGradientMatchesSolidDarken() {
        WallpaperFrame frame = new WallpaperFrame();
        Bitmap gradient = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        gradient.setPixel(0, 0, 0xFFC8C8C8);
        gradient.setPixel(1, 0, 0xFF0A1432);
        frame.gradient = gradient;
        frame.darkIntensity = .5f;
        Bitmap darkened = frame.darkenedGradient();
        // At intensity 0.5 each color channel is halved while alpha stays: 0xC8 = 200 becomes 100
        // = 0x64.
        assertEquals(0xFF646464, WallpaperMemos.Darkened.darken(0xFFC8C8C8, .5f));
        // The gradient is darkened per pixel with the same function as a solid color.
        assertEquals(WallpaperMemos.Darkened.darken(0xFFC8C8C8, .5f), darkened.getPixel(0, 0));
        assertEquals(WallpaperMemos.Darkened.darken(0xFF0A1432, .5f), darkened.getPixel(1, 0));
        // unchanged inputs give the memo's same bitmap back
        assertSame(darkened, frame.darkenedGradient());
    }

    @Test
    public void softLightByMidGrayKeepsBaseAndWhiteLightens() {
        WallpaperFrame frame = new WallpaperFrame();
        frame.solidColor = 0xFF406080;
        frame.softLightColor = 0xFF808080;
        // Soft light by mid gray, 0x80, leaves the base channels unchanged to within 1.
        int same = frame.softLightSolid();
        assertEquals(0x40, Color.red(same), 1);
        assertEquals(0x80, Color.blue(same), 1);
        frame.softLightColor = 0xFFFFFFFF;
        // Soft light by white raises the red and blue channels above the base.
        int lighter = frame.softLightSolid();
        assertEquals(true, Color.red(lighter) > 0x40 && Color.blue(lighter) > 0x80);
    }

    @Test
    public void invertedMaskFlipsAlpha() {
        Bitmap mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ALPHA_8);
        // An ALPHA_8 bitmap keeps only alpha, so pixel 0 becomes 255 and pixel 1 stays 0.
        mask.setPixel(0, 0, 0xFF000000);
        Bitmap inverted = new WallpaperMemos.InvertedMask().get(mask);
        // Inversion maps each alpha a to 255 - a.
        assertEquals(0, Color.alpha(inverted.getPixel(0, 0)));
        assertEquals(255, Color.alpha(inverted.getPixel(1, 0)));
    }
}
