package org.webrtc;

/** Makes the native factory of the built-in audio encoders. */
public class BuiltinAudioEncoderFactoryFactory {
    interface Natives {
        long createBuiltinAudioEncoderFactory();
    }
}
