/*
 * Runs deliver on a dedicated HandlerThread each time the SurfaceTexture reports a frame. deliver
 * latches the newest image and copies the texture's Surface into an ARGB bitmap. It converts the
 * bitmap to a fresh JavaI420Buffer and hands it to whatever sink is listening when the copy
 * completes. Size, rotation and listener are volatile because setters run on callers' threads
 * while deliver reads them on the helper thread. No frame goes out until setTextureSize gives a
 * positive size and startListening gives a sink.
 */
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * A SurfaceTexture on its own thread: each frame that reaches the texture is copied out of it
 * (PixelCopy) and handed to the listening sink as an I420 VideoFrame of the texture's size and
 * rotation.
 */
public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private volatile VideoSink listener;
    private volatile int width;
    private volatile int height;
    private volatile int rotation;

    private SurfaceTextureHelper(String threadName) {
        // The thread is started before its looper is read for the Handler.
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
        surfaceTexture = new SurfaceTexture(false);
        // Passing the handler makes deliver run on the helper thread, not on the thread that
        // produced the frame.
        surfaceTexture.setOnFrameAvailableListener(texture -> deliver(), handler);
        surface = new Surface(surfaceTexture);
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
        // The listener is read once into a local, so a concurrent stopListening cannot null it
        // between the check and the use.
        VideoSink sink = listener;
        if (sink == null || width <= 0 || height <= 0) {
            return;
        }
        surfaceTexture.updateTexImage();
        // The timestamp belongs to the image just latched. It is taken now because the copy
        // completes later.
        long timestamp = surfaceTexture.getTimestamp();
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        PixelCopy.request(surface, picture, result -> {
            // The listener is read again because the sink may have changed or stopped while the
            // copy ran.
            VideoSink target = listener;
            if (result == PixelCopy.SUCCESS && target != null) {
                VideoFrame frame = new VideoFrame(toI420(picture), rotation, timestamp);
                target.onFrame(frame);
                // The frame is released as soon as onFrame returns, so a sink must finish with its
                // pixels inside onFrame.
                frame.release();
            }
            // The bitmap is recycled whether or not the copy succeeded.
            picture.recycle();
        }, handler);
    }

    /** BT.601 limited range, chroma from each 2x2 block's top-left pixel. */
    private static JavaI420Buffer toI420(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] argb = new int[w * h];
        picture.getPixels(argb, 0, w, 0, 0, w, h);
        JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
        ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = argb[row * w + col], r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                // Adding 128 before the right shift by 8 rounds the division by 256. White
                // (255,255,255) gives (220*255+128)>>8 = 219, plus 16 = 235, and black gives 16.
                // Absolute puts leave the plane buffers' positions untouched.
                y.put(row * buffer.getStrideY() + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((row & 1) == 0 && (col & 1) == 0) {
                    // Only even rows and columns write chroma, and for white both sums are zero,
                    // giving 128. With an odd width of 5, column 4 writes index 2, which fits
                    // inside strideUV 3.
                    u.put((row >> 1) * buffer.getStrideU() + (col >> 1), (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    v.put((row >> 1) * buffer.getStrideV() + (col >> 1), (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        return buffer;
    }

    public void dispose() {
        // The listener is cleared first, so a copy still pending on the thread drops its frame.
        listener = null;
        surface.release();
        surfaceTexture.release();
        thread.quitSafely();
    }
}
