/*
 * Supplies LibvpxVp8Decoder's native call: get() returns an installed test instance or a new
 * forwarder, whose createDecoder passes the long webrtcEnvRef to GEN_JNI and returns its long
 * unchanged.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class LibvpxVp8DecoderJni implements LibvpxVp8Decoder.Natives {
    private static JniTestInstanceHolder sOverride;

    public static LibvpxVp8Decoder.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        // An existing holder with a null value counts as no override, so the forwarder is used.
        if (holder != null && holder.value != null) {
            LibvpxVp8Decoder.Natives instance = (LibvpxVp8Decoder.Natives) holder.value;
            return instance;
        }
        return new LibvpxVp8DecoderJni();
    }

    public static void setInstanceForTesting(LibvpxVp8Decoder.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public long createDecoder(long webrtcEnvRef) {
        return GEN_JNI.org_webrtc_LibvpxVp8Decoder_createDecoder(webrtcEnvRef);
    }
}
