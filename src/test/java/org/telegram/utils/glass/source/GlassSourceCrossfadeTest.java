/*
 * Checks GlassSourceCrossfade, which mixes two glass sources by a progress value, under
 * Robolectric's native graphics mode so that drawing reaches real pixels. One test draws a
 * black-to-white crossfade at half progress into a bitmap and reads back mid grey. The other puts
 * a drawable made by BlurredBackgroundDrawableViewFactory over the crossfade and counts reads of
 * its colour provider, showing that a repeated setProgress with an unchanged value causes no
 * further read.
 */
package org.telegram.utils.glass.source;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlassSourceCrossfadeTest {

    @Test
    public void halfProgressDrawsBothSources() {
        GlassSourceColor from = new GlassSourceColor();
        from.setColor(0xFF000000);
        GlassSourceColor to = new GlassSourceColor();
        to.setColor(0xFFFFFFFF);
        GlassSourceCrossfade crossfade = new GlassSourceCrossfade(from, to);
        crossfade.setProgress(.5f);

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        crossfade.draw(new Canvas(bitmap), 0, 0, 4, 4);
        // Black at 0 and white at 255 mixed half and half gives red 127 or 128; the delta of 2
        // absorbs rounding in the blend.
        assertEquals(127, Color.red(bitmap.getPixel(1, 1)), 2);
    }

    @Test
    public void progressChangeRecolorsDrawablesMadeByFactory() {
        GlassSourceCrossfade crossfade = new GlassSourceCrossfade(new GlassSourceColor(), new GlassSourceColor());
        // A one-element array lets the anonymous provider below increment a counter captured from
        // this method.
        int[] reads = new int[1];
        BlurredBackgroundDrawable drawable = new BlurredBackgroundDrawableViewFactory(crossfade).create(null);
        drawable.setColorProvider(new BlurredBackgroundColorProvider() {
            @Override public int getShadowColor() { return 0; }
            @Override public int getBackgroundColor() { reads[0]++; return crossfade.getProgress() > .5f ? 0xFF00FF00 : 0; }
            @Override public int getStrokeColorTop() { return 0; }
            @Override public int getStrokeColorBottom() { return 0; }
        });
        // Reads made while the provider was being attached are set aside; only reads caused by
        // setProgress are counted.
        int before = reads[0];
        crossfade.setProgress(1f);
        // Progress is already 1 here, so this call must not read the background colour again.
        crossfade.setProgress(1f);
        // only the actual change reaches the drawable
        assertEquals(before + 1, reads[0]);
    }
}
