/*
 * Imitates the call engine's native methods with static state: startGroupCall records the DRED
 * settings and starts the clock, incoming audio is a WAV clip looped with a two-second gap and
 * heard only from the first remote source, and each added video output gets a generated 640x360
 * picture ten times a second from one shared daemon thread.
 */
package org.telegram.messenger.voip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.telegram.ui.Dictation.WavMic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Stand-in for the call engine (tgcalls). A group call's incoming audio is that of its first
 * remote source: stubs/voice.wav (16 kHz PCM16), said over and over with two seconds of silence
 * between, on the clock from the engine's start. readIncomingAudio hands what arrived since the
 * last read as one [ssrc][count][PCM16] record; readAudioLevels each remote source's level (RMS of
 * its last 100 ms, full at RMS 4000). A remote video is a 640x360 test picture drawn from its
 * endpoint and the clock (a colour of the endpoint's hash, a light bar moving across), ten frames a
 * second to its output. The DRED settings it is started with are kept as given.
 */
@Implements(NativeInstance.class)
public class ShadowNativeInstance {

    private static final int RATE = 16;  // samples per ms
    private static final int GAP_MS = 2000;
    private static final int LEVEL_WINDOW_MS = 100;

    private static byte[] clip;
    private static volatile boolean running;
    private static volatile long startedAt;
    private static volatile int[] remoteSources = new int[0];
    private static volatile boolean capture;
    private static long readUpTo;
    public static volatile String dredWeightsPath;
    public static volatile int dredLossPercent;
    public static volatile boolean dredReceive;
    public static volatile boolean microphoneMuted;

    @Resetter
    public static synchronized void reset() {
        running = false;
        videoOutputs.clear();
        capture = false;
        remoteSources = new int[0];
        dredWeightsPath = null;
        dredLossPercent = 0;
        dredReceive = false;
        microphoneMuted = false;
    }

    @Implementation
    protected static synchronized void startGroupCall(int selfSource, String weightsPath, int lossPercent, boolean receive) {
        if (clip == null) {
            clip = WavMic.pcm16k();
        }
        dredWeightsPath = weightsPath;
        dredLossPercent = lossPercent;
        dredReceive = receive;
        startedAt = System.currentTimeMillis();
        readUpTo = samplesAt(startedAt);
        running = true;
    }

    @Implementation
    protected static synchronized void stopGroupCall() {
        running = false;
        videoOutputs.clear();
        remoteSources = new int[0];
    }

    @Implementation
    protected static void setRemoteSources(int[] sources) {
        remoteSources = sources.clone();
    }

    @Implementation
    protected static void setMuteMicrophone(boolean muted) {
        microphoneMuted = muted;
    }

    @Implementation
    protected static synchronized void setIncomingAudioCapture(boolean enabled) {
        capture = enabled;
        readUpTo = samplesAt(System.currentTimeMillis());
    }

    private static long samplesAt(long timeMs) {
        return (timeMs - startedAt) * RATE;
    }

    /** The incoming sample at this position of the stream: the clip, then the gap, again. */
    private static short sample(long position) {
        int period = clip.length / 2 + GAP_MS * RATE;
        int i = (int) (position % period);
        return i < clip.length / 2 ? (short) ((clip[2 * i] & 0xFF) | (clip[2 * i + 1] << 8)) : 0;
    }

    @Implementation
    protected static synchronized byte[] readIncomingAudio() {
        int[] sources = remoteSources;
        if (!running || !capture || sources.length == 0) {
            return null;
        }
        long now = samplesAt(System.currentTimeMillis());
        // At most 16000 samples (one second at 16 per ms) go out per read, and readUpTo then jumps
        // to now, so older unread audio is skipped rather than queued.
        int count = (int) Math.min(now - readUpTo, 16000);
        if (count <= 0) {
            return null;
        }
        ByteBuffer out = ByteBuffer.allocate(8 + count * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(sources[0]).putInt(count);
        for (int i = 0; i < count; i++) {
            out.putShort(sample(now - count + i));
        }
        readUpTo = now;
        return out.array();
    }

    @Implementation
    protected static synchronized int[] readAudioLevels() {
        int[] sources = remoteSources;
        if (!running || sources.length == 0) {
            return null;
        }
        long now = samplesAt(System.currentTimeMillis());
        int window = LEVEL_WINDOW_MS * RATE;
        double sum = 0;
        for (int i = 0; i < window; i++) {
            double s = sample(Math.max(0, now - window + i));
            sum += s * s;
        }
        double rms = Math.sqrt(sum / window);
        int[] levels = new int[sources.length * 2];
        for (int i = 0; i < sources.length; i++) {
            levels[2 * i] = sources[i];
            // Sources after the first always read level 0, as only the first carries the clip; an
            // RMS of 2000 on the first gives 500.
            levels[2 * i + 1] = i == 0 ? (int) Math.min(1000, rms * 1000 / 4000) : 0;
        }
        return levels;
    }

    private static final Map<String, VideoSink> videoOutputs = new ConcurrentHashMap<>();
    private static Thread videoThread;

    @Implementation
    protected static synchronized void addIncomingVideoOutput(String endpoint, VideoSink sink) {
        videoOutputs.put(endpoint, sink);
        if (videoThread == null) {
            videoThread = new Thread(ShadowNativeInstance::sendVideo, "StandInVideo");
            videoThread.setDaemon(true);
            videoThread.start();
        }
    }

    @Implementation
    protected static void removeIncomingVideoOutput(String endpoint) {
        videoOutputs.remove(endpoint);
    }

    private static void sendVideo() {
        while (true) {
            for (Map.Entry<String, VideoSink> output : videoOutputs.entrySet()) {
                VideoFrame frame = new VideoFrame(picture(output.getKey()), 0, System.nanoTime());
                output.getValue().onFrame(frame);
                frame.release();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static JavaI420Buffer picture(String endpoint) {
        int w = 640, h = 360;
        JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
        int hash = endpoint.hashCode();
        byte u = (byte) (64 + (hash & 0x7F)), v = (byte) (64 + ((hash >> 8) & 0x7F));
        int bar = (int) (System.currentTimeMillis() / 10 % w);
        ByteBuffer y = buffer.getDataY(), du = buffer.getDataU(), dv = buffer.getDataV();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                y.put(row * buffer.getStrideY() + col, (byte) (Math.abs(col - bar) < 24 ? 220 : 90 + row / 6));
            }
        }
        for (int i = 0; i < buffer.getStrideU() * ((h + 1) / 2); i++) {
            du.put(i, u);
            dv.put(i, v);
        }
        return buffer;
    }
}
