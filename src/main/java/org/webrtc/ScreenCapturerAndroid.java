/*
 * Mirrors the screen into a virtual display through a MediaProjection obtained from a stored
 * permission result. initialize must come before startCapture for frames to flow: only then does
 * the display get the helper's texture surface, and only then does the helper start passing frames
 * to the sink. stopCapture releases the display, detaches the callback, stops the projection and
 * stops the helper listening. initialize, startCapture and stopCapture are synchronized on the
 * instance.
 */
package org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.telegram.messenger.ApplicationLoader;

/**
 * Captures the screen through a MediaProjection made from the user's permission result, into a
 * virtual display of the asked size. The callback hears when the projection stops.
 */
public class ScreenCapturerAndroid {
    /**
     * Replayed with RESULT_OK on every startCapture to obtain a projection.
     */
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    /**
     * Both stay null until initialize, and without them the virtual display is created with no
     * output surface.
     */
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSink capturerObserver;

    /** The screen's frames go into the helper's texture and on to the sink. */
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, VideoSink capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
    }

    public synchronized void startCapture(int width, int height, int fps) {
        Context context = ApplicationLoader.applicationContext;
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = manager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
        // The check comes before any field changes, so a failed start leaves the capturer as it
        // was.
        if (projection == null) {
            throw new IllegalStateException("no media projection for the permission result");
        }
        mediaProjection = projection;
        // The callback runs on the main looper whatever thread starts capture.
        mediaProjection.registerCallback(mediaProjectionCallback, new Handler(Looper.getMainLooper()));
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        Surface surface = null;
        if (surfaceTextureHelper != null) {
            // The texture's buffer size matches the display size, so every frame the helper copies
            // is width x height.
            surfaceTextureHelper.setTextureSize(width, height);
            surfaceTextureHelper.startListening(capturerObserver);
            surface = new Surface(surfaceTextureHelper.getSurfaceTexture());
        }
        virtualDisplay = mediaProjection.createVirtualDisplay("WebRTC_ScreenCapture", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    /** Ends the projection: its display goes and the helper stops listening. */
    public synchronized void stopCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.stopListening();
        }
    }

    /** The projection, once capture has started. */
    public MediaProjection getMediaProjection() {
        // stopCapture does not clear this field, so after a stop it still returns the stopped
        // projection. It is read without the lock.
        return mediaProjection;
    }
}
