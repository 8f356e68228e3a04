package org.jni_zero;

/** Set of static methods for use inside JNI zero's generated headers. */
public final class JniZeroInternal {
    private JniZeroInternal() {}

    /** Returns the native pointer held by the given wrapper, or 0 for null. */
    public static long getNativePtr(JniPtr<?> ptr) {
        // The cast requires every JniPtr passed in to extend JniPtrImplBase; a released wrapper
        // throws IllegalStateException.
        return ptr == null ? 0 : ((JniPtrImplBase) ptr).getNativePtr();
    }

    /** Wraps a raw native pointer, or returns null for 0. */
    public static JniRawPtr<?> createRawPtr(long ptr) {
        return ptr == 0 ? null : new JniRawPtrImpl<>(ptr);
    }
}
