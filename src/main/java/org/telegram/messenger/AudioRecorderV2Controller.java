/*
 * Adapts an AudioRecordingSession to a single Listener. It turns state transitions into started
 * and resumed events, holds pause and finish requests until the session can act on them, and
 * relays previews, results and errors. Output files are recorded under outputLock from the
 * session's output callbacks, while start and invalidation notices are posted to the main looper,
 * which forwards an invalidation only for an output whose start was delivered. Callers start the
 * session, toggle pause, request a finish or cancel, and end with release or detachPreviewOutput,
 * after which queued output-start notices are dropped.
 */
package org.telegram.messenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.telegram.utils.recorder.audio.AudioRecordingSession;
import org.telegram.utils.settings.SharedSettings;

final class AudioRecorderV2Controller {
    /**
     * Output start and invalidation are called on the main looper; every other callback is called
     * directly from the session's own callback.
     */
    interface Listener {
        void onRecordingStarted();
        void onRecordingResumed();
        void onRecordingProgress(long durationMs, double amplitude);
        void onRecordingTooShort(long durationMs);
        void onPreviewReady(long durationMs, File previewFile, byte[] previewData);
        void onOutputStarted(File file);
        void onOutputInvalidated(File file);
        void onCompleted(AudioRecordingSession.Result result);
        void onError(Exception error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AudioRecordingSession session;
    private final Listener listener;
    /**
     * Guards outputFiles, which every output callback writes before anything is posted.
     */
    private final Object outputLock = new Object();
    private final HashMap<Long, File> outputFiles = new HashMap<>();
    /**
     * Ids whose onOutputStarted reached the listener; because an invalidation is forwarded only
     * when its id is removed here, a start skipped after release is never followed by an
     * invalidation notice.
     */
    private final HashSet<Long> deliveredOutputIds = new HashSet<>();
    /**
     * Last state seen by onStateChanged, used to tell a fresh start (coming from STARTING) from a
     * resume (coming from RESUMING).
     */
    private AudioRecordingSession.State previousState = AudioRecordingSession.State.IDLE;
    /**
     * Set when pause is toggled while RESUMING, because the session cannot pause yet; applied once
     * RECORDING is reached.
     */
    private boolean pendingPause;
    /**
     * Set by finishWhenReady and cleared just before session.finish is called, or by cancel; while
     * it is set, start and resume events are not reported.
     */
    private boolean finishRequested;
    private boolean released;

    AudioRecorderV2Controller(Context context, File outputDirectory, Listener listener) {
        this.listener = listener;
        // Minimum duration is 700 ms, the maximum is passed as 0, and noise suppression is read
        // from the stored setting once, at construction.
        session = new AudioRecordingSession.Builder(context)
                .setOutputDirectory(outputDirectory)
                .setMinimumDurationMs(700L)
                .setMaximumDurationMs(0L)
                .setNoiseSuppression(SharedSettings.audioRecorderNoiseSuppression.get())
                .setPreviewPlaybackEnabled(false)
                .setListener(new AudioRecordingSession.Listener() {
                    @Override
                    public void onStateChanged(AudioRecordingSession.StateInfo stateInfo) {
                        AudioRecordingSession.State state = stateInfo.getState();
                        AudioRecordingSession.State prev = previousState;
                        previousState = state;

                        // Reaching RECORDING reports the start or resume first, then carries out a
                        // deferred finish, then a deferred pause.
                        if (state == AudioRecordingSession.State.RECORDING) {
                            if (!finishRequested && prev == AudioRecordingSession.State.STARTING) {
                                listener.onRecordingStarted();
                            } else if (!finishRequested && prev == AudioRecordingSession.State.RESUMING) {
                                listener.onRecordingResumed();
                            }
                            completePendingFinish(state);
                            if (pendingPause && !finishRequested) {
                                pendingPause = false;
                                session.pauseRecording();
                            }
                        }
                    }

                    @Override
                    public void onRecordingProgress(long durationMs, double amplitude) {
                        listener.onRecordingProgress(durationMs, amplitude);
                    }

                    @Override
                    public void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs,
                                               byte[] preview) {
                        // With a finish pending, the preview is not reported and the session is
                        // finished instead; clearing the flag first keeps completePendingFinish
                        // from calling finish a second time.
                        if (finishRequested) {
                            finishRequested = false;
                            session.finish();
                            return;
                        }
                        File file = session.getPreviewFile();
                        if (file == null) {
                            listener.onError(new IllegalStateException("Preview file is unavailable"));
                        } else {
                            listener.onPreviewReady(durationMs, file, preview);
                        }
                    }

                    @Override
                    public void onRecordingTooShort(long durationMs) {
                        listener.onRecordingTooShort(durationMs);
                    }

                    @Override
                    public void onCompleted(AudioRecordingSession.Result result) {
                        listener.onCompleted(result);
                    }

                    @Override
                    public void onError(Exception error) {
                        listener.onError(error);
                    }
                })
                .setOutputListener(new AudioRecordingSession.OutputListener() {
                    @Override
                    public void onOutputStarted(long outputId, File file) {
                        synchronized (outputLock) {
                            // Stored before the post so onOutputInvalidated can find the file even
                            // if the start notice has not run yet.
                            outputFiles.put(outputId, file);
                        }
                        mainHandler.post(() -> {
                            // After release the notice is dropped and the id is never marked
                            // delivered, so no invalidation is reported for it either.
                            if (released) return;
                            deliveredOutputIds.add(outputId);
                            listener.onOutputStarted(file);
                        });
                    }

                    @Override
                    public void onOutputInvalidated(long outputId, AudioRecordingSession.OutputInvalidationReason reason) {
                        final File file;
                        synchronized (outputLock) {
                            // Removing under the lock lets only one invalidation per stored entry
                            // get past the null check below.
                            file = outputFiles.remove(outputId);
                        }
                        if (file != null) {
                            mainHandler.post(() -> {
                                if (deliveredOutputIds.remove(outputId)) {
                                    listener.onOutputInvalidated(file);
                                }
                            });
                        }
                    }

                    @Override
                    public void onOutputCompleted(long outputId, File file, long finalSize, long durationMs) {
                        // Re-stores the file under the same id, so a completed output can still be
                        // matched by a later invalidation.
                        synchronized (outputLock) {
                            outputFiles.put(outputId, file);
                        }
                    }
                })
                .setLogger(new AudioRecordingSession.Logger() {
                    @Override
                    public void log(String message) {
                        if (BuildVars.LOGS_ENABLED) {
                            FileLog.d("AudioRecorderV2 " + message);
                        }
                    }

                    @Override
                    public void error(String message, Throwable throwable) {
                        FileLog.e("AudioRecorderV2 " + message, throwable);
                    }
                })
                .build();
    }

