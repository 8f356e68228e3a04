/*
 * Caches one boolean preference from the shared SettingsPreferences store in memory. It reads the
 * stored value at most once, under the object's lock, and writes every change through to
 * preferences with apply(). Reads take an unlocked fast path once the volatile loaded flag is
 * true. set and toggle hold the lock, so toggle's read-then-write cannot interleave with another
 * set or toggle on this instance.
 */
package org.telegram.utils.settings;

import android.content.SharedPreferences;

public final class BooleanSetting {
    private final String name;
    private final boolean defaultValue;
    private volatile boolean value;
    /**
     * Records whether the key exists in preferences, so isSet can tell a stored value from one
     * that only matches defaultValue.
     */
    private volatile boolean present;
    private volatile boolean loaded;

    private BooleanSetting(String name, boolean defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    static BooleanSetting of(String name, boolean defaultValue) {
        return new BooleanSetting(name, defaultValue);
    }

    public boolean get() {
        ensureLoaded();
        return value;
    }

    public boolean isSet() {
        ensureLoaded();
        return present;
    }

    public synchronized void set(boolean value) {
        setLocked(value);
    }

    public synchronized boolean toggle() {
        loadLocked();
        boolean newValue = !value;
        setLocked(newValue);
        return newValue;
    }

    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        synchronized (this) {
            loadLocked();
        }
    }

    private void loadLocked() {
        if (loaded) {
            return;
        }
        SharedPreferences preferences = SettingsPreferences.get();
        present = preferences.contains(name);
        value = preferences.getBoolean(name, defaultValue);
        // Written last, so a thread that sees loaded true in ensureLoaded also sees value and
        // present.
        loaded = true;
    }

    private void setLocked(boolean value) {
        this.value = value;
        present = true;
        loaded = true;
        SettingsPreferences.get().edit().putBoolean(name, value).apply();
    }
}
