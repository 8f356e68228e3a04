/*
 * Supplies LibaomAv1Encoder's native call: get() returns an installed test instance or a new
 * forwarder, whose create passes the long webrtcEnvRef to GEN_JNI and returns the resulting long
 * unchanged.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class LibaomAv1EncoderJni implements LibaomAv1Encoder.Natives {
    private static JniTestInstanceHolder sOverride;

    public static LibaomAv1Encoder.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        if (holder != null && holder.value != null) {
            LibaomAv1Encoder.Natives instance = (LibaomAv1Encoder.Natives) holder.value;
            return instance;
        }
        return new LibaomAv1EncoderJni();
    }

    /**
     * Installs a replacement that get() returns until a null value is set.
     */
    public static void setInstanceForTesting(LibaomAv1Encoder.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public long create(long webrtcEnvRef) {
        return GEN_JNI.org_webrtc_LibaomAv1Encoder_create(webrtcEnvRef);
    }
}