    boolean start() {
        return session.start();
    }

    /**
     * While RESUMING, each call only flips pendingPause and returns true, so two quick toggles
     * cancel out; in RECORDING it pauses, in PREVIEWING it resumes, and any other state returns
     * false.
     */
    boolean togglePause() {
        AudioRecordingSession.State state = session.getStateInfo().getState();
        if (state == AudioRecordingSession.State.RESUMING) {
            pendingPause = !pendingPause;
            return true;
        }
        // Any state other than RESUMING discards a deferred pause.
        pendingPause = false;
        if (state == AudioRecordingSession.State.RECORDING) {
            return session.pauseRecording();
        } else if (state == AudioRecordingSession.State.PREVIEWING) {
            return session.resumeRecording();
        }
        return false;
    }

    boolean setTrimRange(long startTimeMs, long endTimeMs) {
        return session.setTrimRange(startTimeMs, endTimeMs);
    }

    /**
     * Finishes at once if the session is already RECORDING or PREVIEWING; otherwise the request
     * waits for onStateChanged to reach RECORDING, or for onPreviewReady.
     */
    void finishWhenReady() {
        finishRequested = true;
        completePendingFinish(session.getStateInfo().getState());
    }

    void cancel() {
        // Clearing the flag first stops a later state change or preview from calling finish on the
        // cancelled session.
        finishRequested = false;
        session.cancel();
    }

    void release() {
        session.release();
        // Once this is set, output-start notices still queued on the main looper are dropped.
        released = true;
    }

    /**
     * Returns false and keeps the session alive when nothing is detached; otherwise the session is
     * released like release does, and the detached result itself is not passed on.
     */
    boolean detachPreviewOutput() {
        AudioRecordingSession.Result result = session.detachPreviewOutput();
        if (result == null) {
            return false;
        }
        session.release();
        released = true;
        return true;
    }

    boolean isPreviewing() {
        return session.getStateInfo().getState() == AudioRecordingSession.State.PREVIEWING;
    }

    /**
     * Acts only on a pending request and only in RECORDING or PREVIEWING; in other states the flag
     * stays set for a later transition.
     */
    private void completePendingFinish(AudioRecordingSession.State state) {
        if (!finishRequested) {
            return;
        }
        if (state == AudioRecordingSession.State.RECORDING ||
                state == AudioRecordingSession.State.PREVIEWING) {
            finishRequested = false;
            session.finish();
        }
    }
}
