/*
 * Keeps a clamped long that the server may override and preferences persist. apply accepts whole
 * JSON numbers within the long range, applyAbsent drops the override, and load restores it. While
 * hasValue is false, value() recomputes the clamped default on every read, so a supplier default
 * can change over time.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.function.LongSupplier;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

/** Shared storage logic for the int64 values: {@link ConfigLong} and {@link ConfigTime}. */
abstract class LongValueEntry extends ConfigEntry {

    /** {@code Long.MAX_VALUE} is not representable as a double; this is the first double at or beyond it. */
    private static final double LONG_LIMIT = 9_223_372_036_854_775_808.0;

    private final LongSupplier defaultValue;
    private final long min;
    private final long max;
    private final AbsentPolicy absentPolicy;

    private volatile long value;
    private volatile boolean hasValue;

    LongValueEntry(String key, LongSupplier defaultValue, long min, long max, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.absentPolicy = absentPolicy;
    }

    private long clamp(long rawMs) {
        return Math.max(min, Math.min(max, rawMs));
    }

    final long value() {
        return hasValue ? value : clamp(defaultValue.getAsLong());
    }

    @Override
    final boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        if (!(json instanceof TLRPC.TL_jsonNumber)) {
            return false;
        }
        double number = ((TLRPC.TL_jsonNumber) json).value;
        // -LONG_LIMIT equals Long.MIN_VALUE exactly and is allowed; 2.5, or any value at or above
        // LONG_LIMIT, returns false.
        if (number != Math.rint(number) || number < -LONG_LIMIT || number >= LONG_LIMIT) {
            return false;
        }
        long clamped = clamp((long) number);
        // Matching the effective value, even one that comes from the default, skips the write and
        // leaves hasValue unchanged.
        if (clamped == value()) {
            return false;
        }
        value = clamped;
        hasValue = true;
        editor.putLong(storageKey(), clamped);
        return true;
    }

    @Override
    final boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || !hasValue) {
            return false;
        }
        long before = value;
        hasValue = false;
        editor.remove(storageKey());
        // With a default of 60 and a stored 60 the key is removed, yet false is returned because
        // the effective value did not move.
        return before != value();
    }

    @Override
    final void load(SharedPreferences preferences) {
        try {
            // contains is checked first because getLong needs a fallback and would otherwise hide
            // a missing key.
            if (preferences.contains(storageKey())) {
                value = clamp(preferences.getLong(storageKey(), 0L));
                hasValue = true;
            } else {
                hasValue = false;
            }
        } catch (ClassCastException e) {
            FileLog.e(e);
            hasValue = false;
        }
    }
}
