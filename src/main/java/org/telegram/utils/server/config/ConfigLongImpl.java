/*
 * Exposes a LongValueEntry as a ConfigLong; get and toString both report the effective value,
 * whether stored or the clamped default.
 */
package org.telegram.utils.server.config;

import java.util.function.LongSupplier;

final class ConfigLongImpl extends LongValueEntry implements ConfigLong {

    ConfigLongImpl(String key, LongSupplier defaultValue, long min, long max, AbsentPolicy absentPolicy) {
        super(key, defaultValue, min, max, absentPolicy);
    }

    @Override
    public long get() {
        return value();
    }

    @Override
    public String toString() {
        return key() + "=" + value();
    }
}
