/*
 * Declares a setting holding a set of 64-bit ids, with a membership check and a builder that
 * registers a ConfigLongSetImpl.
 */
package org.telegram.utils.server.config;

import java.util.Collections;
import java.util.Set;

public interface ConfigLongSet extends Config {

    /** Unmodifiable snapshot. */
    Set<Long> get();

    /**
     * Boxes the id and checks it against the current snapshot returned by get.
     */
    default boolean contains(long id) {
        return get().contains(id);
    }

    static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedReturnValue")
    final class Builder extends ConfigBuilder<Builder> {

        /**
         * Empty unless set; passing null to defaultValue makes the constructor's HashSet copy
         * throw NullPointerException at build.
         */
        private Set<Long> defaultValue = Collections.emptySet();

        private Builder() {
        }

        public Builder defaultValue(Set<Long> defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public ConfigLongSet build(ConfigRegistry registry) {
            ConfigLongSetImpl config = new ConfigLongSetImpl(requireName(), defaultValue, absentPolicy());
            register(registry, config);
            return config;
        }
    }
}
