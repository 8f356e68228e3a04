package org.webrtc;

/** One video frame: a pixel buffer, its rotation in degrees and its capture time. */
public class VideoFrame {

    /** The pixels of a frame; reference counted, freed when the last holder releases it. */
    public interface Buffer {
        int getWidth();

        int getHeight();

        void release();
    }

    /** Planar YUV 4:2:0 pixels. */
    public interface I420Buffer extends Buffer {
        java.nio.ByteBuffer getDataY();

        java.nio.ByteBuffer getDataU();

        java.nio.ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    /** The width once the rotation is applied. */
    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }

    public void release() {
        buffer.release();
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }
}
