package org.webrtc;

/** What video renderers have in common: how a frame is fitted, and the events they report. */
public class RendererCommon {
    /** Events a renderer reports from its render thread. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /** Fit keeps the whole frame inside the view; fill covers the view and crops the frame. */
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL
    }
}
