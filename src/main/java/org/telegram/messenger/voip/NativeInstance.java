package org.telegram.messenger.voip;

/**
 * The call engine's JNI entry points (tgcalls).
 */
public class NativeInstance {

    /** Starts or stops copying the incoming call audio for readIncomingAudio. */
    public static native void setIncomingAudioCapture(boolean enabled);

    /**
     * The incoming audio captured since the last call, or null: records of
     * [int32 ssrc LE][int32 sampleCount LE][PCM16 LE x sampleCount] at 16 kHz.
     */
    public static native byte[] readIncomingAudio();
}
