package org.telegram.ui.QrShare;

import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

/** Platform-gated rendering primitives for QR Share: RenderNode, RenderEffect, blend-mode and
 *  screen-corner helpers behind capability checks. */
public final class QrRender {

    private QrRender() {
    }

    // ----------------------------------------------------------- capability

    /** API 31+ RenderEffect blurs and colour filters. */
    public static boolean hasEffects() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** API 29+ RenderNode recording. */
    public static boolean hasNodes() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** API 29+ vertex drawing. */
    public static boolean hasVertices() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    // ---------------------------------------------------------- RenderNode

    /** Create a RenderNode, returned as Object so callers need not reference the class. */
    public static Object createNode(String name) {
        // RenderNode exists only from API 29; check hasNodes first.
        return new RenderNode(name);
    }

    public static Canvas beginRecording(Object node, int width, int height) {
        RenderNode n = (RenderNode) node;
        // Sets the node's bounds before recording.
        n.setPosition(0, 0, width, height);
        return n.beginRecording();
    }

    public static void endRecording(Object node) {
        ((RenderNode) node).endRecording();
    }

    public static boolean hasDisplayList(Object node) {
        // A null node counts as not recorded.
        return node != null && ((RenderNode) node).hasDisplayList();
    }

    public static void draw(Canvas canvas, Object node) {
        // Only hardware-accelerated canvases can draw a RenderNode.
        canvas.drawRenderNode((RenderNode) node);
    }

    public static void setAlpha(Object node, float alpha) {
        ((RenderNode) node).setAlpha(alpha);
    }

    /** Attach (or clear, at {@code radius <= 0}) a gaussian RenderEffect blur.
     *  @param edgeMode tile mode used at the blur's edges.
     */
    public static void setBlur(Object node, float radius, Shader.TileMode edgeMode) {
        ((RenderNode) node).setRenderEffect(radius > 0
            ? RenderEffect.createBlurEffect(radius, radius, edgeMode) : null);
    }

    /** Blur + colour matrix composed as one effect (blur first = inner in the chain), with
     *  CLAMP edges. */
    public static void setBlurAndColorMatrix(Object node, float radius, float[] matrix) {
        ((RenderNode) node).setRenderEffect(
            RenderEffect.createColorFilterEffect(
                new ColorMatrixColorFilter(matrix),
                RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)));
    }

    // ------------------------------------------------------------ canvas

    /**
     * Subtract {@code path} from the canvas clip.
     */
    public static void clipOut(Canvas canvas, Path path) {
        // clipOutPath exists from API 26; older releases fall back to a DIFFERENCE clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(path);
        } else {
            canvas.clipPath(path, Region.Op.DIFFERENCE);
        }
    }

    // ------------------------------------------------------- blend modes

    /** {@link #setBlendMode} modes; {@link #BLEND_NONE} clears the paint's blend mode. */
    public static final int BLEND_NONE = 0, BLEND_PLUS = 1, BLEND_SCREEN = 2, BLEND_COLOR_DODGE = 3,
        BLEND_OVERLAY = 4, BLEND_SOFT_LIGHT = 5, BLEND_COLOR_BURN = 6;

    /** Set a paint's blend mode ({@link #BLEND_NONE} and unknown modes clear it). */
    public static void setBlendMode(Paint paint, int mode) {
        // Paint.setBlendMode needs API 29; null clears any blend mode.
        paint.setBlendMode(blendMode(mode));
    }

    private static BlendMode blendMode(int mode) {
        switch (mode) {
            case BLEND_PLUS:       return BlendMode.PLUS;
            case BLEND_SCREEN:     return BlendMode.SCREEN;
            case BLEND_COLOR_DODGE: return BlendMode.COLOR_DODGE;
            case BLEND_OVERLAY:    return BlendMode.OVERLAY;
            case BLEND_SOFT_LIGHT: return BlendMode.SOFT_LIGHT;
            case BLEND_COLOR_BURN: return BlendMode.COLOR_BURN;
            default:               return null; // BLEND_NONE
        }
    }

    /** SRC_IN tint: keep the draw's shape, take the colour. */
    public static ColorFilter srcIn(int color) {
        // BlendModeColorFilter needs API 29.
        return new BlendModeColorFilter(color, BlendMode.SRC_IN);
    }

    // --------------------------------------------------------- screen corners

    /**
     * The display's top corner radius in pixels (0 when unknown or square). On API 31+ it is read
     * from the root window insets when available, otherwise from the framework resources.
     *
     * @param anchor any view of the window, or null
     */
    public static float screenCornerRadius(View anchor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            float radius = insetsCornerRadius(anchor);
            // Zero means a square corner and is returned; only -1 falls back to resources.
            if (radius >= 0) return radius;
        }
        return frameworkCornerRadius();
    }

    /** Top-left corner radius from the root window insets; -1 when no insets are available. */
    private static float insetsCornerRadius(View anchor) {
        // A null anchor, or one not attached to a window, yields no insets.
        WindowInsets insets = anchor != null ? anchor.getRootWindowInsets() : null;
        if (insets == null) return -1;
        RoundedCorner corner = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
        // An insets object without a top-left corner reports 0.
        return corner != null ? corner.getRadius() : 0;
    }

    /** Cached after the first lookup. */
    private static float frameworkCornerRadius = -1;

    private static float frameworkCornerRadius() {
        // Negative means not yet looked up; the result is kept for the process.
        if (frameworkCornerRadius < 0) {
            float radius = 0;
            try {
                Resources system = Resources.getSystem();
                // Prefer the top radius; "rounded_corner_radius" is the all-corners fallback.
                int id = system.getIdentifier("rounded_corner_radius_top", "dimen", "android");
                if (id != 0) radius = system.getDimensionPixelSize(id);
                if (radius <= 0) {
                    id = system.getIdentifier("rounded_corner_radius", "dimen", "android");
                    if (id != 0) radius = system.getDimensionPixelSize(id);
                }
            } catch (Exception ignore) {
                radius = 0;
            }
            // Clamping to 0 or more also marks the cache filled, so the lookup runs once.
            frameworkCornerRadius = Math.max(0, radius);
        }
        return frameworkCornerRadius;
    }
}
