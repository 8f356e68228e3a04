/*
 * Declares a double key whose builder checks the default, an inclusive min..max range (unbounded
 * unless set) and a non-negative precision, then creates and registers a ConfigDoubleImpl.
 */
package org.telegram.utils.server.config;

/**
 * A (double) remote-config key.
 *
 * <p>{@code precision} is the anti-jitter threshold: changes smaller than it are not applied.
 */
public interface ConfigDouble extends Config {

    static Builder builder() {
        return new Builder();
    }

    double get();

    final class Builder extends ConfigBuilder<Builder> {

        private double defaultValue;
        private double min = -Double.MAX_VALUE;
        private double max = Double.MAX_VALUE;
        private double precision;

        private Builder() {}

        public Builder defaultValue(double defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder range(double min, double max) {
            // Written as !(min <= max) so that a NaN bound also fails, since every comparison with
            // NaN is false.
            if (!(min <= max)) {
                throw new IllegalArgumentException("range " + min + ".." + max);
            }
            this.min = min;
            this.max = max;
            return this;
        }

        /** Changes smaller than this are ignored; default 0 = apply every change. */
        public Builder precision(double precision) {
            // The negated test also rejects a NaN precision, not only negative ones.
            if (!(precision >= 0)) {
                throw new IllegalArgumentException("precision " + precision);
            }
            this.precision = precision;
            return this;
        }

        public ConfigDouble build(ConfigRegistry registry) {
            // The default must lie in the range: range(0, 1) with the default left at 0 passes,
            // while defaultValue(2) fails here at build time.
            requireInRange(defaultValue >= min && defaultValue <= max, defaultValue);
            final ConfigDoubleImpl entry = new ConfigDoubleImpl(requireName(), defaultValue, min, max, precision, absentPolicy());
            register(registry, entry);
            return entry;
        }
    }
}
