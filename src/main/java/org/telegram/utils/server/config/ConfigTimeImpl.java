/*
 * Exposes a LongValueEntry as a ConfigTime whose stored number is in the configured unit.
 */
package org.telegram.utils.server.config;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class ConfigTimeImpl extends LongValueEntry implements ConfigTime {

    private final TimeUnit unit;

    ConfigTimeImpl(String key, LongSupplier defaultValue, long min, long max, TimeUnit unit, AbsentPolicy absentPolicy) {
        super(key, defaultValue, min, max, absentPolicy);
        this.unit = unit;
    }

    @Override
    public long get(TimeUnit timeUnit) {
        // TimeUnit.convert truncates and saturates, so 1500 stored in milliseconds reads as 1 in
        // seconds.
        return timeUnit.convert(value(), unit);
    }

    @Override
    public String toString() {
        return key() + "=" + value() + " " + unit;
    }
}
