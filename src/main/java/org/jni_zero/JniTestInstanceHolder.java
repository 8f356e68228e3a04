package org.jni_zero;

/** Holds the test override of a Natives interface; the *Jni classes read {@link #value}. */
public final class JniTestInstanceHolder {
    public Object value;

    public static JniTestInstanceHolder create() {
        return new JniTestInstanceHolder();
    }
}
