package org.telegram.utils.server.config;

/** A remote-config key declared by module code. */
public interface Config {
    /** Wire key — the name the server sends. */
    String key();

    /** Adds a listener; adding the same one again has no effect. */
    void addListener(Runnable listener);

    /**
     * Removing a listener that was never added has no effect.
     */
    void removeListener(Runnable listener);
}
