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

import org.telegram.messenger.ApplicationLoader;

/**
 * Captures the screen through a MediaProjection made from the user's permission result, into a
 * virtual display of the asked size. The callback hears when the projection stops.
 */
public class ScreenCapturerAndroid {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    public synchronized void startCapture(int width, int height, int fps) {
        Context context = ApplicationLoader.applicationContext;
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = manager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
        if (projection == null) {
            throw new IllegalStateException("no media projection for the permission result");
        }
        mediaProjection = projection;
        mediaProjection.registerCallback(mediaProjectionCallback, new Handler(Looper.getMainLooper()));
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        virtualDisplay = mediaProjection.createVirtualDisplay("WebRTC_ScreenCapture", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null);
    }

    /** The projection, once capture has started. */
    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }
}
