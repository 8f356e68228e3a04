/*
 * Supplies BuiltinAudioDecoderFactoryFactory's native entry point: either a test instance placed
 * through setInstanceForTesting, or a forwarder that calls GEN_JNI with no arguments and returns
 * its long.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class BuiltinAudioDecoderFactoryFactoryJni implements BuiltinAudioDecoderFactoryFactory.Natives {
    private static JniTestInstanceHolder sOverride;

    public static BuiltinAudioDecoderFactoryFactory.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        if (holder != null && holder.value != null) {
            BuiltinAudioDecoderFactoryFactory.Natives instance = (BuiltinAudioDecoderFactoryFactory.Natives) holder.value;
            return instance;
        }
        // No instance is kept; each call without an override builds a new forwarder, which holds
        // no fields.
        return new BuiltinAudioDecoderFactoryFactoryJni();
    }

    public static void setInstanceForTesting(BuiltinAudioDecoderFactoryFactory.Natives instance) {
        if (sOverride == null) {
            // The holder is created on the first call only; later calls just overwrite its value.
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public long createBuiltinAudioDecoderFactory() {
        return GEN_JNI.org_webrtc_BuiltinAudioDecoderFactoryFactory_createBuiltinAudioDecoderFactory();
    }
}
