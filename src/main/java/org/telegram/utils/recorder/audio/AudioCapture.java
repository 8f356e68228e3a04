/*
 * Records 16-bit mono PCM at 48 kHz from the microphone and passes it to a native Opus writer,
 * with the work split across two HandlerThreads. The capture thread reads chunks from AudioRecord
 * into pooled direct buffers, reports progress, and posts each chunk to the encoder thread. The
 * encoder thread packs those bytes into 960-sample frames, can run noise suppression on them, and
 * writes them out. Every stop, whether requested or caused by a failure on either thread, goes
 * through stopCapture on the capture thread, which posts one finishEncoding to the encoder thread.
 * start() queues startEncoder before capture can post any chunk, so the writer is set up before
 * the first frame arrives.
 */
package org.telegram.utils.recorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.telegram.messenger.VoiceLiveTap;

/**
 * Captures microphone PCM on a capture HandlerThread, while a separate
 * encoder HandlerThread assembles 20 ms frames and owns the native Opus writer.
 *
 * A failure on either thread is reported once through callback.onError on the
 * encoder thread after the native resources have been released. Both
 * HandlerThreads are shut down with quitSafely().
 */
final class AudioCapture {
    interface Callback {
        /** Entered on the capture HandlerThread after startRecording() succeeds. */
        void onStarted();
        /** Entered on the capture HandlerThread. */
        void onProgress(long durationSamples, double rmsAmplitude);
        /** Entered on the encoder HandlerThread. */
        void onOutputCommitted(long fileSize);
        /** Entered on the encoder HandlerThread after native finalization. */
        void onStopped(long durationSamples, long fileSize);
        /**
         * Entered at most once on the encoder HandlerThread.
         * Remaining resources are still cleaned up before invocation.
         */
        void onError(Exception error);
    }

    static final int SAMPLE_RATE = 48000;
    /**
     * 960 samples at 48000 Hz make 20 ms; at two bytes per sample, each frame and each pooled
     * chunk holds 1920 bytes.
     */
    static final int FRAME_SAMPLES = 960;
    static final int FRAME_BYTES = FRAME_SAMPLES * Short.BYTES;

    private static final long PROGRESS_INTERVAL_MS = 32;
    private static final long OUTPUT_FLUSH_INTERVAL_MS = 100;

    private final File outputFile;
    private final File prefixFile;
    private final long prefixStartMs;
    private final long prefixEndMs;
    private final AudioRecordingSession.NoiseSuppression noiseSuppression;
    private final AudioRecorderDiagnostics diagnostics;
    private final Callback callback;
    private final HandlerThread captureThread;
    private final Handler captureHandler;
    private final HandlerThread encoderThread;
    private final Handler encoderHandler;
    /**
     * Direct buffers shared by both threads: the capture thread polls them and the encoder thread
     * returns them after use, so the queue must be concurrent.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> chunkPool = new ConcurrentLinkedQueue<>();
    /**
     * Counts chunks posted to the encoder thread but not yet taken; the encoder uses it to record
     * the deepest backlog.
     */
    private final AtomicInteger queuedChunks = new AtomicInteger();
    /**
     * Used only on the encoder thread; bytes left over from one chunk wait here until the next
     * chunk completes the frame, so frames need not line up with reads.
     */
    private final ByteBuffer frameBuffer = ByteBuffer.allocateDirect(FRAME_BYTES).order(ByteOrder.nativeOrder());

    private AudioRecord audioRecord;
    private AudioRecorderNative encoder;
    private AudioNoiseSuppressor noiseSuppressor;
    private Exception encoderFailure;
    /**
     * Volatile because stop() and the encoder thread set it while the capture thread checks it
     * between reads.
     */
    private volatile boolean stopRequested;
    private volatile boolean captureStopped;
    /**
     * capturedSamples and lastProgressMs are used only on the capture thread.
     */
    private long capturedSamples;
    private long lastProgressMs;
    private long lastFlushMs;
    /**
     * maximumQueuedChunks and the noise-timing fields below are encoder-thread state that is only
     * written to diagnostics.
     */
    private int maximumQueuedChunks;
    private long noiseProcessingCount;
    private long noiseProcessingTotalNs;
    private long noiseProcessingMaxNs;
    /**
     * Set once by finishEncoding; encodeChunk and recycleChunk check it afterwards.
     */
    private boolean encodingFinished;

