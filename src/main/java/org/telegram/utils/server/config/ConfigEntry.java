package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.telegram.tgnet.TLRPC;

/**
 * Internal contract every key type implements. Consumers program against {@link Config};
 * values arrive as a type-erased {@code TLRPC.JSONValue}.
 */
abstract class ConfigEntry implements Config {

    private final String key;
    /**
     * Copy-on-write lets listeners change while a snapshot is iterated; addIfAbsent makes
     * duplicate adds no-ops.
     */
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null means the wire key doubles as the storage key.
     */
    private String storageKey;

    ConfigEntry(String key) {
        this.key = key;
    }

    @Override
    public final String key() {
        return key;
    }

    final String storageKey() {
        return storageKey != null ? storageKey : key;
    }

    final void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
    }

    @Override
    public final void addListener(Runnable listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public final void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * This adds a snapshot of the current listeners; later add or remove calls do not alter out.
     */
    final void collectListeners(Collection<Runnable> out) {
        out.addAll(listeners);
    }

    /** Puts a changed value into the editor; @return whether the effective value changed. */
    abstract boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json);

    /** Applies {@link AbsentPolicy}; @return whether the effective value changed. */
    abstract boolean applyAbsent(SharedPreferences.Editor editor);

    /** Reads the persisted value; a stored value of another type falls back to the default. */
    abstract void load(SharedPreferences preferences);
}
