/*
 * Supplies EglBase10Impl's native call: get() hands out an installed test instance or a new
 * forwarder whose getCurrentNativeEGLContext returns GEN_JNI's long unchanged.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class EglBase10ImplJni implements EglBase10Impl.Natives {
    private static JniTestInstanceHolder sOverride;

    public static EglBase10Impl.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        // Requires both the holder and its value to be set; otherwise it falls back to the
        // forwarder.
        if (holder != null && holder.value != null) {
            EglBase10Impl.Natives instance = (EglBase10Impl.Natives) holder.value;
            return instance;
        }
        return new EglBase10ImplJni();
    }

    public static void setInstanceForTesting(EglBase10Impl.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public long getCurrentNativeEGLContext() {
        return GEN_JNI.org_webrtc_EglBase10Impl_getCurrentNativeEGLContext();
    }
}
