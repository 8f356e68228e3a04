package org.telegram.messenger.voip;

import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.MediaProjection;

import org.telegram.messenger.FileLog;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSink;

/**
 * The call's own video source: the front camera's preview, delivered through a
 * SurfaceTextureHelper to the call's local sinks. Holds the EGL context all call renderers share.
 */
public class VideoCapturerDevice {

    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    private static EglBase eglBase;

    public static EglBase getEglBase() {
        if (eglBase == null) {
            EglBase.Context context = new EglBase.Context() {
            };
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
        if (textureHelper != null) {
            return;
        }
        textureHelper = SurfaceTextureHelper.create("VideoCapturerThread", getEglBase().getEglBaseContext());
        textureHelper.setTextureSize(WIDTH, HEIGHT);
        textureHelper.setFrameRotation(270);
        textureHelper.startListening(output);
        try {
            camera = Camera.open(frontCameraId());
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(WIDTH, HEIGHT);
            camera.setParameters(parameters);
            camera.setPreviewTexture(textureHelper.getSurfaceTexture());
            camera.startPreview();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    private void stopCapture() {
        if (screenCapturer != null) {
            screenCapturer.stopCapture();
            screenCapturer = null;
        }
        if (camera != null) {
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
        screenCapturer.startCapture(WIDTH, HEIGHT, 30);
    }
}
