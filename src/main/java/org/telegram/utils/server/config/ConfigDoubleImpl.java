/*
 * Keeps one double key's value within min..max, applying server numbers only when they differ from
 * the current value by at least precision, and persisting the value as raw long bits.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigDoubleImpl extends ConfigEntry implements ConfigDouble {

    private final double defaultValue;
    private final double min;
    private final double max;
    private final double precision;
    private final AbsentPolicy absentPolicy;
    /**
     * volatile so that get() on other threads sees updates made by apply, applyAbsent or load.
     */
    private volatile double value;

    ConfigDoubleImpl(String key, double defaultValue, double min, double max, double precision, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.precision = precision;
        this.absentPolicy = absentPolicy;
        this.value = defaultValue;
    }

    private double clamp(double v) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public double get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        if (!(json instanceof TLRPC.TL_jsonNumber)) return false;
        double next = ((TLRPC.TL_jsonNumber) json).value;
        // NaN and infinite values are dropped before clamping.
        if (Double.isNaN(next) || Double.isInfinite(next)) return false;
        next = clamp(next);
        // With precision 0.1 and value 1.0, 1.05 is ignored (a difference of 0.05) while 1.2
        // applies; with precision 0, the == test still skips equal values.
        if (next == value || Math.abs(next - value) < precision) return false;
        value = next;
        // SharedPreferences has no double type, so the value is stored as its raw long bits and
        // rebuilt with longBitsToDouble in load.
        editor.putLong(storageKey(), Double.doubleToRawLongBits(next));
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || value == defaultValue) {
            return false;
        }
        value = defaultValue;
        editor.remove(storageKey());
        return true;
    }

    @Override
    void load(SharedPreferences preferences) {
        // Checked first because getLong's fallback of 0 would decode as 0.0 rather than as the
        // default.
        if (!preferences.contains(storageKey())) {
            value = defaultValue;
            return;
        }
        try {
            // Clamping again applies the current range to a stored value that was saved under a
            // wider one.
            value = clamp(Double.longBitsToDouble(preferences.getLong(storageKey(), 0)));
        } catch (ClassCastException unused) {
            // The value may have been stored as a float.
            try {
                value = clamp(preferences.getFloat(storageKey(), (float) defaultValue));
            } catch (ClassCastException e) {
                FileLog.e(e);
                value = defaultValue;
            }
        }
    }

    @Override
    public String toString() {
        return key() + "=" + value;
    }
}