    AudioCapture(
        File outputFile,
        File prefixFile,
        long prefixStartMs,
        long prefixEndMs,
        AudioRecordingSession.NoiseSuppression noiseSuppression,
        AudioRecorderDiagnostics diagnostics,
        Callback callback
    ) {
        this.outputFile = outputFile;
        this.prefixFile = prefixFile;
        this.prefixStartMs = prefixStartMs;
        this.prefixEndMs = prefixEndMs;
        this.noiseSuppression = noiseSuppression;
        this.diagnostics = diagnostics;
        this.callback = callback;
        // Both threads start during construction; the capture thread runs at audio priority.
        captureThread = new HandlerThread("AudioRecorderCapture", Process.THREAD_PRIORITY_AUDIO);
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
        encoderThread = new HandlerThread("AudioRecorderEncoder", Process.THREAD_PRIORITY_DEFAULT);
        encoderThread.start();
        encoderHandler = new Handler(encoderThread.getLooper());
    }

    void start() {
        // Both handlers are FIFO queues, and chunks are posted only after startCapture runs, so
        // startEncoder always comes before every encodeChunk.
        encoderHandler.post(this::startEncoder);
        captureHandler.post(this::startCapture);
    }

    void stop() {
        stopRequested = true;
        if (!captureStopped) {
            // Posted at the front of the queue so the stop runs before any pending readOnce;
            // stopCapture's own guard makes sure the shutdown runs only once.
            captureHandler.postAtFrontOfQueue(() -> stopCapture(null));
        }
    }

