/*
 * Paints a rounded-rectangle background, with an optional arrow-shaped tail, filled from a
 * GlassSource, with drop shadows underneath and a rim stroke on top. Setters write into a shared
 * Props object whose build() recomputes the padded bounds, body rect and path, and changes are
 * then forwarded to the render-node strategy, which bakes them into its display list. Each draw()
 * first polls the theme and glass-settings generation counters. resolveImpl() then picks one of
 * four strategies (render node, solid color, canvas or bitmap) from the source type, API level and
 * background opacity. The chosen strategy fills the shape, and the rim is drawn last. Colors and
 * shadow parameters are pulled from a color provider by updateColors().
 */
package org.telegram.ui.Components.blur3.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.core.math.MathUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.utils.RadiiUtils;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.blur3.Blur3HashImpl;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.LiquidGlassEffect;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProviderThemed;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProvider;
import org.telegram.ui.Components.blur3.utils.NinePatchBuilder;
import org.telegram.utils.glass.GlassDrawable;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.GlassSettings;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceBitmap;
import org.telegram.utils.glass.source.GlassSourceColor;
import org.telegram.utils.glass.source.GlassSourceRenderNode;
import org.telegram.utils.glass.source.GlassSourceWrapped;

/**
 * Alpha, the source offsets, the outsets and the glass settings come through the GlassDrawable
 * base. Implementing Theme.Colorable lets outside code push a color refresh through
 * updateColors(), while draw() also polls the theme generation itself.
 */
public class BlurredBackgroundDrawable extends GlassDrawable implements Theme.Colorable {
    /**
     * The switches in Props treat any side value they do not list as the bottom side. An arrow is
     * drawn when the side is not ARROW_NONE and the arrow height is above zero.
     */
    public final static int ARROW_NONE = -1;
    public final static int ARROW_LEFT = 0;
    public final static int ARROW_TOP = 1;
    public final static int ARROW_RIGHT = 2;
    public final static int ARROW_BOTTOM = 3;

    /**
     * Passed to the render-node strategy, which clips to its outline when this flag is set and no
     * arrow is present.
     */
    private boolean clipToOutline = true;
    /**
     * Created lazily by getViewOutlineProvider() and reused on later calls.
     */
    private ViewOutlineProvider viewOutlineProvider;

    /**
     * When this is null, updateColors() returns early and the color fields keep their previous
     * values, which start at zero (fully transparent).
     */
    private BlurredBackgroundColorProvider colorProvider;

    /**
     * A negative radius marks the defaults as not captured yet. setColorProvider() fills them from
     * the current shadow parameters the first time it runs.
     */
    private float defaultShadowDx;
    private float defaultShadowDy;
    private float defaultShadowRadius = -1;
    /**
     * Copied from the color provider in updateColors(). The alpha of backgroundColor also decides
     * which drawing strategy is used: alpha 255 counts as opaque.
     */
    private int backgroundColor, shadowColor, strokeColorTop, strokeColorBottom, outlineShadowColor, outlineColor;
    private float outlineWidth;

    /**
     * Compared with ThemeBind.generation() on every draw, so colors refresh lazily after a theme
     * change.
     */
    private int themeGeneration = ThemeBind.generation();

    private final GlassRimRenderer rimRenderer = new GlassRimRenderer();
    /**
     * An explicitly set rim takes precedence. rimFromColors caches a rim built from stroke widths
     * and colors, and is set to null whenever one of its inputs changes.
     */
    private GlassRim rim;
    private GlassRim rimFromColors;
    private float lightAngle = 0f;
    private boolean evenRim;

    private final Props boundProps = new Props();

    private int outsetX, outsetY;
    private float shadowAlpha = 1f;
    /**
     * Compared with the global generation id on every draw, so that new glass settings are applied
     * lazily.
     */
    private int glassSettingsGeneration = GlassEngine.getGlassSettingsGenerationId();

    /**
     * Uses one source for all three modes, so changes to blur or liquid-glass settings do not
     * change what is drawn.
     */
    public BlurredBackgroundDrawable(GlassSource source) {
        this(source, source, source);
    }

    public BlurredBackgroundDrawable(
        GlassSource glassSource,
        GlassSource frostedSource,
        GlassSource staticSource
    ) {
        this.glassSource = glassSource;
        this.frostedSource = frostedSource;
        this.staticSource = staticSource;
        // At this point liquidGlassEffectAllowed is still false, so pickSource() returns
        // frostedSource or staticSource. glassSource can only be picked after
        // setLiquidGlassEffectAllowed() marks the strategy for re-resolution.
        this.source = pickSource();

        // Default rim widths are 1dp on top and 2/3dp at the bottom, and the default shadow is a
        // 1dp blur pushed 1/3dp down. These shadow values become the captured defaults if
        // setColorProvider() runs before any call to setShadowParams().
        boundProps.strokeWidthTop = AndroidUtilities.dpf2(1);
        boundProps.strokeWidthBottom = AndroidUtilities.dpf2(2f / 3);
        shadowLayerRadius = AndroidUtilities.dpf2(1);
        shadowLayerDx = 0;
        shadowLayerDy = AndroidUtilities.dpf2(1f / 3);
    }

    @Override
    public void getBoundsWithPaddingInset(Rect outRect) {
        // Copies the padded rect, so the caller's Rect is not tied to the internal one.
        outRect.set(boundProps.boundsWithPadding);
    }

    public BlurredBackgroundDrawable setClipToOutline(boolean clipToOutline) {
        this.clipToOutline = clipToOutline;
        // Before the render-node strategy exists, the flag is stored in the field and applied when
        // createRenderNodeImpl() builds that strategy.
        if (renderNodeImpl != null) {
            renderNodeImpl.setClipToOutline(clipToOutline);
        }
        return this;
    }

    /**
     * Padding insets the bounds equally on all four sides. For example, bounds (0,0,100,40) with
     * padding 4 give a painted area of (4,4,96,36). The rebuild is skipped when the value is
     * unchanged.
     */
    public BlurredBackgroundDrawable setPadding(int padding) {
        if (boundProps.padding != padding) {
            boundProps.padding = padding;
            boundProps.build();
            onBoundPropsChanged();
        }
        return this;
    }

    /**
     * Changes only the value that getPadding() returns. No rebuild is needed because the inset
     * amount is unchanged.
     */
    public BlurredBackgroundDrawable setHasPadding(boolean hasPadding) {
        boundProps.hasPadding = hasPadding;
        return this;
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        // Reports the same inset on all four sides. The boolean result tells the view system
        // whether to apply it as content padding.
        padding.set(boundProps.padding, boundProps.padding, boundProps.padding, boundProps.padding);
        return boundProps.hasPadding;
    }

    /**
     * Sets both the shape radii and the radii passed to the liquid-glass shader. Each corner holds
     * an x and a y entry, so all eight slots get the same value.
     */
    public BlurredBackgroundDrawable setRadius(float radius) {
        Arrays.fill(boundProps.radii, radius);
        Arrays.fill(boundProps.shaderRadii, radius);
        boundProps.build();
        onBoundPropsChanged();
        return this;
    }

