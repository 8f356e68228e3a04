/*
 * Acts as a video sink that draws each frame into the floating window's texture, sized to the view
 * at that moment. Its renderer shares the camera capturer's EGL context. release clears the target
 * before freeing the renderer, so frames that arrive afterwards are dropped instead of drawn.
 */
package org.telegram.ui.Components.voip;

import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.render.VoIPFrameRenderer;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/** Draws the frames it gets into a floating window's texture view, filling it. */
final class PipEglRenderer implements VideoSink {

    private final VoIPFrameRenderer renderer = new VoIPFrameRenderer(VideoCapturerDevice.getEglBase().getEglBaseContext());
    /**
     * volatile, so that release, clearing it, is seen by onFrame, which may run on another thread.
     */
    private volatile PipTextureView target;

    PipEglRenderer(PipTextureView target) {
        this.target = target;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        PipTextureView view = target;
        // Frames are skipped until the view's SurfaceTexture exists.
        if (view == null || !view.isAvailable()) {
            return;
        }
        renderer.render(frame, view.getSurfaceTexture(), view.getWidth(), view.getHeight(), frame.getRotation(), false, true);
    }

    void release() {
        target = null;
        renderer.release();
    }
}
