package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NestedScrollCouplingTest {

    /** Outer list whose viewport top moves up as it scrolls, and an inner list with a bounded range. */
    private static final class Host implements NestedScrollCoupling.Host {
        float viewportTop = 200;
        float sharedStartTop = 180;
        float outerStopTop = 80;
        float innerOffset;
        float innerMax = 1000;
        int virtual;
        int outerScrolled;

        @Override
        public int scrollOuter(int dy) {
            outerScrolled += dy;
            viewportTop -= dy;
            return dy;
        }

        @Override
        public int scrollInner(int dy) {
            float next = Math.max(0, Math.min(innerMax, innerOffset + dy));
            int used = Math.round(next - innerOffset);
            innerOffset = next;
            return used;
        }

        @Override public float viewportTop() { return viewportTop; }
        @Override public float sharedStartTop() { return sharedStartTop; }
        @Override public float outerStopTop() { return outerStopTop; }
        @Override public float innerOffset() { return innerOffset; }
        @Override public int virtualOffset() { return virtual; }
        @Override public void virtualOffset(int offset) { virtual = offset; }
    }

    @Test
    public void innerDragFirstMovesTheOuterUpToTheSharedStart() {
        Host host = new Host();
        NestedScrollCoupling coupling = new NestedScrollCoupling(host);
        assertEquals(20, coupling.preScroll(false, 30));
        assertEquals(20, host.outerScrolled);
        assertEquals(0, coupling.preScroll(false, 30));
        assertEquals(0, coupling.preScroll(true, 0));
    }

    @Test
    public void collapseTheInnerCannotFollowIsBankedAndRepaid() {
        Host host = new Host();
        host.viewportTop = 180;
        host.innerMax = 30;
        NestedScrollCoupling coupling = new NestedScrollCoupling(host);
        // The outer collapses the shared region by 50 px; the inner can only follow 30.
        host.scrollOuter(50);
        coupling.postScroll(true, 50, 0);
        assertEquals(30, host.innerOffset, 0);
        assertEquals(20, host.virtual);
        // An upward inner scroll pays the bank back first and moves the outer back by it.
        assertEquals(-20, coupling.preScroll(false, -25));
        assertEquals(0, host.virtual);
        assertEquals(150, host.viewportTop, 0);
    }

    @Test
    public void innerLeftoverScrollsTheOuterToItsStop() {
        Host host = new Host();
        host.viewportTop = 100;
        NestedScrollCoupling coupling = new NestedScrollCoupling(host);
        assertEquals(20, coupling.postScroll(false, 0, 50));
        assertEquals(80, host.viewportTop, 0);
        assertEquals(20, host.virtual);
        // At the stop, outer drags go straight to the inner list.
        assertEquals(40, coupling.preScroll(true, 40));
        assertEquals(40, host.innerOffset, 0);
    }
}
