/*
 * Runs a main-thread state machine that records a voice take into Ogg files, lets the user pause
 * into a trimmable preview, resume on top of the kept range, and finish into a single output. An
 * AudioCapture writes each segment, and its callbacks are re-posted to the main handler and tagged
 * with a capture token so that late callbacks from an older capture are dropped. Every output file
 * is an OutputGeneration whose start, byte ranges, invalidation, completion or error are reported
 * to the OutputListener on one dedicated thread, with the flags involved guarded by outputLock.
 * Waveform extraction, cropping and deletion of temporary files run in order on a second
 * single-thread executor. Every terminal path stops the capture or deletes unkept files and shuts
 * both executors down.
 */
package org.telegram.utils.recorder.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.telegram.ui.Components.VideoPlayer;

public final class AudioRecordingSession {
    /**
     * Used for every sample/millisecond conversion, so 48,000 captured samples count as exactly
     * 1,000 ms of recorded duration.
     */
    public static final int SAMPLE_RATE = 48_000;
    public static final String MIME_TYPE = "audio/ogg";
    /**
     * Takes shorter than this are rejected at finish through onRecordingTooShort instead of
     * completing; the builder can change it.
     */
    private static final long DEFAULT_MINIMUM_DURATION_MS = 700L;
    /**
     * Delay between preview progress reports while playback runs, about 31 reports per second.
     */
    private static final long PREVIEW_PROGRESS_INTERVAL_MS = 32L;
    /**
     * Shared by all sessions in the process, so two sessions creating files in the same
     * millisecond still get distinct names.
     */
    private static final AtomicLong NEXT_FILE_ID = new AtomicLong(1L);
    private static final Logger NO_OP_LOGGER = new Logger() {
        @Override
        public void log(String message) {
        }

        @Override
        public void error(String message, Throwable throwable) {
        }
    };

    /**
     * Normal flow is IDLE, STARTING, RECORDING, then PAUSING, PREVIEWING and RESUMING back to
     * RECORDING as often as needed, ending with FINISHING and COMPLETED. ERROR, RELEASED and
     * COMPLETED are treated as terminal by isTerminalState, and callbacks arriving in those states
     * are ignored or only used for cleanup.
     */
    public enum State {
        IDLE,
        STARTING,
        RECORDING,
        PAUSING,
        PREVIEWING,
        RESUMING,
        FINISHING,
        COMPLETED,
        ERROR,
        RELEASED
    }

    public enum NoiseSuppression {
        DISABLED,
        RNNOISE
    }

    public interface Logger {
        void log(String message);

        void error(String message, Throwable throwable);
    }

    /**
     * Every method of this interface is called on the main thread, from inside the session's own
     * main-thread methods or from runnables posted to the main handler.
     */
    public interface Listener {
        default void onStateChanged(@NonNull StateInfo state) {}

        default void onRecordingProgress(long durationMs, double amplitude) {}

        default void onMaximumDurationReached() {}

        default void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, @Nullable byte[] waveform) {}

        default void onPreviewPlaybackChanged(boolean playing) {}

        default void onPreviewProgress(long positionMs, long durationMs) {}

        default void onRecordingTooShort(long durationMs) {}

        default void onCompleted(@NonNull Result result) {}

