/*
 * Captures rectangles of a root view into chains of hardware render nodes, which other drawables
 * read back as blurred, saturated glass, frosted glass or color-filtered frosted glass. Callers
 * set the root view, the capture callback and the positions, then call invalidate to re-record
 * every live Position. The four Source objects from getSource replay those recordings, either at
 * full scale through draw or into an already downsampled canvas through drawDownsampled.
 * Downsample factors, scroll-derived grid offsets and the color filter are kept on this class and
 * pushed into the Positions whenever they change.
 */
package org.telegram.utils.glass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.utils.RenderNodeEffects;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;
import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.source.GlassSource;

public class GlassCaptureSourceCanvas {

    /**
     * Per-rectangle state: the caller's rect in root coordinates, a padded copy snapped to the
     * normalization grid, that copy shifted by the glass and frosted grid offsets, and the render
     * nodes holding the capture and each effect stage.
     */
    private static class Position {
        public final RectF originalPosition = new RectF();
        public final Rect normalizedPosition = new Rect();
        public final RectF normalizedPositionGlassWithOffset = new RectF();
        public final RectF normalizedPositionFrostedGlassWithOffset = new RectF();
        private final RectF paddedPosition = new RectF();

        public int normalizationDownsample = 1;
        /**
         * The downsamples start at zero, and capture divides by them, so setDownsamples must run
         * before capture; setPositions makes that call.
         */
        public int glassDownsample, frostedGlassDownsample;
        public int glassWidth, glassHeight;
        public int frostedGlassWidth, frostedGlassHeight;
        private int glassOffsetX, glassOffsetY;
        private int frostedGlassOffsetX, frostedGlassOffsetY;
        private float glassRadius;
        private float frostedGlassRadius;
        /**
         * Chain of nodes: renderNode holds the capture blurred at glassRadius, renderNodeGlass
         * replays it with the saturation effect, and renderNodeGlassFrosted blurs renderNodeGlass
         * again. renderNodeFiltered replays renderNode through the color filter, and
         * renderNodeFrostedFiltered blurs that.
         */
        public final RenderNode renderNode;
        public final RenderNode renderNodeGlass;
        public final RenderNode renderNodeFiltered;
        public final RenderNode renderNodeGlassFrosted;
        public final RenderNode renderNodeFrostedFiltered;
        private ColorFilter filteredColorFilter;

        public Position(int index) {
            renderNode = new RenderNode("cap-" + index);
            renderNode.setUseCompositingLayer(true, null);

            renderNodeGlass = new RenderNode("glass-" + index);
            renderNodeGlass.setRenderEffect(RenderNodeEffects.getSaturationX3RenderEffect());

            renderNodeGlassFrosted = new RenderNode("glass-frosted-" + index);

            renderNodeFiltered = new RenderNode("filtered-" + index);
            // The identity color matrix leaves pixels unchanged until setFilteredColorFilter
            // supplies a real filter.
            renderNodeFiltered.setRenderEffect(RenderEffect.createColorFilterEffect(IDENTITY_FILTER));

            renderNodeFrostedFiltered = new RenderNode("frosted-filtered-" + index);
        }

        /**
         * Frosted sources read the frosted rect, which, unlike the glass rect, is clipped to the
         * root.
         */
        public RectF getNormalizedPositionWithOffset(SourceIndex sourceIndex) {
            return sourceIndex.isFrosted() ? normalizedPositionFrostedGlassWithOffset : normalizedPositionGlassWithOffset;
        }

        public int getDownsample(SourceIndex sourceIndex) {
            return sourceIndex.isFrosted() ? frostedGlassDownsample : glassDownsample;
        }

