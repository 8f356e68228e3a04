package org.telegram.utils.glass;

import java.util.Objects;

/**
 * What the glass drawables may use: a blurred capture at all, and the liquid refraction on top.
 */
public final class GlassSettings {

    public final boolean isBlurEnabled;
    public final boolean isLiquidGlassEnabled;

    public GlassSettings(boolean isBlurEnabled, boolean isLiquidGlassEnabled) {
        this.isBlurEnabled = isBlurEnabled;
        this.isLiquidGlassEnabled = isLiquidGlassEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GlassSettings)) return false;
        GlassSettings that = (GlassSettings) o;
        return isBlurEnabled == that.isBlurEnabled && isLiquidGlassEnabled == that.isLiquidGlassEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(isBlurEnabled, isLiquidGlassEnabled);
    }
}
