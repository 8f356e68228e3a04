/*
 * Checks the argument rules of GlassFadeRangeParams: the FILL constant holds height -1, a positive
 * height is kept as given, and a zero or negative height or a negative value in either of the last
 * two constructor arguments is refused with IllegalArgumentException.
 */
package org.telegram.utils.glass.fade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class GlassFadeRangeParamsTest {

    @Test
    public void acceptsPositiveOrFillHeightsAndNonNegativeMargins() {
        assertEquals(-1, GlassFadeRangeParams.FILL.height);
        assertEquals(24, new GlassFadeRangeParams(24, GlassFadeRangeParams.Gravity.END, 0, 8).height);
        assertThrows(IllegalArgumentException.class, () -> new GlassFadeRangeParams(0, GlassFadeRangeParams.Gravity.START, 0, 0));
        // -2 is refused even though FILL itself holds -1.
        assertThrows(IllegalArgumentException.class, () -> new GlassFadeRangeParams(-2, GlassFadeRangeParams.Gravity.START, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new GlassFadeRangeParams(10, GlassFadeRangeParams.Gravity.START, -1, 0));
        assertThrows(IllegalArgumentException.class, () -> new GlassFadeRangeParams(10, GlassFadeRangeParams.Gravity.START, 0, -1));
    }
}
