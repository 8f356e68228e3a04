package org.webrtc;

/** The native libvpx VP8 video decoder. */
public class LibvpxVp8Decoder {
    interface Natives {
        long createDecoder(long webrtcEnvRef);
    }
}
