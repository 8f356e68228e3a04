/*
 * Renders the rim painter into a blank 240x140 bitmap around a rectangle inset by 20 px, then
 * checks that ink lands on its top edge while its centre stays fully transparent.
 */
package org.telegram.ui.QrShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The glass rim the QR screen's controls wear: drawn along the edge, nothing inside. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrGlassTest {

    @Test
    public void rimPainterDrawsTheEdgeAndLeavesTheMiddleClear() {
        Bitmap bitmap = Bitmap.createBitmap(240, 140, Bitmap.Config.ARGB_8888);
        new RimPainter().draw(new Canvas(bitmap), new RectF(20, 20, 220, 120), 30, QrGlass.RIM_BIG, 1f);
        int edge = 0;
        // Column 120 is the rectangle's horizontal middle; rows 18 to 24 bracket its top edge at
        // y=20, and the strongest alpha over them is kept.
        for (int y = 18; y <= 24; y++) edge = Math.max(edge, Color.alpha(bitmap.getPixel(120, y)));
        assertTrue(edge > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(120, 70)));
    }
}
