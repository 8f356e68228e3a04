/*
 * Extends the WebRTC screen capturer so that starting while a media projection already exists does
 * nothing, and a start that throws is logged and reported through the projection callback's onStop
 * instead of propagating.
 */
package org.telegram.messenger.voip;

import android.content.Intent;
import android.media.projection.MediaProjection;

import org.telegram.messenger.FileLog;
import org.webrtc.ScreenCapturerAndroid;

final class ScreenCapturer extends ScreenCapturerAndroid {

    private final MediaProjection.Callback callback;

    ScreenCapturer(Intent mediaProjectionPermissionResultData, MediaProjection.Callback callback) {
        super(mediaProjectionPermissionResultData, callback);
        this.callback = callback;
    }

    @Override
    public synchronized void startCapture(int width, int height, int fps) {
        if (getMediaProjection() != null) {
            return;
        }
        try {
            super.startCapture(width, height, fps);
        } catch (Throwable e) {
            FileLog.e(e);
            callback.onStop();
        }
    }
}
