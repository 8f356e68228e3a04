/*
 * Shows a call's video: a plain background view lies under a Renderer, which is a TextureView. The
 * Renderer draws nothing until init gives it a VoIPFrameRenderer on a shared EGL context. onFrame
 * then draws each I420 frame into the view's own SurfaceTexture, at the size last recorded by
 * onSizeChanged. It records the rotated frame size and tells its listener about the first frame
 * and about any change of resolution. release drops the renderer, so later frames are ignored.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.voip.render.VoIPFrameRenderer;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A call video: the renderer that draws the frames it is given, over a background shown while
 * there is none.
 */
public class VoIPTextureView extends FrameLayout {

    public static final int SCALE_TYPE_FIT = 0;
    public static final int SCALE_TYPE_FILL = 1;

    public final Renderer renderer;
    public final View backgroundView;
    /**
     * The container's own setting; the Renderer keeps its own scalingType, which starts as fit.
     */
    public int scaleType = SCALE_TYPE_FILL;

    public VoIPTextureView(Context context, boolean isCamera, boolean applyRotation, boolean applyRoundRadius, boolean blurBackground) {
        super(context);
        backgroundView = new View(context);
        backgroundView.setBackgroundColor(0xFF1B1F23);
        addView(backgroundView);
        renderer = new Renderer(context);
        // Added after the background, so the video is drawn over it.
        addView(renderer);
    }

    /**
     * Draws the frames it gets through a VoIPFrameRenderer into its own SurfaceTexture, fitted or
     * filled into the view.
     */
    public static class Renderer extends TextureView implements VideoSink {
        /**
         * The rotated size of the last frame drawn, 0 before any frame; other objects read these
         * from other threads to get the aspect ratio.
         */
        public volatile int rotatedFrameWidth;
        public volatile int rotatedFrameHeight;

        private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        private RendererCommon.RendererEvents events;
        private volatile boolean mirror;
        private volatile boolean rotateWithScreen;
        private volatile boolean initialized;
        private volatile boolean firstFrameRendered;
        private volatile VoIPFrameRenderer frameRenderer;
        /**
         * Written in onSizeChanged and read by onFrame, which can run on a different thread.
         */
        private volatile int width, height, displayRotation;
        private boolean smooth = true;

        Renderer(Context context) {
            super(context);
            // The view gets a SurfaceTexture at construction, so there is one to draw into before
            // layout.
            setSurfaceTexture(new SurfaceTexture(false));
        }

        public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
            this.events = events;
            // Reset so that the first frame after each init is reported again.
            firstFrameRendered = false;
            VoIPFrameRenderer r = new VoIPFrameRenderer(sharedContext);
            r.setSmooth(smooth);
            // The renderer is published before initialized is set, so that onFrame, which needs
            // both, never sees the flag without a renderer.
            frameRenderer = r;
            initialized = true;
        }

        public void release() {
            // The flag and the field are cleared before the renderer is freed, so onFrame stops
            // picking it up.
            initialized = false;
            VoIPFrameRenderer r = frameRenderer;
            frameRenderer = null;
            if (r != null) {
                r.release();
            }
        }

        public void setScalingType(RendererCommon.ScalingType scalingType) {
            this.scalingType = scalingType;
        }

        /** Smooth scaling of the frame, as a hardware scaler gives. */
        public void setEnableHardwareScaler(boolean enabled) {
            // The setting is stored so that a renderer made by a later init starts with it.
            smooth = enabled;
            VoIPFrameRenderer r = frameRenderer;
            if (r != null) {
                r.setSmooth(enabled);
            }
        }

        /** The frame turns against the screen's rotation, keeping upright to the viewer. */
        public void setRotateTextureWithScreen(boolean rotate) {
            rotateWithScreen = rotate;
        }

        public void setMirror(boolean mirror) {
            this.mirror = mirror;
        }

        public boolean isFirstFrameRendered() {
            return firstFrameRendered;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w > 0 && h > 0 && getSurfaceTexture() != null) {
                // The buffer is made to match the view, so frames are drawn at its pixel size.
                getSurfaceTexture().setDefaultBufferSize(w, h);
            }
            width = w;
            height = h;
            // The display rotation is sampled only when the size changes, so a rotation without a
            // resize is not seen here.
            displayRotation = getDisplay() != null ? getDisplay().getRotation() : 0;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            VoIPFrameRenderer r = frameRenderer;
            // Frames arriving before init, after release, or in a buffer other than I420 are
            // dropped.
            if (!initialized || r == null || !(frame.getBuffer() instanceof VideoFrame.I420Buffer)) {
                return;
            }
            // Example: a frame rotation of 90, with rotateWithScreen on and a display rotation of
            // 1, gives 90 - 90 = 0.
            int rotation = frame.getRotation() - (rotateWithScreen ? displayRotation * 90 : 0);
            r.render(frame, getSurfaceTexture(), width, height, rotation, mirror, scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            int w = frame.getRotatedWidth(), h = frame.getRotatedHeight();
            // Because both fields start at 0, the first frame with a non-zero size also counts as
            // a resize.
            boolean resized = w != rotatedFrameWidth || h != rotatedFrameHeight;
            rotatedFrameWidth = w;
            rotatedFrameHeight = h;
            RendererCommon.RendererEvents e = events;
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                if (e != null) {
                    e.onFirstFrameRendered();
                }
            }
            if (resized && e != null) {
                // The listener gets the buffer's unrotated size and the frame's rotation, not the
                // rotated size stored above.
                e.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
            }
        }
    }
}
