package org.webrtc;

/** The native libaom AV1 video encoder. */
public class LibaomAv1Encoder {
    interface Natives {
        long create(long webrtcEnvRef);
    }
}