        default void onError(@NonNull Exception exception) {}
    }

    /**
     * REBUILT marks an output dropped because a trimmed copy replaces it on resume or finish;
     * CANCELLED covers cancel and too-short takes; ERROR is sent before onOutputError.
     */
    public enum OutputInvalidationReason {
        REBUILT,
        CANCELLED,
        ERROR
    }

    /**
     * Called on the single AudioRecorderOutput thread, in the order the session queued them. For
     * one outputId: onOutputStarted, then growing byte ranges, then at most one of invalidated or
     * completed; onOutputError may follow invalidation.
     */
    public interface OutputListener {
        default void onOutputStarted(long outputId, @NonNull File path) {}

        default void onBytesAvailable(long outputId, @NonNull File path, long offset, long length) {}

        default void onOutputInvalidated(long outputId, @NonNull OutputInvalidationReason reason) {}

        default void onOutputCompleted(
                long outputId,
                @NonNull File path,
                long sizeBytes,
                long durationMs
        ) {}

        default void onOutputError(long outputId, @NonNull Exception exception) {}
    }

    /**
     * Immutable snapshot built by createStateInfo; the duration includes the live segment's
     * samples at the moment it was taken.
     */
    public static final class StateInfo {
        private final State state;
        private final long recordedDurationMs;
        private final long recordingStartedAtRealtimeMs;
        private final long minimumDurationMs;
        private final long maximumDurationMs;
        private final long trimStartMs;
        private final long trimEndMs;
        private final boolean previewPlaying;

        private StateInfo(
                State state,
                long recordedDurationMs,
                long recordingStartedAtRealtimeMs,
                long minimumDurationMs,
                long maximumDurationMs,
                long trimStartMs,
                long trimEndMs,
                boolean previewPlaying
        ) {
            this.state = state;
            this.recordedDurationMs = recordedDurationMs;
            this.recordingStartedAtRealtimeMs = recordingStartedAtRealtimeMs;
            this.minimumDurationMs = minimumDurationMs;
            this.maximumDurationMs = maximumDurationMs;
            this.trimStartMs = trimStartMs;
            this.trimEndMs = trimEndMs;
            this.previewPlaying = previewPlaying;
        }

        public @NonNull State getState() {
            return state;
        }

        public long getRecordedDurationMs() {
            return recordedDurationMs;
        }

        /** Monotonic start timestamp of the current capture segment. */
        public long getRecordingStartedAtRealtimeMs() {
            return recordingStartedAtRealtimeMs;
        }

        public long getMinimumDurationMs() {
            return minimumDurationMs;
        }

        public long getMaximumDurationMs() {
            return maximumDurationMs;
        }

        public long getTrimStartMs() {
            return trimStartMs;
        }

        public long getTrimEndMs() {
            return trimEndMs;
        }

        public boolean isPreviewPlaying() {
            return previewPlaying;
        }

        public boolean canPauseRecording() {
            return state == State.RECORDING;
        }

        /**
         * Resuming needs room left under the maximum; for example, with a 60,000 ms maximum and a
         * trim of 0..60,000, the span is not below the limit, so this returns false. A zero
         * maximum means no limit.
         */
        public boolean canResumeRecording() {
            return state == State.PREVIEWING
                    && (maximumDurationMs == 0L || trimEndMs - trimStartMs < maximumDurationMs);
        }

        public boolean canControlPreview() {
            return state == State.PREVIEWING;
        }

        public boolean canFinish() {
            return state == State.RECORDING || state == State.PREVIEWING;
        }
    }

    /**
     * The completed output; the file is the one kept when temporary files are deleted.
     */
    public static final class Result {
        private final long outputId;
        private final File file;
        private final long durationMs;
        private final byte[] waveform;

        private Result(long outputId, File file, long durationMs, @Nullable byte[] waveform) {
            this.outputId = outputId;
            this.file = file;
            this.durationMs = durationMs;
            // Copying here and in the getter keeps callers from changing the stored waveform
            // bytes.
            this.waveform = waveform == null ? null : waveform.clone();
        }

        public long getOutputId() {
            return outputId;
        }

        public @NonNull File getFile() {
            return file;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public @Nullable byte[] getWaveform() {
            return waveform == null ? null : waveform.clone();
        }

        public int getSampleRate() {
            return SAMPLE_RATE;
        }

        public @NonNull String getMimeType() {
            return MIME_TYPE;
        }
    }

    /**
     * Collects session settings; build() checks them and must run on the main thread because the
     * session constructor requires it.
     */
    public static final class Builder {
        private final Context context;
        private File outputDirectory;
        private long minimumDurationMs = DEFAULT_MINIMUM_DURATION_MS;
        /**
         * Zero means no maximum; the maximum duration timer and the progress check both skip when
         * it is zero.
         */
        private long maximumDurationMs;
        private NoiseSuppression noiseSuppression = NoiseSuppression.DISABLED;
        private boolean previewPlaybackEnabled = true;
        private Listener listener;
        private OutputListener outputListener;
        private Logger logger = NO_OP_LOGGER;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public @NonNull Builder setOutputDirectory(@Nullable File outputDirectory) {
            this.outputDirectory = outputDirectory;
            return this;
        }

        public @NonNull Builder setMinimumDurationMs(long minimumDurationMs) {
            this.minimumDurationMs = minimumDurationMs;
            return this;
        }

        /** A positive value automatically pauses capture when the retained take reaches it. */
        public @NonNull Builder setMaximumDurationMs(long maximumDurationMs) {
            this.maximumDurationMs = maximumDurationMs;
            return this;
        }

        public @NonNull Builder setNoiseSuppression(@NonNull NoiseSuppression noiseSuppression) {
            // Runtime check because the annotation alone does not stop a null argument at runtime.
            if (noiseSuppression == null) {
                throw new IllegalArgumentException("Noise suppression mode is required");
            }
            this.noiseSuppression = noiseSuppression;
            return this;
        }

        public @NonNull Builder setPreviewPlaybackEnabled(boolean previewPlaybackEnabled) {
            this.previewPlaybackEnabled = previewPlaybackEnabled;
            return this;
        }

        public @NonNull Builder setListener(@Nullable Listener listener) {
            this.listener = listener;
            return this;
        }

        public @NonNull Builder setOutputListener(@Nullable OutputListener outputListener) {
            this.outputListener = outputListener;
            return this;
        }

        public @NonNull Builder setLogger(@Nullable Logger logger) {
            // A null logger falls back to the shared no-op logger, so diagnostics never has to
            // check for null.
            this.logger = logger == null ? NO_OP_LOGGER : logger;
            return this;
        }

        /**
         * Both listeners are mandatory because the session calls them without null checks.
         */
        public @NonNull AudioRecordingSession build() {
            if (minimumDurationMs < 0L) {
                throw new IllegalStateException("Minimum duration cannot be negative");
            }
            if (maximumDurationMs < 0L) {
                throw new IllegalStateException("Maximum duration cannot be negative");
            }
            // Zero maximum is exempt; otherwise, for example, a minimum of 700 with a maximum of
            // 500 throws, since no take could both pass the minimum and fit the maximum.
            if (maximumDurationMs > 0L && maximumDurationMs < minimumDurationMs) {
                throw new IllegalStateException("Maximum duration is shorter than minimum duration");
            }
            if (listener == null) {
                throw new IllegalStateException("Session listener is required");
            }
            if (outputListener == null) {
                throw new IllegalStateException("Output listener is required");
            }
            return new AudioRecordingSession(this);
        }
    }

    private final Context context;
    /**
     * All timers, callback hand-offs and state changes go through this main-looper handler, which
     * is why most methods start with requireMainThread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable maximumDurationRunnable;
    private final Runnable previewProgressRunnable;
    /**
     * Single thread, so waveform extraction, cropping and temporary file deletion run in
     * submission order; cleanup queued last therefore runs after any pending crop.
     */
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "AudioRecorderFiles"));
    /**
     * Single thread keeps OutputListener events in the order they were queued, which is always
     * under outputLock together with the flag change they report.
     */
    private final ExecutorService outputExecutor = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "AudioRecorderOutput"));
    /**
     * Guards the outputGeneration swap and each generation's announcedBytes, valid and completed
     * fields, since byte announcements can come from capture and file threads.
     */
    private final Object outputLock = new Object();
    private final File outputDirectory;
    private final long minimumDurationMs;
    private final long maximumDurationMs;
    private final NoiseSuppression noiseSuppression;
    private final boolean previewPlaybackEnabled;
    private final Listener listener;
    private final OutputListener outputListener;
    private final AudioRecorderDiagnostics diagnostics;
    /**
     * Every path handed out by createTemporaryFile is kept here so cleanup can delete all but the
     * completed file; access is synchronized because deletion may run on the file thread.
     */
    private final ArrayList<File> temporaryFiles = new ArrayList<>();

    private State state = State.IDLE;
    private volatile OutputGeneration outputGeneration;
    private AudioCapture capture;
    private ExoPlayer player;
    private Result result;
    private byte[] previewWaveform;
    private long nextOutputId = 1L;
    /**
     * Incremented for each new capture; callbacks carrying an older value belong to a replaced
     * capture and are ignored.
     */
    private long captureToken;
    /**
     * Samples kept from finished segments (or the trimmed prefix after a resume);
     * activeSegmentSamples adds the live segment on top.
     */
    private long retainedSamples;
    private long activeSegmentSamples;
    private long recordingStartedAtRealtimeMs;
    private long trimStartMs;
    private long trimEndMs;
    private boolean previewPlaying;
    /**
     * Set when finish() stops a live capture, so onCaptureStopped finishes instead of entering
     * preview.
     */
    private boolean finishAfterCaptureStops;
    /**
     * Ensures temporary file deletion is queued at most once per session, even though several
     * terminal paths call it.
     */
    private boolean cleanupStarted;
    private boolean summaryLogged;
    /**
     * Stops the maximum duration handling from firing twice when the timer and the progress check
     * both trip; reset on each capture start.
     */
    private boolean maximumDurationDispatched;

    /**
     * When playback reaches the end of the file it rewinds to the trim start and pauses, so the
     * next play starts at the selection.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_ENDED && state == State.PREVIEWING && player != null) {
                player.seekTo(trimStartMs);
                player.pause();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updatePreviewPlaying(isPlaying);
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            fail(error);
        }
    };

    /**
     * Keeps the application context when one is available, else the given context, and defaults
     * the output directory to the cache directory.
     */
    private AudioRecordingSession(@NonNull Builder builder) {
        requireMainThread();
        Context applicationContext = builder.context.getApplicationContext();
        context = applicationContext == null ? builder.context : applicationContext;
        outputDirectory = builder.outputDirectory == null ? context.getCacheDir() : builder.outputDirectory;
        minimumDurationMs = builder.minimumDurationMs;
        maximumDurationMs = builder.maximumDurationMs;
        noiseSuppression = builder.noiseSuppression;
        previewPlaybackEnabled = builder.previewPlaybackEnabled;
        listener = builder.listener;
        outputListener = builder.outputListener;
        diagnostics = new AudioRecorderDiagnostics(builder.logger);
        maximumDurationRunnable = this::onMaximumDurationTimer;
        previewProgressRunnable = this::updatePreviewProgress;
        diagnostics.log("session created: device=" + Build.MANUFACTURER + " " + Build.MODEL
                + ", sdk=" + Build.VERSION.SDK_INT + ", sampleRate=" + SAMPLE_RATE
                + ", noiseSuppression=" + noiseSuppression
                + ", minimumDurationMs=" + minimumDurationMs
                + ", maximumDurationMs=" + maximumDurationMs);
    }

    private void onMaximumDurationTimer() {
        // Only acts while recording, and only once per capture segment.
        if (state != State.RECORDING || maximumDurationDispatched) {
            return;
        }
        maximumDurationDispatched = true;
        diagnostics.log("maximum duration reached: durationMs=" + getRecordedDurationMs());
        listener.onMaximumDurationReached();
        // Goes through the normal pause path, so a take that reached the limit lands in preview
        // rather than finishing.
        pauseRecording();
    }

    /**
     * Reschedules itself every 32 ms while previewing and playing; a position outside the trim
     * range jumps back to the trim start, so playback loops within the selection without pausing.
     */
    private void updatePreviewProgress() {
        if (state != State.PREVIEWING || player == null || !previewPlaying) {
            return;
        }
        long position = player.getCurrentPosition();
        if (position < trimStartMs || position >= trimEndMs) {
            position = trimStartMs;
            player.seekTo(position);
        }
        listener.onPreviewProgress(position, getRecordedDurationMs());
        mainHandler.postDelayed(previewProgressRunnable, PREVIEW_PROGRESS_INTERVAL_MS);
    }

    /** Starts the first recording; only possible from IDLE. */
    public boolean start() {
        requireMainThread();
        if (state != State.IDLE) {
            return false;
        }
        // On failure fail() has already moved the session to ERROR, so a false return here leaves
        // a session that cannot be started again.
        if (!ensureOutputDirectory()) {
            return false;
        }

        diagnostics.log("start requested");
        // The first generation must exist before startCapture, which reads it and fails when it is
        // missing.
        createOutputGeneration();
        setState(State.STARTING);
        startCapture(null, 0L, -1L);
        return true;
    }

    /** Stops the current capture segment and prepares a local preview. */
    public boolean pauseRecording() {
        requireMainThread();
        // A null capture means no segment is running, such as after a stop is already in flight.
        if (state != State.RECORDING || capture == null) {
            return false;
        }
        diagnostics.log("pause requested: durationMs=" + getRecordedDurationMs());
        // The timer is cancelled before stopping so it cannot fire during PAUSING; preview follows
        // when onCaptureStopped sees PAUSING.
        mainHandler.removeCallbacks(maximumDurationRunnable);
        setState(State.PAUSING);
        capture.stop();
        return true;
    }

    /** Continues recording into a new output that starts with the selected preview range. */
    public boolean resumeRecording() {
        requireMainThread();
        if (state != State.PREVIEWING) {
            return false;
        }
        long selectedDuration = trimEndMs - trimStartMs;
        // The kept span, not the whole take, counts against the limit: with a 30,000 ms maximum
        // and a 0..30,000 selection, resuming is refused.
        if (maximumDurationMs > 0L && selectedDuration >= maximumDurationMs) {
            return false;
        }
        diagnostics.log("resume requested: trim=" + trimStartMs + ".." + trimEndMs
                + ", sourceDurationMs=" + getRecordedDurationMs());
        // The player holds the previous file open for reading, and that file becomes the prefix
        // source of the rebuilt output.
        releasePlayer();
        setState(State.RESUMING);
        rebuildPrefixAndResume();
        return true;
    }

    public boolean setTrimRange(long startMs, long endMs) {
        requireMainThread();
        if (state != State.PREVIEWING) {
            return false;
        }
        long duration = getRecordedDurationMs();
        long clampedStart = clamp(startMs, 0L, duration);
        long clampedEnd = clamp(endMs, clampedStart, duration);
        // Both ends are clamped into 0..duration, then the span must reach the smaller of the
        // minimum and the take. With duration 5,000 and minimum 700, a request of -100..6,000
        // becomes 0..5,000, while 4,800..5,000 is only 200 ms and is refused. A 500 ms take needs
        // the full 0..500 range.
        if (clampedEnd - clampedStart < Math.min(minimumDurationMs, duration)) {
            return false;
        }
        trimStartMs = clampedStart;
        trimEndMs = clampedEnd;
        if (player != null) {
            // Moving to the new start keeps the player position inside the selection.
            player.seekTo(trimStartMs);
        }
        listener.onPreviewProgress(trimStartMs, duration);
        notifyState();
        return true;
    }

    public boolean playPreview() {
        requireMainThread();
        if (state != State.PREVIEWING || player == null) {
            return false;
        }
        long position = player.getCurrentPosition();
        // Playback outside the selection restarts at its start; a position exactly at trimEndMs
        // counts as outside.
        if (position < trimStartMs || position >= trimEndMs) {
            player.seekTo(trimStartMs);
        }
        player.play();
        updatePreviewPlaying(true);
        return true;
    }

    public boolean pausePreview() {
        requireMainThread();
        if (state != State.PREVIEWING || player == null) {
            return false;
        }
        player.pause();
        updatePreviewPlaying(false);
        listener.onPreviewProgress(player.getCurrentPosition(), getRecordedDurationMs());
        return true;
    }

    /** Moves playback to a position clamped to the selected range. */
    public boolean seekPreview(long positionMs) {
        requireMainThread();
        if (state != State.PREVIEWING || player == null) {
            return false;
        }

        // The upper bound is one millisecond before the trim end, kept no lower than the start.
        // With trim 1,000..3,000, a request of 5,000 seeks to 2,999 and one of 200 seeks to 1,000.
        long target = clamp(positionMs, trimStartMs, Math.max(trimStartMs, trimEndMs - 1L));
        player.seekTo(target);
        listener.onPreviewProgress(target, getRecordedDurationMs());
        return true;
    }

    public boolean setPreviewVolume(float volume) {
        requireMainThread();
        if (state != State.PREVIEWING || player == null) {
            return false;
        }
        // ExoPlayer volume is a 0..1 gain, so values such as 1.5 or -0.2 are pinned to 1 or 0.
        player.setVolume(clamp(volume, 0f, 1f));
        return true;
    }

    /** Finishes the recording, trimming the output to the selected preview range if needed. */
    public boolean finish() {
        requireMainThread();
        if (state != State.RECORDING && state != State.PREVIEWING) {
            return false;
        }
        diagnostics.log("finish requested: state=" + state + ", durationMs=" + getRecordedDurationMs()
                + ", trim=" + trimStartMs + ".." + trimEndMs);
        // From RECORDING the capture must stop first; onCaptureStopped sees the flag and calls
        // finishFinalGeneration once the segment's samples are counted.
        if (state == State.RECORDING) {
            finishAfterCaptureStops = true;
            mainHandler.removeCallbacks(maximumDurationRunnable);
            setState(State.FINISHING);
            capture.stop();
            return true;
        }
        // From PREVIEWING nothing is capturing, so finishing can start at once after the player
        // lets go of the file.
        releasePlayer();
        setState(State.FINISHING);
        finishFromPreview();
        return true;
    }

    /**
     * Completes the session with the preview output when the selected range covers the whole
     * take; returns null otherwise.
     */
    public @Nullable Result detachPreviewOutput() {
        requireMainThread();
        // Read once, so the checks and the completion below all work on the same generation.
        final OutputGeneration committedGeneration = outputGeneration;
        if (state != State.PREVIEWING || committedGeneration == null) {
            return null;
        }
        long sourceDurationMs = getRecordedDurationMs();
        // Only an untrimmed selection can hand over the preview file as it is; any trim needs the
        // cropping done by finish().
        if (trimStartMs != 0L || trimEndMs != sourceDurationMs) {
            return null;
        }

        releasePlayer();
        final long durationMs = sourceDurationMs;
        long sizeBytes = committedGeneration.file.length();
        // Announces any bytes not yet reported before completion, since announceBytes ignores a
        // completed generation.
        announceBytes(committedGeneration, sizeBytes);
        synchronized (outputLock) {
            // A generation already invalidated or completed must not be completed again; the check
            // and the flag change happen under the lock so they match the events queued.
            if (!committedGeneration.valid || committedGeneration.completed) {
                return null;
            }
            committedGeneration.completed = true;
            final long finalSizeBytes = sizeBytes;
            outputExecutor.execute(() -> outputListener.onOutputCompleted(
                    committedGeneration.id,
                    committedGeneration.file,
                    finalSizeBytes,
                    durationMs
            ));
        }

        // Reuses the waveform extracted for preview instead of extracting it again; the result is
        // returned directly to the caller.
        result = new Result(committedGeneration.id, committedGeneration.file, durationMs,
                cloneOrNull(previewWaveform));
        setState(State.COMPLETED);
        cleanupUnfinishedFiles();
        shutdownExecutors();
        logSummary("detached_preview");
        return result;
    }

    /** Invalidates any partial/committed output and releases all audio resources. */
    public boolean cancel() {
        requireMainThread();
        // ERROR is not excluded, so cancel() can still move a failed session to RELEASED.
        if (state == State.RELEASED || state == State.COMPLETED) {
            return false;
        }
        diagnostics.log("cancel requested: state=" + state);
        removeScheduledCallbacks();
        releasePlayer();
        // Reported before the state change; a generation that is already invalid or completed is
        // left untouched.
        invalidateCurrentOutput(OutputInvalidationReason.CANCELLED);
        setState(State.RELEASED);
        // With a live capture, deletion and executor shutdown wait for onCaptureStopped or
        // onCaptureError to see RELEASED, after the capture has stopped writing.
        if (capture != null) {
            capture.stop();
        } else {
            cleanupUnfinishedFiles();
            shutdownExecutors();
        }
        return true;
    }

    /** Idempotent cleanup; cancels the session unless it has completed. */
    public void release() {
        requireMainThread();
        if (state == State.RELEASED) {
            return;
        }
        // Any non-completed session goes through cancel so its output is invalidated rather than
        // left looking usable.
        if (state != State.COMPLETED) {
            cancel();
            return;
        }
        // After completion, cleanup has normally already run, and the cleanupStarted guard makes
        // this call a no-op in that case.
        releasePlayer();
        cleanupUnfinishedFiles();
        setState(State.RELEASED);
        logSummary("released");
    }

    public @NonNull StateInfo getStateInfo() {
        requireMainThread();
        return createStateInfo();
    }

    public @Nullable File getPreviewFile() {
        requireMainThread();
        OutputGeneration generation = outputGeneration;
        return state == State.PREVIEWING && generation != null ? generation.file : null;
    }

    public @Nullable Result getResult() {
        requireMainThread();
        return result;
    }

    public long getRecordedDurationMs() {
        requireMainThread();
        // Includes the live segment, so the value grows while recording and equals the retained
        // samples once a segment has stopped.
        return samplesToMs(retainedSamples + activeSegmentSamples);
    }

    private void startCapture(@Nullable File prefixFile, long prefixStartMs, long prefixEndMs) {
        // Each capture closes over its own token and generation so that callbacks from a replaced
        // capture cannot touch newer state.
        final long token = ++captureToken;
        OutputGeneration committedGeneration = outputGeneration;
        if (committedGeneration == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }

        // Byte announcements from this capture always target the generation captured here, even
        // after outputGeneration moves on; announceBytes drops them once it is invalid.
        capture = new AudioCapture(
                committedGeneration.file,
                prefixFile,
                prefixStartMs,
                prefixEndMs,
                noiseSuppression,
                diagnostics,
                new AudioCapture.Callback() {
                    @Override
                    public void onStarted() {
                        // Every callback except byte commits is re-posted to the main thread,
                        // where all session state is changed.
                        mainHandler.post(() -> onCaptureStarted(token));
                    }

                    @Override
                    public void onProgress(long capturedSamples, double amplitude) {
                        mainHandler.post(() -> onCaptureProgress(token, capturedSamples, amplitude));
                    }

                    @Override
                    public void onOutputCommitted(long sizeBytes) {
                        // Announced straight from the calling thread, which the lock inside
                        // announceBytes allows.
                        announceBytes(committedGeneration, sizeBytes);
                    }

                    @Override
                    public void onStopped(long appendedSamples, long sizeBytes) {
                        announceBytes(committedGeneration, sizeBytes);
                        mainHandler.post(() -> onCaptureStopped(token, appendedSamples));
                    }

                    @Override
                    public void onError(@NonNull Exception exception) {
                        mainHandler.post(() -> onCaptureError(token, exception));
                    }
                });
        // Reset before start so the duration counts only retained samples until the new segment
        // reports progress.
        activeSegmentSamples = 0L;
        capture.start();
    }

    private void onCaptureStarted(long token) {
        // A capture that starts after cancel or fail must not bring the session back to RECORDING.
        if (token != captureToken || isTerminalState()) {
            return;
        }
        recordingStartedAtRealtimeMs = SystemClock.elapsedRealtime();
        // Re-armed per segment, so a resumed take can be stopped by the limit again.
        maximumDurationDispatched = false;
        setState(State.RECORDING);
        scheduleMaximumDuration();
        diagnostics.log("recording started: retainedDurationMs=" + samplesToMs(retainedSamples));
    }

    private void onCaptureProgress(long token, long appendedSamples, double amplitude) {
        if (token != captureToken || state != State.RECORDING) {
            return;
        }
        // The callback reports the segment's running total, not a delta, so it replaces the field.
        activeSegmentSamples = appendedSamples;
        long durationMs = getRecordedDurationMs();
        // A sample-based check beside the timer; for example, with a 10,000 ms maximum, 480,000
        // samples reach 10,000 ms and trigger the pause at once.
        if (maximumDurationMs > 0L && durationMs >= maximumDurationMs) {
            maximumDurationRunnable.run();
            return;
        }
        // Negative amplitudes still update the duration but are not reported to the listener.
        if (amplitude >= 0d) {
            listener.onRecordingProgress(durationMs, amplitude);
        }
    }

    private void onCaptureStopped(long token, long appendedSamples) {
        if (token != captureToken) {
            return;
        }
        // Cleared first so cancel and fail, which test capture, treat the session as idle from
        // here on.
        capture = null;
        // The segment's samples join the take only once it has stopped, which
        // getRecordedDurationMs relies on after the live count is reset.
        retainedSamples += appendedSamples;
        activeSegmentSamples = 0L;
        recordingStartedAtRealtimeMs = 0L;
        mainHandler.removeCallbacks(maximumDurationRunnable);

        // RELEASED here means cancel ran while capturing; the cleanup it deferred happens now.
        if (state == State.RELEASED) {
            cleanupUnfinishedFiles();
            shutdownExecutors();
            logSummary("cancelled");
            return;
        }
        if (state == State.ERROR) {
            cleanupUnfinishedFiles();
            shutdownExecutors();
            return;
        }
        // Checked before PAUSING because finish() sets FINISHING after the flag, so a finishing
        // stop must never open a preview.
        if (finishAfterCaptureStops) {
            finishAfterCaptureStops = false;
            finishFinalGeneration();
            return;
        }
        // State is checked because a stop can also follow a state change elsewhere, and only a
        // pause leads to preview.
        if (state == State.PAUSING) {
            preparePreview();
        }
    }

    private void onCaptureError(long token, @NonNull Exception exception) {
        if (token != captureToken) {
            return;
        }
        capture = null;
        if (state == State.RELEASED || state == State.ERROR) {
            diagnostics.error("capture error after session end", exception);
            cleanupUnfinishedFiles();
            shutdownExecutors();
            return;
        }
        fail(exception);
    }

    private void preparePreview() {
        OutputGeneration committedGeneration = outputGeneration;
        if (committedGeneration == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long durationMs = getRecordedDurationMs();
        // Each new preview starts with the whole take selected.
        trimStartMs = 0L;
        trimEndMs = durationMs;

        fileExecutor.execute(() -> {
            byte[] waveform = null;
            try {
                // A failed extraction is logged and the preview still opens with a null waveform.
                waveform = AudioRecorderNative.getWaveform(committedGeneration.file.getAbsolutePath());
            } catch (Throwable throwable) {
                diagnostics.error("waveform extraction failed", throwable);
            }
            final byte[] readyWaveform = waveform;
            mainHandler.post(() -> enterPreview(committedGeneration.file, readyWaveform));
        });
    }

    private void enterPreview(@NonNull File file, @Nullable byte[] waveform) {
        // Cancel or fail during waveform extraction changes the state, so the late result is
        // dropped.
        if (state != State.PAUSING) {
            return;
        }
        previewWaveform = waveform;
        try {
            releasePlayer();
            // With playback disabled, no player exists and the preview controls return false, but
            // trimming, resuming and finishing still work.
            if (previewPlaybackEnabled) {
                player = VideoPlayer.withSteadyPositionUpdates(
                        new ExoPlayer.Builder(context)
                ).build();
                player.addListener(playerListener);
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
                player.prepare();
            }
            setState(State.PREVIEWING);
            listener.onPreviewReady(
                    getRecordedDurationMs(),
                    trimStartMs,
                    trimEndMs,
                    cloneOrNull(previewWaveform)
            );
        } catch (Throwable throwable) {
            fail(asException(throwable));
        }
    }

    private void rebuildPrefixAndResume() {
        OutputGeneration previousGeneration = outputGeneration;
        if (previousGeneration == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long selectedStartMs = trimStartMs;
        long selectedEndMs = trimEndMs;
        // At preview time the live count is zero, so this compares the trim end with the full
        // take; a selection reaching the end passes -1 as the prefix end, as start() does, instead
        // of an explicit end.
        boolean selectedWholeSource = selectedEndMs >= samplesToMs(retainedSamples);

        // The old output is invalidated before the new one starts, so listeners see REBUILT for
        // the old id before onOutputStarted for the new one.
        invalidateCurrentOutput(OutputInvalidationReason.REBUILT);
        // The kept prefix becomes the new retained length: trimming a 10,000 ms take to
        // 2,000..10,000 keeps 8,000 ms, which is 384,000 samples, and the trim becomes 0..8,000.
        retainedSamples = msToSamples(selectedEndMs - selectedStartMs);
        trimStartMs = 0L;
        trimEndMs = samplesToMs(retainedSamples);
        createOutputGeneration();
        diagnostics.log("resume prefix selected: source=" + previousGeneration.file.getName()
                + ", trim=" + selectedStartMs + ".." + selectedEndMs);
        // The old file is the prefix source, read from selectedStartMs; the capture writes into
        // the newly created generation.
        startCapture(previousGeneration.file, selectedStartMs,
                selectedWholeSource ? -1L : selectedEndMs);
    }

    private void finishFromPreview() {
        OutputGeneration previousGeneration = outputGeneration;
        if (previousGeneration == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long sourceDurationMs = samplesToMs(retainedSamples);
        // An untrimmed selection completes the current file with no copy.
        if (trimStartMs == 0L && trimEndMs == sourceDurationMs) {
            finishFinalGeneration();
            return;
        }

        long selectedStartMs = trimStartMs;
        long selectedEndMs = trimEndMs;
        // Invalidation comes first, so no more byte ranges are reported for the source file once
        // the cropped copy replaces it.
        invalidateCurrentOutput(OutputInvalidationReason.REBUILT);
        OutputGeneration finalGeneration = createOutputGeneration();
        // Cropping runs on the file thread, and the main thread picks the result up afterwards; a
        // false return from the crop is turned into an exception and goes to fail().
        fileExecutor.execute(() -> {
            long startedAt = SystemClock.elapsedRealtime();
            try {
                if (!AudioRecorderNative.cropOpusFile(
                        previousGeneration.file.getAbsolutePath(),
                        finalGeneration.file.getAbsolutePath(),
                        selectedStartMs,
                        selectedEndMs
                )) {
                    throw new IllegalStateException("Unable to trim final Opus output");
                }
                diagnostics.log("final trim completed: source=" + previousGeneration.file.getName()
                        + ", output=" + finalGeneration.file.getName()
                        + ", trim=" + selectedStartMs + ".." + selectedEndMs
                        + ", bytes=" + finalGeneration.file.length()
                        + ", elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt));
                announceBytes(finalGeneration, finalGeneration.file.length());
                mainHandler.post(() -> {
                    // A cancel or fail during the crop leaves FINISHING, so the finished crop is
                    // ignored and cleanup deletes it.
                    if (state != State.FINISHING) {
                        return;
                    }
                    // The duration is reset to the cropped span so the minimum check and result
                    // use it: a 1,500..4,500 crop gives 3,000 ms, or 144,000 samples.
                    retainedSamples = msToSamples(selectedEndMs - selectedStartMs);
                    trimStartMs = 0L;
                    trimEndMs = samplesToMs(retainedSamples);
                    finishFinalGeneration();
                });
            } catch (Throwable throwable) {
                mainHandler.post(() -> fail(asException(throwable)));
            }
        });
    }

    private void finishFinalGeneration() {
        if (state != State.FINISHING) {
            return;
        }
        OutputGeneration committedGeneration = outputGeneration;
        if (committedGeneration == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long durationMs = getRecordedDurationMs();
        // The minimum applies to the final, possibly trimmed duration. With the default 700 ms, a
        // 650 ms take is reported through onRecordingTooShort, cancelled and released, and every
        // temporary file is deleted since no result exists.
        if (durationMs < minimumDurationMs) {
            diagnostics.log("recording rejected as too short: durationMs=" + durationMs);
            listener.onRecordingTooShort(durationMs);
            invalidateCurrentOutput(OutputInvalidationReason.CANCELLED);
            setState(State.RELEASED);
            cleanupUnfinishedFiles();
            shutdownExecutors();
            logSummary("too_short");
            return;
        }

        // The final waveform is taken from the finished file off the main thread; failures are
        // logged and the result carries a null waveform.
        fileExecutor.execute(() -> {
            byte[] waveform = null;
            try {
                waveform = AudioRecorderNative.getWaveform(committedGeneration.file.getAbsolutePath());
            } catch (Throwable throwable) {
                diagnostics.error("final waveform extraction failed", throwable);
            }
            final byte[] finalWaveform = waveform;
            mainHandler.post(() -> complete(committedGeneration, durationMs, finalWaveform));
        });
    }

    private void complete(@NonNull OutputGeneration committedGeneration, long durationMs,
            @Nullable byte[] waveform) {
        if (state != State.FINISHING) {
            return;
        }
        // Size is read on the main thread after all file work for this output has run, and the
        // remaining bytes are announced before completion.
        long sizeBytes = committedGeneration.file.length();
        announceBytes(committedGeneration, sizeBytes);
        // Completion is queued only for a generation still valid and not yet completed, so a
        // cancel that already invalidated it wins.
        synchronized (outputLock) {
            if (!committedGeneration.valid || committedGeneration.completed) {
                return;
            }
            committedGeneration.completed = true;
            outputExecutor.execute(() -> outputListener.onOutputCompleted(
                    committedGeneration.id,
                    committedGeneration.file,
                    sizeBytes,
                    durationMs
            ));
        }

        result = new Result(committedGeneration.id, committedGeneration.file, durationMs, waveform);
        setState(State.COMPLETED);
        listener.onCompleted(result);
        // The result is set before cleanup, so its file is excluded from deletion; cleanup is also
        // queued before shutdown, since after shutdown it would run on the main thread through the
        // rejection fallback.
        cleanupUnfinishedFiles();
        shutdownExecutors();
        logSummary("completed");
    }

    private void updatePreviewPlaying(boolean playing) {
        // Both the player listener and the play/pause methods report the same change, and this
        // check keeps listeners from hearing it twice.
        if (previewPlaying == playing) {
            return;
        }
        previewPlaying = playing;
        // Removing first keeps only one progress loop scheduled however often playback toggles.
        mainHandler.removeCallbacks(previewProgressRunnable);
        if (playing) {
            mainHandler.post(previewProgressRunnable);
        }
        listener.onPreviewPlaybackChanged(playing);
        notifyState();
    }

    private void releasePlayer() {
        // Clears the flag without notifying, so a caller that then changes state reports it
        // through that state change.
        mainHandler.removeCallbacks(previewProgressRunnable);
        previewPlaying = false;
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    private void scheduleMaximumDuration() {
        mainHandler.removeCallbacks(maximumDurationRunnable);
        // No maximum configured, so no timer.
        if (maximumDurationMs == 0L) {
            return;
        }
        // The timer covers only what is left of the limit: with a 60,000 ms maximum and 45,000 ms
        // retained, it fires after 15,000 ms; at or above the limit it runs on the next loop pass.
        long remainingMs = maximumDurationMs - getRecordedDurationMs();
        if (remainingMs <= 0L) {
            mainHandler.post(maximumDurationRunnable);
        } else {
            mainHandler.postDelayed(maximumDurationRunnable, remainingMs);
        }
    }

    private boolean ensureOutputDirectory() {
        // The directory must exist, or be creatable, and must be writable; otherwise the session
        // fails before any capture starts.
        if ((!outputDirectory.isDirectory() && !outputDirectory.mkdirs()) || !outputDirectory.canWrite()) {
            fail(new IllegalStateException("Output directory is not writable: " + outputDirectory));
            return false;
        }
        return true;
    }

    private @NonNull OutputGeneration createOutputGeneration() {
        // Only a path is chosen here; the file itself is written by the capture or the crop.
        File file = createTemporaryFile("voice", ".ogg");
        OutputGeneration generation = new OutputGeneration(nextOutputId++, file);
        synchronized (outputLock) {
            outputGeneration = generation;
            // Ids are per session and start at 1, so nextOutputId - 1 is the number of generations
            // made.
            outputExecutor.execute(() -> outputListener.onOutputStarted(generation.id, file));
        }
        diagnostics.log("output generation started: id=" + generation.id
                + ", file=" + file.getName());
        return generation;
    }

    private @NonNull File createTemporaryFile(@NonNull String prefix, @NonNull String extension) {
        // The name combines the prefix, wall-clock milliseconds and the process-wide counter.
        File file = new File(outputDirectory, "audio_recording_" + prefix + "_"
                + System.currentTimeMillis() + "_" + NEXT_FILE_ID.getAndIncrement() + extension);
        // Registered before use, so cleanup can find it even if a later step fails.
        synchronized (temporaryFiles) {
            temporaryFiles.add(file);
        }
        return file;
    }

    private void announceBytes(@NonNull OutputGeneration generation, long currentSize) {
        // A zero or negative size has nothing to report.
        if (currentSize <= 0L) {
            return;
        }
        synchronized (outputLock) {
            // Only growth is announced: with 4,096 bytes already reported and a size of 10,000,
            // the range offset 4,096, length 5,904 goes out; a later size of 3,000 reports
            // nothing.
            if (!generation.valid || generation.completed || currentSize <= generation.announcedBytes) {
                return;
            }
            long offset = generation.announcedBytes;
            long length = currentSize - offset;
            generation.announcedBytes = currentSize;
            outputExecutor.execute(() -> outputListener.onBytesAvailable(
                    generation.id,
                    generation.file,
                    offset,
                    length
            ));
        }
    }

    private void invalidateCurrentOutput(@NonNull OutputInvalidationReason reason) {
        OutputGeneration generation;
        synchronized (outputLock) {
            generation = outputGeneration;
            // Missing, already invalid or completed generations are skipped, so each output gets
            // at most one terminal event.
            if (generation == null || !generation.valid || generation.completed) {
                return;
            }
            generation.valid = false;
            outputExecutor.execute(() -> outputListener.onOutputInvalidated(generation.id, reason));
        }
        diagnostics.log("output generation invalidated: id=" + generation.id + ", reason=" + reason);
    }

    private void cleanupUnfinishedFiles() {
        // Several terminal paths can reach this; only the first queues the deletion.
        if (cleanupStarted) {
            return;
        }
        cleanupStarted = true;
        // Read now, on the main thread, so the completed file is known before the deletion runs
        // elsewhere.
        File completedFile = result == null ? null : result.getFile();
        Runnable cleanup = () -> deleteTemporaryFiles(completedFile);
        try {
            // Shutdown executors reject new tasks with RejectedExecutionException, in which case
            // the deletion runs inline on the calling thread.
            fileExecutor.execute(cleanup);
        } catch (RejectedExecutionException ignored) {
            cleanup.run();
        }
    }

    private void deleteTemporaryFiles(@Nullable File completedFile) {
        synchronized (temporaryFiles) {
            for (int i = 0; i < temporaryFiles.size(); i++) {
                File file = temporaryFiles.get(i);
                // The completed output is the only registered file that survives.
                if (completedFile != null && completedFile.equals(file)) {
                    continue;
                }
                if (file.exists() && !file.delete()) {
                    diagnostics.log("temporary file deletion failed: " + file.getName());
                }
            }
            temporaryFiles.clear();
        }
    }

    private void removeScheduledCallbacks() {
        mainHandler.removeCallbacks(maximumDurationRunnable);
        mainHandler.removeCallbacks(previewProgressRunnable);
    }

    private void fail(@NonNull Exception exception) {
        // Only the first error acts; errors after completion, release or a previous failure are
        // ignored.
        if (state == State.ERROR || state == State.RELEASED || state == State.COMPLETED) {
            return;
        }
        diagnostics.error("fatal error in state=" + state, exception);
        removeScheduledCallbacks();
        releasePlayer();
        // The output is invalidated before ERROR is set, so listeners see the invalidation and
        // then onOutputError for the same id.
        invalidateCurrentOutput(OutputInvalidationReason.ERROR);
        setState(State.ERROR);
        OutputGeneration generation = outputGeneration;
        if (generation != null) {
            outputExecutor.execute(() -> outputListener.onOutputError(generation.id, exception));
        }
        listener.onError(exception);
        // With a live capture, cleanup waits until it reports stopping or erroring in the ERROR
        // state.
        if (capture != null) {
            capture.stop();
        } else {
            cleanupUnfinishedFiles();
            shutdownExecutors();
        }
        logSummary("error");
    }

    private void setState(@NonNull State newState) {
        // Repeating the same state sends no duplicate notification; trim or playback changes call
        // notifyState directly instead.
        if (state == newState) {
            return;
        }
        State oldState = state;
        state = newState;
        diagnostics.log("state: " + oldState + " -> " + newState
                + ", durationMs=" + samplesToMs(retainedSamples + activeSegmentSamples));
        notifyState();
    }

    private void notifyState() {
        listener.onStateChanged(createStateInfo());
    }

    private @NonNull StateInfo createStateInfo() {
        return new StateInfo(
                state,
                samplesToMs(retainedSamples + activeSegmentSamples),
                recordingStartedAtRealtimeMs,
                minimumDurationMs,
                maximumDurationMs,
                trimStartMs,
                trimEndMs,
                previewPlaying
        );
    }

    /**
     * States that no later capture callback may leave.
     */
    private boolean isTerminalState() {
        return state == State.ERROR || state == State.RELEASED || state == State.COMPLETED;
    }

    private void shutdownExecutors() {
        // Already queued tasks still run after shutdown; only new submissions are rejected.
        fileExecutor.shutdown();
        outputExecutor.shutdown();
    }

    private void logSummary(@NonNull String terminalState) {
        // Terminal paths can overlap, such as a cancel followed by the stopped callback, so the
        // summary is logged once.
        if (summaryLogged) {
            return;
        }
        summaryLogged = true;
        diagnostics.log("session summary: terminal=" + terminalState
                + ", durationMs=" + samplesToMs(retainedSamples + activeSegmentSamples)
                + ", generations=" + (nextOutputId - 1L));
    }

    private static long samplesToMs(long samples) {
        // Truncates toward zero: 24,000 samples give 500 ms, and 47 samples give 0 ms.
        return samples * 1_000L / SAMPLE_RATE;
    }

    private static long msToSamples(long milliseconds) {
        // Inverse of samplesToMs: 700 ms gives 33,600 samples.
        return SAMPLE_RATE * milliseconds / 1_000L;
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static byte[] cloneOrNull(@Nullable byte[] value) {
        return value == null ? null : value.clone();
    }

    private static @NonNull Exception asException(@NonNull Throwable throwable) {
        // Lets errors and throwables caught from native or player code go through fail, which
        // accepts only exceptions.
        return throwable instanceof Exception ? (Exception) throwable : new RuntimeException(throwable);
    }

    private static void requireMainThread() {
        // Compares loopers, so any thread without the main looper, including background threads
        // with no looper, throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "AudioRecordingSession must be used on the main thread"
            );
        }
    }

    /**
     * One output file with its id and reporting flags; the mutable fields are read and written
     * under outputLock.
     */
    private static final class OutputGeneration {
        final long id;
        final File file;
        /**
         * Highest size reported so far; each announcement reports only the bytes past it.
         */
        long announcedBytes;
        /**
         * Cleared on invalidation; announcements and completion are refused afterwards.
         */
        boolean valid = true;
        /**
         * Set once completion is queued, after which invalidation and byte announcements are
         * skipped.
         */
        boolean completed;

        OutputGeneration(long id, @NonNull File file) {
            this.id = id;
            this.file = file;
        }
    }
}
