/*
 * Declares a text setting, a builder that registers a ConfigStringImpl, and a null-safe equality
 * check.
 */
package org.telegram.utils.server.config;

import android.text.TextUtils;

public interface ConfigString extends Config {

    String get();

    static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedReturnValue")
    final class Builder extends ConfigBuilder<Builder> {

        /**
         * Left null unless set, so get can return null before any server value arrives.
         */
        private String defaultValue;

        private Builder() {
        }

        public Builder defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public ConfigString build(ConfigRegistry registry) {
            ConfigStringImpl config = new ConfigStringImpl(requireName(), defaultValue, absentPolicy());
            register(registry, config);
            return config;
        }
    }

    /**
     * Compares with TextUtils.equals, so is(null) is true when the current value is null.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    default boolean is(String value) {
        return TextUtils.equals(get(), value);
    }
}
