package org.webrtc;

/** Takes the frames of a video track. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
