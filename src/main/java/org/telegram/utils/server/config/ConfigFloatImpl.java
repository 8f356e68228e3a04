/*
 * Keeps one float key's value clamped to min..max and updates it from server JSON numbers,
 * absent-key snapshots or stored preferences. Changes are staged in the caller's editor, and the
 * methods report true only when the in-memory value changed.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigFloatImpl extends ConfigEntry implements ConfigFloat {

    private final float defaultValue;
    private final float min;
    private final float max;
    private final AbsentPolicy absentPolicy;
    /**
     * volatile so that get() on other threads sees updates made by apply, applyAbsent or load.
     */
    private volatile float value;

    ConfigFloatImpl(String key, float defaultValue, float min, float max, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.absentPolicy = absentPolicy;
        this.value = defaultValue;
    }

    private float clamp(float v) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public float get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        if (!(json instanceof TLRPC.TL_jsonNumber)) return false;
        // The value is narrowed to float before the checks, so the clamp and the equality test
        // compare float values.
        float next = (float) ((TLRPC.TL_jsonNumber) json).value;
        if (Float.isNaN(next) || Float.isInfinite(next)) return false;
        next = clamp(next);
        // Unlike the double key there is no precision threshold, so any clamped value that differs
        // from the current one is applied.
        if (next == value) return false;
        value = next;
        editor.putFloat(storageKey(), next);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || value == defaultValue) {
            return false;
        }
        value = defaultValue;
        // Removing the stored entry makes a later load return the default.
        editor.remove(storageKey());
        return true;
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            // Clamping applies the current range to a value stored under a wider one, e.g. a
            // stored 5 with range 0..1 loads as 1.
            value = clamp(preferences.getFloat(storageKey(), defaultValue));
        } catch (ClassCastException e) {
            FileLog.e(e);
            value = defaultValue;
        }
    }

    @Override
    public String toString() {
        return key() + "=" + value;
    }
}
