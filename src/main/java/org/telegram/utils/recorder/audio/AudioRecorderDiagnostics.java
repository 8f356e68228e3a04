package org.telegram.utils.recorder.audio;

import org.telegram.messenger.FileLog;

/**
 * Recorder diagnostics: each line goes to the session's Logger when one is set, and to the app
 * log either way.
 */
final class AudioRecorderDiagnostics {
    private final AudioRecordingSession.Logger logger;

    AudioRecorderDiagnostics(AudioRecordingSession.Logger logger) {
        this.logger = logger;
    }

    void log(String message) {
        FileLog.d("AudioRecorder: " + message);
        if (logger != null) {
            logger.log(message);
        }
    }

    void error(String message, Throwable throwable) {
        FileLog.e("AudioRecorder: " + message, throwable);
        if (logger != null) {
            logger.error(message, throwable);
        }
    }
}
