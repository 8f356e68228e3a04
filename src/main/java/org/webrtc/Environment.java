package org.webrtc;

/** The native WebRTC environment (field trials and clock) the codecs are created in. */
public class Environment {
    interface Natives {
        long create(String fieldTrials);

        long currentTimeNanos(long environmentPointer);

        void free(long environmentPointer);
    }
}
