/*
 * Relays frames rendered into a decoder surface to WebRTC video sinks. The constructor creates a
 * SurfaceTextureHelper, wraps its SurfaceTexture in the Surface handed out by getSurface, and
 * starts listening so that each texture frame is passed on to every registered sink. isWatched
 * reports whether any sink besides an unused proxy sink is registered. Size and rotation changes
 * are forwarded to the helper, and release tears everything down.
 */
package org.telegram.messenger.voip.broadcast;

import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

import org.telegram.messenger.broadcast.RtmpStreamPlayer;
import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.messenger.voip.VoIPService;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public final class RtmpStreamVideoSinks implements RtmpStreamPlayer.VideoOutput {
    /**
     * Copy-on-write lets onFrame iterate on the helper thread while sinks are added or removed
     * elsewhere.
     */
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private SurfaceTextureHelper textureHelper;
    private Surface surface;

    public RtmpStreamVideoSinks() {
        EglBase eglBase = VideoCapturerDevice.getEglBase();
        textureHelper = SurfaceTextureHelper.create(
                "RtmpStreamTexture",
                eglBase != null ? eglBase.getEglBaseContext() : null
        );
        // If the helper could not be created, surface stays null and getSurface returns null.
        if (textureHelper != null) {
            surface = new Surface(textureHelper.getSurfaceTexture());
            textureHelper.startListening(this::onFrame);
        }
    }

    public void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    /**
     * The fields are nulled after use, so a second call to release does nothing.
     */
    public void release() {
        sinks.clear();
        if (textureHelper != null) {
            textureHelper.stopListening();
            textureHelper.dispose();
            textureHelper = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Every sink receives the same frame instance.
     */
    private void onFrame(VideoFrame frame) {
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public boolean isWatched() {
        // Example: [unused ProxyVideoSink, renderer] skips the first and returns true. Only unused
        // proxies, or no sinks at all, gives false.
        for (VideoSink sink : sinks) {
            if (sink instanceof VoIPService.ProxyVideoSink && ((VoIPService.ProxyVideoSink) sink).isUnused()) {
                continue;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int rotation) {
        // Ignored once release has run.
        if (textureHelper != null) {
            textureHelper.setTextureSize(width, height);
            textureHelper.setFrameRotation(rotation);
        }
    }
}
