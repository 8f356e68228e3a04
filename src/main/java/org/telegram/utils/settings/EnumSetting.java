package org.telegram.utils.settings;

import android.content.SharedPreferences;

/**
 * A local setting holding one constant of an enum, stored by name.
 */
public final class EnumSetting<E extends Enum<E>> {
    private final String name;
    private final Class<E> type;
    private final E defaultValue;

    private EnumSetting(String name, Class<E> type, E defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    static <E extends Enum<E>> EnumSetting<E> of(String name, Class<E> type, E defaultValue) {
        return new EnumSetting<>(name, type, defaultValue);
    }

    /** The stored constant, or the default when nothing or an unknown name is stored. */
    public E get() {
        SharedPreferences preferences = SettingsPreferences.get();
        String stored = preferences.getString(name, null);
        if (stored != null) {
            try {
                return Enum.valueOf(type, stored);
            } catch (IllegalArgumentException ignore) {
                // a constant renamed or removed since it was stored
            }
        }
        return defaultValue;
    }
}
