/*
 * Checks MosaicLayout.layout's row counts and overall aspect for two 16:9 items, and the aspect it
 * returns for one unknown item and for no items at all.
 */
package org.telegram.utils.pip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MosaicLayoutTest {

    @Test
    public void twoWideVideosAreStackedInRows() {
        MosaicLayout.Result result = MosaicLayout.layout(new float[]{16 / 9f, 16 / 9f}, 0.45f, 2.35f, null, 0f);
        assertArrayEquals(new int[]{1, 1}, result.counts);
        // Two 16:9 rows stacked give width 16 over height 9 + 9 = 18, and 16 / 18 ≈ 0.889.
        assertEquals(0.889f, result.aspect, 0.001f);
    }

    @Test
    public void unknownAndMissingItemsKeepASensibleAspect() {
        assertEquals(1f, MosaicLayout.layout(new float[]{MosaicLayout.UNKNOWN}, 0.45f, 2.35f, null, 0f).aspect, 0.001f);
        // With no items the last argument, 1.5, comes back as the aspect.
        assertEquals(1.5f, MosaicLayout.layout(new float[0], 0.45f, 2.35f, null, 1.5f).aspect, 0.001f);
    }
}
