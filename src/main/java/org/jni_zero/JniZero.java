package org.jni_zero;

/** Runtime entry of the JNI glue; its native side keeps the class loader it looks classes up in. */
public final class JniZero {
    private static boolean initialized;

    /** Once the native library is loaded: hands it the class loader, and raw pointers are freed through it. */
    public static synchronized void init(ClassLoader classLoader) {
        if (!initialized) {
            initialized = true;
            JniZeroJni.get().setJniClassLoader(classLoader);
            JniPtrImplBase.sRawPtrReleaser = CommonApisJni.get()::releaseRawPtr;
        }
    }

    interface Natives {
        void setJniClassLoader(ClassLoader classLoader);
    }
}
