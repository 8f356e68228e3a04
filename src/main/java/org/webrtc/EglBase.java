package org.webrtc;

/** An EGL context that video renderers share. */
public interface EglBase {
    /** The context itself, handed to renderers that share it. */
    interface Context {
        android.opengl.EGLContext getRawContext();
    }

    Context getEglBaseContext();
}
