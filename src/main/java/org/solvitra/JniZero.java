package org.solvitra;

/** Runtime entry of the JNI glue; its native side keeps the class loader it looks classes up in. */
public final class JniZero {
    interface Natives {
        void setJniClassLoader(ClassLoader classLoader);
    }
}
