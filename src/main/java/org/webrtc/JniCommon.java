package org.webrtc;

import java.nio.ByteBuffer;

/** Reference counts of native objects and direct buffers owned by native code. */
public class JniCommon {
    public static void nativeAddRef(long refCountedPointer) {
        JniCommonJni.get().addRef(refCountedPointer);
    }

    public static void nativeReleaseRef(long refCountedPointer) {
        JniCommonJni.get().releaseRef(refCountedPointer);
    }

    /** A direct buffer that native code owns until {@link #nativeFreeByteBuffer}. */
    public static ByteBuffer nativeAllocateByteBuffer(int size) {
        return JniCommonJni.get().allocateByteBuffer(size);
    }

    public static void nativeFreeByteBuffer(ByteBuffer buffer) {
        JniCommonJni.get().freeByteBuffer(buffer);
    }

    interface Natives {
        void addRef(long refCountedPointer);

        ByteBuffer allocateByteBuffer(int size);

        void freeByteBuffer(ByteBuffer buffer);

        void releaseRef(long refCountedPointer);
    }
}
