/*
 * Holds a set of long ids for ConfigRegistry. apply parses a JSON array of numbers or numeric
 * strings, replaces the in-memory set and stores the ids as a string set, since preferences hold
 * no long sets; load parses that string set back. The field only ever receives a complete
 * unmodifiable set, swapped whole through the volatile reference, so readers of get never see a
 * partly built set.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigLongSetImpl extends ConfigEntry implements ConfigLongSet {

    private final Set<Long> defaultValue;
    private final AbsentPolicy absentPolicy;

    private volatile Set<Long> value;

    ConfigLongSetImpl(String key, Set<Long> defaultValue, AbsentPolicy absentPolicy) {
        super(key);
        // Copies the caller's set, so later changes to it do not alter the default.
        this.defaultValue = Collections.unmodifiableSet(new HashSet<>(defaultValue));
        this.absentPolicy = absentPolicy;
        value = this.defaultValue;
    }

    @Override
    public Set<Long> get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        if (!(json instanceof TLRPC.TL_jsonArray)) {
            return false;
        }
        // Items that are neither numbers nor strings, and items that do not give a whole long, are
        // dropped without failing the array; for example [1, "2", "x", 3.5] yields {1, 2}.
        HashSet<Long> parsed = new HashSet<>();
        TLRPC.TL_jsonArray array = (TLRPC.TL_jsonArray) json;
        for (int i = 0, size = array.value.size(); i < size; i++) {
            TLRPC.JSONValue item = array.value.get(i);
            if (item instanceof TLRPC.TL_jsonNumber) {
                double number = ((TLRPC.TL_jsonNumber) item).value;
                // The cast bound is 2^63 as a double, so the magnitude must stay below it and
                // Long.MIN_VALUE itself is rejected.
                if (number == Math.rint(number) && Math.abs(number) < (double) Long.MAX_VALUE) {
                    parsed.add((long) number);
                }
            } else if (item instanceof TLRPC.TL_jsonString) {
                Long id = parse(((TLRPC.TL_jsonString) item).value);
                if (id != null) {
                    parsed.add(id);
                }
            }
        }
        // Set equality ignores order and duplicates, so a reordered array with the same ids writes
        // nothing.
        if (parsed.equals(value)) {
            return false;
        }
        value = Collections.unmodifiableSet(parsed);
        HashSet<String> stored = new HashSet<>();
        for (long id : parsed) {
            stored.add(Long.toString(id));
        }
        editor.putStringSet(storageKey(), stored);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || value.equals(defaultValue)) {
            return false;
        }
        value = defaultValue;
        editor.remove(storageKey());
        return true;
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            Set<String> stored = preferences.getStringSet(storageKey(), null);
            if (stored == null) {
                value = defaultValue;
                return;
            }
            HashSet<Long> parsed = new HashSet<>();
            // Stored entries that no longer parse as longs are skipped rather than failing the
            // whole load.
            for (String item : stored) {
                Long id = parse(item);
                if (id != null) {
                    parsed.add(id);
                }
            }
            value = Collections.unmodifiableSet(parsed);
        } catch (ClassCastException e) {
            FileLog.e(e);
            value = defaultValue;
        }
    }

    /**
     * Returns null for null or malformed text such as "12a", so callers can skip the item.
     */
    private static Long parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return key() + "=" + value;
    }
}
