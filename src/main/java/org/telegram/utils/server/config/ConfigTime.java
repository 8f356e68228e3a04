/*
 * Declares a duration setting that stores a number in one fixed unit and converts it on read. Its
 * builder needs a unit and accepts either a fixed default, which is checked against the range, or
 * a supplier that is evaluated later and only clamped at read time.
 */
package org.telegram.utils.server.config;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public interface ConfigTime extends Config {

    /** Value converted to {@code unit}. */
    long get(TimeUnit unit);

    default long getMillis() {
        return get(TimeUnit.MILLISECONDS);
    }

    default long getSeconds() {
        return get(TimeUnit.SECONDS);
    }

    static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedReturnValue")
    final class Builder extends ConfigBuilder<Builder> {

        /**
         * Unlike ConfigLong, the lower bound starts at 0, so negative durations are clamped up
         * unless range is widened.
         */
        private long min = 0;
        private long max = Long.MAX_VALUE;
        private long defaultValue;
        private LongSupplier defaultSupplier;
        private TimeUnit unit;

        private Builder() {
        }

        public Builder defaultValue(long defaultValue) {
            this.defaultValue = defaultValue;
            // Clearing the supplier makes the fixed default win; calling the supplier overload
            // afterwards sets it again, so the last of the two calls decides.
            this.defaultSupplier = null;
            return this;
        }

        /** Default computed at read time. */
        public Builder defaultValue(LongSupplier defaultSupplier) {
            this.defaultSupplier = defaultSupplier;
            return this;
        }

        public Builder unit(TimeUnit unit) {
            this.unit = unit;
            return this;
        }

        public Builder range(long min, long max) {
            if (min > max) {
                throw new IllegalArgumentException("range " + min + ".." + max);
            }
            this.min = min;
            this.max = max;
            return this;
        }

        private LongSupplier supplier() {
            if (defaultSupplier != null) {
                return defaultSupplier;
            }
            // Captures the default in a local so later builder calls cannot change the built
            // entry.
            long value = defaultValue;
            return () -> value;
        }

        public ConfigTime build(ConfigRegistry registry) {
            // A supplier's results are unknown at build time, so only a fixed default is
            // range-checked here.
            if (defaultSupplier == null) {
                requireInRange(defaultValue >= min && defaultValue <= max, defaultValue);
            }
            if (unit == null) {
                throw new IllegalStateException("ConfigTime " + requireName() + " without a unit");
            }
            ConfigTimeImpl config = new ConfigTimeImpl(requireName(), supplier(), min, max, unit, absentPolicy());
            register(registry, config);
            return config;
        }
    }
}
