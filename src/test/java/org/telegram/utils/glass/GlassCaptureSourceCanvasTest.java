/*
 * Checks that GlassCaptureSourceCanvas, given merged glass positions and a laid-out root view,
 * calls the capture callback once per position when invalidated with downsampling allowed. Each
 * captured rectangle must contain its position and have a left edge and a width that are multiples
 * of 10 pixels.
 */
package org.telegram.utils.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.utils.glass.positions.GlassPositionsArray;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlassCaptureSourceCanvasTest {

    @Test
    public void eachMergedPositionIsCapturedOnTheDownsampleGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = new View(activity);
        root.layout(0, 0, 1080, 2000);

        GlassPositionsArray positions = new GlassPositionsArray();
        positions.addMerged(new RectF(13, 20, 213, 120));
        positions.addMerged(new RectF(200, 100, 300, 150)); // overlaps the first: merged
        positions.addMerged(new RectF(500, 900, 600, 1000));
        // The first two rectangles overlap over x 200 to 213 and y 100 to 120, so they merge into
        // one while the third stays apart, leaving two positions.
        assertEquals(2, positions.size());

        ArrayList<RectF> captured = new ArrayList<>();
        GlassCaptureSourceCanvas canvas = new GlassCaptureSourceCanvas();
        canvas.setAllowDownsample(true);
        canvas.setPositions(positions);
        canvas.setRootView(root);
        // Copies each rectangle so that later changes to the object passed in cannot alter the
        // recorded ones.
        canvas.setCapture((c, position) -> captured.add(new RectF(position)));
        canvas.invalidate();

        assertEquals(2, captured.size());
        for (int i = 0; i < 2; i++) {
            RectF rect = captured.get(i);
            // padded around the glass, and on the 10px grid of the frosted downsample
            assertTrue(rect.contains(positions.get(i)));
            // The first position starts at x 13, so its capture must start at a multiple of 10 no
            // greater than 13, such as 10 or 0.
            assertEquals(0f, rect.left % 10, 0f);
            assertEquals(0f, rect.width() % 10, 0f);
        }
    }
}
