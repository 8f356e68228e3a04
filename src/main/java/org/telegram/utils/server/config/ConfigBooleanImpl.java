/*
 * Holds one boolean key's current value, starting at its default, and updates it from server JSON,
 * from absent-key snapshots or from stored preferences. apply and applyAbsent change the in-memory
 * value first and stage the matching put or remove in the caller's editor, returning true only
 * when the value changed.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigBooleanImpl extends ConfigEntry implements ConfigBoolean {

    private final boolean defaultValue;
    private final AbsentPolicy absentPolicy;
    /**
     * volatile so that get() on other threads sees updates made by apply, applyAbsent or load.
     */
    private volatile boolean value;

    ConfigBooleanImpl(String key, boolean defaultValue, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.absentPolicy = absentPolicy;
        this.value = defaultValue;
    }

    @Override
    public boolean get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        // JSON of any other type, e.g. a number, is ignored rather than converted; an unchanged
        // value writes nothing and reports no change.
        if (!(json instanceof TLRPC.TL_jsonBool)) return false;
        boolean next = ((TLRPC.TL_jsonBool) json).value;
        if (next == value) return false;
        value = next;
        editor.putBoolean(storageKey(), next);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || value == defaultValue) {
            return false;
        }
        value = defaultValue;
        // Removing the stored entry instead of writing the default makes load fall back to the
        // default.
        editor.remove(storageKey());
        return true;
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            value = preferences.getBoolean(storageKey(), defaultValue);
        } catch (ClassCastException e) {
            FileLog.e(e); // Stored value has another type; use the default.
            value = defaultValue;
        }
    }

    @Override
    public String toString() {
        return key() + "=" + value;
    }
}
