/*
 * Supplies LibvpxVp8Encoder's native call: get() returns an installed test instance or a new
 * forwarder, whose create passes the long webrtcEnvRef to GEN_JNI and returns its long unchanged.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class LibvpxVp8EncoderJni implements LibvpxVp8Encoder.Natives {
    private static JniTestInstanceHolder sOverride;

    public static LibvpxVp8Encoder.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        if (holder != null && holder.value != null) {
            LibvpxVp8Encoder.Natives instance = (LibvpxVp8Encoder.Natives) holder.value;
            return instance;
        }
        return new LibvpxVp8EncoderJni();
    }

    public static void setInstanceForTesting(LibvpxVp8Encoder.Natives instance) {
        if (sOverride == null) {
            // The holder is made only on the first call; later calls replace just its value.
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public long create(long webrtcEnvRef) {
        return GEN_JNI.org_webrtc_LibvpxVp8Encoder_create(webrtcEnvRef);
    }
}
