/*
 * Renders a directional fade over a glass source: the source's content is drawn, optionally at
 * reduced resolution, faded out along `direction` by a white alpha-mask gradient, and covered by a
 * colored overlay gradient. The constructor picks one implementation for blur-enabled mode and one
 * for overlay-only mode from the API level and the source type, and onGlassSettingsChanged
 * switches between them. Setters only store values, set shaderDirty or overlayOnlyDirty and
 * invalidate. buildDisplayList then records render nodes for the bounds shifted by the source
 * offset, and draw replays them at the bounds origin. The legacy path has no display list and does
 * all of its work inside draw.
 */
package org.telegram.utils.glass.fade;

import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.Arrays;

import org.telegram.messenger.utils.GradientProtectionDrawable;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.utils.glass.GlassDrawable;
import org.telegram.utils.glass.GlassSettings;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;
import org.telegram.utils.glass.source.GlassSourceEmpty;

public class GlassFadeBlurredDrawable extends GlassDrawable {

    /**
     * Extra downsampled cell kept around recorded content: the origin is moved back by one cell
     * and the width and height each gain one more cell, so both edges get a margin.
     */
    private static final int DOWNSAMPLED_NODE_PADDING = 1;

    /**
     * Scale factor used by ImplLegacy for its layer coordinates; its content gradients are built
     * with the same factor so they line up with that layer.
     */
    private static final int LEGACY_DOWNSAMPLE = 5;

    /**
     * OVERLAY_ONLY is chosen when there is no source content to draw, so both modes share a single
     * overlay-only implementation.
     */
    private enum SourceType {
        DEFAULT,
        OVERLAY_ONLY
    }

    /**
     * Selects the fade axis and which end of the bounds a gradient is measured from;
     * createGradient and every implementation read it.
     */
    private GlassFadeDirection direction = GlassFadeDirection.TOP;
    private GlassFadeRangeParams maskRange = GlassFadeRangeParams.FILL;
    private GlassFadeRangeParams overlayRange = GlassFadeRangeParams.FILL;
    private final GlassSource source;
    /**
     * When null, overlayColor and overlayOnlyColor keep their last values, which is 0 until a
     * color source is set.
     */
    private GlassSourceColor overlaySourceColor;
    private int overlayColor;
    private int overlayAlpha = 255;
    /**
     * The overlay-only range, color and alpha are used only by the overlay-only path, separately
     * from maskRange, overlayRange and overlayColor.
     */
    private GlassFadeRangeParams overlayOnlyRange = GlassFadeRangeParams.FILL;
    private int overlayOnlyColor;
    private int overlayOnlyAlpha = 255;
    /**
     * Implemented by sources that can draw themselves at reduced resolution; the offsets give the
     * phase of the source's pixel grid, so recorded content can be aligned to it.
     */
    public interface GlassFadeDownsampledSource {
        int getDownsample();
        boolean isDownsampledSourceSupported();
        int getDownsampleOffsetX();
        int getDownsampleOffsetY();
        void drawDownsampled(Canvas canvas, RectF rootBounds, int downsample, float desiredOriginX, float desiredOriginY);
    }
    /**
     * Non-null only when the source implements GlassFadeDownsampledSource; canDrawDownsampled
     * checks it before any downsampled call.
     */
    private final GlassFadeDownsampledSource downsampledSource;
    /**
     * When false, canDrawDownsampled throws rather than falling back to drawing the source at full
     * resolution.
     */
    private boolean inefficientRenderPathsAllowed;
    /**
     * shaderDirty covers gradients and recordings of the blur-enabled implementations;
     * overlayOnlyDirty covers the overlay-only recording. Implementations clear the flag they
     * consume after rebuilding.
     */
    private boolean shaderDirty = true;
    private boolean overlayOnlyDirty = true;
    /**
     * Assigned by the constructor's call to onGlassSettingsChanged, so it is set before any draw
     * or build.
     */
    private Impl impl;
    /**
     * For an OVERLAY_ONLY source both fields hold the same instance, so switching the blur setting
     * never changes impl.
     */
    private final Impl blurredImpl;
    private final Impl overlayOnlyImpl;
    /**
     * Reused on each build to hold the bounds shifted into the source's coordinate space.
     */
    private final RectF boundsRelativeRoot = new RectF();

