/*
 * Holds one string setting for ConfigRegistry. apply takes a JSON string, keeps it in memory and
 * writes it to the editor. applyAbsent reverts to the default and removes the stored key. load
 * reads the stored string back.
 */
package org.telegram.utils.server.config;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

final class ConfigStringImpl extends ConfigEntry implements ConfigString {

    private final String defaultValue;
    private final AbsentPolicy absentPolicy;

    private volatile String value;

    ConfigStringImpl(String key, String defaultValue, AbsentPolicy absentPolicy) {
        super(key);
        this.defaultValue = defaultValue;
        this.absentPolicy = absentPolicy;
        value = defaultValue;
    }

    @Override
    public String get() {
        return value;
    }

    @Override
    boolean apply(SharedPreferences.Editor editor, TLRPC.JSONValue json) {
        // Numbers and other JSON types are ignored and leave the current value in place.
        if (!(json instanceof TLRPC.TL_jsonString)) {
            return false;
        }
        String next = ((TLRPC.TL_jsonString) json).value;
        // TextUtils.equals treats two nulls as equal, so an unchanged value, null included, writes
        // nothing.
        if (TextUtils.equals(next, value)) {
            return false;
        }
        value = next;
        editor.putString(storageKey(), next);
        return true;
    }

    @Override
    boolean applyAbsent(SharedPreferences.Editor editor) {
        if (absentPolicy != AbsentPolicy.RESET_TO_DEFAULT || TextUtils.equals(value, defaultValue)) {
            return false;
        }
        value = defaultValue;
        editor.remove(storageKey());
        return true;
    }

    @Override
    void load(SharedPreferences preferences) {
        try {
            // A key stored under another type throws ClassCastException, which is handled below by
            // falling back to the default.
            value = preferences.getString(storageKey(), defaultValue);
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
