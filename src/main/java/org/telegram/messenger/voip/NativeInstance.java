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

    /**
     * Starts the group call's engine with the user's audio source; a weights path hands it the
     * DRED loss-recovery model (null: none), with the loss it assumes and whether it decodes DRED.
     */
    public static native void startGroupCall(int selfSource, String dredWeightsPath, int dredLossPercent, boolean dredReceive);

    public static native void stopGroupCall();

    /** The audio sources of the other participants, whose audio the engine receives. */
    public static native void setRemoteSources(int[] sources);

    public static native void setMuteMicrophone(boolean muted);

    /** Levels of the audio received since the last call: pairs of [source, level x 1000]. */
    public static native int[] readAudioLevels();

    /** Starts handing the frames of a remote video (its endpoint) to the sink. */
    public static native void addIncomingVideoOutput(String endpoint, org.webrtc.VideoSink sink);

    public static native void removeIncomingVideoOutput(String endpoint);
}