    public GlassFadeBlurredDrawable(GlassSource source) {
        this.source = source;

        // Holds the same object as source when it also supports downsampled drawing.
        this.downsampledSource = source instanceof GlassFadeDownsampledSource ?
            (GlassFadeDownsampledSource) source : null;
        SourceType sourceType = resolveSourceType(source);

        if (sourceType == SourceType.OVERLAY_ONLY) {
            // ImplOverlayOnly needs RenderNode, so before API 29 the legacy path draws the overlay
            // directly in draw.
            Impl overlayOnly = Build.VERSION.SDK_INT >= 29 ?
                new ImplOverlayOnly() :
                new ImplLegacy(false);
            blurredImpl = overlayOnly;
            overlayOnlyImpl = overlayOnly;
        } else if (Build.VERSION.SDK_INT >= 33) {
            blurredImpl = new ImplSdk33();
            overlayOnlyImpl = new ImplOverlayOnly();
        } else if (Build.VERSION.SDK_INT >= 31) {
            blurredImpl = new ImplSdk31();
            overlayOnlyImpl = new ImplOverlayOnly();
        } else {
            blurredImpl = new ImplLegacy(true);
            overlayOnlyImpl = new ImplLegacy(false);
        }

        // impl is still null here, so this only selects the first implementation and sets its
        // alpha.
        onGlassSettingsChanged(getGlassSettings());
    }

    private static SourceType resolveSourceType(GlassSource source) {
        if (source instanceof GlassSourceEmpty) {
            return SourceType.OVERLAY_ONLY;
        }

        return SourceType.DEFAULT;
    }

    /**
     * Marks shaderDirty so the next build calls canDrawDownsampled again under the new setting.
     */
    public void setInefficientRenderPathsAllowed(boolean inefficientRenderPathsAllowed) {
        if (this.inefficientRenderPathsAllowed != inefficientRenderPathsAllowed) {
            this.inefficientRenderPathsAllowed = inefficientRenderPathsAllowed;
            shaderDirty = true;
            invalidateSelf();
        }
    }

    /**
     * Direction changes both gradient sets, so both dirty flags are raised.
     */
    public void setDirection(GlassFadeDirection direction) {
        if (this.direction != direction) {
            this.direction = direction;
            shaderDirty = true;
            overlayOnlyDirty = true;
            invalidateSelf();
        }
    }

    /**
     * There is no equality check: any call forces the mask and overlay gradients to be rebuilt.
     */
    public void setMaskRange(GlassFadeRangeParams params) {
        this.maskRange = params;
        shaderDirty = true;
        invalidateSelf();
    }

    public void setOverlayRange(GlassFadeRangeParams params) {
        this.overlayRange = params;
        shaderDirty = true;
        invalidateSelf();
    }

    public void setOverlayOnlyRange(GlassFadeRangeParams params) {
        this.overlayOnlyRange = params;
        overlayOnlyDirty = true;
        invalidateSelf();
    }

    /**
     * updateColors recomputes both overlayColor and overlayOnlyColor from the new source.
     */
    public void setOverlayColorSource(GlassSourceColor sourceColor) {
        overlaySourceColor = sourceColor;
        shaderDirty = true;
        updateColors();
        invalidateSelf();
    }

    /**
     * Only overlayColor is refreshed, and only shaderDirty is raised, so the overlay-only path
     * keeps its current color.
     */
    public void setOverlayAlpha(int overlayAlpha) {
        this.overlayAlpha = overlayAlpha;

        if (overlaySourceColor != null) {
            overlayColor = Theme.multAlpha(overlaySourceColor.getColor(), overlayAlpha / 255f);
        }

        shaderDirty = true;
        invalidateSelf();
    }

