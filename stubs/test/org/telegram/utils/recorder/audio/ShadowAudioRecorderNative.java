/*
 * Keeps each writer's whole PCM in memory under a handle counting up from 1, and rewrites its file
 * from scratch at create, flush and finish, so the file then holds the header and every frame so
 * far. A prefix file's cut PCM is placed ahead of the new frames. Crop and waveform read a file
 * back only if it starts with 'O', skipping the 8-byte header. Crop takes its rate from bytes 4 to
 * 7, or 48000 when the file can't be read.
 */
package org.telegram.utils.recorder.audio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in for the native Opus writer (libtmessages' audio recorder JNI). It writes the PCM16
 * frames it is given, uncompressed, after an 8-byte header: Ogg's capture pattern "OggS" (so readers
 * take the file for Ogg, as they do the real one) and the sample rate;
 * crop cuts that PCM by time, and the waveform is the peak of each of 100 slices in 5 bits.
 */
@Implements(AudioRecorderNative.class)
public class ShadowAudioRecorderNative {

    private static final HashMap<Long, Writer> writers = new HashMap<>();
    private static long nextHandle = 1;

    private static class Writer {
        String path;
        int rate;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    }

    @Implementation
    protected static synchronized long nCreate(String path, int sampleRate, String prefixPath, long prefixStartMs, long prefixEndMs) {
        Writer w = new Writer();
        w.path = path;
        w.rate = sampleRate;
        if (prefixPath != null) {
            byte[] prefix = readPcm(prefixPath);
            if (prefix == null) return 0;
            byte[] part = cut(prefix, sampleRate, prefixStartMs, prefixEndMs);
            w.pcm.write(part, 0, part.length);
        }
        if (!write(w)) return 0;
        writers.put(nextHandle, w);
        return nextHandle++;
    }

    @Implementation
    protected static synchronized int nWriteFrame(long handle, ByteBuffer frame, int inputLength) {
        Writer w = writers.get(handle);
        if (w == null) return 0;
        byte[] b = new byte[inputLength];
        frame.duplicate().position(0).get(b, 0, inputLength);
        w.pcm.write(b, 0, b.length);
        return inputLength;
    }

    @Implementation
    protected static synchronized long nFlush(long handle) {
        Writer w = writers.get(handle);
        return w != null && write(w) ? new File(w.path).length() : 0;
    }

    @Implementation
    protected static synchronized boolean nFinish(long handle) {
        Writer w = writers.remove(handle);
        return w != null && write(w);
    }

    @Implementation
    protected static synchronized void nDestroy(long handle) {
        writers.remove(handle);
    }

    @Implementation
    protected static boolean nCropOpusFile(String input, String output, long startMs, long endMs) {
        byte[] pcm = readPcm(input);
        if (pcm == null) return false;
        Writer w = new Writer();
        w.path = output;
        w.rate = rateOf(input);
        byte[] part = cut(pcm, w.rate, startMs, endMs);
        w.pcm.write(part, 0, part.length);
        return write(w);
    }

    @Implementation
    protected static byte[] nGetWaveform(String path) {
        byte[] pcm = readPcm(path);
        if (pcm == null) return null;
        int samples = pcm.length / 2;
        byte[] out = new byte[100];
        for (int i = 0; i < 100 && samples > 0; i++) {
            int peak = 0;
            for (int s = i * samples / 100; s < (i + 1) * samples / 100; s++) {
                peak = Math.max(peak, Math.abs((short) ((pcm[s * 2] & 0xFF) | (pcm[s * 2 + 1] << 8))));
            }
            out[i] = (byte) (peak * 31 / 32767);
        }
        return out;
    }

    private static boolean write(Writer w) {
        try (FileOutputStream out = new FileOutputStream(w.path)) {
            out.write(new byte[]{'O', 'g', 'g', 'S', (byte) w.rate, (byte) (w.rate >> 8), (byte) (w.rate >> 16), (byte) (w.rate >> 24)});
            w.pcm.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int rateOf(String path) {
        try {
            byte[] b = Files.readAllBytes(new File(path).toPath());
            return (b[4] & 0xFF) | (b[5] & 0xFF) << 8 | (b[6] & 0xFF) << 16 | (b[7] & 0xFF) << 24;
        } catch (IOException e) {
            return 48000;
        }
    }

    private static byte[] readPcm(String path) {
        try {
            byte[] b = Files.readAllBytes(new File(path).toPath());
            return b.length >= 8 && b[0] == 'O' ? Arrays.copyOfRange(b, 8, b.length) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] cut(byte[] pcm, int rate, long startMs, long endMs) {
        // Offsets count two bytes per sample: at 48000 Hz, startMs 1000 gives byte 96000. An endMs
        // of 0 or less keeps the PCM to its end.
        int from = (int) Math.min(pcm.length, startMs * rate / 1000 * 2);
        int to = endMs <= 0 ? pcm.length : (int) Math.min(pcm.length, endMs * rate / 1000 * 2);
        return Arrays.copyOfRange(pcm, from, Math.max(from, to));
    }
}
