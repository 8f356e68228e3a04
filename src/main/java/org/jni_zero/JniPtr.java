package org.jni_zero;

/**
 * A native pointer handed to Java; {@link JniZeroInternal#getNativePtr} reads its address.
 *
 * @param <T> The type token of the pointer.
 */
public interface JniPtr<T extends JniTypeToken> {}
