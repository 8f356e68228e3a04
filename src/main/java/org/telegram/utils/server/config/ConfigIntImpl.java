/*
 * Holds one integer setting for ConfigRegistry. apply turns a server JSON number into a clamped
 * int, or a boolean when valueForTrue is set, keeps it in memory and writes it to the preferences
 * editor. applyAbsent drops it when the key is missing, and load restores it from preferences. The
 * hasValue flag decides whether get returns the stored number or a freshly clamped default.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.function.IntSupplier;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigIntImpl extends ConfigEntry implements ConfigInt {

    private final IntSupplier defaultValue;
    private final int min;
    private final int max;
    /**
     * When non-null, JSON true maps to this number and false maps to 0, and JSON of any other type
     * is handled as if the key were absent.
     */
    private final Integer valueForTrue;
    private final AbsentPolicy absentPolicy;

    private volatile int value;
    private volatile boolean hasValue;

    ConfigIntImpl(String key, IntSupplier defaultValue, int min, int max, Integer valueForTrue, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.valueForTrue = valueForTrue;
        this.absentPolicy = absentPolicy;
    }

    private int clamp(int value) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public int get() {
        return hasValue ? value : clamp(defaultValue.getAsInt());
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        double number;
        if (json instanceof TLRPC.TL_jsonNumber) {
            number = ((TLRPC.TL_jsonNumber) json).value;
        } else if (valueForTrue != null && json instanceof TLRPC.TL_jsonBool) {
            number = ((TLRPC.TL_jsonBool) json).value ? valueForTrue : 0;
        } else if (valueForTrue != null) {
            return applyAbsent(editor);
        } else {
            return false;
        }
        // Rejects fractions and numbers outside the int range, so 2.5 or 3e9 return false and
        // leave the current value untouched.
        if (number != Math.rint(number) || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            return false;
        }
        int clamped = clamp((int) number);
        // A result equal to the current effective value, the default included, is not stored, so
        // hasValue can stay false.
        if (clamped == get()) {
            return false;
        }
        value = clamped;
        hasValue = true;
        editor.putInt(storageKey(), clamped);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || !hasValue) {
            return false;
        }
        int before = value;
        hasValue = false;
        editor.remove(storageKey());
        return before != get();
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            if (preferences.contains(storageKey())) {
                value = clamp(preferences.getInt(storageKey(), 0));
                hasValue = true;
            } else {
                hasValue = false;
            }
        } catch (ClassCastException e) {
            FileLog.e(e);
            hasValue = false;
        }
    }

    @Override
    public String toString() {
        return key() + "=" + get();
    }
}
