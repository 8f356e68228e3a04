/*
 * Declares an int key whose default is either a fixed value or an IntSupplier evaluated at
 * runtime. build() wraps a fixed default in a supplier, so ConfigIntImpl always receives a
 * supplier, along with the range and the optional int that JSON true maps to.
 */
package org.telegram.utils.server.config;

import java.util.function.IntSupplier;

/**
 * An int remote-config key. {@code acceptBoolean} lets a JSON bool set the key as well.
 */
public interface ConfigInt extends Config {

    static Builder builder() {
        return new Builder();
    }

    int get();

    final class Builder extends ConfigBuilder<Builder> {

        private int defaultValue;
        private IntSupplier defaultSupplier;
        private int min = Integer.MIN_VALUE;
        private int max = Integer.MAX_VALUE;
        /**
         * Left null unless acceptBoolean is called, and passed as-is to ConfigIntImpl.
         */
        private Integer valueForTrue;

        private Builder() {}

        public Builder defaultValue(int defaultValue) {
            this.defaultValue = defaultValue;
            // Setting a fixed default clears any earlier supplier, but setting a supplier keeps
            // the fixed value, so a supplier wins whenever one is set.
            this.defaultSupplier = null;
            return this;
        }

        /** A default supplied at runtime instead of a fixed value. */
        public Builder defaultValue(IntSupplier defaultValue) {
            this.defaultSupplier = defaultValue;
            return this;
        }

        public Builder range(int min, int max) {
            if (min > max) {
                throw new IllegalArgumentException("range " + min + ".." + max);
            }
            this.min = min;
            this.max = max;
            return this;
        }

        /** The int that a JSON bool {@code true} maps to. */
        public Builder acceptBoolean(int valueForTrue) {
            this.valueForTrue = valueForTrue;
            return this;
        }

        public ConfigInt build(ConfigRegistry registry) {
            final IntSupplier defaultSupplier;
            // A supplied default skips the range check, since its value is only known when the
            // supplier runs.
            if (this.defaultSupplier != null) {
                defaultSupplier = this.defaultSupplier;
            } else {
                requireInRange(defaultValue >= min && defaultValue <= max, defaultValue);
                // Copied into a local so the lambda captures the value at build time, not the
                // builder field.
                final int value = defaultValue;
                defaultSupplier = () -> value;
            }
            final ConfigIntImpl entry = new ConfigIntImpl(requireName(), defaultSupplier, min, max, valueForTrue, absentPolicy());
            register(registry, entry);
            return entry;
        }
    }
}
