package org.telegram.utils.recorder.round;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Writes the round video's mp4: a video track and an optional audio track. Both formats are set
 * before the first sample; the muxer starts with the first sample. Samples are shifted by the
 * offset they are written with.
 */
final class RoundVideoMp4Writer {

    private final MediaMuxer muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean started;
    private int frameRate = 30;
    private long firstVideoUs = -1;
    private long lastVideoUs = -1;

    RoundVideoMp4Writer(File file) throws IOException {
        muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /** The encoder's frame rate: the last video frame lasts one frame at this rate. */
    void setEncoderFrameRate(int frameRate) {
        if (frameRate > 0) {
            this.frameRate = frameRate;
        }
    }

    void setTrackFormat(boolean video, MediaFormat format) {
        if (started) {
            throw new IllegalStateException("track formats are set before the first sample");
        }
        if (video) {
            videoTrack = muxer.addTrack(format);
        } else {
            audioTrack = muxer.addTrack(format);
        }
    }

    void writeSample(boolean video, ByteBuffer data, MediaCodec.BufferInfo info, long ptsOffsetUs) throws IOException {
        int track = video ? videoTrack : audioTrack;
        if (track < 0) {
            throw new IOException((video ? "video" : "audio") + " track has no format");
        }
        if (!started) {
            muxer.start();
            started = true;
        }
        long pts = info.presentationTimeUs + ptsOffsetUs;
        MediaCodec.BufferInfo shifted = new MediaCodec.BufferInfo();
        shifted.set(info.offset, info.size, pts, info.flags);
        muxer.writeSampleData(track, data, shifted);
        if (video) {
            if (firstVideoUs < 0 || pts < firstVideoUs) {
                firstVideoUs = pts;
            }
            lastVideoUs = Math.max(lastVideoUs, pts);
        }
    }

    /** The video written so far, from its first frame to the end of its last one. */
    long getDurationMs() {
        if (firstVideoUs < 0) {
            return 0;
        }
        return (lastVideoUs - firstVideoUs + 1_000_000L / frameRate) / 1000L;
    }

    /** True when each key holds the same bytes (or is missing) in both formats. */
    static boolean sameCodecSpecificData(MediaFormat a, MediaFormat b, String... keys) {
        for (String key : keys) {
            ByteBuffer x = a.containsKey(key) ? a.getByteBuffer(key) : null;
            ByteBuffer y = b.containsKey(key) ? b.getByteBuffer(key) : null;
            if (!Objects.equals(x, y)) {
                return false;
            }
        }
        return true;
    }

    /** Finishes the file; the writer takes no more samples. */
    void finish() {
        try {
            if (started) {
                muxer.stop();
            }
        } finally {
            muxer.release();
        }
    }
}
