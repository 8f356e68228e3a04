/*
 * Base for glass drawables: subclasses build a display list and update colors, while this class
 * keeps alpha, glass settings, a source offset and reserved bounds. Its final setters call an
 * overridable hook only when a value actually changes.
 */
package org.telegram.utils.glass;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Objects;

public abstract class GlassDrawable extends Drawable {

    private GlassSettings glassSettings;
    private int alpha = 255;
    private float sourceOffsetX;
    private float sourceOffsetY;
    private final Rect reservedBounds = new Rect();

    public GlassDrawable() {
        // Starts from the engine's current settings.
        glassSettings = GlassEngine.getCurrentGlassSettings();
    }

    public abstract boolean shouldHaveDisplayList();

    public abstract boolean hasDisplayList();

    public void getBoundsWithPaddingInset(Rect out) {
        out.set(getBounds());
    }

    public abstract void buildDisplayList();

    public boolean isInvalidated() {
        return false;
    }

    public abstract void updateColors();

    public final void setReservedBounds(int l, int t, int r, int b) {
        reservedBounds.set(l, t, r, b);
    }

    public final void clearReservedBounds() {
        reservedBounds.setEmpty();
    }

    /**
     * Copies the reserved rect into out and reports whether it is non-empty, which is false after
     * clearReservedBounds.
     */
    public final boolean getReservedBounds(Rect out) {
        out.set(reservedBounds);
        return !reservedBounds.isEmpty();
    }

    public int getOutsetX() {
        return 0;
    }

    public int getOutsetY() {
        return 0;
    }

    /**
     * Objects.equals makes equal settings, or null replaced by null, fire no callback.
     */
    public final void setGlassSettings(GlassSettings settings) {
        if (!Objects.equals(glassSettings, settings)) {
            glassSettings = settings;
            onGlassSettingsChanged(glassSettings);
        }
    }

    public final GlassSettings getGlassSettings() {
        return glassSettings;
    }

    protected void onGlassSettingsChanged(GlassSettings glassSettings) {}

    /**
     * Final, so every change goes through onAlphaChanged with the old and new values. Setting the
     * same value does nothing.
     */
    @Override
    public final void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            final int oldAlpha = this.alpha;
            this.alpha = alpha;
            onAlphaChanged(oldAlpha, alpha);
        }
    }

    @Override
    public final int getAlpha() {
        return alpha;
    }

    protected void onAlphaChanged(int oldAlpha, int alpha) {}

    /**
     * A change in either coordinate fires onSourceOffsetChange once, with both values.
     */
    public final void setSourceOffset(float sourceOffsetX, float sourceOffsetY) {
        if (this.sourceOffsetX != sourceOffsetX || this.sourceOffsetY != sourceOffsetY) {
            this.sourceOffsetX = sourceOffsetX;
            this.sourceOffsetY = sourceOffsetY;
            onSourceOffsetChange(sourceOffsetX, sourceOffsetY);
        }
    }

    public final float getSourceOffsetX() {
        return sourceOffsetX;
    }

    public final float getSourceOffsetY() {
        return sourceOffsetY;
    }

    protected void onSourceOffsetChange(float sourceOffsetX, float sourceOffsetY) {}

}
