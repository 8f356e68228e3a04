/*
 * Supplies BuiltinAudioEncoderFactoryFactory's native entry point: get() prefers a test instance
 * kept in the static holder and otherwise builds a forwarder whose only method returns GEN_JNI's
 * long unchanged.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class BuiltinAudioEncoderFactoryFactoryJni implements BuiltinAudioEncoderFactoryFactory.Natives {
    private static JniTestInstanceHolder sOverride;

    public static BuiltinAudioEncoderFactoryFactory.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        // Both the holder and its value must be non-null; otherwise the real forwarder is used.
        if (holder != null && holder.value != null) {
            BuiltinAudioEncoderFactoryFactory.Natives instance = (BuiltinAudioEncoderFactoryFactory.Natives) holder.value;
            return instance;
        }
        return new BuiltinAudioEncoderFactoryFactoryJni();
    }

    public static void setInstanceForTesting(BuiltinAudioEncoderFactoryFactory.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public long createBuiltinAudioEncoderFactory() {
        return GEN_JNI.org_webrtc_BuiltinAudioEncoderFactoryFactory_createBuiltinAudioEncoderFactory();
    }
}
