/*
 * Collects 16 kHz mono PCM16 audio into one growing byte array that readers take by byte range. In
 * microphone mode, start opens an AudioRecord, and a named thread reads 20 ms chunks and passes
 * each one to push. In external mode, start only stores the listener, and another component calls
 * push directly. push appends under the lock and then computes an RMS level for the listener. stop
 * only raises a flag, after which push ignores data and the capture thread leaves its loop and
 * releases the recorder.
 */
package org.telegram.ui.Dictation;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.telegram.messenger.FileLog;

import java.util.Arrays;

/**
 * 16 kHz mono PCM16 audio (32 bytes per ms), captured from the microphone on its own thread or
 * pushed in by a recorder ({@link #external()}). The capture thread writes; the recogniser,
 * tinylid and UI threads read, so every access holds the lock.
 */
public class DictationAudio {

    public interface LevelListener {
        void on(float level);
    }

    private static final int RATE = 16000;

    private final boolean external;
    /**
     * Starts with room for 4 seconds of audio (16000 × 2 bytes × 4 = 128000 bytes) and grows on
     * demand in push.
     */
    private byte[] data = new byte[RATE * 2 * 4];
    /**
     * Count of valid bytes in data; anything past it is unused capacity.
     */
    private int size;
    private volatile boolean stopped;
    private volatile LevelListener levelListener;
    private AudioRecord record;
    private Thread thread;

    public DictationAudio() {
        this(false);
    }

    private DictationAudio(boolean external) {
        this.external = external;
    }

    public static DictationAudio external() {
        return new DictationAudio(true);
    }

    public void setLevelListener(LevelListener listener) {
        levelListener = listener;
    }

    /** Opens the microphone and starts capturing; false if it can't be opened. */
    @SuppressLint("MissingPermission")
    public boolean start(LevelListener listener) {
        levelListener = listener;
        // External audio needs no microphone, so start succeeds at once.
        if (external) return true;
        try {
            int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, RATE / 5 * 2));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                // A recorder that failed to initialise is released here, since no capture thread
                // will ever own it.
                record.release();
                record = null;
                return false;
            }
            record.startRecording();
        } catch (Exception e) {
            FileLog.e("DictationAudio: mic unavailable", e);
            if (record != null) record.release();
            record = null;
            return false;
        }
        final AudioRecord r = record;
        thread = new Thread(() -> {
            // 16000 / 50 × 2 = 640 bytes, which is 320 samples or 20 ms per read.
            byte[] buf = new byte[RATE / 50 * 2];
            while (!stopped) {
                int n = r.read(buf, 0, buf.length);
                // A negative read is an error code and ends capture; a zero-length read is simply
                // retried.
                if (n < 0) break;
                if (n > 0) push(buf, n);
            }
            // The thread owns the recorder and releases it once stop has been seen or a read has
            // failed.
            r.stop();
            r.release();
        }, "DictationAudio");
        thread.start();
        return true;
    }

    /** Appends 16 kHz PCM16 bytes and reports their level. */
    public void push(byte[] pcm, int len) {
        if (stopped || len <= 0) return;
        synchronized (this) {
            // Grows to at least double the size. Example: a full 128000-byte array plus a 640-byte
            // chunk becomes 256000 bytes.
            if (size + len > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, size + len));
            System.arraycopy(pcm, 0, data, size, len);
            size += len;
        }
        LevelListener l = levelListener;
        if (l != null) {
            long sum = 0;
            int count = len / 2;
            for (int i = 0; i + 1 < len; i += 2) {
                // Samples are little-endian: the low byte is masked to unsigned, and the high byte
                // carries the sign.
                int s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                sum += (long) s * s;
            }
            // The level is RMS divided by 8000, capped at 1. A chunk whose samples all have
            // magnitude 4000 gives 0.5, and any RMS of 8000 or more gives 1.
            l.on(count == 0 ? 0 : Math.min(1f, (float) Math.sqrt(sum / (double) count) / 8000f));
        }
    }

    public synchronized int size() {
        return size;
    }

    public synchronized byte[] copy(int from, int to) {
        // Bounds are clamped to [0, size], with to never below from. With size 1000, copy(-5,
        // 5000) returns all 1000 bytes, and copy(800, 200) returns an empty array.
        from = Math.max(0, Math.min(from, size));
        to = Math.max(from, Math.min(to, size));
        return Arrays.copyOfRange(data, from, to);
    }

    public void stop() {
        // Only sets the flag: the capture thread ends after its current read, and push drops
        // anything that arrives later.
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