        /**
         * renderNodeFiltered has no SourceIndex of its own; it only feeds
         * renderNodeFrostedFiltered.
         */
        public RenderNode getRenderNode(SourceIndex sourceIndex) {
            return switch (sourceIndex) {
                case BLURRED -> renderNode;
                case GLASS -> renderNodeGlass;
                case FROSTED_GLASS -> renderNodeGlassFrosted;
                case FROSTED_FILTERED -> renderNodeFrostedFiltered;
                default -> throw new IllegalArgumentException("Unknown source index: " + sourceIndex);
            };
        }

        /**
         * Effects are rebuilt only when a factor changes, and the fields start at zero, so the
         * first call with a positive factor installs both blurs. The 7 dp and 36 dp radii are
         * shrunk by blurRadiusForDownsample because the nodes are recorded at 1/downsample scale.
         */
        public void setDownsamples(int glassDownsample, int frostedGlassDownsample, int normalizationDownsample) {
            if (this.glassDownsample != glassDownsample) {
                this.glassDownsample = glassDownsample;
                glassRadius = blurRadiusForDownsample(AndroidUtilities.dpf2(7), glassDownsample);
                renderNode.setRenderEffect(RenderEffect.createBlurEffect(glassRadius, glassRadius, Shader.TileMode.CLAMP));
            }
            if (this.frostedGlassDownsample != frostedGlassDownsample) {
                this.frostedGlassDownsample = frostedGlassDownsample;
                frostedGlassRadius = blurRadiusForDownsample(AndroidUtilities.dpf2(36), frostedGlassDownsample);
                renderNodeGlassFrosted.setRenderEffect(RenderEffect.createBlurEffect(frostedGlassRadius, frostedGlassRadius, Shader.TileMode.CLAMP));
                renderNodeFrostedFiltered.setRenderEffect(RenderEffect.createBlurEffect(frostedGlassRadius, frostedGlassRadius, Shader.TileMode.CLAMP));
            }
            this.normalizationDownsample = normalizationDownsample;
        }

        /**
         * Filters are compared by reference. Null selects IDENTITY_FILTER, so the node keeps a
         * color filter effect.
         */
        public void setFilteredColorFilter(ColorFilter filteredColorFilter) {
            if (this.filteredColorFilter != filteredColorFilter) {
                this.filteredColorFilter = filteredColorFilter;
                renderNodeFiltered.setRenderEffect(RenderEffect.createColorFilterEffect(filteredColorFilter != null ? filteredColorFilter : IDENTITY_FILTER));
            }
        }

        public void setOffsets(int glassOffsetX, int glassOffsetY, int frostedGlassOffsetX, int frostedGlassOffsetY) {
            this.glassOffsetX = glassOffsetX;
            this.glassOffsetY = glassOffsetY;
            this.frostedGlassOffsetX = frostedGlassOffsetX;
            this.frostedGlassOffsetY = frostedGlassOffsetY;
        }

        public void set(RectF position) {
            originalPosition.set(position);
        }

