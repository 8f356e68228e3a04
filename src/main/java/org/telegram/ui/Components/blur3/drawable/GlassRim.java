package org.telegram.ui.Components.blur3.drawable;

import android.graphics.Color;

/**
 * The light on a glass edge, as layers that {@link GlassRimRenderer} bakes: a top highlight along
 * the lit edge, a bottom highlight on the opposite edge, a ring outside the shape whose alpha
 * follows the light angle, and an even inner stroke. Widths are in pixels, colours are ARGB.
 */
public final class GlassRim {

    public final float lightAngle;
    public final float topWidth;
    public final int topColor;
    public final float bottomWidth;
    public final int bottomColor;
    public final float ringWidth;
    public final int ringColor;
    /** Ring alpha factors on the upper edge, the lower edge and the sides. */
    public final float ringTop, ringBottom, ringSides;
    /** How fast the ring alpha moves from the edges to the sides. */
    public final float ringExp;
    public final float strokeWidth;
    public final int strokeColor;

    public GlassRim(float lightAngle, float topWidth, int topColor, float bottomWidth, int bottomColor, float ringWidth, int ringColor, float ringTop, float ringBottom, float ringSides, float ringExp, float strokeWidth, int strokeColor) {
        this.lightAngle = lightAngle;
        this.topWidth = topWidth;
        this.topColor = topColor;
        this.bottomWidth = bottomWidth;
        this.bottomColor = bottomColor;
        this.ringWidth = ringWidth;
        this.ringColor = ringColor;
        this.ringTop = ringTop;
        this.ringBottom = ringBottom;
        this.ringSides = ringSides;
        this.ringExp = ringExp;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    /**
     * Highlights lit from lightAngle (0 = from above): the top stroke along the lit edge, the
     * bottom stroke on the far edge, and the outline as an even inner stroke.
     */
    public static GlassRim of(float lightAngle, float topWidth, int topColor, float bottomWidth, int bottomColor, float outlineWidth, int outlineColor) {
        return new GlassRim(lightAngle, topWidth, topColor, bottomWidth, bottomColor, 0, 0, 0, 0, 0, 0, outlineWidth, outlineColor);
    }

    /**
     * No light direction: the top colour becomes an even inner stroke, the bottom colour an even
     * ring outside the shape, and the outline another inner stroke when there is no top colour.
     */
    public static GlassRim evenOf(float topWidth, int topColor, float bottomWidth, int bottomColor, float outlineWidth, int outlineColor) {
        final boolean top = topWidth > 0 && Color.alpha(topColor) != 0;
        return new GlassRim(0, 0, 0, 0, 0,
            bottomWidth, bottomColor, 1f, 1f, 1f, 0f,
            top ? topWidth : outlineWidth, top ? topColor : outlineColor);
    }

    public boolean hasTop() {
        return topWidth > 0 && Color.alpha(topColor) != 0;
    }

    public boolean hasBottom() {
        return bottomWidth > 0 && Color.alpha(bottomColor) != 0;
    }

    public boolean hasRing() {
        return ringWidth > 0 && Color.alpha(ringColor) != 0 && (ringTop > 0 || ringBottom > 0 || ringSides > 0);
    }

    public boolean hasStroke() {
        return strokeWidth > 0 && Color.alpha(strokeColor) != 0;
    }

    /** The ring alpha is the same all round, so the light angle does not change it. */
    public boolean isEvenRing() {
        return ringTop == ringSides && ringBottom == ringSides;
    }
}
