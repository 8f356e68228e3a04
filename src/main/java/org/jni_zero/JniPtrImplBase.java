package org.jni_zero;

/**
 * Base implementation for JNI pointer wrappers.
 *
 * @param <T> The type token of the pointer.
 */
abstract class JniPtrImplBase<T extends JniTypeToken> implements JniPtr<T> {
    // Optional factory for debug tracking of live pointers.
    static TrackerFactory sTrackerFactory;

    // Optional hook that is called with the raw pointer on release.
    static RawPtrReleaser sRawPtrReleaser;

    /**
     * JniRawPtrImpl sets this to 0 on release, so 0 marks a released wrapper.
     */
    long mNativePtr;

    JniPtrImplBase(long ptr) {
        mNativePtr = ptr;
    }

    /** Interface to the release call for a raw pointer. */
    interface RawPtrReleaser {
        void release(long nativePtr);
    }

    /**
     * Placeholder interface for a tracking instance, essentially private to implementations of
     * TrackerFactory.
     */
    interface Tracker {
        void destroy();
    }

    /** Creates a {@link Tracker} for a pointer wrapper. */
    interface TrackerFactory {

        Tracker create(Object safeJniPointer, String name);
    }

    /**
     * Equality and hash follow only the current address. Since release sets it to 0, all released
     * wrappers compare equal and their hash changes after release.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof JniPtrImplBase
                && mNativePtr == ((JniPtrImplBase<?>) other).mNativePtr;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mNativePtr);
    }

    abstract long getNativePtr();
}
