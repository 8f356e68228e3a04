package org.webrtc;

/** The native libvpx VP8 video encoder. */
public class LibvpxVp8Encoder {
    interface Natives {
        long create(long webrtcEnvRef);
    }
}
