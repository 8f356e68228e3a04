/*
 * Holds the native handle for one Opus output file: create opens it with an optional prefix file
 * and time range, writeFrame and flush act on the open handle, and finish or recycle ends it. Both
 * ending paths claim the same released flag, so whichever runs first decides whether nFinish or
 * nDestroy is called, and the other returns without calling native code. The two static helpers
 * work on file paths and need no instance.
 */
package org.telegram.utils.recorder.audio;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owner for the native Opus writer of one output file.
 *
 * finish() and recycle() release the native handle at most once; writeFrame()
 * and flush() throw after release.
 */
final class AudioRecorderNative {
    private final AtomicBoolean released = new AtomicBoolean(false);
    private long nativeHandle;

    private AudioRecorderNative(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    static AudioRecorderNative create(File file, int sampleRate, File prefixFile, long prefixStartMs, long prefixEndMs) {
        long nativeHandle = nCreate(
            file.getAbsolutePath(),
            sampleRate,
            prefixFile == null ? null : prefixFile.getAbsolutePath(),
            prefixStartMs,
            prefixEndMs
        );
        // A zero handle from native creation is returned as null.
        return nativeHandle != 0 ? new AudioRecorderNative(nativeHandle) : null;
    }

    int writeFrame(ByteBuffer frame, int inputLength) {
        checkNotReleased();
        // Returns the native result unchanged; AudioCapture treats 0 as a failed write.
        return nWriteFrame(nativeHandle, frame, inputLength);
    }

    /** Returns the committed output file size. */
    long flush() {
        checkNotReleased();
        return nFlush(nativeHandle);
    }

    boolean finish() {
        // Returns false when the handle is already released, so a second finish, or a finish after
        // recycle, reports failure instead of finalizing again.
        if (!released.compareAndSet(false, true)) {
            return false;
        }
        long nativeHandle = this.nativeHandle;
        // Cleared before the native call so that no later call sees a live handle.
        this.nativeHandle = 0;
        return nativeHandle != 0 && nFinish(nativeHandle);
    }

    void recycle() {
        // Does nothing after finish, because finish has already claimed the released flag.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        long nativeHandle = this.nativeHandle;
        this.nativeHandle = 0;
        if (nativeHandle != 0) {
            nDestroy(nativeHandle);
        }
    }

    static boolean cropOpusFile(String inputPath, String outputPath, long startMs, long endMs) {
        return nCropOpusFile(inputPath, outputPath, startMs, endMs);
    }

    static byte[] getWaveform(String path) {
        return nGetWaveform(path);
    }

    private void checkNotReleased() {
        if (released.get()) {
            throw new IllegalStateException("Native audio recorder is already released");
        }
    }

    /**
     * Releases a handle that was neither finished nor recycled when the object is collected.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }

    private static native long nCreate(String path, int sampleRate, String prefixPath, long prefixStartMs, long prefixEndMs);
    private static native int nWriteFrame(long handle, ByteBuffer frame, int inputLength);
    private static native long nFlush(long handle);
    private static native boolean nFinish(long handle);
    private static native void nDestroy(long handle);
    private static native boolean nCropOpusFile(String input, String output, long startMs, long endMs);
    private static native byte[] nGetWaveform(String path);
}
