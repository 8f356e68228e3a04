/*
 * Zeroes, in place, each 480-sample block of little-endian PCM16 whose root-mean-square is under
 * 300. Handles count up from 1, destroying one frees nothing, and a zero handle makes nProcess
 * return false without touching the buffer.
 */
package org.telegram.utils.recorder.audio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the native RNNoise denoiser: a noise gate that silences each 10 ms block whose
 * RMS stays under a floor, in place.
 */
@Implements(AudioNoiseSuppressor.class)
public class ShadowAudioNoiseSuppressor {

    private static final int FLOOR = 300;
    private static long nextHandle = 1;

    @Implementation
    protected static synchronized long nCreate() {
        return nextHandle++;
    }

    @Implementation
    protected static boolean nProcess(long handle, ByteBuffer pcm, int sampleCount) {
        if (handle == 0) return false;
        ByteBuffer b = pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int start = 0; start < sampleCount; start += 480) {
            int end = Math.min(sampleCount, start + 480);
            long sum = 0;
            for (int i = start; i < end; i++) {
                int s = b.getShort(i * 2);
                sum += (long) s * s;
            }
            if (Math.sqrt(sum / (double) (end - start)) < FLOOR) {
                for (int i = start; i < end; i++) b.putShort(i * 2, (short) 0);
            }
        }
        return true;
    }

    @Implementation
    protected static void nDestroy(long handle) {
    }
}
