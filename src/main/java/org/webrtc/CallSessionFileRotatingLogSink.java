package org.webrtc;

/** A native log sink writing a call's log to rotating files in a folder. */
public class CallSessionFileRotatingLogSink {
    interface Natives {
        long addSink(String dirPath, int maxFileSize, int severity);

        void deleteSink(long nativeSink);

        byte[] getLogData(String dirPath);
    }
}
