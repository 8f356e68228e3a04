/*
 * Plain JUnit checks, run without Robolectric, on how WidgetGestureArbiter packs its decisions
 * into one int. A fresh arbiter must answer NONE and hold no deadline before its first down event.
 * WidgetSandboxNative must report a missing engine library through available() rather than by
 * throwing.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WidgetGestureArbiterTest {

    @Test
    public void decisionsUnpackIntoOwnerGestureCancelActionAndEdge() {
        // The decision packs the owner into the bits below bit 2, the gesture from bit 2, cancel
        // at bit 5, the action from bit 6 and edge at bit 11. The unpacking helpers must read
        // these same positions.
        int decision = WidgetGestureArbiter.OWNER_BUBBLE
                | WidgetGestureArbiter.DRAG_X << 2
                | 1 << 5
                | WidgetGestureArbiter.ACTION_SWIPE << 6
                | 1 << 11;
        assertEquals(WidgetGestureArbiter.OWNER_BUBBLE, WidgetGestureArbiter.owner(decision));
        assertEquals(WidgetGestureArbiter.DRAG_X, WidgetGestureArbiter.gesture(decision));
        assertTrue(WidgetGestureArbiter.cancel(decision));
        assertEquals(WidgetGestureArbiter.ACTION_SWIPE, WidgetGestureArbiter.action(decision));
        assertTrue(WidgetGestureArbiter.edge(decision));
        int plain = WidgetGestureArbiter.OWNER_WIDGET | WidgetGestureArbiter.MENU_CLICK << 2;
        assertEquals(WidgetGestureArbiter.MENU_CLICK, WidgetGestureArbiter.gesture(plain));
        assertFalse(WidgetGestureArbiter.cancel(plain));
        // The action bits of plain are all zero, so this passes only while ACTION_NONE is encoded
        // as zero.
        assertEquals(WidgetGestureArbiter.ACTION_NONE, WidgetGestureArbiter.action(plain));
        assertFalse(WidgetGestureArbiter.edge(plain));
    }

    @Test
    public void beforeTheFirstDownNothingReachesNativeCode() {
        WidgetGestureArbiter arbiter = new WidgetGestureArbiter();
        assertEquals(WidgetGestureArbiter.NONE, arbiter.move(0, 1, 1));
        assertEquals(WidgetGestureArbiter.NONE, arbiter.up(0, 1, 1));
        assertEquals(WidgetGestureArbiter.NONE, arbiter.tick(0));
        // -1 means no hold is pending; the third argument is the float comparison tolerance.
        assertEquals(-1, arbiter.holdDeadline(), 0);
        // cancel and release on an arbiter that never saw a down must simply return, not throw.
        arbiter.cancel();
        arbiter.release();
    }

    @Test
    public void engineLibraryAbsenceIsReportedNotThrown() {
        // No engine library on this machine: the class still loads and says so.
        assertFalse(WidgetSandboxNative.available());
    }
}
