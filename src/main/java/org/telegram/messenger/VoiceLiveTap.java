/*
 * Static hand-off point that delivers 16-bit little-endian mono PCM buffers to at most one
 * registered Sink, tagged with the SOURCE_LEGACY or SOURCE_V2 constant.
 */
package org.telegram.messenger;

import java.nio.ByteBuffer;

public final class VoiceLiveTap {

    public static final int SOURCE_LEGACY = 1;
    public static final int SOURCE_V2 = 2;

    public interface Sink {
        void onPcm(ByteBuffer pcm16leMono, int byteSize, int sampleRate, int source);
    }

    private static volatile Sink sink;

    private VoiceLiveTap() {
    }

    public static void setSink(Sink s) {
        sink = s;
    }

    /**
     * Clears the sink only if it is still the given one, so an old owner cannot unregister a newer
     * sink.
     */
    public static void clearSink(Sink expected) {
        if (sink == expected) {
            sink = null;
        }
    }

    public static void feed(ByteBuffer pcm, int byteSize, int sampleRate, int source) {
        // A local copy of the volatile field keeps the null check and the call on the same sink;
        // sink exceptions are logged, not thrown.
        Sink s = sink;
        if (s == null || pcm == null || byteSize <= 0) return;
        try {
            s.onPcm(pcm, byteSize, sampleRate, source);
        } catch (Throwable err) {
            FileLog.e(err);
        }
    }
}
