package org.telegram.utils.server.config;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;

/**
 * Owns the set of {@link ConfigEntry entries} and moves values between the config object, their
 * {@link SharedPreferences storage keys} and their {@link Config handles}.
 *
 * <p>The registry adds no locking of its own.
 */
public final class ConfigRegistry {

    private final HashMap<String, ConfigEntry> entries = new HashMap<>();
    private final HashSet<String> storageKeys = new HashSet<>();
    /** Entries whose raw storage changed, awaiting delivery by {@link #dispatchChanges()}. */
    private final ArrayList<ConfigEntry> pendingChanges = new ArrayList<>();

    /** Fails fast when a key or storage key is registered twice. */
    void register(ConfigEntry entry) {
        // Both the key and the storage key must be unique. A failed registration leaves the
        // registry unchanged, since nothing is stored before both checks pass.
        if (entries.containsKey(entry.key())) {
            throw new IllegalStateException("Config key registered twice: " + entry.key());
        }
        if (!storageKeys.add(entry.storageKey())) {
            throw new IllegalStateException("Config storage key used twice: " + entry.storageKey());
        }
        entries.put(entry.key(), entry);
    }

    /**
     * Merges {@code object} into {@code editor}. Entries present in {@code object} are
     * parsed leniently; registered entries absent from {@code object} get their {@link AbsentPolicy}.
     * Unregistered keys are ignored.
     *
     * <p>No listener runs here — entries that actually changed are queued for {@link #dispatchChanges()}.
     *
     * @return {@code true} when the stored state changed and must be persisted.
     */
    public boolean apply(SharedPreferences.Editor editor, TLRPC.TL_jsonObject object) {
        ArrayList<ConfigEntry> changed = new ArrayList<>();
        HashSet<ConfigEntry> seen = new HashSet<>();

        for (int i = 0, size = object.value.size(); i < size; i++) {
            TLRPC.TL_jsonObjectValue value = object.value.get(i);
            ConfigEntry entry = entries.get(value.key);
            // A null value counts as absent: the entry is not marked seen and gets its absent
            // policy below.
            if (entry == null || value.value == null) {
                continue;
            }
            seen.add(entry);
            // A key repeated in object is applied once per occurrence, the last winning, but the
            // entry is queued only once.
            if (entry.apply(editor, value.value) && !changed.contains(entry)) {
                changed.add(entry);
            }
        }

        // HashMap order, so absent entries are handled in no fixed order.
        for (ConfigEntry entry : entries.values()) {
            if (seen.contains(entry)) {
                continue;
            }
            if (entry.applyAbsent(editor)) {
                changed.add(entry);
            }
        }

        // Pending changes build up across calls until dispatched, so one entry may be queued more
        // than once.
        pendingChanges.addAll(changed);
        return !changed.isEmpty();
    }

    /** Delivers every change recorded since the last call, each affected listener exactly once. */
    public void dispatchChanges() {
        // Linked set: a listener shared by several entries runs once, in order of first
        // collection.
        LinkedHashSet<Runnable> listeners = new LinkedHashSet<>();
        for (int i = 0, size = pendingChanges.size(); i < size; i++) {
            pendingChanges.get(i).collectListeners(listeners);
        }
        // Cleared before any listener runs, so changes a listener causes wait for the next
        // dispatch.
        pendingChanges.clear();
        for (Runnable listener : listeners) {
            try {
                // A failing listener is logged and the rest still run.
                listener.run();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
    }

    /** Loads every entry from {@code preferences}. No listener runs. */
    public void load(SharedPreferences preferences) {
        // Pending changes are left as they are.
        for (ConfigEntry entry : entries.values()) {
            entry.load(preferences);
        }
    }
}
