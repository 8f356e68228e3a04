package org.telegram.utils.server.config;

/**
 * Fluent builder base shared by all key types. The shape is the same everywhere; {@link ConfigInt}
 * adds value-mapping (acceptBoolean), the others have only defaults and a range.
 */
@SuppressWarnings("unchecked")
public abstract class ConfigBuilder<B extends ConfigBuilder<B>> {

    private String name;
    private String storageKey;
    private AbsentPolicy absentPolicy = AbsentPolicy.KEEP;

    ConfigBuilder() {}

    /** Wire key. Required. The name the server sends. */
    public final B name(String name) {
        this.name = name;
        // This unchecked cast holds because each subclass passes itself as B, as in Builder
        // extends ConfigBuilder<Builder>.
        return (B) this;
    }

    /**
     * Local storage key; the name is used when unset. Optional.
     */
    public final B storageKey(String storageKey) {
        this.storageKey = storageKey;
        return (B) this;
    }

    /**
     * Behavior when a snapshot arrives and this key is absent.
     * Default KEEP.
     */
    public final B ifAbsent(AbsentPolicy policy) {
        this.absentPolicy = policy;
        return (B) this;
    }

    /**
     * A null or empty name fails at build time with IllegalStateException.
     */
    final String requireName() {
        if (name == null || name.isEmpty()) {
            throw new IllegalStateException("Config key without a name");
        }
        return name;
    }

    /**
     * The message calls requireName, so a missing name is reported before the range error.
     */
    final void requireInRange(boolean ok, Object defaultValue) {
        if (!ok) {
            throw new IllegalStateException("Config key " + requireName() + ": default " + defaultValue + " is outside its range");
        }
    }

    final AbsentPolicy absentPolicy() {
        return absentPolicy;
    }

    final void register(ConfigRegistry registry, ConfigEntry entry) {
        // An empty storage key counts as unset; the entry then stores under its wire key.
        if (storageKey != null && !storageKey.isEmpty()) {
            entry.setStorageKey(storageKey);
        }
        registry.register(entry);
    }
}
