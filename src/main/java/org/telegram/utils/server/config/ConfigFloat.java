/*
 * Declares a float key: the builder keeps a default and an inclusive range (unbounded unless set),
 * checks at build time that the default lies inside it, then creates and registers a
 * ConfigFloatImpl.
 */
package org.telegram.utils.server.config;

/**
 * A float remote-config key.
 */
public interface ConfigFloat extends Config {

    static Builder builder() {
        return new Builder();
    }

    float get();

    final class Builder extends ConfigBuilder<Builder> {

        private float defaultValue;
        private float min = -Float.MAX_VALUE;
        private float max = Float.MAX_VALUE;

        private Builder() {}

        public Builder defaultValue(float defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder range(float min, float max) {
            // The negated test makes a NaN bound fail as well, since every comparison with NaN is
            // false.
            if (!(min <= max)) {
                throw new IllegalArgumentException("range " + min + ".." + max);
            }
            this.min = min;
            this.max = max;
            return this;
        }

        public ConfigFloat build(ConfigRegistry registry) {
            requireInRange(defaultValue >= min && defaultValue <= max, defaultValue);
            final ConfigFloatImpl entry = new ConfigFloatImpl(requireName(), defaultValue, min, max, absentPolicy());
            register(registry, entry);
            return entry;
        }
    }
}
