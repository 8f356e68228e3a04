package org.solvitra;

/** Marker for the native type a {@link JniPtr} points to. */
public interface JniTypeToken {}
