/*
 * Holds a set of strings for ConfigRegistry. apply builds the set from the string items of a JSON
 * array, swaps in an unmodifiable wrapper and writes a copy to the editor. applyAbsent returns to
 * the default, and load copies the stored set back. Each assignment replaces the whole set, so get
 * hands out a snapshot that no later update changes.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigStringSetImpl extends ConfigEntry implements ConfigStringSet {

    private final Set<String> defaultValue;
    private final AbsentPolicy absentPolicy;

    private volatile Set<String> value;

    ConfigStringSetImpl(String key, Set<String> defaultValue, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = Collections.unmodifiableSet(new HashSet<>(defaultValue));
        this.absentPolicy = absentPolicy;
        value = this.defaultValue;
    }

    @Override
    public Set<String> get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        if (!(json instanceof TLRPC.TL_jsonArray)) {
            return false;
        }
        HashSet<String> parsed = new HashSet<>();
        TLRPC.TL_jsonArray array = (TLRPC.TL_jsonArray) json;
        for (int i = 0, size = array.value.size(); i < size; i++) {
            TLRPC.JSONValue item = array.value.get(i);
            // Null strings and non-string items are skipped and duplicates collapse, so ["a", "a",
            // 1] gives {"a"}.
            if (item instanceof TLRPC.TL_jsonString && ((TLRPC.TL_jsonString) item).value != null) {
                parsed.add(((TLRPC.TL_jsonString) item).value);
            }
        }
        if (parsed.equals(value)) {
            return false;
        }
        value = Collections.unmodifiableSet(parsed);
        // The editor gets its own copy rather than the set wrapped in value.
        editor.putStringSet(storageKey(), new HashSet<>(parsed));
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        // Set equality means a reset whose contents already equal the default reports no change.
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
            // Copies the returned set so value does not share the instance held by preferences.
            value = stored == null ? defaultValue : Collections.unmodifiableSet(new HashSet<>(stored));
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
