package org.telegram.utils.glass.source;

/**
 * A glass source that draws through another one; drawing strategies look through it to the
 * source it wraps.
 */
public interface GlassSourceWrapped extends GlassSource {
    GlassSource getSource();
}
