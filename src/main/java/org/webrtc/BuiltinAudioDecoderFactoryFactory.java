package org.webrtc;

/** Makes the native factory of the built-in audio decoders. */
public class BuiltinAudioDecoderFactoryFactory {
    public static long createNativeAudioDecoderFactory() {
        return BuiltinAudioDecoderFactoryFactoryJni.get().createBuiltinAudioDecoderFactory();
    }

    interface Natives {
        long createBuiltinAudioDecoderFactory();
    }
}
