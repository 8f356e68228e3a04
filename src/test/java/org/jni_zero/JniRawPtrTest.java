/*
 * Tests the JniRawPtr lifecycle through two static hooks on JniPtrImplBase: a releaser that
 * receives the raw pointer, and a tracker factory whose trackers count destruction. Release is
 * idempotent, use after release throws IllegalStateException, and pointers from createForTesting
 * never reach the releaser.
 */
package org.jni_zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class JniRawPtrTest {
    private final List<Long> released = new ArrayList<>();

    @After
    public void clearHooks() {
        // The hooks are static, so they are cleared after each test to keep this test's lambdas
        // from outliving it.
        JniPtrImplBase.sRawPtrReleaser = null;
        JniPtrImplBase.sTrackerFactory = null;
    }

    @Test
    public void rawPointerIsReleasedOnceThroughReleaser() {
        JniPtrImplBase.sRawPtrReleaser = released::add;
        int[] destroyed = new int[1];
        // The factory ignores pointer and name, and each tracker it returns bumps the counter when
        // called.
        JniPtrImplBase.sTrackerFactory = (ptr, name) -> () -> destroyed[0]++;
        assertNull(JniZeroInternal.createRawPtr(0));

        JniRawPtr<?> ptr = JniZeroInternal.createRawPtr(42);
        assertEquals(42, JniZeroInternal.getNativePtr(ptr));
        ptr.release();
        ptr.release();
        assertEquals(List.of(42L), released);
        assertEquals(1, destroyed[0]);
        assertUseAfterReleaseThrows(ptr);
        // Two separate objects for pointer 7 compare equal, so equality goes by pointer value.
        assertEquals(JniZeroInternal.createRawPtr(7), JniZeroInternal.createRawPtr(7));
    }

    @Test
    public void testPointerNeverReachesReleaser() {
        JniPtrImplBase.sRawPtrReleaser = released::add;
        JniRawPtr<?> ptr = JniRawPtr.createForTesting(42);
        assertEquals(42, JniZeroInternal.getNativePtr(ptr));
        ptr.release();
        assertEquals(List.of(), released);
        assertUseAfterReleaseThrows(ptr);
    }

    private static void assertUseAfterReleaseThrows(JniPtr<?> ptr) {
        try {
            JniZeroInternal.getNativePtr(ptr);
            // fail() throws AssertionError, not IllegalStateException, so it escapes the catch and
            // fails the test.
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
