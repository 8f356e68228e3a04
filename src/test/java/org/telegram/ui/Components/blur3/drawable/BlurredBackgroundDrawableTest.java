/*
 * Draws BlurredBackgroundDrawable over a GlassSourceColor into a 240×140 bitmap and reads back
 * pixels. The tests cover the body tint over the source colour, the shadow below the body and its
 * alpha control, the top rim stroke, and the outline path with a top arrow. The colors helpers
 * build a colour provider from fixed values, with the bottom stroke colour always zero.
 */
package org.telegram.ui.Components.blur3.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Region;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.source.GlassSourceColor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurredBackgroundDrawableTest {

    /**
     * Shorthand with no top stroke colour.
     */
    private static BlurredBackgroundColorProvider colors(int background, int shadow) {
        return colors(background, shadow, 0);
    }

    private static BlurredBackgroundColorProvider colors(int background, int shadow, int strokeTop) {
        return new BlurredBackgroundColorProvider() {
            @Override public int getShadowColor() { return shadow; }
            @Override public int getBackgroundColor() { return background; }
            @Override public int getStrokeColorTop() { return strokeTop; }
            @Override public int getStrokeColorBottom() { return 0; }
        };
    }

    /**
     * The bitmap is larger than the 200×100 body placed at (20, 20), so a shadow drawn below the
     * body at y 124 still fits.
     */
    private static Bitmap render(BlurredBackgroundDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(240, 140, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void colorSourceFillsRoundedBodyWithTintOverSource() {
        GlassSourceColor source = new GlassSourceColor();
        source.setColor(0xFF000000);
        BlurredBackgroundDrawable drawable = new BlurredBackgroundDrawableViewFactory(source).create(null);
        drawable.setColorProvider(colors(0x80FFFFFF, 0));
        drawable.setBounds(20, 20, 220, 120);
        drawable.setRadius(20);

        Bitmap bitmap = render(drawable);
        // Half-transparent white composited over opaque black gives a red channel near the middle
        // of its range; the centre sample must match it within 2.
        int expected = ColorUtils.compositeColors(0x80FFFFFF, 0xFF000000);
        int center = bitmap.getPixel(120, 70);
        assertEquals(Color.red(expected), Color.red(center), 2);
        assertEquals(255, Color.alpha(center));
        // the rounded corner leaves the bounds' corner pixel empty
        assertEquals(0, Color.alpha(bitmap.getPixel(21, 21)));
    }

    @Test
    public void shadowAlphaReachesFlatColorPath() {
        GlassSourceColor source = new GlassSourceColor();
        source.setColor(0xFFFFFFFF);
        BlurredBackgroundDrawable drawable = new BlurredBackgroundDrawable(source);
        drawable.setColorProvider(colors(0xFFFFFFFF, 0xFF000000));
        drawable.setShadowParams(8, 0, 4);
        drawable.setBounds(20, 20, 220, 120);
        drawable.setRadius(20);

        // y 124 is 4 px below the body's bottom edge at 120, so it reads only shadow. With shadow
        // alpha at 0 the same pixel must be fully transparent.
        int shadowed = Color.alpha(render(drawable).getPixel(120, 124));
        drawable.setShadowAlpha(0f);
        int unshadowed = Color.alpha(render(drawable).getPixel(120, 124));
        assertTrue(shadowed > 0);
        assertEquals(0, unshadowed);
    }

    @Test
    public void rimLightsTheTopEdgeOnly() {
        BlurredBackgroundDrawable drawable = new BlurredBackgroundDrawable(new GlassSourceColor());
        drawable.setColorProvider(colors(0xFF000000, 0, 0xFFFFFFFF));
        drawable.setStrokeWidth(3, 0);
        drawable.setBounds(20, 20, 220, 120);
        drawable.setRadius(20);

        Bitmap bitmap = render(drawable);
        // y 21 lies inside the 3 px band at the body's top edge, so it is lit by the white top
        // stroke. The mid-body y 70 and the bottom-edge y 118 must stay black.
        assertTrue(Color.red(bitmap.getPixel(120, 21)) > 128);
        assertEquals(0, Color.red(bitmap.getPixel(120, 70)));
        assertEquals(0, Color.red(bitmap.getPixel(120, 118)));
    }

    @Test
    public void topArrowRisesFromBodyTop() {
        BlurredBackgroundDrawable drawable = new BlurredBackgroundDrawable(new GlassSourceColor());
        drawable.setBounds(0, 0, 200, 100);
        drawable.setRadius(20);
        drawable.setArrow(BlurredBackgroundDrawable.ARROW_TOP, 100, 10, 4, 6);

        Region shape = new Region();
        // Region.setPath turns the outline into a pixel region clipped to the bounds, so contains
        // can test single points.
        shape.setPath(drawable.getPath(), new Region(0, 0, 200, 100));
        // the body starts 10px down; only the arrow reaches above it, centred on x = 100
        assertTrue(shape.contains(100, 3));
        // x 30 at y 3 is above the body and away from the arrow, so it is outside; at y 12 the
        // same x is inside the body.
        assertFalse(shape.contains(30, 3));
        assertTrue(shape.contains(30, 12));
    }
}
