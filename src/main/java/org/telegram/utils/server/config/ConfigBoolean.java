/*
 * Declares a boolean remote-config key: builder() returns a Builder that collects the name, the
 * default (false unless set), the storage key and the absent policy, and build() creates a
 * ConfigBooleanImpl and registers it.
 */
package org.telegram.utils.server.config;

/**
 * A boolean remote-config key.
 */
public interface ConfigBoolean extends Config {

    static Builder builder() {
        return new Builder();
    }

    boolean get();

    final class Builder extends ConfigBuilder<Builder> {

        private boolean defaultValue;

        private Builder() {}

        public Builder defaultValue(boolean defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public ConfigBoolean build(ConfigRegistry registry) {
            final ConfigBooleanImpl entry = new ConfigBooleanImpl(requireName(), defaultValue, absentPolicy());
            register(registry, entry);
            return entry;
        }
    }
}