        public void capture(IBlur3Capture capture, boolean needsFilteredColorFilter, int rootWidth, int rootHeight) {
            int blurShadowSize = blurPadding(glassRadius, glassDownsample) + blurPadding(frostedGlassRadius, frostedGlassDownsample);
            // The half cell covers the grid offset, which moves the rect by at most half a
            // downsample and could otherwise pull an edge back inside the blurred area. The extra
            // pixel absorbs rounding.
            int padding = blurShadowSize + (normalizationDownsample / 2) + 1;
            paddedPosition.set(originalPosition);
            paddedPosition.inset(-padding, -padding);
            normalizePosition(paddedPosition, normalizedPosition, normalizationDownsample);
            normalizedPositionGlassWithOffset.set(normalizedPosition);
            normalizedPositionGlassWithOffset.offset(glassOffsetX, glassOffsetY);
            normalizedPositionFrostedGlassWithOffset.set(normalizedPosition);
            normalizedPositionFrostedGlassWithOffset.offset(frostedGlassOffsetX, frostedGlassOffsetY);
            // Only the frosted rect is clipped. Its edges move inward by whole frosted cells, so
            // it stays on the same grid.
            clipToRoot(normalizedPositionFrostedGlassWithOffset, frostedGlassDownsample, rootWidth, rootHeight);

            RecordingCanvas canvas;
            // These divisions are exact: the normalized sides are multiples of
            // normalizationDownsample, which is a multiple of glassDownsample in both setups
            // setAllowDownsample produces (1 alone, or 5 with 10).
            glassWidth = normalizedPosition.width() / glassDownsample;
            glassHeight = normalizedPosition.height() / glassDownsample;
            // Clipping can shrink the frosted rect to zero or below, so Math.max keeps the node at
            // least 1 px in each direction.
            frostedGlassWidth = Math.max(1, Math.round(normalizedPositionFrostedGlassWithOffset.width() / frostedGlassDownsample));
            frostedGlassHeight = Math.max(1, Math.round(normalizedPositionFrostedGlassWithOffset.height() / frostedGlassDownsample));
            renderNode.setPosition(0, 0, glassWidth, glassHeight);
            canvas = renderNode.beginRecording();
            canvas.save();
            // Scale, then translate: a root point x lands at (x - left) / d. Example: with left
            // 100 and d 5, root x 150 becomes node pixel 10, so the rect fills glassWidth by
            // glassHeight pixels.
            canvas.scale(1f / glassDownsample, 1f / glassDownsample, 0f, 0f);
            canvas.translate(-normalizedPositionGlassWithOffset.left, -normalizedPositionGlassWithOffset.top);
            capture.capture(canvas, normalizedPositionGlassWithOffset);
            canvas.restore();
            renderNode.endRecording();

            renderNodeGlass.setPosition(0, 0, glassWidth, glassHeight);
            canvas = renderNodeGlass.beginRecording();
            canvas.drawRenderNode(renderNode);
            renderNodeGlass.endRecording();
            renderNodeGlassFrosted.setPosition(0, 0, frostedGlassWidth, frostedGlassHeight);
            canvas = renderNodeGlassFrosted.beginRecording();
            // This shifts the glass image, in frosted pixels, by how far the clipped frosted
            // corner lies from the glass corner, then scales glass pixels into frosted pixels.
            // Example: glass left -45, frosted left -35 and frosted downsample 10 give a shift of
            // -1 and a factor of 5/10 = 0.5.
            canvas.translate((normalizedPositionGlassWithOffset.left - normalizedPositionFrostedGlassWithOffset.left) / frostedGlassDownsample, (normalizedPositionGlassWithOffset.top - normalizedPositionFrostedGlassWithOffset.top) / frostedGlassDownsample);
            if (glassDownsample != frostedGlassDownsample) {
                float factor = (float) glassDownsample / frostedGlassDownsample;
                canvas.scale(factor, factor);
            }
            canvas.drawRenderNode(renderNodeGlass);
            renderNodeGlassFrosted.endRecording();

            // The filtered nodes are recorded only once some caller has asked for
            // FROSTED_FILTERED. Until then they stay unrecorded.
            if (needsFilteredColorFilter) {
                renderNodeFiltered.setPosition(0, 0, glassWidth, glassHeight);
                canvas = renderNodeFiltered.beginRecording();
                canvas.drawRenderNode(renderNode);
                renderNodeFiltered.endRecording();
                renderNodeFrostedFiltered.setPosition(0, 0, frostedGlassWidth, frostedGlassHeight);
                canvas = renderNodeFrostedFiltered.beginRecording();
                canvas.translate((normalizedPositionGlassWithOffset.left - normalizedPositionFrostedGlassWithOffset.left) / frostedGlassDownsample, (normalizedPositionGlassWithOffset.top - normalizedPositionFrostedGlassWithOffset.top) / frostedGlassDownsample);
                if (glassDownsample != frostedGlassDownsample) {
                    float factor = (float) glassDownsample / frostedGlassDownsample;
                    canvas.scale(factor, factor);
                }
                canvas.drawRenderNode(renderNodeFiltered);
                renderNodeFrostedFiltered.endRecording();
            }
        }

