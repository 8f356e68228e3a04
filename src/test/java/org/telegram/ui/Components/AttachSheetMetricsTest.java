/*
 * Checks the change detection in AttachSheetMetrics. A frame is begin, any number of put values,
 * then commit with the current and next objects. commit returns true only when something differs
 * from the previous frame, and generation moves with each such change.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttachSheetMetricsTest {

    /**
     * One frame: begin, the extra floats in order, then commit; returns commit's change flag.
     */
    private static boolean frame(AttachSheetMetrics m, Object current, Object next, float... extra) {
        m.begin();
        for (float value : extra) m.put(value);
        return m.commit(current, next);
    }

    @Test
    public void generationMovesOnlyWhenTheFrameChanges() {
        AttachSheetMetrics m = new AttachSheetMetrics();
        Object page = new Object();
        assertTrue(frame(m, page, null));
        assertFalse(frame(m, page, null));
        m.sheetTop = 12.5f;
        assertTrue(frame(m, page, null));
        assertFalse(frame(m, page, null));
        // A different page object counts as a change even though every field is equal.
        assertTrue(frame(m, new Object(), null));
        m.topPanel.set(0, 0, 10, 10);
        assertTrue(frame(m, null, null));
        // Four changed frames: the first, the sheetTop change, the new page and the topPanel
        // change.
        assertEquals(4, m.generation);
    }

    @Test
    public void comparesColourExactlyAndGrowsForExtraValues() {
        AttachSheetMetrics m = new AttachSheetMetrics();
        m.backgroundColor = 0xFF123456;
        frame(m, null, null);
        // A low-bit change that a float of the whole colour would lose.
        m.backgroundColor = 0xFF123457;
        assertTrue(frame(m, null, null));
        float[] many = new float[20];
        // Twenty extras where the last frame had none count as a change.
        assertTrue(frame(m, null, null, many));
        assertFalse(frame(m, null, null, many));
        // -0f == 0f in Java, yet the change is seen, so extra values are compared by their bits
        // rather than by ==.
        many[19] = -0f;
        assertTrue(frame(m, null, null, many));
        // lerp at 0.5 gives 10 + (20 − 10) × 0.5 = 15.
        assertEquals(15f, AttachSheetMetrics.lerp(10, 20, 0.5f), 0f);
    }
}
