package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A SurfaceTexture on its own thread: each frame that reaches the texture is handed to the
 * listening sink as a VideoFrame of the texture's size and rotation.
 */
public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private final SurfaceTexture surfaceTexture;
    private volatile VideoSink listener;
    private volatile int width;
    private volatile int height;
    private volatile int rotation;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
        surfaceTexture = new SurfaceTexture(false);
        surfaceTexture.setOnFrameAvailableListener(texture -> deliver(), handler);
    }

    /** Null when the texture can't be made. */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        try {
            return new SurfaceTextureHelper(threadName);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void startListening(VideoSink sink) {
        listener = sink;
    }

    public void stopListening() {
        listener = null;
    }

    public void setTextureSize(int width, int height) {
        this.width = width;
        this.height = height;
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void setFrameRotation(int rotation) {
        this.rotation = rotation;
    }

    private void deliver() {
        VideoSink sink = listener;
        if (sink == null || width <= 0 || height <= 0) {
            return;
        }
        surfaceTexture.updateTexImage();
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(width, height), rotation, surfaceTexture.getTimestamp());
        sink.onFrame(frame);
        frame.release();
    }

    public void dispose() {
        listener = null;
        surfaceTexture.release();
        thread.quitSafely();
    }
}