        /**
         * Moves each edge that lies outside the root inward by the smallest whole multiple of
         * downsample that brings it inside. Example with downsample 10: left -7 becomes 3, and
         * right 1095 with a root width of 1080 becomes 1075. A root size of zero skips the right
         * or bottom edge.
         */
        private static void clipToRoot(RectF rect, int downsample, int rootWidth, int rootHeight) {
            if (rect.left < 0) {
                rect.left += (float) Math.ceil(-rect.left / downsample) * downsample;
            }
            if (rect.top < 0) {
                rect.top += (float) Math.ceil(-rect.top / downsample) * downsample;
            }
            if (rootWidth > 0 && rect.right > rootWidth) {
                rect.right -= (float) Math.ceil((rect.right - rootWidth) / downsample) * downsample;
            }
            if (rootHeight > 0 && rect.bottom > rootHeight) {
                rect.bottom -= (float) Math.ceil((rect.bottom - rootHeight) / downsample) * downsample;
            }
        }

    }

    /**
     * Picks which node of a Position a Source draws. The two frosted entries also use the frosted
     * downsample, offset and rect.
     */
    public enum SourceIndex {
        BLURRED,
        GLASS,
        FROSTED_GLASS,
        FROSTED_FILTERED;

        private boolean isFrosted() {
            return this == FROSTED_GLASS || this == FROSTED_FILTERED;
        }
    }

    public interface Source extends GlassSource, GlassFadeBlurredDrawable.GlassFadeDownsampledSource {}

    /**
     * These apply only after setAllowDownsample(true); otherwise both factors are 1.
     */
    private static final int GLASS_DOWNSAMPLE = 5;
    private static final int FROSTED_GLASS_DOWNSAMPLE = 10;

    private View rootView;
    private IBlur3Capture capture;

    /**
     * A pool that only grows: positionsCount tells how many entries are live, and every loop stops
     * there.
     */
    private final ArrayList<Position> positions = new ArrayList<>();
    private int positionsCount;
    private final RenderNode debugRenderNode = new RenderNode("debug");

    private final Source blurredSource = new SourceImpl(SourceIndex.BLURRED);
    private final Source glassSource = new SourceImpl(SourceIndex.GLASS);
    private final Source frostedGlassSource = new SourceImpl(SourceIndex.FROSTED_GLASS);
    private final Source frostedFilteredSource = new SourceImpl(SourceIndex.FROSTED_FILTERED);
    private boolean allowDownsample;
    private int scrollOffsetX, scrollOffsetY;
    private int glassDownsample = 1, frostedGlassDownsample = 1;
    private int normalizationDownsample = 1;
    /**
     * Negated centered remainders of the scroll offset for each downsample; see updateOffsets.
     */
    private int glassDownsampleOffsetX, glassDownsampleOffsetY;
    private int frostedGlassDownsampleOffsetX, frostedGlassDownsampleOffsetY;
    private ColorFilter frostedFilteredColorFilter;
    /**
     * Set by getSource(FROSTED_FILTERED) and never cleared in this class. While it is false,
     * capture skips the filtered nodes.
     */
    private boolean frostedFilteredRequested;

    private static final ColorFilter IDENTITY_FILTER = new ColorMatrixColorFilter(new ColorMatrix());

