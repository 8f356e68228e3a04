package org.webrtc;

/** An audio track of a call; its volume is set in the native track. */
public class AudioTrack {
    interface Natives {
        void setVolume(long callerAddress, double volume);
    }
}
