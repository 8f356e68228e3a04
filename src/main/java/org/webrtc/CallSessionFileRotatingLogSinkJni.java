/*
 * Provides the native calls behind CallSessionFileRotatingLogSink: get() returns an override
 * installed for tests or a new forwarder, and each forwarder method passes its arguments, in the
 * same order, to the matching GEN_JNI function.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class CallSessionFileRotatingLogSinkJni implements CallSessionFileRotatingLogSink.Natives {
    private static JniTestInstanceHolder sOverride;

    public static CallSessionFileRotatingLogSink.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        if (holder != null && holder.value != null) {
            CallSessionFileRotatingLogSink.Natives instance = (CallSessionFileRotatingLogSink.Natives) holder.value;
            return instance;
        }
        return new CallSessionFileRotatingLogSinkJni();
    }

    public static void setInstanceForTesting(CallSessionFileRotatingLogSink.Natives instance) {
        if (sOverride == null) {
            // Created lazily, so until an override is first set, sOverride stays null and get()
            // stops at the first half of its check.
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public long addSink(String dirPath, int maxFileSize, int severity) {
        return GEN_JNI.org_webrtc_CallSessionFileRotatingLogSink_addSink(dirPath, maxFileSize, severity);
    }

    @Override
    public void deleteSink(long nativeSink) {
        GEN_JNI.org_webrtc_CallSessionFileRotatingLogSink_deleteSink(nativeSink);
    }

    @Override
    public byte[] getLogData(String dirPath) {
        // The cast narrows GEN_JNI's result to byte[]; a value of any other type throws
        // ClassCastException here, while null passes through.
        return (byte[]) GEN_JNI.org_webrtc_CallSessionFileRotatingLogSink_getLogData(dirPath);
    }
}
