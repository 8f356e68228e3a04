package org.webrtc;

/** EGL 1.0 context support; the native side reads the context current on the calling thread. */
public class EglBase10Impl {
    interface Natives {
        long getCurrentNativeEGLContext();
    }
}
