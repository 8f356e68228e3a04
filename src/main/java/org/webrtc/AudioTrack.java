package org.webrtc;

/** An audio track of a call; its volume is set in the native track. */
public class AudioTrack {
    private final long nativeTrack;

    public AudioTrack(long nativeTrack) {
        this.nativeTrack = nativeTrack;
    }

    /** Sets the track's playout volume, from 0 (silent) to 10; 1 plays it as received. */
    public void setVolume(double volume) {
        AudioTrackJni.get().setVolume(nativeTrack, volume);
    }

    interface Natives {
        void setVolume(long callerAddress, double volume);
    }
}
