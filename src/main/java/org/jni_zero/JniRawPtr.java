package org.jni_zero;

/**
 * A wrapper around a raw native pointer.
 *
 * @param <N> The type token of the pointer.
 */
public interface JniRawPtr<N extends JniTypeToken> extends JniPtr<N> {
    /**
     * Releases the target pointer. Calling this method again after release does nothing.
     */
    void release();

    /**
     * A static factory method for test code. The returned wrapper holds the given fake pointer and
     * does not call the releaser on release.
     */
    static <N extends JniTypeToken> JniRawPtr<N> createForTesting(long fakePtrForTesting) {
        // Overrides release so the fake address never reaches sRawPtrReleaser; the tracker is
        // still destroyed.
        return new JniRawPtrImpl<N>(fakePtrForTesting) {
            @Override
            public void release() {
                if (mNativePtr == 0) {
                    return;
                }
                if (mTracker != null) mTracker.destroy();
                // Clearing makes getNativePtr throw on later use, the same as a real wrapper.
                mNativePtr = 0L;
            }
        };
    }
}