    /**
     * Only overlayOnlyColor is refreshed; the blur-enabled overlay is left as it is.
     */
    public void setOverlayOnlyAlpha(int overlayOnlyAlpha) {
        this.overlayOnlyAlpha = overlayOnlyAlpha;

        if (overlaySourceColor != null) {
            overlayOnlyColor = Theme.multAlpha(overlaySourceColor.getColor(), overlayOnlyAlpha / 255f);
        }

        overlayOnlyDirty = true;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // An empty rect or zero alpha would draw nothing visible, so the save, clip and translate
        // are skipped.
        if (bounds.isEmpty() || getAlpha() <= 0) {
            return;
        }
        canvas.save();
        canvas.clipRect(bounds);
        // Implementations draw in bounds-local coordinates starting at 0,0.
        canvas.translate(bounds.left, bounds.top);
        // Render nodes can only be replayed on a hardware-accelerated canvas, so on a software
        // canvas only the legacy implementation draws and the others draw nothing.
        if (canvas.isHardwareAccelerated() || impl.supportsSoftwareCanvas()) {
            impl.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onAlphaChanged(int oldAlpha, int newAlpha) {
        // Alpha is applied to the node or layer paint, so no re-recording is needed when it
        // changes.
        impl.setAlpha(newAlpha / 255f);
        invalidateSelf();
    }

    @Override
    protected void onGlassSettingsChanged(GlassSettings glassSettings) {
        // Blur-enabled mode uses the content path; otherwise only the overlay gradient is drawn.
        Impl newImpl = glassSettings.isBlurEnabled ? blurredImpl : overlayOnlyImpl;

        if (impl != newImpl) {
            if (impl != null) {
                // The previous implementation's recording is released before switching.
                impl.discard();
            }
            impl = newImpl;
            impl.setAlpha(getAlpha() / 255f);

            // Raises the flag that isInvalidated will report for the new implementation, so the
            // caller rebuilds it.
            if (impl == overlayOnlyImpl) {
                overlayOnlyDirty = true;
            } else {
                shaderDirty = true;
            }

            invalidateSelf();
        }
    }

    /**
     * Color filters are ignored.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Gradient positions depend on bounds size, so both paths must rebuild.
        shaderDirty = true;
        overlayOnlyDirty = true;
    }

    /**
     * Invalidation is left to the caller here; this only refreshes colors and raises both flags.
     */
    @Override
    public void updateColors() {
        if (overlaySourceColor != null) {
            overlayColor = Theme.multAlpha(overlaySourceColor.getColor(), overlayAlpha / 255f);
            overlayOnlyColor = Theme.multAlpha(overlaySourceColor.getColor(), overlayOnlyAlpha / 255f);
        }

        shaderDirty = true;
        overlayOnlyDirty = true;
    }

    @Override
    public void buildDisplayList() {
        Rect bounds = getBounds();

        // With empty bounds nothing is recorded, and any old recording is dropped.
        if (bounds.isEmpty()) {
            impl.discard();
            return;
        }

        boundsRelativeRoot.set(bounds);
        // The shifted rect says which region of the source lies behind this drawable; the
        // unshifted bounds still size the gradients.
        boundsRelativeRoot.offset(getSourceOffsetX(), getSourceOffsetY());
        impl.buildDisplayList(bounds, boundsRelativeRoot);
    }

    /**
     * Places the gradient in downsampled units along the fade axis. Example: length 100,
     * marginStart 10, endMargin 20, height 30, CENTER, downsample 2, BOTTOM: available 70, extra
     * 40, gravityOffset 20, start (10+20)*0.5=15, end 15+15=30. For TOP the same input measures
     * from the far end: base 90, start (90-20)*0.5=35, end 20.
     */
    private LinearGradient createGradient(GlassFadeRangeParams params, float length, float endMargin, int color, int downsample) {
        int marginStart = params == null ? 0 : params.marginStart;
        // A height of -1 means the gradient spans the whole available length; a larger height is
        // clamped to it.
        int height = params == null ? -1 : params.height;
        GlassFadeRangeParams.Gravity gravity = params == null ? GlassFadeRangeParams.Gravity.START : params.gravity;
        // Margins that together exceed the length leave zero available space rather than a
        // negative one.
        float available = Math.max(0, length - marginStart - endMargin);
        float effectiveHeight = height == -1 ? available : Math.min(height, available);
        float extra = available - effectiveHeight;
        float gravityOffset = gravity == GlassFadeRangeParams.Gravity.END ? extra :
            gravity == GlassFadeRangeParams.Gravity.CENTER ? extra * 0.5f : 0;
        float scale = 1f / downsample;
        boolean reverse = direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.LEFT;
        float base = reverse ? length - marginStart : marginStart;
        float start = (base + (reverse ? -gravityOffset : gravityOffset)) * scale;
        // The 0.001 floor keeps start and end apart, so a zero-height range still yields a valid
        // gradient.
        float end = start + (reverse ? -1f : 1f) * Math.max(effectiveHeight * scale, 0.001f);
        // Eight stops derived from one color by the default interpolator; with null positions
        // LinearGradient spaces them evenly from end to start.
        int[] colors = new int[8];
        GradientProtectionDrawable.fillColors(GradientProtectionDrawable.DEFAULT_INTERPOLATOR, color, colors);

        if (direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.BOTTOM) {
            return new LinearGradient(0, end, 0, start, colors, null, Shader.TileMode.CLAMP);
        } else {
            return new LinearGradient(end, 0, start, 0, colors, null, Shader.TileMode.CLAMP);
        }
    }

    private boolean canDrawDownsampled() {
        boolean supported = downsampledSource != null &&
            downsampledSource.isDownsampledSourceSupported() &&
            downsampledSource.getDownsample() > 0;
        // An unsupported downsampled source is an error unless inefficient render paths were
        // allowed; in that case callers use downsample 1 and the plain source draw.
        if (!supported && !inefficientRenderPathsAllowed) {
            throw new IllegalStateException("GlassSource fallback is disabled because it uses an inefficient render path");
        }
        return supported;
    }

    @Override
    public boolean hasDisplayList() {
        return impl.hasDisplayList();
    }

    @Override
    public boolean shouldHaveDisplayList() {
        return impl.shouldHaveDisplayList();
    }

    @Override
    public boolean isInvalidated() {
        // Reports the dirty flag that belongs to whichever implementation is active.
        return impl == overlayOnlyImpl ? overlayOnlyDirty : shaderDirty;
    }

    /**
     * Returns the largest value not above desiredOrigin that is congruent to phase modulo
     * downsample. Example: origin 13, phase 2, downsample 5: floor(11/5)=2, so 2*5+2=12. Floor
     * keeps this correct below zero: origin -3 gives floor(-5/5)=-1, so -5+2=-3.
     */
    public static float alignDownsampleOrigin(float desiredOrigin, int phase, int downsample) {
        return (float) Math.floor((desiredOrigin - phase) / downsample) * downsample + phase;
    }

    /**
     * Contract shared by every implementation. By default it requires a display list and a
     * hardware canvas.
     */
    private abstract static class Impl {
        abstract void setAlpha(float alpha);
        abstract void draw(Canvas canvas);
        abstract void buildDisplayList(Rect bounds, RectF boundsRelativeRoot);
        abstract void discard();
        abstract boolean hasDisplayList();

        boolean shouldHaveDisplayList() {
            return true;
        }

        boolean supportsSoftwareCanvas() {
            return false;
        }
    }

    /**
     * Two nodes drawn in order: contentNode holds the source masked by DST_IN and is recorded on
     * every build; overlayNode holds the overlay gradient and is re-recorded only when the
     * gradients are rebuilt.
     */
    @RequiresApi(31)
    private final class ImplSdk31 extends Impl {
        private final RenderNode contentNode = new RenderNode("glass-fade-content");
        private final RenderNode overlayNode = new RenderNode("glass-fade-overlay");
        private final Paint maskPaint = new Paint();
        private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix maskMatrix = new Matrix();
        private Shader maskShader;
        /**
         * -1 forces gradient creation on the first build and again after discard, even when
         * shaderDirty is already false.
         */
        private int shaderWidth = -1;
        private int shaderHeight = -1;
        private int shaderDownsample;

        {
            // DST_IN keeps what is already in the layer, scaled by the mask's alpha.
            maskPaint.setBlendMode(BlendMode.DST_IN);
        }

        @Override
        void setAlpha(float alpha) {
            contentNode.setAlpha(alpha);
            overlayNode.setAlpha(alpha);
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawRenderNode(contentNode);
            canvas.drawRenderNode(overlayNode);
        }

        @Override
        void buildDisplayList(Rect bounds, RectF boundsRelativeRoot) {
            boolean canDownsample = canDrawDownsampled();
            int downsample = canDownsample ? downsampledSource.getDownsample() : 1;
            int padding = canDownsample ? DOWNSAMPLED_NODE_PADDING : 0;
            // Example: root left 13, offset phase 2, downsample 5: aligned 12, minus one padding
            // cell gives 7, nodeOffsetX is -6, and with root right 113 contentWidth =
            // ceil(106/5)+1 = 23.
            float sourceLeft = canDownsample ? alignDownsampleOrigin(
                boundsRelativeRoot.left,
                downsampledSource.getDownsampleOffsetX(),
                downsample
            ) - padding * downsample : boundsRelativeRoot.left;
            float sourceTop = canDownsample ? alignDownsampleOrigin(
                boundsRelativeRoot.top,
                downsampledSource.getDownsampleOffsetY(),
                downsample
            ) - padding * downsample : boundsRelativeRoot.top;
            float nodeOffsetX = sourceLeft - boundsRelativeRoot.left;
            float nodeOffsetY = sourceTop - boundsRelativeRoot.top;
            int contentWidth = (int) Math.ceil((boundsRelativeRoot.right - sourceLeft) / downsample) + padding;
            int contentHeight = (int) Math.ceil((boundsRelativeRoot.bottom - sourceTop) / downsample) + padding;
            // The overlay is recorded at downsampled size and scaled back up, matching the
            // downsampled gradient coordinates.
            int overlayWidth = (int) Math.ceil((float) bounds.width() / downsample);
            int overlayHeight = (int) Math.ceil((float) bounds.height() / downsample);

            // Gradients are rebuilt only when something changed or the bounds size or downsample
            // differs from the last build.
            if (shaderDirty || shaderWidth != bounds.width() || shaderHeight != bounds.height() || shaderDownsample != downsample) {
                // Length along the fade axis in full-resolution pixels; createGradient converts it
                // into downsampled units.
                float length = direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.BOTTOM ? bounds.height() : bounds.width();
                maskShader = createGradient(maskRange, length, maskRange.marginEnd, Color.WHITE, downsample);
                maskPaint.setShader(maskShader);

                Shader overlayShader = createGradient(overlayRange, length, overlayRange.marginEnd, overlayColor, downsample);
                overlayNode.setPosition(0, 0, overlayWidth, overlayHeight);
                // Pivot 0 makes the scale grow from the top-left, so the scaled node starts at the
                // bounds origin.
                overlayNode.setPivotX(0);
                overlayNode.setPivotY(0);
                overlayNode.setScaleX(downsample);
                overlayNode.setScaleY(downsample);
                gradientPaint.setShader(overlayShader);
                RecordingCanvas nodeCanvas = overlayNode.beginRecording();
                nodeCanvas.drawRect(0, 0, overlayWidth, overlayHeight, gradientPaint);
                overlayNode.endRecording();
                // Clears the shader once the recording is done, so the paint holds no reference to
                // it.
                gradientPaint.setShader(null);
                shaderWidth = bounds.width();
                shaderHeight = bounds.height();
                shaderDownsample = downsample;
            }

            // The mask is defined from the bounds origin, but the node origin sits nodeOffset
            // away, so the mask is shifted by -nodeOffset/downsample. Example: nodeOffsetX -6 with
            // downsample 5 moves it 1.2 cells right.
            maskMatrix.setTranslate(-nodeOffsetX / downsample, -nodeOffsetY / downsample);
            maskShader.setLocalMatrix(maskMatrix);
            contentNode.setPosition(0, 0, contentWidth, contentHeight);
            contentNode.setPivotX(0);
            contentNode.setPivotY(0);
            contentNode.setScaleX(downsample);
            contentNode.setScaleY(downsample);
            // Places the node origin at the aligned source origin relative to the bounds origin.
            contentNode.setTranslationX(nodeOffsetX);
            contentNode.setTranslationY(nodeOffsetY);
            RecordingCanvas nodeCanvas = contentNode.beginRecording();
            // The mask is applied to the whole layer, background color included.
            nodeCanvas.saveLayer(0, 0, contentWidth, contentHeight, null);
            // Opaque version of the overlay color behind the source, so areas the source leaves
            // transparent still fade in that color.
            nodeCanvas.drawColor(overlayColor & 0xFFFFFF | 0xFF000000);

            if (canDownsample) {
                // The source draws itself at reduced scale, starting from the aligned origin so
                // its pixel grid matches.
                downsampledSource.drawDownsampled(nodeCanvas, boundsRelativeRoot, downsample, sourceLeft, sourceTop);
            } else {
                nodeCanvas.save();
                // At full resolution the node origin equals the root-relative left and top, so
                // source coordinates are shifted back to 0,0.
                nodeCanvas.translate(-boundsRelativeRoot.left, -boundsRelativeRoot.top);
                source.draw(nodeCanvas, boundsRelativeRoot.left, boundsRelativeRoot.top, boundsRelativeRoot.right, boundsRelativeRoot.bottom);
                nodeCanvas.restore();
            }

            // The mask covers the whole layer, so the backdrop and the source fade together when
            // the layer is restored.
            nodeCanvas.drawRect(0, 0, contentWidth, contentHeight, maskPaint);
            nodeCanvas.restore();
            contentNode.endRecording();
            // The flag is cleared on every build, but the content is re-recorded on each call
            // regardless.
            shaderDirty = false;
        }

        @Override
        void discard() {
            contentNode.discardDisplayList();
            overlayNode.discardDisplayList();
            // Resetting the width forces the next build to recreate the gradients.
            shaderWidth = -1;
        }

        @Override
        boolean hasDisplayList() {
            return contentNode.hasDisplayList() && overlayNode.hasDisplayList();
        }
    }

    /**
     * One node: its runtime shader effect does the backdrop, mask and overlay in a single pass
     * over the recorded content.
     */
    @RequiresApi(33)
    private final class ImplSdk33 extends Impl {
        /**
         * Content goes over an opaque backdrop; the result is scaled by the mask alpha sampled at
         * the offset coordinate, then the overlay is composited over it at the same coordinate.
         */
        private static final String AGSL_SOURCE = "uniform shader content;\n" +
            "uniform shader alphaMask;\n" +
            "uniform shader overlay;\n" +
            "uniform float4 background_color_premultiplied;\n" +
            "uniform float2 shader_offset;\n" +
            "half4 main(float2 coord) {\n" +
            "    half4 source = content.eval(coord);\n" +
            "    half4 background = half4(background_color_premultiplied);\n" +
            "    half4 base = source + background * (1.0 - source.a);\n" +
            "    float2 shaderCoord = coord + shader_offset;\n" +
            "    base *= alphaMask.eval(shaderCoord).a;\n" +
            "    half4 top = overlay.eval(shaderCoord);\n" +
            "    return top + base * (1.0 - top.a);\n" +
            "}";

        private final RenderNode contentNode = new RenderNode("glass-fade-content");
        private final RuntimeShader runtimeShader = new RuntimeShader(AGSL_SOURCE);
        private int shaderWidth = -1;
        private int shaderHeight = -1;
        private int shaderDownsample;
        /**
         * One cached effect per grid phase pair, downsample² slots, each stored with the
         * shader_offset it was created with, so a build with a matching offset reuses it.
         */
        private RenderEffect[] effectPool;
        private float[] effectPoolOffsetX;
        private float[] effectPoolOffsetY;

        @Override
        void setAlpha(float alpha) {
            contentNode.setAlpha(alpha);
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawRenderNode(contentNode);
        }

        @Override
        void buildDisplayList(Rect bounds, RectF boundsRelativeRoot) {
            boolean canDownsample = canDrawDownsampled();
            int downsample = canDownsample ? downsampledSource.getDownsample() : 1;
            int padding = canDownsample ? DOWNSAMPLED_NODE_PADDING : 0;
            float sourceLeft = canDownsample ? alignDownsampleOrigin(
                boundsRelativeRoot.left,
                downsampledSource.getDownsampleOffsetX(),
                downsample
            ) - padding * downsample : boundsRelativeRoot.left;
            float sourceTop = canDownsample ? alignDownsampleOrigin(
                boundsRelativeRoot.top,
                downsampledSource.getDownsampleOffsetY(),
                downsample
            ) - padding * downsample : boundsRelativeRoot.top;
            float nodeOffsetX = sourceLeft - boundsRelativeRoot.left;
            float nodeOffsetY = sourceTop - boundsRelativeRoot.top;
            int contentWidth = (int) Math.ceil((boundsRelativeRoot.right - sourceLeft) / downsample) + padding;
            int contentHeight = (int) Math.ceil((boundsRelativeRoot.bottom - sourceTop) / downsample) + padding;

            if (shaderDirty || shaderWidth != bounds.width() || shaderHeight != bounds.height() || shaderDownsample != downsample) {
                float length = direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.BOTTOM ? bounds.height() : bounds.width();
                runtimeShader.setInputShader("alphaMask", createGradient(maskRange, length, maskRange.marginEnd, Color.WHITE, downsample));
                runtimeShader.setInputShader("overlay", createGradient(overlayRange, length, overlayRange.marginEnd, overlayColor, downsample));
                // Alpha is fixed at 1, so the color's RGB already equals its premultiplied form.
                runtimeShader.setFloatUniform(
                    "background_color_premultiplied",
                    Color.red(overlayColor) / 255f,
                    Color.green(overlayColor) / 255f,
                    Color.blue(overlayColor) / 255f,
                    1f
                );
                shaderWidth = bounds.width();
                shaderHeight = bounds.height();
                shaderDownsample = downsample;
                // New inputs make every cached effect stale, so the pool is cleared or resized on
                // each rebuild.
                int poolSize = downsample * downsample;

                if (effectPool == null || effectPool.length != poolSize) {
                    effectPool = new RenderEffect[poolSize];
                    effectPoolOffsetX = new float[poolSize];
                    effectPoolOffsetY = new float[poolSize];
                } else {
                    Arrays.fill(effectPool, null);
                }
            }

            // floorMod keeps the phase in 0 to downsample-1 even for negative offsets; for example
            // -3 with downsample 5 gives 2. Without downsampling both are 0 and the single slot is
            // used.
            int offsetPhaseX = canDownsample ? Math.floorMod(downsampledSource.getDownsampleOffsetX(), downsample) : 0;
            int offsetPhaseY = canDownsample ? Math.floorMod(downsampledSource.getDownsampleOffsetY(), downsample) : 0;
            // Row-major slot index; the largest value is downsample²-1, which fits the pool.
            int poolIndex = offsetPhaseY * downsample + offsetPhaseX;
            // Shifts node coordinates into the bounds-origin coordinates the gradients were built
            // in, the same shift the API 31 path applies with its mask matrix.
            float nodeOffsetXPx = nodeOffsetX / downsample;
            float nodeOffsetYPx = nodeOffsetY / downsample;
            RenderEffect effect = effectPool[poolIndex];

            // A slot is rebuilt when it is empty or when the offset for this phase has moved.
            if (effect == null || effectPoolOffsetX[poolIndex] != nodeOffsetXPx || effectPoolOffsetY[poolIndex] != nodeOffsetYPx) {
                runtimeShader.setFloatUniform("shader_offset", nodeOffsetXPx, nodeOffsetYPx);
                effect = RenderEffect.createRuntimeShaderEffect(runtimeShader, "content");
                effectPool[poolIndex] = effect;
                effectPoolOffsetX[poolIndex] = nodeOffsetXPx;
                effectPoolOffsetY[poolIndex] = nodeOffsetYPx;
            }

            contentNode.setPosition(0, 0, contentWidth, contentHeight);
            contentNode.setPivotX(0);
            contentNode.setPivotY(0);
            contentNode.setScaleX(downsample);
            contentNode.setScaleY(downsample);
            contentNode.setTranslationX(nodeOffsetX);
            contentNode.setTranslationY(nodeOffsetY);
            RecordingCanvas nodeCanvas = contentNode.beginRecording();

            if (canDownsample) {
                downsampledSource.drawDownsampled(nodeCanvas, boundsRelativeRoot, downsample, sourceLeft, sourceTop);
            } else {
                nodeCanvas.save();
                nodeCanvas.translate(-boundsRelativeRoot.left, -boundsRelativeRoot.top);
                source.draw(nodeCanvas, boundsRelativeRoot.left, boundsRelativeRoot.top, boundsRelativeRoot.right, boundsRelativeRoot.bottom);
                nodeCanvas.restore();
            }

            contentNode.endRecording();
            // The effect is attached after recording; it applies to whatever the node draws.
            contentNode.setRenderEffect(effect);
            shaderDirty = false;
        }

        @Override
        void discard() {
            contentNode.discardDisplayList();
            shaderWidth = -1;
        }

        @Override
        boolean hasDisplayList() {
            return contentNode.hasDisplayList();
        }
    }

    /**
     * Draws only the overlay-only gradient at full resolution, recorded into a single node.
     */
    @RequiresApi(29)
    private final class ImplOverlayOnly extends Impl {
        private final RenderNode overlayNode = new RenderNode("glass-fade-overlay-only");
        private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        void setAlpha(float alpha) {
            overlayNode.setAlpha(alpha);
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawRenderNode(overlayNode);
        }

        @Override
        void buildDisplayList(Rect bounds, RectF boundsRelativeRoot) {
            // A valid recording is kept until something marks the overlay-only path dirty.
            if (!overlayOnlyDirty && overlayNode.hasDisplayList()) {
                return;
            }

            int width = bounds.width();
            int height = bounds.height();
            float length = direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.BOTTOM ? height : width;
            // Downsample 1, because this node is never scaled.
            gradientPaint.setShader(createGradient(
                overlayOnlyRange,
                length,
                overlayOnlyRange.marginEnd,
                overlayOnlyColor,
                1
            ));
            overlayNode.setPosition(0, 0, width, height);
            RecordingCanvas nodeCanvas = overlayNode.beginRecording();
            nodeCanvas.drawRect(0, 0, width, height, gradientPaint);
            overlayNode.endRecording();
            gradientPaint.setShader(null);
            overlayOnlyDirty = false;
        }

        @Override
        void discard() {
            overlayNode.discardDisplayList();
        }

        @Override
        boolean hasDisplayList() {
            return overlayNode.hasDisplayList();
        }
    }

    /**
     * Draws straight onto the canvas on every frame. With drawContent it fills a layer with
     * backdrop, source, mask and overlay; without it, it only paints the overlay-only gradient.
     */
    private final class ImplLegacy extends Impl {
        private final boolean drawContent;
        private final Paint layerPaint = new Paint();
        private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int shaderWidth = -1;
        private int shaderHeight = -1;

        {
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        ImplLegacy(boolean drawContent) {
            this.drawContent = drawContent;
        }

        @Override
        void setAlpha(float alpha) {
            layerPaint.setAlpha(Math.round(255 * alpha));
        }

        @Override
        void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int width = bounds.width();
            int height = bounds.height();
            int layerWidth = (int) Math.ceil(width / (float) LEGACY_DOWNSAMPLE);
            int layerHeight = (int) Math.ceil(height / (float) LEGACY_DOWNSAMPLE);
            // Local copy of whichever outer flag matches this mode; it shadows the outer field of
            // the same name.
            boolean shaderDirty = drawContent ? GlassFadeBlurredDrawable.this.shaderDirty : GlassFadeBlurredDrawable.this.overlayOnlyDirty;

            // With no build step, shaders are rebuilt here, and the outer flag is cleared here
            // too.
            if (shaderDirty || shaderWidth != width || shaderHeight != height) {
                float length = direction == GlassFadeDirection.TOP || direction == GlassFadeDirection.BOTTOM ? height : width;
                if (drawContent) {
                    maskPaint.setShader(createGradient(maskRange, length, maskRange.marginEnd, Color.WHITE, LEGACY_DOWNSAMPLE));
                    overlayPaint.setShader(createGradient(overlayRange, length, overlayRange.marginEnd, overlayColor, LEGACY_DOWNSAMPLE));
                } else {
                    // Full-scale gradient, because this branch draws without scaling the canvas.
                    overlayPaint.setShader(createGradient(overlayOnlyRange, length, overlayOnlyRange.marginEnd, overlayOnlyColor, 1));
                }
                shaderWidth = width;
                shaderHeight = height;
                if (drawContent) {
                    GlassFadeBlurredDrawable.this.shaderDirty = false;
                } else {
                    GlassFadeBlurredDrawable.this.overlayOnlyDirty = false;
                }
            }

            if (!drawContent) {
                // No layer is used here, so the drawable alpha is applied through the overlay
                // paint.
                overlayPaint.setAlpha(layerPaint.getAlpha());
                canvas.drawRect(0, 0, width, height, overlayPaint);
                return;
            }

            canvas.save();
            // Under this scale the layer rect in downsampled units covers the bounds, and
            // layerPaint applies the drawable alpha when the layer is restored.
            canvas.scale(LEGACY_DOWNSAMPLE, LEGACY_DOWNSAMPLE);
            // The mask is applied to the whole downsampled layer.
            int layer = canvas.saveLayer(0, 0, layerWidth, layerHeight, layerPaint);

            if (drawContent) {
                canvas.drawColor(overlayColor & 0xFFFFFF | 0xFF000000);
                canvas.save();
                // The scale is undone so the source draws at full size, and the translation maps
                // the source point behind the bounds origin to 0,0.
                canvas.scale(1f / LEGACY_DOWNSAMPLE, 1f / LEGACY_DOWNSAMPLE);
                float sourceLeft = bounds.left + getSourceOffsetX();
                float sourceTop = bounds.top + getSourceOffsetY();
                float sourceRight = bounds.right + getSourceOffsetX();
                float sourceBottom = bounds.bottom + getSourceOffsetY();
                canvas.translate(-sourceLeft, -sourceTop);
                source.draw(canvas, sourceLeft, sourceTop, sourceRight, sourceBottom);
                canvas.restore();
                // The mask fades the backdrop and the source; the overlay drawn next is not
                // masked.
                canvas.drawRect(0, 0, layerWidth, layerHeight, maskPaint);
            }
            canvas.drawRect(0, 0, layerWidth, layerHeight, overlayPaint);
            canvas.restoreToCount(layer);
            canvas.restore();
        }

        /**
         * Nothing is recorded; all work happens in draw.
         */
        @Override
        void buildDisplayList(Rect bounds, RectF boundsRelativeRoot) {}

        @Override
        void discard() {
            // Resetting the width makes the next draw rebuild its shaders.
            shaderWidth = -1;
        }

        @Override
        boolean hasDisplayList() {
            return false;
        }

        /**
         * Tells the caller no display list is needed for this path.
         */
        @Override
        boolean shouldHaveDisplayList() {
            return false;
        }

        /**
         * Draws only with Canvas calls, so it can also draw on a software canvas.
         */
        @Override
        boolean supportsSoftwareCanvas() {
            return true;
        }
    }
}
