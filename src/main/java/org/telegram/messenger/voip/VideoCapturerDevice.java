/*
 * Runs the call's local video as a small state machine. setState(2) starts either the front camera
 * or a screen share, and any other new state tears down whatever is running. Camera frames arrive
 * as NV21 preview buffers, are repacked into I420 and handed to the output sink. A screen share
 * instead passes the same sink to a ScreenCapturer. Each capturer uses a SurfaceTextureHelper
 * built on the one lazily created static EGL context.
 */
package org.telegram.messenger.voip;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.projection.MediaProjection;

import java.nio.ByteBuffer;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.voip.render.VoIPFrameRenderer;
import org.webrtc.EglBase;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * The call's own video source: the front camera's preview frames (NV21), as I420 frames to the
 * call's local sinks; the preview itself goes to a SurfaceTextureHelper's texture. Holds the EGL
 * context all call renderers share.
 */
public class VideoCapturerDevice {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private static EglBase eglBase;

    /**
     * The context is created on the first call and then returned to every caller; the two lambdas
     * only wrap the raw EGL context so it fits the EglBase and EglBase.Context types.
     */
    public static EglBase getEglBase() {
        if (eglBase == null) {
            android.opengl.EGLContext raw = VoIPFrameRenderer.createContext(android.opengl.EGL14.EGL_NO_CONTEXT);
            EglBase.Context context = () -> raw;
            eglBase = () -> context;
        }
        return eglBase;
    }

    private final boolean screencast;
    private final VideoSink output;
    private SurfaceTextureHelper textureHelper;
    private Camera camera;
    private int state;

    VideoCapturerDevice(boolean screencast, VideoSink output) {
        this.screencast = screencast;
        this.output = output;
    }

    /** 2 runs the capture; 1 (paused) and 0 stop it. */
    void setState(int state) {
        // Repeated states are ignored, so calling setState(2) twice does not reopen the camera.
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (state == 2) {
            startCapture();
        } else {
            stopCapture();
        }
    }

    private void startCapture() {
        if (screencast) {
            startScreenCapture();
            return;
        }
        // An existing texture helper means the camera is already running.
        if (textureHelper != null) {
            return;
        }
        textureHelper = SurfaceTextureHelper.create("VideoCapturerThread", getEglBase().getEglBaseContext());
        // The texture is sized to the 640x480 preview set below.
        textureHelper.setTextureSize(WIDTH, HEIGHT);
        try {
            int id = frontCameraId();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(WIDTH, HEIGHT);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            camera.setPreviewTexture(textureHelper.getSurfaceTexture());
            // The sensor orientation is read once and sent as the rotation of every frame.
            camera.setPreviewCallback((data, c) -> deliver(data, info.orientation));
            camera.startPreview();
        } catch (Exception e) {
            FileLog.e(e);
            // Whatever was opened before the failure is released. State returns to 0 so that a
            // later setState(2) is not skipped by the equality check and tries again.
            stopCapture();
            state = 0;
        }
    }

    /** An NV21 preview frame (Y, then interleaved V and U) as an I420 frame. */
    private void deliver(byte[] nv21, int rotation) {
        // A 640x480 NV21 buffer needs 460800 bytes: 307200 of Y, then 153600 of interleaved
        // chroma. Shorter buffers are dropped.
        if (nv21 == null || nv21.length < WIDTH * HEIGHT * 3 / 2) {
            return;
        }
        JavaI420Buffer buffer = JavaI420Buffer.allocate(WIDTH, HEIGHT);
        ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
        y.put(nv21, 0, WIDTH * HEIGHT);
        // 76800 chroma pairs, each stored V first and then U. For example, i=0 reads byte 307200
        // into V and byte 307201 into U.
        for (int i = 0; i < WIDTH * HEIGHT / 4; i++) {
            v.put(nv21[WIDTH * HEIGHT + 2 * i]);
            u.put(nv21[WIDTH * HEIGHT + 2 * i + 1]);
        }
        VideoFrame frame = new VideoFrame(buffer, rotation, System.nanoTime());
        output.onFrame(frame);
        // Drops this method's reference once the sink has returned.
        frame.release();
    }

    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // With no front camera, camera 0 is used.
        return 0;
    }

    private void stopCapture() {
        if (screenCapturer != null) {
            screenCapturer.stopCapture();
            screenCapturer = null;
        }
        if (camera != null) {
            // The preview callback is cleared before the camera is released, and the camera is
            // stopped before the texture helper that owns its preview texture is disposed.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (textureHelper != null) {
            textureHelper.stopListening();
            textureHelper.dispose();
            textureHelper = null;
        }
    }

    void release() {
        // Going through setState makes a second release a no-op.
        setState(0);
    }

    /** The user's consent to capture the screen, for the next screen share. */
    static Intent mediaProjectionPermissionResultData;
    private ScreenCapturer screenCapturer;

    private void startScreenCapture() {
        if (screenCapturer != null) {
            return;
        }
        textureHelper = SurfaceTextureHelper.create("ScreenCapturerThread", getEglBase().getEglBaseContext());
        screenCapturer = new ScreenCapturer(mediaProjectionPermissionResultData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                VoIPService service = VoIPService.getSharedInstance();
                if (service != null) {
                    service.onScreenCaptureStopped();
                }
            }
        });
        screenCapturer.initialize(textureHelper, output);
        // The screen is captured at the same 640x480 as the camera, at 30 fps.
        screenCapturer.startCapture(WIDTH, HEIGHT, 30);
    }
}
