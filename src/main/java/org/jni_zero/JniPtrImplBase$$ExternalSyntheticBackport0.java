/*
 * Public final class that declares no fields or methods.
 */
package org.jni_zero;

public final class JniPtrImplBase$$ExternalSyntheticBackport0 {}
