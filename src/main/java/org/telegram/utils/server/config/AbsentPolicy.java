package org.telegram.utils.server.config;

/**
 * What a key does when the server stops sending it.
 */
public enum AbsentPolicy {
    /** Last received value survives (normal behavior). */
    KEEP,
    /** Revert to the key's default. */
    RESET_TO_DEFAULT
}
