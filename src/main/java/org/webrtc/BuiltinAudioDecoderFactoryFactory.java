package org.webrtc;

/** Makes the native factory of the built-in audio decoders. */
public class BuiltinAudioDecoderFactoryFactory {
    interface Natives {
        long createBuiltinAudioDecoderFactory();
    }
}
