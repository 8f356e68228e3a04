package org.webrtc;

import java.nio.ByteBuffer;

/** Reference counts of native objects and direct buffers owned by native code. */
public class JniCommon {
    interface Natives {
        void addRef(long refCountedPointer);

        ByteBuffer allocateByteBuffer(int size);

        void freeByteBuffer(ByteBuffer buffer);

        void releaseRef(long refCountedPointer);
    }
}
