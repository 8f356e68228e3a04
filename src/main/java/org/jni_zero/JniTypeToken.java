package org.jni_zero;

/** Marker for the native type a {@link JniPtr} points to. */
public interface JniTypeToken {}
