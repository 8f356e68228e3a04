/*
 * Wraps a nonzero native pointer that takes effect on the first release only. After that,
 * getNativePtr throws and further release calls return early.
 */
package org.jni_zero;

class JniRawPtrImpl<T extends JniTypeToken> extends JniPtrImplBase<T> implements JniRawPtr<T> {
    final Tracker mTracker;

    JniRawPtrImpl(long ptr) {
        this(ptr, /* name= */ null);
    }

    JniRawPtrImpl(long ptr, String name) {
        super(ptr);
        if (ptr == 0) throw new AssertionError();
        // The tracker is chosen once here and is final, so setting sTrackerFactory later does not
        // affect wrappers that already exist.
        mTracker = sTrackerFactory == null ? null : sTrackerFactory.create(this, name);
    }

    @Override
    public long getNativePtr() {
        if (mNativePtr == 0) {
            throw new IllegalStateException(
                    "Safe JNI Pointer violation: Attempted to use a JniRawPtr after it has already"
                            + " been released.");
        }
        return mNativePtr;
    }

    @Override
    public void release() {
        if (mNativePtr == 0) {
            return;
        }
        if (mTracker != null) mTracker.destroy();
        // The pointer is copied and zeroed before the releaser runs, so a repeated call sees zero
        // and never hands the same value over twice.
        long rawPtr = mNativePtr;
        mNativePtr = 0L;

        if (sRawPtrReleaser != null) {
            sRawPtrReleaser.release(rawPtr);
        }
    }
}
