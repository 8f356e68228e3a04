/*
 * Wraps one native denoiser handle: create returns null when the native side gives 0, process
 * passes a PCM buffer and its sample count to native code, and recycle frees the handle.
 */
package org.telegram.utils.recorder.audio;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns one native RNNoise denoiser instance.
 *
 * recycle() releases the native instance once; process() throws after that.
 */
final class AudioNoiseSuppressor {
    private final AtomicBoolean released = new AtomicBoolean(false);
    private long nativeHandle;

    private AudioNoiseSuppressor(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    static AudioNoiseSuppressor create() {
        long nativeHandle = nCreate();
        // A zero handle means creation failed, so the caller gets null instead of an instance.
        return nativeHandle == 0 ? null : new AudioNoiseSuppressor(nativeHandle);
    }

    boolean process(ByteBuffer pcm, int sampleCount) {
        if (released.get()) {
            throw new IllegalStateException("Native noise suppressor is already released");
        }
        return nProcess(nativeHandle, pcm, sampleCount);
    }

    void recycle() {
        // compareAndSet lets exactly one caller destroy the handle, even when the finalizer and an
        // explicit recycle both run.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        long handle = nativeHandle;
        nativeHandle = 0;
        if (handle != 0) {
            nDestroy(handle);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        try {
            // Releases the handle when an unrecycled instance is collected; does nothing after an
            // explicit recycle.
            recycle();
        } finally {
            super.finalize();
        }
    }

    private static native long nCreate();
    private static native boolean nProcess(long handle, ByteBuffer pcm, int sampleCount);
    private static native void nDestroy(long handle);
}
