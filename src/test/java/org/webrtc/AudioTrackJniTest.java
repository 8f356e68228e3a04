/*
 * Checks that AudioTrackJni.get() sends setVolume to the instance set with setInstanceForTesting.
 * Once that is cleared, the call reaches the generated native bridge, which throws
 * UnsatisfiedLinkError because no native library is loaded in this test. The @After clears the
 * override so it cannot leak into other tests.
 */
package org.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class AudioTrackJniTest {
    @After
    public void clearOverride() {
        AudioTrackJni.setInstanceForTesting(null);
    }

    @Test
    public void callGoesToTestInstanceUntilClearedThenToNativeBridge() {
        // A one-element-per-value array lets the lambda record its arguments.
        double[] seen = new double[2];
        AudioTrackJni.setInstanceForTesting((address, volume) -> {
            seen[0] = address;
            seen[1] = volume;
        });
        AudioTrackJni.get().setVolume(7, 0.5);
        assertEquals(7, seen[0], 0);
        assertEquals(0.5, seen[1], 0);

        // Clearing the override sends the next call to the native bridge.
        AudioTrackJni.setInstanceForTesting(null);
        try {
            AudioTrackJni.get().setVolume(7, 0.5);
            fail();
        } catch (UnsatisfiedLinkError e) {
            // No native library here: the bridge reached GEN_JNI's entry point for this call.
            assertTrue(e.getMessage(), e.getMessage().contains("GEN_JNI.org_webrtc_AudioTrack_setVolume"));
        }
    }
}
