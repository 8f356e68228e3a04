package org.webrtc;

/** The native dav1d (AV1) video decoder. */
public class Dav1dDecoder {
    interface Natives {
        long createDecoder();
    }
}