    /**
     * Corners go clockwise from top-left, and each corner writes its x and y slot, following the
     * layout Path.addRoundRect expects. The shader radii are then copied from the shape radii.
     */
    public BlurredBackgroundDrawable setRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        float[] r = boundProps.radii;
        r[0] = r[1] = topLeft;
        r = boundProps.radii;
        r[2] = r[3] = topRight;
        r = boundProps.radii;
        r[4] = r[5] = bottomRight;
        r = boundProps.radii;
        r[6] = r[7] = bottomLeft;
        System.arraycopy(boundProps.radii, 0, boundProps.shaderRadii, 0, 8);
        boundProps.build();
        onBoundPropsChanged();
        return this;
    }

    /**
     * With onlyTop set, the shape and outline get square bottom corners while shaderRadii keep the
     * given bottom values. For example, (16,16,16,16,true) gives radii {16,16,16,16,0,0,0,0} while
     * every shaderRadii slot stays 16.
     */
    public void setRadius(float topLeft, float topRight, float bottomRight, float bottomLeft, boolean onlyTop) {
        float[] r = boundProps.radii;
        r[0] = r[1] = topLeft;
        r = boundProps.radii;
        r[2] = r[3] = topRight;
        r = boundProps.radii;
        r[4] = r[5] = onlyTop ? 0f : bottomRight;
        r = boundProps.radii;
        r[6] = r[7] = onlyTop ? 0f : bottomLeft;

        r = boundProps.shaderRadii;
        r[0] = r[1] = topLeft;
        r = boundProps.shaderRadii;
        r[2] = r[3] = topRight;
        r = boundProps.shaderRadii;
        r[4] = r[5] = bottomRight;
        r = boundProps.shaderRadii;
        r[6] = r[7] = bottomLeft;
        boundProps.build();
        onBoundPropsChanged();
    }

    /**
     * A value of zero or below makes record() use an 11dp default. Thickness does not affect the
     * path, so build() is not called.
     */
    public BlurredBackgroundDrawable setThickness(int thickness) {
        boundProps.liquidThickness = thickness;
        onBoundPropsChanged();
        return this;
    }

    /**
     * Read by record() when the liquid-glass effect is active. It starts at 0.75 in Props.
     */
    public void setIntensity(float intensity) {
        boundProps.liquidIntensity = intensity;
        onBoundPropsChanged();
    }

    /**
     * Position is an absolute x coordinate for top and bottom arrows and an absolute y coordinate
     * for left and right ones. buildArrowPath() converts it to a distance along the edge and
     * clamps it. Nothing is rebuilt or invalidated when all five values are unchanged.
     */
    public BlurredBackgroundDrawable setArrow(int side, float position, float height, float tipRadius, float filletRadius) {
        if (boundProps.arrowSide != side || boundProps.arrowPosition != position || boundProps.arrowHeight != height || boundProps.arrowTipRadius != tipRadius || boundProps.arrowFilletRadius != filletRadius) {
            boundProps.arrowSide = side;
            boundProps.arrowPosition = position;
            boundProps.arrowHeight = height;
            boundProps.arrowTipRadius = tipRadius;
            boundProps.arrowFilletRadius = filletRadius;
            boundProps.build();
            onBoundPropsChanged();
            invalidateSelf();
        }
        return this;
    }

    public BlurredBackgroundDrawable clearArrow() {
        // Setting the side to ARROW_NONE and the height to zero makes hasArrow() false, so build()
        // goes back to a plain rounded rect.
        return setArrow(ARROW_NONE, 0f, 0f, 0f, 0f);
    }

    /**
     * Returns the Rect owned by Props, which build() overwrites in place. Copy it if the value
     * must survive a later bounds or padding change.
     */
    public Rect getPaddedBounds() {
        return boundProps.boundsWithPadding;
    }

    /**
     * Also a live object: build() rewinds and refills this Path on each shape change.
     */
    public Path getPath() {
        return boundProps.path;
    }

    /**
     * Final, so subclasses cannot skip rebuilding the shape when the bounds move.
     */
    @Override
    final protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        boundProps.bounds.set(bounds);
        boundProps.build();
        onBoundPropsChanged();
    }

    /**
     * Only the render-node strategy caches geometry. The other strategies read boundProps again on
     * every draw.
     */
    private void onBoundPropsChanged() {
        if (renderNodeImpl != null) {
            renderNodeImpl.onBoundPropsChanged();
        }
    }

    /**
     * The render node records the source at the offset in effect during recording, so a new offset
     * needs a re-record. The direct strategies read the offsets on every draw.
     */
    @Override
    protected void onSourceOffsetChange(float x, float y) {
        if (renderNodeImpl != null) {
            renderNodeImpl.invalidate();
        }
    }

    /**
     * Exceptions from a color refresh are logged instead of thrown, so drawing can continue with
     * the old colors.
     */
    private void checkThemeColors() {
        int gen = ThemeBind.generation();
        if (themeGeneration != gen) {
            themeGeneration = gen;
            try {
                updateColors();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
    }

    /**
     * The source currently in use, one of the three passed to the constructor. resolveImpl()
     * re-picks it after the strategy is invalidated.
     */
    private GlassSource source;

    public GlassSource getSource() {
        return source;
    }

    public GlassSource getUnwrappedSource() {
        return unwrap(source);
    }

    /**
     * Peels nested GlassSourceWrapped layers until a non-wrapper is reached. A null input is
     * returned as-is.
     */
    private static GlassSource unwrap(GlassSource source) {
        while (source instanceof GlassSourceWrapped) {
            source = ((GlassSourceWrapped) source).getSource();
        }
        return source;
    }

    private final GlassSource glassSource, frostedSource, staticSource;

    private boolean liquidGlassEffectAllowed;

    /**
     * Three conditions must hold: the per-drawable opt-in, the global setting, and API 33 or
     * later.
     */
    private boolean isLiquidGlassEffectEnabled() {
        return this.liquidGlassEffectAllowed && getGlassSettings().isLiquidGlassEnabled && Build.VERSION.SDK_INT >= 33;
    }

    /**
     * Disabled blur wins over liquid glass, so staticSource is returned even when the liquid-glass
     * effect is allowed.
     */
    private GlassSource pickSource() {
        if (!getGlassSettings().isBlurEnabled) {
            return staticSource;
        }
        return this.isLiquidGlassEffectEnabled() ? this.glassSource : this.frostedSource;
    }

    public BlurredBackgroundColorProvider getColorProvider() {
        return colorProvider;
    }

    /**
     * The default shadow must be captured before updateColors() runs, because updateColors() may
     * overwrite the shadow fields with provider values. A BlurredBackgroundProvider additionally
     * supplies the rim widths.
     */
    public BlurredBackgroundDrawable setColorProvider(BlurredBackgroundColorProvider colorProvider) {
        this.colorProvider = colorProvider;

        if (defaultShadowRadius < 0) {
            defaultShadowRadius = shadowLayerRadius;
            defaultShadowDx = shadowLayerDx;
            defaultShadowDy = shadowLayerDy;
        }

        updateColors();
        if (colorProvider instanceof BlurredBackgroundProvider) {
            BlurredBackgroundProvider provider = (BlurredBackgroundProvider) colorProvider;
            setStrokeWidth(provider.getStrokeWidthTop(), provider.getStrokeWidthBottom());
            setShadowParams(provider.getShadowRadius(), provider.getShadowDx(), provider.getShadowDy());
        }
        return this;
    }

    /**
     * Only reported through getOutsetX() and getOutsetY(). Nothing is invalidated here.
     */
    public BlurredBackgroundDrawable setOutset(int x, int y) {
        outsetX = x;
        outsetY = y;
        return this;
    }

    @Override
    public int getOutsetX() {
        return outsetX;
    }

    @Override
    public int getOutsetY() {
        return outsetY;
    }

    @Override
    public void updateColors() {
        // Recorded before the null check, so a drawable without a provider does not retry on every
        // frame after a theme change.
        themeGeneration = ThemeBind.generation();

        if (colorProvider == null)  {
            return;
        }

        // A themed provider refreshes its own colors first, so the getters below return values for
        // the current theme.
        if (colorProvider instanceof BlurredBackgroundColorProviderThemed) {
            ((BlurredBackgroundColorProviderThemed) colorProvider).updateColors();
        }
        backgroundColor = colorProvider.getBackgroundColor();
        shadowColor = colorProvider.getShadowColor();
        strokeColorTop = colorProvider.getStrokeColorTop();
        strokeColorBottom = colorProvider.getStrokeColorBottom();
        outlineShadowColor = colorProvider.getOutlineShadowColor();
        outlineColor = colorProvider.getOutlineColor();
        outlineWidth = colorProvider.getOutlineWidth();

        // Shadow parameters are chosen in priority order. A full provider supplies all three
        // values. Otherwise a radius override of zero or more is used with dx forced to 0.
        // Otherwise the captured defaults are restored. For example, an override radius of 3 with
        // dy 1 gives (3, 0, 1).
        if (colorProvider instanceof BlurredBackgroundProvider) {
            BlurredBackgroundProvider provider = (BlurredBackgroundProvider) colorProvider;
            setShadowParams(provider.getShadowRadius(), provider.getShadowDx(), provider.getShadowDy());
        } else {
            if (colorProvider.getShadowRadiusOverride() >= 0) {
                setShadowParams(
                    colorProvider.getShadowRadiusOverride(),
                    0, colorProvider.getShadowDyOverride()
                );
            } else if (defaultShadowRadius >= 0) {
                setShadowParams(
                    defaultShadowRadius,
                    defaultShadowDx, defaultShadowDy
                );
            }
        }

        // Setting the cache to null makes getRim() rebuild the rim with the new stroke and outline
        // colors. The render node is marked for re-recording because it bakes backgroundColor into
        // its display list.
        rimFromColors = null;
        if (renderNodeImpl != null) {
            renderNodeImpl.onColorsChanged();
        }
    }

    /**
     * An explicit rim replaces the one derived from colors until it is set back to null.
     */
    public BlurredBackgroundDrawable setRim(GlassRim rim) {
        this.rim = rim;
        invalidateSelf();
        return this;
    }

    /**
     * The angle only feeds GlassRim.of(), so the cached rim is dropped when the angle changes.
     */
    public BlurredBackgroundDrawable setLightAngle(float angle) {
        if (this.lightAngle != angle) {
            this.lightAngle = angle;
            rimFromColors = null;
            invalidateSelf();
        }
        return this;
    }

    /**
     * An even rim is built with GlassRim.evenOf(), which takes no light angle.
     */
    public BlurredBackgroundDrawable setEvenRim(boolean even) {
        if (this.evenRim != even) {
            this.evenRim = even;
            rimFromColors = null;
            invalidateSelf();
        }
        return this;
    }

    /**
     * Builds the rim lazily on first use after any input change, then reuses it for later frames.
     */
    private GlassRim getRim() {
        if (this.rim != null) {
            return this.rim;
        }
        if (rimFromColors == null) {
            rimFromColors = evenRim
                ? GlassRim.evenOf(
                    boundProps.strokeWidthTop, strokeColorTop,
                    boundProps.strokeWidthBottom, strokeColorBottom,
                    outlineWidth, outlineColor
                )
                : GlassRim.of(
                    lightAngle,
                    boundProps.strokeWidthTop, strokeColorTop,
                    boundProps.strokeWidthBottom, strokeColorBottom,
                    outlineWidth, outlineColor
                );
        }
        return rimFromColors;
    }

    private void drawRim(Canvas canvas, float alpha) {
        Rect r = boundProps.boundsWithPadding;
        // Arrow shapes are passed as a path together with shapeKey, so the rim renderer can key
        // its cache on that value. Plain shapes are passed as a rect plus radii.
        if (boundProps.hasArrow()) {
            rimRenderer.drawPath(
                canvas, boundProps.path, boundProps.shapeKey,
                r.left, r.top, r.right, r.bottom,
                getRim(), alpha
            );
        } else {
            rimRenderer.draw(
                canvas,
                r.left, r.top, r.right, r.bottom,
                boundProps.radii,
                getRim(), alpha
            );
        }
    }

    public ViewOutlineProvider getViewOutlineProvider() {
        if (viewOutlineProvider == null) {
            // The provider calls back into getOutline() on each request, so the outline always
            // follows the current bounds and arrow.
            viewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    BlurredBackgroundDrawable.this.getOutline(outline);
                }
            };
        }
        return viewOutlineProvider;
    }

    @Override
    public void getOutline(@NonNull Outline outline) {
        // On API 30 and later, Outline.setPath accepts the full arrow path. Earlier versions get a
        // round rect over the body, without the tail and using the top-left radius.
        if (boundProps.hasArrow()) {
            if (Build.VERSION.SDK_INT >= 30) {
                outline.setPath(boundProps.path);
            } else {
                final RectF body = boundProps.body;
                outline.setRoundRect((int) body.left, (int) body.top, (int) body.right, (int) body.bottom, boundProps.radii[0]);
            }
            return;
        }
        getOutline(outline, boundProps.boundsWithPadding, boundProps.radii);
    }

    /**
     * With equal radii, the radius is clamped to half the shorter side. For example, a 100x40 rect
     * with radius 30 gets 20. Otherwise a convex path is built in the shared tmpPath.
     */
    private static void getOutline(@NonNull Outline outline, @NonNull Rect bounds, float[] radii) {
        final boolean radiiAreSame = RadiiUtils.radiiAreSame(radii);
        if (radiiAreSame) {
            outline.setRoundRect(bounds, Math.min(radii[0], Math.min(bounds.width(), bounds.height()) / 2f));
        } else {
            if (tmpPath == null) {
                tmpPath = new Path();
            } else {
                tmpPath.rewind();
            }
            tmpPath.addRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radii, Path.Direction.CW);
            outline.setConvexPath(tmpPath);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    private boolean inAppKeyboardOptimization;
    /**
     * A one-way switch that is passed to Props.drawShadows() by the canvas and render-node
     * strategies.
     */
    public void enableInAppKeyboardOptimization() {
        inAppKeyboardOptimization = true;
    }

    private float shadowLayerRadius, shadowLayerDx, shadowLayerDy;
    /**
     * Does not invalidate the drawable. The new values take effect on the next draw, and ImplColor
     * hashes them to decide whether to rebuild its nine-patch.
     */
    public void setShadowParams(float radius, float dx, float dy) {
        shadowLayerRadius = radius;
        shadowLayerDx = dx;
        shadowLayerDy = dy;
    }

    /**
     * Multiplies the alpha of the shadow colors in all strategies. Zero suppresses the shadows.
     */
    public void setShadowAlpha(float alpha) {
        shadowAlpha = alpha;
    }

    /**
     * Rim widths live in Props but do not change the path. They only invalidate the cached rim.
     */
    public void setStrokeWidth(float top, float bottom) {
        boundProps.strokeWidthTop = top;
        boundProps.strokeWidthBottom = bottom;
        rimFromColors = null;
    }

    /**
     * A one-way opt-in. Setting implInvalidated makes the next resolveImpl() re-pick the source
     * and toggle the liquid-glass effect.
     */
    public void setLiquidGlassEffectAllowed() {
        if (!this.liquidGlassEffectAllowed) {
            this.liquidGlassEffectAllowed = true;
            this.implInvalidated = true;
        }
    }

    @Override
    protected void onGlassSettingsChanged(GlassSettings settings) {
        this.implInvalidated = true;
        updateColors();
        invalidateSelf();
    }

    /**
     * Polls the global generation id and hands the current settings to setGlassSettings() when it
     * has moved.
     */
    private void checkGlassSettings() {
        int generation = GlassEngine.getGlassSettingsGenerationId();
        if (this.glassSettingsGeneration != generation) {
            this.glassSettingsGeneration  = generation;
            setGlassSettings(GlassEngine.getCurrentGlassSettings());
        }
    }

    @Override
    public boolean shouldHaveDisplayList() {
        // True when the render-node strategy is in use. Calling resolveImpl() here may switch
        // strategies as a side effect.
        return this.resolveImpl() == this.renderNodeImpl && this.renderNodeImpl != null;
    }

    @Override
    public void buildDisplayList() {
        this.updateDisplayList();
    }

    @Override
    public boolean hasDisplayList() {
        // Reports true when no render node is used, so callers never wait on a display list that
        // will not exist.
        return this.resolveImpl() != this.renderNodeImpl || this.renderNodeImpl == null || this.renderNodeImpl.hasDisplayList();
    }

    public void updateDisplayList() {
        // Records whenever the render node is the active strategy, whether or not it was
        // invalidated.
        if (this.resolveImpl() == this.renderNodeImpl && this.renderNodeImpl != null) {
            this.renderNodeImpl.record();
        }
    }

    public void invalidateDisplayList() {
        if (this.renderNodeImpl != null) {
            this.renderNodeImpl.invalidate();
        }
    }

    @Override
    protected void onAlphaChanged(int oldAlpha, int newAlpha) {
        if (renderNodeImpl != null) {
            renderNodeImpl.setAlpha(newAlpha / 255f);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Both polls run before the empty check, so pending theme or settings changes are applied
        // even while nothing is visible.
        checkThemeColors();
        checkGlassSettings();

        // The padded bounds become empty when padding is at least half the width or height.
        // Strategy resolution is skipped in that case.
        if (boundProps.boundsWithPadding.isEmpty()) {
            return;
        }

        // The software fallback is chosen for this frame only. It does not replace the cached
        // impl, so the next hardware draw returns to the render node.
        Impl impl = resolveImpl();
        GlassSource drawn = source;
        // render nodes can't be drawn on a software canvas, fall back to a direct implementation
        if (impl == renderNodeImpl && !canvas.isHardwareAccelerated()) {
            drawn = softwareSource(getUnwrappedSource());
            impl = directImpl(drawn);
        }

        impl.draw(canvas, drawn);
        // The rim is painted on top of whichever fill strategy ran, using the drawable's alpha.
        drawRim(canvas, getAlpha() / 255f);
    }

    /**
     * A render-node source may offer a fallback source for software drawing. That fallback is
     * unwrapped in turn, and without one the original source is kept.
     */
    private static GlassSource softwareSource(GlassSource source) {
        source = unwrap(source);
        if (Build.VERSION.SDK_INT >= 29 && source instanceof GlassSourceRenderNode) {
            final GlassSource fallback = ((GlassSourceRenderNode) source).getFallbackSource();
            return fallback != null ? unwrap(fallback) : source;
        }
        return source;
    }

    /**
     * impl is cached together with the source and opacity it was resolved for. A change to either,
     * or the implInvalidated flag, triggers a new resolution.
     */
    private Impl impl;
    private boolean implInvalidated = true;

    private GlassSource resolvedFor;
    private boolean resolvedOpaque;

    private Impl resolveImpl() {
        // The source is re-picked after invalidation. A change discards the render node's
        // recording because the node baked in the previous source.
        if (implInvalidated) {
            GlassSource picked = pickSource();
            if (source != picked) {
                source = picked;
                invalidateDisplayList();
            }
        }

        GlassSource unwrapped = getUnwrappedSource();
        boolean opaque = Color.alpha(backgroundColor) == 255;

        if (impl == null || implInvalidated || resolvedFor != unwrapped || resolvedOpaque != opaque) {
            implInvalidated = false;
            resolvedFor = unwrapped;
            resolvedOpaque = opaque;

            Impl next;
            // A render node is used on API 29 and later when the source is a DrawableOwner whose
            // unwrapped form is neither a plain color nor a bitmap. All other cases use a direct
            // strategy.
            if (
                Build.VERSION.SDK_INT >= 29 &&
                source instanceof BlurredBackgroundDrawableViewFactory.DrawableOwner &&
                !(unwrapped instanceof GlassSourceColor || unwrapped instanceof GlassSourceBitmap)
            ) {
                if (renderNodeImpl == null) {
                    renderNodeImpl = createRenderNodeImpl();
                }
                next = renderNodeImpl;
            } else {
                next = directImpl(unwrapped);
            }

            if (renderNodeImpl != null) {
                // The liquid-glass effect is turned on only when the render node is the strategy
                // actually selected.
                renderNodeImpl.setLiquidGlassEnabled(next == renderNodeImpl && isLiquidGlassEffectEnabled());
            }
            // Outgoing strategies release their resources. For render nodes this frees both
            // display lists and marks them for re-recording.
            if (impl != next && impl != null) {
                impl.discard();
            }
            impl = next;
        }
        return impl;
    }

    /**
     * An opaque background or a plain color source needs no source pixels, so the color strategy
     * paints it. A translucent background over a bitmap uses the shader path, and over any other
     * source uses the canvas path.
     */
    private Impl directImpl(GlassSource source) {
        source = unwrap(source);
        if (Color.alpha(backgroundColor) != 255 && !(source instanceof GlassSourceColor)) {
            if (source instanceof GlassSourceBitmap) {
                if (bitmapImpl == null) bitmapImpl = new ImplBitmap();
                return bitmapImpl;
            }
            if (canvasImpl == null) canvasImpl = new ImplCanvas();
            return canvasImpl;
        }
        return colorImpl;
    }

    private Impl renderNodeImpl;
    private final ImplColor colorImpl = new ImplColor();
    private ImplCanvas canvasImpl;
    private ImplBitmap bitmapImpl;

    /**
     * The new node receives the current clip flag, alpha and geometry immediately, because these
     * are otherwise pushed only when they change.
     */
    private Impl createRenderNodeImpl() {
        Impl impl = new ImplRenderNode();
        impl.setClipToOutline(clipToOutline);
        impl.setAlpha(getAlpha() / 255f);
        impl.onBoundPropsChanged();
        return impl;
    }

    /**
     * Defaults are no-ops, so strategies that cache nothing can ignore every hook except draw().
     */
    private abstract static class Impl {
        void discard() {}
        void setClipToOutline(boolean clipToOutline) {}
        void setAlpha(float alpha) {}
        void invalidate() {}

        boolean hasDisplayList() { return true; }
        void record() {}

        void setLiquidGlassEnabled(boolean enabled) {}

        void onBoundPropsChanged() {}
        void onColorsChanged() {}

        abstract void draw(Canvas canvas, GlassSource source);
    }

    /**
     * Draws the source again on every frame, clipped to the shape, then paints the tinted
     * background over it.
     */
    private final class ImplCanvas extends Impl {
        private final Paint fillPaint, shadowPaint;

        private ImplCanvas() {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setColor(Color.TRANSPARENT);
        }

        @Override
        void draw(Canvas canvas, GlassSource source) {
            int drawingAlpha = getAlpha();
            if (drawingAlpha == 0) return;
            int drawingBackgroundColor = Theme.multAlpha(backgroundColor, drawingAlpha / 255f);

            // The shadow is drawn only at full drawable alpha with a visible shadow color, so no
            // shadow is drawn while the drawable fades.
            if (Color.alpha(shadowColor) > 0 && drawingAlpha == 255 && shadowAlpha > 0) {
                shadowPaint.setShadowLayer(shadowLayerRadius, shadowLayerDx, shadowLayerDy, Theme.multAlpha(shadowColor, shadowAlpha));
                boundProps.drawShadows(canvas, shadowPaint, inAppKeyboardOptimization);
            }

            Rect b = boundProps.boundsWithPadding;
            final float sourceLeft = b.left + getSourceOffsetX();
            final float sourceTop = b.top + getSourceOffsetY();
            final float sourceRight = b.right + getSourceOffsetX();
            final float sourceBottom = b.bottom + getSourceOffsetY();

            // A layer makes the source and the fill fade together instead of blending each one
            // separately.
            boolean needSaveLayer = drawingAlpha != 0xFF;
            if (needSaveLayer) {
                canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, drawingAlpha);
            }

            canvas.save();
            canvas.clipPath(boundProps.path);
            // The two translations net to minus the source offset. For example, left 10 with
            // offset 30 gives sourceLeft 40. Translating by 10 and then by -40 moves the source's
            // x=40 onto the screen at x=10.
            canvas.translate(b.left, b.top);
            canvas.translate(-sourceLeft, -sourceTop);
            source.draw(canvas, sourceLeft, sourceTop, sourceRight, sourceBottom);
            canvas.restore();

            // The fill uses the background color already scaled by the drawing alpha, so it is
            // skipped when that alpha is zero.
            if (Color.alpha(drawingBackgroundColor) > 0) {
                fillPaint.setColor(drawingBackgroundColor);
                boundProps.draw(canvas, fillPaint);
            }

            if (needSaveLayer) {
                canvas.restore();
            }
        }
    }

    /**
     * Paints a flat color. Plain shapes use a cached nine-patch with the shadow baked in. Arrow
     * shapes use a path drawn with a shadow layer.
     */
    private final class ImplColor extends Impl {
        private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private NinePatchDrawable ninePatch;
        private final Rect ninePatchPadding = new Rect();
        private final Bitmap[] ninePatchRef = new Bitmap[1];
        private long ninePatchHash;
        private final Blur3HashImpl hashBuilder = new Blur3HashImpl();

        void drawFill(Canvas canvas, int fillColor) {
            // Returns early when both the fill and the shadow are invisible. A transparent fill
            // with a visible shadow still draws, which is how ImplBitmap gets its shadow.
            if (Color.alpha(fillColor) == 0 && Color.alpha(shadowColor) == 0) return;

            if (boundProps.hasArrow()) {
                // Both the fill and the shadow colors are scaled by the drawable alpha, because
                // the path is drawn directly instead of through a layer.
                final float viewAlpha = getAlpha() / 255f;
                arrowPaint.setColor(Theme.multAlpha(fillColor, viewAlpha));
                int sColor = Theme.multAlpha(shadowColor, shadowAlpha * viewAlpha);
                if (Color.alpha(sColor) != 0) {
                    arrowPaint.setShadowLayer(shadowLayerRadius, shadowLayerDx, shadowLayerDy, sColor);
                } else {
                    arrowPaint.clearShadowLayer();
                }
                canvas.drawPath(boundProps.path, arrowPaint);
                return;
            }

            NinePatchDrawable ninePatch = check(fillColor);

            Rect b = boundProps.boundsWithPadding;
            // The nine-patch is enlarged by its own padding, so its content area lines up with the
            // padded bounds and the baked shadow extends outside them.
            ninePatch.setBounds(
                    b.left - this.ninePatchPadding.left,
                    b.top - this.ninePatchPadding.top,
                    b.right + this.ninePatchPadding.right,
                    b.bottom + this.ninePatchPadding.bottom
            );
            ninePatch.setAlpha(getAlpha());
            ninePatch.draw(canvas);
        }

        @Override
        void draw(Canvas canvas, GlassSource source) {
            // With a translucent background over a color source, the two are composited into one
            // opaque result. For example, half-white over opaque black gives an opaque mid-gray.
            // An opaque background is used unchanged.
            source = unwrap(source);

            int sourceColor = 0;
            if (Color.alpha(backgroundColor) != 255 && source instanceof GlassSourceColor) {
                sourceColor = ((GlassSourceColor) source).getColor();
            }
            final int color = ColorUtils.compositeColors(backgroundColor, sourceColor);
            drawFill(canvas, color);
        }

        // rebuilds the cached nine-patch only when its inputs change
        NinePatchDrawable check(int color) {
            // The hash covers the fill color, the shadow color after shadowAlpha, the radii and
            // the three shadow parameters. Bounds are excluded because the nine-patch stretches to
            // any size.
            hashBuilder.start();
            hashBuilder.add(color);
            final int shadowColor = Theme.multAlpha(BlurredBackgroundDrawable.this.shadowColor, shadowAlpha);
            hashBuilder.add(shadowColor);
            hashBuilder.add(boundProps.radii);
            hashBuilder.addF(shadowLayerRadius);
            hashBuilder.addF(shadowLayerDx);
            hashBuilder.addF(shadowLayerDy);
            final long hash = hashBuilder.get();
            if (ninePatch == null || ninePatchHash != hash) {
                ninePatchHash = hash;

                final int contentColor = Color.alpha(color) == 0xFF ? color : 0x01;
                ninePatch = NinePatchBuilder.createNinePatch(
                        ninePatchRef, color,
                        boundProps.radii,
                        shadowLayerRadius, shadowColor,
                        shadowLayerDx, shadowLayerDy,
                        contentColor
                );
                // The padding is read once per rebuild and reused by drawFill() on each frame.
                ninePatch.getPadding(ninePatchPadding);
            }
            return ninePatch;
        }
    }

    /**
     * Paints a bitmap source through a shader, so the bitmap is sampled in screen space and
     * clipped by the shape being drawn.
     */
    private final class ImplBitmap extends Impl {
        private final Paint bitmapPaint, fillPaint;
        private final Matrix shaderMatrix;
        private BitmapShader bitmapShader;

        private ImplBitmap() {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmapPaint.setFilterBitmap(true);
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shaderMatrix = new Matrix();
        }

        /**
         * A weak reference lets the strategy detect a new bitmap instance without keeping the old
         * one in memory.
         */
        private WeakReference<Bitmap> bitmapInShader = new WeakReference<>(null);

        @Override
        void draw(Canvas canvas, GlassSource wrappedSource) {
            GlassSourceBitmap source = (GlassSourceBitmap) unwrap(wrappedSource);
            final int alpha = getAlpha();

            Bitmap newBitmap = source.getBitmap();
            // The shader is rebuilt when the bitmap instance changes. A null or recycled bitmap
            // clears the shader and skips the bitmap pass.
            if (newBitmap != bitmapInShader.get()) {
                bitmapInShader = new WeakReference<>(newBitmap);
                if (newBitmap != null && !newBitmap.isRecycled()) {
                    bitmapShader = new BitmapShader(newBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    bitmapPaint.setShader(bitmapShader);
                } else {
                    bitmapShader = null;
                    bitmapPaint.setShader(null);
                }
            }

            // The shadow is borrowed from the color strategy by drawing with a transparent fill,
            // so only the baked or layered shadow shows.
            if (Color.alpha(shadowColor) > 0) {
                colorImpl.drawFill(canvas, Color.TRANSPARENT);
            }

            if (bitmapShader != null && newBitmap != null && !newBitmap.isRecycled() && alpha > 0) {
                // The source's own matrix is applied first, then shifted by the source offset, so
                // the bitmap stays fixed to the content behind the drawable.
                shaderMatrix.set(source.getMatrix());
                shaderMatrix.postTranslate(-getSourceOffsetX(), -getSourceOffsetY());
                bitmapShader.setLocalMatrix(shaderMatrix);
                bitmapPaint.setAlpha(alpha);
                boundProps.draw(canvas, bitmapPaint);
            }

            // The tint is drawn after the bitmap and scaled by the same alpha.
            int color = Theme.multAlpha(backgroundColor, alpha / 255f);
            if (Color.alpha(color) > 0) {
                fillPaint.setColor(color);
                boundProps.draw(canvas, fillPaint);
            }
        }
    }

    /**
     * Uses two render nodes. renderNodeFill holds the source, possibly downsampled and with the
     * liquid-glass effect. renderNode composites it with the background color and clips to the
     * outline. Both sit at the origin and are translated into place at draw time.
     */
    private final class ImplRenderNode extends Impl {
        /**
         * A fixed, small blur for the second shadow pass that draws outlineShadowColor with no
         * offset.
         */
        private final float OUTLINE_SHADOW_RADIUS = AndroidUtilities.dpf2(0.55f);

        private final Outline outline;
        private final Rect outlineRect;

        private final RenderNode renderNode;
        private final RenderNode renderNodeFill;

        private final Paint paintShadow;

        /**
         * Set by every geometry, color, offset or effect change. draw() re-records while it is
         * set.
         */
        private boolean invalidated = true;
        private boolean clipToOutline = true;

        private LiquidGlassEffect liquidGlassEffect;

        private final RectF sourceBounds = new RectF();

        ImplRenderNode() {
            outline = new Outline();
            outlineRect = new Rect();
            renderNode = new RenderNode("BlurredNode");
            renderNodeFill = new RenderNode("BlurredFill");

            renderNode.setClipToOutline(true);
            renderNode.setClipToBounds(true);

            paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintShadow.setColor(Color.TRANSPARENT);
        }

        /**
         * Returns 1 unless the liquid-glass effect is active on API 33 and later and the current
         * source supports downsampled drawing. The source's factor is never allowed below 1.
         */
        private int getLensDownsample() {
            if (this.liquidGlassEffect == null) return 1;
            if (Build.VERSION.SDK_INT < 33)    return 1;
            final GlassSource source = BlurredBackgroundDrawable.this.source;
            if (!(source instanceof GlassFadeBlurredDrawable.GlassFadeDownsampledSource)) return 1;
            final GlassFadeBlurredDrawable.GlassFadeDownsampledSource downsampled =
                    (GlassFadeBlurredDrawable.GlassFadeDownsampledSource) source;
            if (!downsampled.isDownsampledSourceSupported()) return 1;
            return Math.max(downsampled.getDownsample(), 1);
        }

        @Override
        void setClipToOutline(boolean clipToOutline) {
            this.clipToOutline = clipToOutline;
            // Arrow shapes are clipped by path in draw(), so the outline clip is left off whenever
            // an arrow is present.
            renderNode.setClipToOutline(clipToOutline && !boundProps.hasArrow());
        }

        @Override
        void setAlpha(float alpha) {
            renderNode.setAlpha(alpha);
        }

        @Override
        void invalidate() {
            invalidated = true;
        }

        @Override
        boolean hasDisplayList() {
            return renderNode.hasDisplayList();
        }

        @Override
        void setLiquidGlassEnabled(boolean enabled) {
            // Does nothing when the requested state is already in place or below API 33. Disabling
            // also removes the render effect from the fill node.
            if (enabled == (this.liquidGlassEffect != null) || Build.VERSION.SDK_INT < 33) return;
            if (enabled) {
                this.liquidGlassEffect = new LiquidGlassEffect(renderNodeFill);
            } else {
                this.liquidGlassEffect = null;
                renderNodeFill.setRenderEffect(null);
            }
            this.invalidated = true;
        }

        @Override
        void  onBoundPropsChanged() {
            // The outline is built in local coordinates because the node is drawn after
            // translating to the padded bounds. With empty bounds the node is not repositioned and
            // not marked for re-recording.
            Rect b = boundProps.boundsWithPadding;
            this.outlineRect.set(0, 0, b.width(), b.height());
            getOutline(this.outline, this.outlineRect, boundProps.radii);
            this.outline.setAlpha(1f);
            if (!b.isEmpty()) {
                renderNodeFill.setPosition(0, 0, b.width(), b.height());
                renderNode.setPosition(0, 0, b.width(), b.height());
                renderNode.setOutline(this.outline);
                renderNode.setClipToOutline(clipToOutline && !boundProps.hasArrow());
                this.invalidated = true;
            }
        }

        @Override
        void onColorsChanged() {
            this.invalidated = true;
        }

        @Override
        void record() {
            // The flag is cleared at the start, so a change made during recording would need
            // another invalidate() to take effect.
            invalidated = false;

            Rect b = boundProps.boundsWithPadding;
            final float sourceLeft = b.left + getSourceOffsetX();
            final float sourceTop = b.top + getSourceOffsetY();
            final float sourceRight = b.right + getSourceOffsetX();
            final float sourceBottom = b.bottom + getSourceOffsetY();

            final int d = getLensDownsample();
            final float originX;
            final float originY;
            // The origin is aligned by the source and moved back one cell. The node size adds one
            // more cell. For example, with d 2, if the aligned value is 40 the origin is 38. A
            // sourceRight of 141 then gives ceil(103/2)+1 = 53 node pixels, or 106 after scaling.
            if (d > 1) {
                // record the fill at reduced resolution, aligned to the downsample grid, and scale it back up
                GlassFadeBlurredDrawable.GlassFadeDownsampledSource downsampled =
                        (GlassFadeBlurredDrawable.GlassFadeDownsampledSource) source;
                originX = GlassFadeBlurredDrawable.alignDownsampleOrigin(
                        sourceLeft, downsampled.getDownsampleOffsetX(), d) - d;
                originY = GlassFadeBlurredDrawable.alignDownsampleOrigin(
                        sourceTop, downsampled.getDownsampleOffsetY(), d) - d;
                renderNodeFill.setPosition(
                        0, 0,
                        (int) Math.ceil((sourceRight - originX) / d) + 1,
                        (int) Math.ceil((sourceBottom - originY) / d) + 1
                );
            } else {
                originX = sourceLeft;
                originY = sourceTop;
                renderNodeFill.setPosition(0, 0, b.width(), b.height());
            }
            // The pivot is at the origin, so the scale stretches from the top-left corner. With d
            // 1 the node is unscaled and not shifted.
            renderNodeFill.setPivotX(0f);
            renderNodeFill.setPivotY(0f);
            renderNodeFill.setScaleX(d);
            renderNodeFill.setScaleY(d);
            renderNodeFill.setTranslationX(originX - sourceLeft);
            renderNodeFill.setTranslationY(originY - sourceTop);

            if (liquidGlassEffect != null && Build.VERSION.SDK_INT >= 33) {
                final RectF body = boundProps.body;
                final int resolvedThickness = boundProps.liquidThickness <= 0 ?
                    AndroidUtilities.dp(11f) :
                    boundProps.liquidThickness;
                // Thickness defaults to 11dp, is capped at a fifth of the body's shorter side, and
                // is at least 1. For example, at density 3 a 200x40 body gives min(33, 8) = 8.
                final int thickness = Math.min(
                    resolvedThickness,
                    (int) (Math.min(body.width(), body.height()) / 5f)
                );

                final int surfaceThickness = Math.max(thickness, 1);

                if (boundProps.hasArrow()) {
                    // The mouth extends past the arrow's half base by the thickness plus one
                    // pixel. It is limited by the free edge on each side but never narrower than
                    // the half base. For example, half base 20, thickness 8 and free edges 25 and
                    // 60 give 25.
                    float mouthHalfWidth = Math.max(boundProps.arrowHalfBase, Math.min(boundProps.arrowHalfBase + surfaceThickness + 1f, Math.min(boundProps.arrowFreeStart, boundProps.arrowFreeEnd)));
                    // The arrow base point is expressed relative to the body centre. The tip
                    // radius is capped at the arrow height, as in buildArrowPath().
                    liquidGlassEffect.setArrow(
                        boundProps.arrowAxisX() - body.centerX(), boundProps.arrowAxisY() - body.centerY(),
                        boundProps.arrowDirX(), boundProps.arrowDirY(),
                        boundProps.arrowHeight, Math.min(boundProps.arrowTipRadius, boundProps.arrowHeight),
                        boundProps.arrowFilletRadius, mouthHalfWidth
                    );
                } else {
                    liquidGlassEffect.clearArrow();
                }

                // The body offset inside the padded bounds is non-zero on the arrow side. The x
                // entry of each corner in shaderRadii gives one radius per corner, clockwise from
                // top-left.
                liquidGlassEffect.update(
                    body.width(), body.height(),
                    body.left - b.left, body.top - b.top,
                    boundProps.shaderRadii[0],
                    boundProps.shaderRadii[2],
                    boundProps.shaderRadii[4],
                    boundProps.shaderRadii[6],
                    surfaceThickness,
                    boundProps.liquidIntensity,
                    boundProps.liquidIndex,
                    backgroundColor,
                    originX - sourceLeft, originY - sourceTop, d
                );
            }

            Canvas c = renderNodeFill.beginRecording();
            // The downsampled path draws the source at reduced resolution from the aligned origin.
            // The plain path shifts the canvas so the source's rectangle lands at the node's
            // origin.
            if (d > 1) {
                sourceBounds.set(sourceLeft, sourceTop, sourceRight, sourceBottom);
                ((GlassFadeBlurredDrawable.GlassFadeDownsampledSource) source).drawDownsampled(
                        c, sourceBounds, d, originX, originY);
            } else {
                c.save();
                c.translate(-sourceLeft, -sourceTop);
                source.draw(c, sourceLeft, sourceTop, sourceRight, sourceBottom);
                c.restore();
            }
            renderNodeFill.endRecording();

            c = renderNode.beginRecording();
            // An opaque background hides the source completely, so the fill node is not
            // composited. Without the liquid-glass effect, a translucent background is drawn on
            // top as a tint.
            if (Color.alpha(backgroundColor) == 0xFF) {
                c.drawColor(backgroundColor);
            } else {
                c.drawRenderNode(renderNodeFill);
                if (liquidGlassEffect == null && Color.alpha(backgroundColor) != 0) {
                    c.drawColor(backgroundColor);
                }
            }
            renderNode.endRecording();
        }

        @Override
        void draw(Canvas canvas, GlassSource source) {
            // Re-records when the display list has been lost as well as when it was marked
            // invalid.
            if (!renderNode.hasDisplayList() || invalidated) {
                record();
            }

            // Shadow alpha follows the node's alpha, because the node itself is faded as a
            // property and its shadow is drawn outside it.
            int sColor = Theme.multAlpha(shadowColor, renderNode.getAlpha() * shadowAlpha);
            if (Color.alpha(sColor) != 0) {
                paintShadow.setShadowLayer(shadowLayerRadius, shadowLayerDx, shadowLayerDy, sColor);
                boundProps.drawShadows(canvas, paintShadow, inAppKeyboardOptimization);
            }
            int oColor = Theme.multAlpha(outlineShadowColor, renderNode.getAlpha() * shadowAlpha);
            if (Color.alpha(oColor) != 0) {
                paintShadow.setShadowLayer(OUTLINE_SHADOW_RADIUS, 0, 0, oColor);
                boundProps.drawShadows(canvas, paintShadow, inAppKeyboardOptimization);
            }

            Rect b = boundProps.boundsWithPadding;
            canvas.save();
            // Arrow shapes clip to the path here, since the node's outline clip is switched off
            // for them.
            if (boundProps.hasArrow()) {
                canvas.clipPath(boundProps.path);
            }
            canvas.translate(b.left, b.top);
            canvas.drawRenderNode(renderNode);
            canvas.restore();
        }

        @Override
        void discard() {
            renderNode.discardDisplayList();
            renderNodeFill.discardDisplayList();
            invalidated = true;
        }
    }

    /**
     * A single path shared by every instance for the non-uniform outline case. It is rewound
     * before each use.
     */
    private static Path tmpPath = new Path();

    /**
     * Holds the shape state and derives the padded bounds, body rect and path from the inputs.
     * Fields are written directly by the outer class, which calls build() after any input that
     * changes the shape.
     */
    private static class Props {
        float strokeWidthTop, strokeWidthBottom;

        int padding;
        boolean hasPadding;

        final Rect bounds = new Rect();
        /**
         * radii shape the path and the outline. shaderRadii are passed to the liquid-glass effect
         * and can differ from radii after the onlyTop variant of setRadius().
         */
        final float[] radii = new float[8];
        final float[] shaderRadii = new float[8];

        int liquidThickness;
        float liquidIntensity = .75f;
        float liquidIndex = 1.5f;

        final Path path = new Path();
        /**
         * When all radii are equal and there is no arrow, draw() uses the faster drawRoundRect
         * instead of the path.
         */
        boolean radiiAreSame = true;
        final Rect boundsWithPadding = new Rect();
        int arrowSide = ARROW_NONE;
        /**
         * Starts equal to the padded bounds and shrinks by the arrow height on the arrow side. It
         * is the rectangular part of the shape.
         */
        final RectF body = new RectF();
        /**
         * Recomputed only when an arrow path is built, and read by drawRim() only for arrow
         * shapes.
         */
        private long shapeKey;
        /**
         * In the arrow-up frame, arrowAxis is the tail's centre along the edge. The free start and
         * end values are the straight lengths from the corners to that centre. arrowHalfBase is
         * half the width of the tail's base.
         */
        private float arrowAxis;        private float arrowFreeStart, arrowFreeEnd;        private float arrowHeight, arrowTipRadius, arrowFilletRadius, arrowHalfBase;         private final Matrix arrowMatrix = new Matrix();
        private final RectF arrowOval = new RectF();
        /**
         * The corner radii reordered so that index 0 is the corner that becomes top-left in the
         * arrow-up frame.
         */
        private final float[] arrowRadii = new float[4];

        boolean hasArrow() {
            return arrowSide != ARROW_NONE && arrowHeight > 0;
        }

        float arrowPosition;
        /**
         * Rewinds and refills the path from scratch, so repeated calls do not stack shapes.
         */
        void build() {
            radiiAreSame = RadiiUtils.radiiAreSame(radii);
            boundsWithPadding.set(bounds);
            boundsWithPadding.inset(padding, padding);
            body.set(boundsWithPadding);
            path.rewind();
            if (hasArrow()) {
                buildArrowPath();
            } else {
                path.addRoundRect(
                    boundsWithPadding.left, boundsWithPadding.top, boundsWithPadding.right, boundsWithPadding.bottom,
                    radii,
                    Path.Direction.CW
                );
            }
            path.close();
        }

        // builds the shape as if the arrow pointed up, then rotates it into place
        private void buildArrowPath() {
            // For left and right arrows the edge carrying the tail is vertical, so width and
            // height swap in the local frame.
            final boolean side = arrowSide == ARROW_LEFT || arrowSide == ARROW_RIGHT;
            switch (arrowSide) {
                case ARROW_LEFT: body.left += arrowHeight; break;
                case ARROW_TOP: body.top += arrowHeight; break;
                case ARROW_RIGHT: body.right -= arrowHeight; break;
                default: body.bottom -= arrowHeight; break;
            }

            float w = side ? body.height() : body.width();
            float h = side ? body.width() : body.height();
            // Chooses which real corner becomes the local top-left after rotation. For example,
            // ARROW_RIGHT rotates 90 degrees clockwise, so local top-left maps to the real
            // top-right corner, radii index 1.
            final int firstCorner;
            switch (arrowSide) {
                case ARROW_LEFT:
                    firstCorner = 3; break;
                case ARROW_TOP:
                    firstCorner = 0; break;
                case ARROW_RIGHT:
                    firstCorner = 1; break;
                default:
                    firstCorner = 2; break;
            }
            // Radii are capped at half the shorter side of the body, so opposite corners cannot
            // overlap.
            float maxR = Math.max(0, Math.min(w, h) / 2f);
            for (int j = 0; j < 4; j++) {
                arrowRadii[j] = Math.min(radii[((firstCorner + j) % 4) * 2], maxR);
            }
            float rtl = arrowRadii[0], rtr = arrowRadii[1], rbr = arrowRadii[2], rbl = arrowRadii[3];

            // The tip radius is capped at the arrow height. The half base grows with both radii by
            // a factor of sqrt(2)-1. For example, height 10, tip 4 and fillet 6 give about 14.14.
            float rt = Math.min(arrowTipRadius, arrowHeight);
            float rf = arrowFilletRadius;
            float f = (float) Math.sqrt(.5);
            float k = (float) Math.sqrt(2) - 1f;
            arrowHalfBase = arrowHeight + k * (rt + rf);

            float c;
            // Converts the absolute position into a distance along the local top edge, measured
            // from the corner that becomes local top-left.
            switch (arrowSide) {
                case ARROW_LEFT:  c = body.bottom - arrowPosition; break;
                case ARROW_TOP:   c = arrowPosition - body.left; break;
                case ARROW_RIGHT: c = arrowPosition - body.top; break;
                default:          c = body.right - arrowPosition; break;
            }
            // The centre is clamped so the tail clears both top corners. For example, w 100,
            // corner radii 12 and half base 14.14 give a range of 26.14 to 73.86. If the range is
            // empty, the tail is centred.
            float lo = arrowHalfBase + rtl, hi = w - rtr - arrowHalfBase;
            if (lo <= hi) {
                c = MathUtils.clamp(c, lo, hi);
            } else {
                c = w / 2f;
            }

            float halfBase = arrowHalfBase;
            arrowAxis = c;
            arrowFreeStart = c - rtl;
            arrowFreeEnd = w - rtr - c;

            // Local y below zero lies above the body in the tail region. The outline starts where
            // the top-left corner arc ends.
            path.moveTo(rtl, 0);

            // A fillet arc that leaves the edge, a rounded tip arc from 225 to 315 degrees, and a
            // fillet arc back to the edge. arcTo without a forced move joins each arc to the
            // previous point with a line.
            arrowOval.set(c - halfBase - rf, -2f * rf, c - halfBase + rf, 0);
            path.arcTo(arrowOval, 90f, -45f, false);
            arrowOval.set(c - rt, -arrowHeight, c + rt, -arrowHeight + 2f * rt);
            path.arcTo(arrowOval, 225f, 90f, false);
            arrowOval.set(c + halfBase - rf, -2f * rf, c + halfBase + rf, 0);
            path.arcTo(arrowOval, 135f, -45f, false);

            // The corners run clockwise from top-right, and the last one closes back at the
            // starting point.
            corner(w - 2f * rtr, 0, rtr, 270f);
            corner(w - 2f * rbr, h - 2f * rbr, rbr, 0f);
            corner(0, h - 2f * rbl, rbl, 90f);
            corner(0, 0, rtl, 180f);

            // The path is rotated, then its local origin is moved to the matching body corner. For
            // example, ARROW_BOTTOM turns 180 degrees about the body's bottom-right corner, so the
            // tail points down.
            switch (arrowSide) {
                case ARROW_LEFT:
                    arrowMatrix.setRotate(-90f);
                    arrowMatrix.postTranslate(body.left, body.bottom);
                    break;
                case ARROW_TOP:
                    arrowMatrix.setTranslate(body.left, body.top);
                    break;
                case ARROW_RIGHT:
                    arrowMatrix.setRotate(90f);
                    arrowMatrix.postTranslate(body.right, body.top);
                    break;
                default:
                    arrowMatrix.setRotate(180f);
                    arrowMatrix.postTranslate(body.right, body.bottom);
                    break;
            }
            path.transform(arrowMatrix);

            // FNV-1a hash of the shape parameters, used as a cache key by the rim renderer
            long h64 = 0xCBF29CE484222325L;
            // Values are rounded to quarter pixels, so differences below about an eighth of a
            // pixel give the same key. For example, 10.1 and 10.2 become 40 and 41.
            h64 = mix(h64, arrowSide);
            h64 = mix(h64, Math.round(w * 4f));
            h64 = mix(h64, Math.round(h * 4f));
            h64 = mix(h64, Math.round(c * 4f));
            h64 = mix(h64, Math.round(arrowHeight * 4f));
            h64 = mix(h64, Math.round(rt * 4f));
            h64 = mix(h64, Math.round(rf * 4f));
            for (float rr : arrowRadii) h64 = mix(h64, Math.round(rr * 4f));
            // The body offset is included because the same local shape can sit at a different
            // inset inside the padded bounds.
            h64 = mix(h64, Math.round((body.left - boundsWithPadding.left) * 4f));
            h64 = mix(h64, Math.round((body.top - boundsWithPadding.top) * 4f));
            shapeKey = h64;
        }

        private void corner(float x, float y, float r, float start) {
            // A zero radius turns the corner into a sharp vertex at (x, y).
            if (r <= 0) {
                path.lineTo(x, y);
                return;
            }
            arrowOval.set(x, y, x + 2f * r, y + 2f * r);
            path.arcTo(arrowOval, start, 90f, false);
        }

        private static long mix(long h, int v) {
            // XORs in the value and then multiplies. Java long arithmetic wraps on overflow, so
            // the result stays 64 bits.
            return (h ^ v) * 0x100000001B3L;
        }

        /**
         * A unit vector pointing from the body toward the arrow tip, passed to the liquid-glass
         * effect.
         */
        float arrowDirX() {
            return arrowSide == ARROW_LEFT ? -1f : arrowSide == ARROW_RIGHT ? 1f : 0f;
        }

        float arrowDirY() {
            return arrowSide == ARROW_TOP ? -1f : arrowSide == ARROW_BOTTOM ? 1f : 0f;
        }

        /**
         * Converts the local centre back into drawable coordinates using the same mapping as the
         * rotation matrix. This gives the point where the tail meets the body.
         */
        float arrowAxisX() {
            switch (arrowSide) {
                case ARROW_LEFT:   return body.left;
                case ARROW_TOP:    return body.left + arrowAxis;
                case ARROW_RIGHT:  return body.right;
                default:           return body.right - arrowAxis;
            }
        }

        float arrowAxisY() {
            switch (arrowSide) {
                case ARROW_TOP:    return body.top;
                case ARROW_RIGHT:  return body.top + arrowAxis;
                case ARROW_BOTTOM: return body.bottom;
                default:           return body.bottom - arrowAxis;
            }
        }

        // with the in-app keyboard optimization only the top rounded strip casts a shadow
        void drawShadows(Canvas canvas, Paint paint, boolean inAppKeyboardOptimization) {
            if (inAppKeyboardOptimization && !hasArrow()) {
                // The strip ends at twice the top-left radius, clamped inside the padded bounds.
                // For example, top 10 with radius 12 ends at 34. The clip uses the unpadded
                // bounds, so the shadow may spread sideways but not downward.
                final float bottom = MathUtils.clamp(boundsWithPadding.top + radii[0] * 2, boundsWithPadding.top, boundsWithPadding.bottom);
                canvas.save();
                canvas.clipRect(bounds.left, bounds.top, bounds.right, bottom);
                canvas.drawRoundRect(
                    boundsWithPadding.left, boundsWithPadding.top, boundsWithPadding.right, bottom,
                    radii[0], radii[0],
                    paint
                );
                canvas.restore();
            } else {
                draw(canvas, paint);
            }
        }

        /**
         * Same fast-path choice as the stroke: drawRoundRect for uniform radii without an arrow,
         * the built path otherwise.
         */
        void draw(Canvas canvas, Paint paint) {
            if (radiiAreSame && !hasArrow()) {
                canvas.drawRoundRect(
                    boundsWithPadding.left, boundsWithPadding.top, boundsWithPadding.right, boundsWithPadding.bottom,
                    radii[0], radii[0],
                    paint
                );
            } else {
                canvas.drawPath(path, paint);
            }
        }
    }
}
