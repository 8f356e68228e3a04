package org.webrtc;

/** Makes the native factory of the built-in audio encoders. */
public class BuiltinAudioEncoderFactoryFactory {
    public static long createNativeAudioEncoderFactory() {
        return BuiltinAudioEncoderFactoryFactoryJni.get().createBuiltinAudioEncoderFactory();
    }

    interface Natives {
        long createBuiltinAudioEncoderFactory();
    }
}
