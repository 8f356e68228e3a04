/*
 * Declares a setting holding a set of strings, with a membership check over the current snapshot
 * and a builder that registers a ConfigStringSetImpl.
 */
package org.telegram.utils.server.config;

import java.util.Collections;
import java.util.Set;

public interface ConfigStringSet extends Config {

    /** Unmodifiable snapshot. */
    Set<String> get();

    /**
     * Reads get once, so the check runs against a single consistent snapshot.
     */
    default boolean contains(String value) {
        return get().contains(value);
    }

    static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedReturnValue")
    final class Builder extends ConfigBuilder<Builder> {

        /**
         * Defaults to empty; the implementation copies whatever set is given here when built.
         */
        private Set<String> defaultValue = Collections.emptySet();

        private Builder() {
        }

        public Builder defaultValue(Set<String> defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public ConfigStringSet build(ConfigRegistry registry) {
            ConfigStringSetImpl config = new ConfigStringSetImpl(requireName(), defaultValue, absentPolicy());
            register(registry, config);
            return config;
        }
    }
}