    public GlassCaptureSourceCanvas() {
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setCapture(IBlur3Capture capture) {
        this.capture = capture;
    }

    /**
     * Reuses pooled Positions and creates missing ones, named by their index. Each live Position
     * receives the current downsamples, filter and offsets, so Positions added after
     * setAllowDownsample or setOffset still match. This must precede invalidate, because capture
     * needs those downsamples.
     */
    public void setPositions(GlassPositionsArray positions) {
        positionsCount = positions.size();
        while (positionsCount > this.positions.size()) {
            this.positions.add(new Position(this.positions.size()));
        }
        for (int i = 0; i < positionsCount; i++) {
            final Position position = this.positions.get(i);
            position.set(positions.get(i));
            position.setDownsamples(glassDownsample, frostedGlassDownsample, normalizationDownsample);
            position.setFilteredColorFilter(frostedFilteredColorFilter);
            position.setOffsets(glassDownsampleOffsetX, glassDownsampleOffsetY, frostedGlassDownsampleOffsetX, frostedGlassDownsampleOffsetY);
        }
    }

    /**
     * The normalization grid uses the larger factor: with downsampling on it is 10, a multiple of
     * both 5 and 10. Offsets are recomputed because they depend on the factors.
     */
    public void setAllowDownsample(boolean value) {
        if (allowDownsample == value) {
            return;
        }
        allowDownsample = value;
        glassDownsample = allowDownsample ? GLASS_DOWNSAMPLE : 1;
        frostedGlassDownsample = allowDownsample ? FROSTED_GLASS_DOWNSAMPLE : 1;
        normalizationDownsample = Math.max(glassDownsample, frostedGlassDownsample);
        for (int i = 0; i < positionsCount; i++) {
            final Position position = positions.get(i);
            position.setDownsamples(glassDownsample, frostedGlassDownsample, normalizationDownsample);
        }
        updateOffsets();
    }

    public Source getSource(SourceIndex sourceIndex) {
        return switch (sourceIndex) {
            case BLURRED -> blurredSource;
            case GLASS -> glassSource;
            case FROSTED_GLASS -> frostedGlassSource;
            case FROSTED_FILTERED -> {
                // Asking for this source turns on the filtered recording from the next invalidate.
                frostedFilteredRequested = true;
                yield frostedFilteredSource;
            }
            default -> throw new IllegalArgumentException("Unknown source index: " + sourceIndex);
        };
    }

    public void setFilteredColorFilter(ColorFilter colorFilter) {
        if (frostedFilteredColorFilter == colorFilter) {
            return;
        }
        this.frostedFilteredColorFilter = colorFilter;
        for (int i = 0; i < positionsCount; i++) {
            final Position position = positions.get(i);
            position.setFilteredColorFilter(colorFilter);
        }
    }

    public void setOffset(int x, int y) {
        scrollOffsetX = x;
        scrollOffsetY = y;
        updateOffsets();
    }

    /**
     * Example: a scroll of 13 with glass downsample 5 gives remainder 3, which is above 2, so it
     * becomes -2 and the offset is +2. With frosted downsample 10, 3 stays and the offset is -3.
     * Normalized corners are multiples of every factor, so corner plus offset plus scroll is a
     * multiple of the factor (10k + 2 + 13 and 10k - 3 + 13).
     */
    private void updateOffsets() {
        glassDownsampleOffsetX = -centeredRemainder(scrollOffsetX, glassDownsample);
        glassDownsampleOffsetY = -centeredRemainder(scrollOffsetY, glassDownsample);
        frostedGlassDownsampleOffsetX = -centeredRemainder(scrollOffsetX, frostedGlassDownsample);
        frostedGlassDownsampleOffsetY = -centeredRemainder(scrollOffsetY, frostedGlassDownsample);
        for (int i = 0; i < positionsCount; i++) {
            final Position position = positions.get(i);
            position.setOffsets(
                    glassDownsampleOffsetX,
                    glassDownsampleOffsetY,
                    frostedGlassDownsampleOffsetX,
                    frostedGlassDownsampleOffsetY
            );
        }
    }

    /**
     * Needs rootView and capture set beforehand. After recording every live Position, it rebuilds
     * the debug node, which draws each blurred capture back at full scale inside its caller rect.
     * It then outlines the caller rect in green and the padded glass rect in red.
     */
    public void invalidate() {
        for (int i = 0; i < positionsCount; i++) {
            final Position position = positions.get(i);
            position.capture(capture, frostedFilteredRequested, rootView.getWidth(), rootView.getHeight());
        }
        debugRenderNode.setPosition(0, 0, rootView.getWidth(), rootView.getHeight());
        RecordingCanvas canvas = debugRenderNode.beginRecording();
        for (int i = 0; i < positionsCount; ++i) {
            final Position position = positions.get(i);
            canvas.save();
            canvas.clipRect(position.originalPosition);
            canvas.translate(position.normalizedPositionGlassWithOffset.left, position.normalizedPositionGlassWithOffset.top);
            canvas.scale(position.glassDownsample, position.glassDownsample);
            canvas.drawRenderNode(position.renderNode);
            canvas.restore();
            canvas.drawRect(position.originalPosition, Theme.DEBUG_GREEN_STROKE);
            canvas.drawRect(position.normalizedPositionGlassWithOffset, Theme.DEBUG_RED_STROKE);
        }
        debugRenderNode.endRecording();
    }

    /**
     * Full-scale replay: skips Positions whose caller rect misses (l, t, r, b) and clips to the
     * caller rect so the padding never shows. It scales the node up by its downsample from the
     * rect's corner; for example, an 8 px frosted node at downsample 10 covers 80 px.
     */
    private void drawInline(Canvas canvas, SourceIndex sourceIndex, float l, float t, float r, float b) {
        for (int i = 0; i < positionsCount; i++) {
            final Position position = positions.get(i);
            if (!position.originalPosition.intersects(l, t, r, b)) {
                continue;
            }
            final RectF pos = position.getNormalizedPositionWithOffset(sourceIndex);
            final int downsample = position.getDownsample(sourceIndex);
            final RenderNode renderNode = position.getRenderNode(sourceIndex);
            canvas.save();
            canvas.clipRect(position.originalPosition);
            canvas.translate(pos.left, pos.top);
            canvas.scale(downsample, downsample);
            canvas.drawRenderNode(renderNode);
            canvas.restore();
        }
    }

    /**
     * The target canvas has one pixel per targetDownsample root pixels, with its origin at
     * originX, originY in root coordinates. The clip is the caller rect widened by two target
     * pixels per side. The node is scaled by downsample / targetDownsample, so a frosted node at
     * 10 drawn into a target at 5 is doubled.
     */
    private void drawDownsampled(SourceIndex sourceIndex, Canvas canvas, RectF boundsRelativeRoot, int targetDownsample, float originXRelativeRoot, float originYRelativeRoot) {
        for (int i = 0; i < positionsCount; i++) {
            final Position position = positions.get(i);
            if (!RectF.intersects(position.originalPosition, boundsRelativeRoot)) {
                continue;
            }
            final RectF offsetPosition = position.getNormalizedPositionWithOffset(sourceIndex);
            final int downsample = position.getDownsample(sourceIndex);
            canvas.save();
            final float margin = targetDownsample * 2;
            canvas.clipRect(
                    (position.originalPosition.left - margin - originXRelativeRoot) / targetDownsample,
                    (position.originalPosition.top - margin - originYRelativeRoot) / targetDownsample,
                    (position.originalPosition.right + margin - originXRelativeRoot) / targetDownsample,
                    (position.originalPosition.bottom + margin - originYRelativeRoot) / targetDownsample
            );
            canvas.translate(
                    (offsetPosition.left - originXRelativeRoot) / targetDownsample,
                    (offsetPosition.top - originYRelativeRoot) / targetDownsample
            );
            if (downsample != targetDownsample) {
                float factor = (float) downsample / (float) targetDownsample;
                canvas.scale(factor, factor);
            }
            canvas.drawRenderNode(position.getRenderNode(sourceIndex));
            canvas.restore();
        }
    }

    public View createDebugView(Context context) {
        return new GlassCaptureDebugView(context, debugRenderNode);
    }

    /**
     * The blur's reach in root pixels: the radius is scaled, tripled into a kernel radius in node
     * pixels, rounded up and multiplied back by the downsample. Example: radius 3.5 at downsample
     * 5 gives 2.52, then a kernel of 8 and a padding of 40. A non-positive radius gives 0.
     */
    private static int blurPadding(float radius, int downsample) {
        if (radius <= 0) {
            return 0;
        }
        float stackBlurRadius = radius * 0.57735f + 0.5f;
        int kernelRadius = (int) Math.ceil(stackBlurRadius * 3f);
        return kernelRadius * downsample;
    }

    /**
     * Snaps outward: left and top are floored and right and bottom ceiled to multiples of n, so
     * the result contains the input. Example with n 10: left -3.2 becomes -10 and right 47 becomes
     * 50.
     */
    private static void normalizePosition(RectF position, Rect result, int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        int left = (int) Math.floor(position.left / n) * n;
        int top = (int) Math.floor(position.top / n) * n;
        int right = (int) Math.ceil(position.right / n) * n;
        int bottom = (int) Math.ceil(position.bottom / n) * n;
        result.left = left;
        result.top = top;
        result.right = right;
        result.bottom = bottom;
    }

    /**
     * Java's % keeps the sign of value. The result is moved into the range from -divisor/2 to
     * divisor/2 and stays congruent to value. Example: -13 with 5 gives -3, which becomes 2.
     */
    private static int centeredRemainder(int value, int divisor) {
        int positiveRemainder = value % divisor;
        if (positiveRemainder > divisor / 2) {
            positiveRemainder -= divisor;
        } else if (positiveRemainder < -divisor / 2) {
            positiveRemainder += divisor;
        }
        return positiveRemainder;
    }

    /**
     * Undoes the scaling in blurPadding after dividing by downsample, so a node drawn at
     * 1/downsample scale blurs about as far in root pixels. Example: radius 21 at downsample 5
     * gives 12.62 / 5 = 2.52, minus 0.5 is 2.02, and over 0.57735 that is 3.5. The result is never
     * negative.
     */
    private static float blurRadiusForDownsample(float radius, int downsample) {
        if (radius <= 0) {
            return 0;
        }
        final float stackBlurRadius = radius * 0.57735f + 0.5f;
        return Math.max(0, (stackBlurRadius / downsample - 0.5f) / 0.57735f);
    }

    /**
     * Displays debugRenderNode, and skips the replay on canvases that are not hardware
     * accelerated.
     */
    private static final class GlassCaptureDebugView extends View {

        private final RenderNode renderNode;

        public GlassCaptureDebugView(Context context, RenderNode renderNode) {
            super(context);
            this.renderNode = renderNode;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (canvas.isHardwareAccelerated()) {
                canvas.drawRenderNode(renderNode);
            }
        }

    }

    /**
     * An adapter bound to one SourceIndex. Its getters read the outer fields at call time, so they
     * reflect the latest setAllowDownsample and setOffset calls.
     */
    private final class SourceImpl implements Source {

        private final SourceIndex index;

        private SourceImpl(SourceIndex index) {
            this.index = index;
        }

        @Override
        public void draw(Canvas canvas, float l, float t, float r, float b) {
            drawInline(canvas, index, l, t, r, b);
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            return true;
        }

        @Override
        public int getDownsample() {
            return index.isFrosted() ? frostedGlassDownsample : glassDownsample;
        }

        @Override
        public int getDownsampleOffsetX() {
            return index.isFrosted() ? frostedGlassDownsampleOffsetX : glassDownsampleOffsetX;
        }

        @Override
        public int getDownsampleOffsetY() {
            return index.isFrosted() ? frostedGlassDownsampleOffsetY : glassDownsampleOffsetY;
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF boundsRelativeRoot, int targetDownsample, float originXRelativeRoot, float originYRelativeRoot) {
            GlassCaptureSourceCanvas.this.drawDownsampled(index, canvas, boundsRelativeRoot, targetDownsample, originXRelativeRoot, originYRelativeRoot);
        }

    }

}
