/*
 * Forwards JniCommon's native helpers: get() picks a test instance or a new forwarder, whose four
 * methods pass a long pointer, an int size or a ByteBuffer straight to GEN_JNI.
 */
package org.webrtc;

import java.nio.ByteBuffer;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class JniCommonJni implements JniCommon.Natives {
    private static JniTestInstanceHolder sOverride;

    public static JniCommon.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        // Needs both a holder and a non-null value; otherwise the real forwarder is used.
        if (holder != null && holder.value != null) {
            JniCommon.Natives instance = (JniCommon.Natives) holder.value;
            return instance;
        }
        return new JniCommonJni();
    }

    public static void setInstanceForTesting(JniCommon.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public void addRef(long refCountedPointer) {
        GEN_JNI.org_webrtc_JniCommon_addRef(refCountedPointer);
    }

    @Override
    public ByteBuffer allocateByteBuffer(int size) {
        // The cast narrows GEN_JNI's result to ByteBuffer; another type throws ClassCastException,
        // and null passes through.
        return (ByteBuffer) GEN_JNI.org_webrtc_JniCommon_allocateByteBuffer(size);
    }

    @Override
    public void freeByteBuffer(ByteBuffer buffer) {
        GEN_JNI.org_webrtc_JniCommon_freeByteBuffer(buffer);
    }

    @Override
    public void releaseRef(long refCountedPointer) {
        GEN_JNI.org_webrtc_JniCommon_releaseRef(refCountedPointer);
    }
}