    private void startCapture() {
        try {
            // If a stop arrived before this task ran, the microphone is never opened, but
            // stopCapture still runs so that finishEncoding is posted.
            if (stopRequested) {
                stopCapture(null);
                return;
            }
            int minimumBufferBytes = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            );
            // A zero or negative result is an error from the query, so four frames are used
            // instead; for example, the fallback of 7680 bytes gives bufferBytes = max(15360,
            // 7680) = 15360.
            if (minimumBufferBytes <= 0) {
                minimumBufferBytes = 4 * FRAME_BYTES;
            }
            // The buffer is at least twice the device minimum and never smaller than four frames;
            // with a minimum of 3840 bytes, both terms give 7680.
            int bufferBytes = Math.max(2 * minimumBufferBytes, 4 * FRAME_BYTES);
            audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.DEFAULT,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferBytes
            );
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Unable to initialize AudioRecord");
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Unable to start AudioRecord");
            }
            diagnostics.log("AudioRecord started: minBufferBytes=" + minimumBufferBytes
                + ", bufferBytes=" + bufferBytes + ", sessionId=" + audioRecord.getAudioSessionId());
            lastProgressMs = SystemClock.elapsedRealtime();
            callback.onStarted();
            // Reading is a chain of posted readOnce tasks rather than a loop, so a stop posted at
            // the front of the queue can run between two reads.
            captureHandler.post(this::readOnce);
        } catch (Throwable error) {
            // Any failure here, including a constructor or start error, still releases the
            // recorder and posts finishEncoding with the error.
            stopCapture(asException(error));
        }
    }

    private void readOnce() {
        if (captureStopped) {
            return;
        }
        if (stopRequested) {
            stopCapture(null);
            return;
        }
        // The chunk belongs to this method until it is posted; queued records the handoff, so on
        // failure the chunk is recycled here only if the encoder will never receive it.
        ByteBuffer chunk = obtainChunk();
        boolean queued = false;
        try {
            // Reads up to 1920 bytes; zero or a negative error code is treated as a failure.
            int bytes = audioRecord.read(chunk, chunk.capacity());
            if (bytes <= 0) {
                throw new IllegalStateException("AudioRecord read failed: " + bytes);
            }
            ((Buffer) chunk).limit(bytes);
            VoiceLiveTap.feed(chunk, bytes, SAMPLE_RATE, 2);
            // Sum of squared samples for the RMS amplitude reported through onProgress.
            long sumSquares = 0;
            int samplesInChunk = bytes / Short.BYTES;
            // Samples are read in native byte order, and a trailing odd byte is skipped. The long
            // sum cannot overflow: 960 samples of at most 32768 squared total about 1e12.
            for (int offset = 0; offset + 1 < bytes; offset += Short.BYTES) {
                int sample = chunk.getShort(offset);
                sumSquares += (long) sample * sample;
            }
            capturedSamples += samplesInChunk;
            // Incremented before posting, so the encoder's getAndDecrement sees a depth that
            // includes this chunk.
            queuedChunks.incrementAndGet();
            encoderHandler.post(() -> encodeChunk(chunk));
            queued = true;
            long now = SystemClock.elapsedRealtime();
            if (now - lastProgressMs >= PROGRESS_INTERVAL_MS) {
                // RMS covers only this chunk; for example, 960 samples each of magnitude 1000 give
                // sqrt(960e6 / 960) = 1000.
                double rmsAmplitude = samplesInChunk == 0 ? 0 : Math.sqrt((double) sumSquares / samplesInChunk);
                callback.onProgress(capturedSamples, rmsAmplitude);
                lastProgressMs = now;
            }
            captureHandler.post(this::readOnce);
        } catch (Throwable error) {
            if (!queued) {
                recycleChunk(chunk);
            }
            // Once a stop has been requested, a read failure ends capture without reporting an
            // error.
            stopCapture(stopRequested ? null : asException(error));
        }
    }

    private void stopCapture(Exception error) {
        // Only the first call releases the recorder and posts finishEncoding.
        if (captureStopped) {
            return;
        }
        captureStopped = true;
        // Also set here so that on an error path, stop() and any later readOnce skip their work.
        stopRequested = true;
        if (error != null) {
            diagnostics.error("capture failed", error);
        }
        if (audioRecord != null) {
            try {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (Throwable stopError) {
                // A failure while stopping is reported only if there was no earlier error; release
                // still runs in finally.
                if (error == null) {
                    error = asException(stopError);
                }
            } finally {
                audioRecord.release();
                audioRecord = null;
            }
        }
        // Copied into locals because the lambda runs later, on the encoder thread.
        long samples = capturedSamples;
        Exception finalError = error;
        encoderHandler.post(() -> finishEncoding(samples, finalError));
        // quitSafely lets tasks already queued run; a pending readOnce returns at once because
        // captureStopped is set.
        captureThread.quitSafely();
    }

    private void startEncoder() {
        try {
            long initializationStartedAt = SystemClock.elapsedRealtime();
            // A null writer becomes an encoder failure, and after that every encodeChunk returns
            // early.
            encoder = AudioRecorderNative.create(outputFile, SAMPLE_RATE, prefixFile, prefixStartMs, prefixEndMs);
            if (encoder == null) {
                throw new IllegalStateException("Unable to initialize native Opus recorder");
            }
            if (noiseSuppression == AudioRecordingSession.NoiseSuppression.RNNOISE) {
                // Noise suppression is optional: if the native instance cannot be created,
                // recording continues without it.
                noiseSuppressor = AudioNoiseSuppressor.create();
                if (noiseSuppressor == null) {
                    diagnostics.log("RNNoise unavailable; recording unprocessed PCM");
                } else {
                    diagnostics.log("RNNoise started: sampleRate=" + SAMPLE_RATE + ", captureFrameSamples=" + FRAME_SAMPLES);
                }
            }
            // The first flush reports bytes already committed; a positive size is announced at
            // once, and the flush interval is timed from here.
            long initialSize = encoder.flush();
            diagnostics.log("Opus encoder started: prefix=" + (prefixFile == null ? "none" : prefixFile.getName() + " " + prefixStartMs + ".." + prefixEndMs)
                + ", initialBytes=" + initialSize + ", queuedChunks=" + queuedChunks.get()
                + ", elapsedMs=" + (SystemClock.elapsedRealtime() - initializationStartedAt));
            lastFlushMs = SystemClock.elapsedRealtime();
            if (initialSize > 0) {
                callback.onOutputCommitted(initialSize);
            }
        } catch (Throwable error) {
            // The error is only recorded here; the callback hears of it when finishEncoding runs
            // after capture stops.
            failEncoder(error);
        }
    }

    private void encodeChunk(ByteBuffer chunk) {
        // This is the value before the decrement, so it includes this chunk; the counter is
        // decremented even when the chunk is skipped.
        int queuedDepth = queuedChunks.getAndDecrement();
        try {
            // After a failure or once encoding has finished, the chunk is not encoded, but the
            // finally block still recycles it.
            if (encoderFailure != null || encodingFinished) {
                return;
            }
            maximumQueuedChunks = Math.max(maximumQueuedChunks, queuedDepth);
            copyAndEncode(chunk);
            long now = SystemClock.elapsedRealtime();
            // Flushes at most once every 100 ms; a negative size is not reported.
            if (now - lastFlushMs >= OUTPUT_FLUSH_INTERVAL_MS) {
                long size = encoder.flush();
                lastFlushMs = now;
                if (size >= 0) {
                    callback.onOutputCommitted(size);
                }
            }
        } catch (Throwable error) {
            failEncoder(error);
        } finally {
            recycleChunk(chunk);
        }
    }

    private void failEncoder(Throwable error) {
        // Only the first encoder error is kept.
        if (encoderFailure != null) {
            return;
        }
        diagnostics.error("encoding failed", error);
        encoderFailure = asException(error);
        // Setting stopRequested makes the next readOnce call stopCapture, which posts
        // finishEncoding, and finishEncoding reports this stored error.
        stopRequested = true;
    }

    private void copyAndEncode(ByteBuffer chunk) {
        ((Buffer) chunk).position(0);
        while (chunk.hasRemaining()) {
            int bytes = Math.min(chunk.remaining(), frameBuffer.remaining());
            // The chunk's limit is narrowed for a moment so put copies only what fits, then
            // restored for the next pass.
            int previousLimit = chunk.limit();
            ((Buffer) chunk).limit(chunk.position() + bytes);
            frameBuffer.put(chunk);
            ((Buffer) chunk).limit(previousLimit);
            if (!frameBuffer.hasRemaining()) {
                encodeFrame(FRAME_BYTES);
                ((Buffer) frameBuffer).clear();
            }
        }
    }

    /**
     * byteCount is FRAME_BYTES for full frames and smaller only for the final partial frame
     * written by finishEncoding.
     */
    private void encodeFrame(int byteCount) {
        ((Buffer) frameBuffer).position(0);
        ((Buffer) frameBuffer).limit(byteCount);
        if (noiseSuppressor != null) {
            long startedAt = System.nanoTime();
            boolean suppressed = noiseSuppressor.process(frameBuffer, byteCount / Short.BYTES);
            long elapsed = System.nanoTime() - startedAt;
            noiseProcessingCount++;
            noiseProcessingTotalNs += elapsed;
            noiseProcessingMaxNs = Math.max(noiseProcessingMaxNs, elapsed);
            // A failed suppression pass turns suppression off for the rest of the recording, and
            // the frame is still written.
            if (!suppressed) {
                diagnostics.log("RNNoise processing failed; recording unprocessed PCM");
                noiseSuppressor.recycle();
                noiseSuppressor = null;
            } else if (noiseProcessingCount % 100 == 0) {
                diagnostics.log("RNNoise processing: averageMs=" + nsToMs(noiseProcessingTotalNs / noiseProcessingCount)
                    + ", maxMs=" + nsToMs(noiseProcessingMaxNs));
            }
            ((Buffer) frameBuffer).position(0);
            ((Buffer) frameBuffer).limit(byteCount);
        }
        // A return value of zero from the writer counts as a failure.
        if (encoder == null || encoder.writeFrame(frameBuffer, byteCount) == 0) {
            throw new IllegalStateException("Native Opus encoding failed");
        }
    }

    private void finishEncoding(long samples, Exception error) {
        // Runs its body only once; the flag also makes later encodeChunk tasks and chunk recycling
        // stop.
        if (encodingFinished) {
            return;
        }
        encodingFinished = true;
        // An encoder error is reported in preference to a capture error.
        Exception failure = encoderFailure != null ? encoderFailure : error;
        try {
            // Leftover bytes in frameBuffer form a short last frame, which is encoded only if
            // nothing has failed.
            if (failure == null && encoder != null && frameBuffer.position() > 0) {
                encodeFrame(frameBuffer.position());
                ((Buffer) frameBuffer).clear();
            }
        } catch (Throwable frameError) {
            failure = asException(frameError);
        } finally {
            // Cleanup runs even if the last frame failed; the noise suppressor is released before
            // the writer is finalized.
            if (noiseSuppressor != null) {
                noiseSuppressor.recycle();
                noiseSuppressor = null;
            }
            if (encoder != null) {
                try {
                    // finish marks the writer released, so the recycle call below then returns
                    // without doing anything.
                    if (!encoder.finish() && failure == null) {
                        failure = new IllegalStateException("Unable to finalize native Opus recorder");
                    }
                } catch (Throwable closeError) {
                    if (failure == null) {
                        failure = asException(closeError);
                    }
                }
                encoder.recycle();
                encoder = null;
            }
        }
        // The size is read from disk after finalization, and is 0 if no file exists.
        long fileSize = outputFile.isFile() ? outputFile.length() : 0;
        if (noiseProcessingCount > 0) {
            diagnostics.log("RNNoise summary: frames=" + noiseProcessingCount
                + ", averageMs=" + nsToMs(noiseProcessingTotalNs / noiseProcessingCount)
                + ", maxMs=" + nsToMs(noiseProcessingMaxNs));
        }
        diagnostics.log("capture stopped: samples=" + samples + ", durationMs=" + samplesToMs(samples)
            + ", bytes=" + fileSize + ", maxQueuedChunks=" + maximumQueuedChunks);
        if (failure == null) {
            callback.onStopped(samples, fileSize);
        } else {
            callback.onError(failure);
        }
        // recycleChunk stops returning buffers to the pool once encodingFinished is set, so after
        // this clear the pool stays empty.
        encoderThread.quitSafely();
        chunkPool.clear();
    }

    private ByteBuffer obtainChunk() {
        // Reuses a returned buffer if there is one, otherwise allocates a new 1920-byte direct
        // buffer; clear resets the position and limit left from earlier use.
        ByteBuffer chunk = chunkPool.poll();
        if (chunk == null) {
            chunk = ByteBuffer.allocateDirect(FRAME_BYTES).order(ByteOrder.nativeOrder());
        }
        ((Buffer) chunk).clear();
        return chunk;
    }

    private void recycleChunk(ByteBuffer chunk) {
        if (!encodingFinished) {
            chunkPool.offer(chunk);
        }
    }

    private static long samplesToMs(long samples) {
        // For example, 96000 samples give 2000 ms.
        return samples * 1000L / SAMPLE_RATE;
    }

    private static double nsToMs(long nanoseconds) {
        return nanoseconds / 1_000_000.0;
    }

    private static Exception asException(Throwable error) {
        // Errors and other non-Exception throwables are wrapped, so callers always get an
        // Exception.
        return error instanceof Exception ? (Exception) error : new RuntimeException(error);
    }
}
