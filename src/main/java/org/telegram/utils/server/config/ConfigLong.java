/*
 * Declares a 64-bit integer setting and its builder, which checks the default against the range
 * and registers a ConfigLongImpl with the given registry.
 */
package org.telegram.utils.server.config;

public interface ConfigLong extends Config {

    long get();

    static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedReturnValue")
    final class Builder extends ConfigBuilder<Builder> {

        private long defaultValue;
        /**
         * Without a call to range the full long range applies, so clamping never changes a value.
         */
        private long min = Long.MIN_VALUE;
        private long max = Long.MAX_VALUE;

        private Builder() {
        }

        public Builder defaultValue(long defaultValue) {
            this.defaultValue = defaultValue;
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

        public ConfigLong build(ConfigRegistry registry) {
            requireInRange(defaultValue >= min && defaultValue <= max, defaultValue);
            // Copies the default into a local so the supplier keeps the value from build time, not
            // from later builder calls.
            long value = defaultValue;
            ConfigLongImpl config = new ConfigLongImpl(requireName(), () -> value, min, max, absentPolicy());
            register(registry, config);
            return config;
        }
    }
}
