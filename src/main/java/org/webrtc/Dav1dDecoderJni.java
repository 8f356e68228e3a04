/*
 * Supplies Dav1dDecoder's native call: get() returns an installed test instance or a new forwarder
 * whose createDecoder takes no arguments and returns GEN_JNI's long unchanged.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class Dav1dDecoderJni implements Dav1dDecoder.Natives {
    private static JniTestInstanceHolder sOverride;

    public static Dav1dDecoder.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        if (holder != null && holder.value != null) {
            Dav1dDecoder.Natives instance = (Dav1dDecoder.Natives) holder.value;
            return instance;
        }
        return new Dav1dDecoderJni();
    }

    public static void setInstanceForTesting(Dav1dDecoder.Natives instance) {
        if (sOverride == null) {
            // Made once on first use; later calls replace only the stored value.
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public long createDecoder() {
        return GEN_JNI.org_webrtc_Dav1dDecoder_createDecoder();
    }
}
