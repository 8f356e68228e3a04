/*
 * Draws the header glass of ProfileButtonsGlass into a bitmap and samples its centre. With the
 * button colour set to red and no photo progress, the fill is red. After setPhotoProgress(1f), the
 * same pixel must be black at about half alpha.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.glass.GlassEngine;

/** The profile header buttons' glass: the button colour, giving way to the photo behind it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileButtonsGlassTest {

    /**
     * Bounds cover the whole 200×100 bitmap, so the sample at (100, 50) lies at the centre of the
     * body.
     */
    private static int center(BlurredBackgroundDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 200, 100);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(100, 50);
    }

    @Test
    public void buttonColourFadesToAHalfBlackDimOverThePhoto() {
        GlassEngine engine = new GlassEngine();
        ProfileButtonsGlass glass = new ProfileButtonsGlass(engine, new BaseFragmentSimpleGlass(engine, () -> Color.WHITE));
        glass.setButtonColor(Color.RED, true);
        BlurredBackgroundDrawable drawable = glass.headerFactory.create(new android.view.View(RuntimeEnvironment.getApplication()));
        drawable.setColorProvider(ProfileButtonsGlass.NO_COLORS);

        int fill = center(drawable);
        // A tolerance of 2 leaves room for rounding in native blending.
        assertEquals(255, Color.red(fill), 2);
        assertEquals(0, Color.green(fill), 2);

        glass.setPhotoProgress(1f);
        int dim = center(drawable);
        assertEquals(0, Color.red(dim), 2);
        // 127 is half of 255 rounded down, with a tolerance of 3.
        assertEquals(127, Color.alpha(dim), 3);
    }
}
