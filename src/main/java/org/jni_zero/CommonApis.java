package org.jni_zero;

/** Native helpers shared by all glue: freeing deleter-owned values and raw pointers. */
public final class CommonApis {
    interface Natives {
        void deleteDeleterBasePtr(long valueDeletionContextPtr, long value);

        void releaseRawPtr(long destructCallbackPtr);
    }
}
