/*
 * Draws the blurred capture from a capture-canvas source over an optional flat under colour. It
 * also hands the same capture on in downsampled form to fade drawables. Without a capture source,
 * or on a software canvas, it draws its fallback colour instead. Its generation id follows the
 * under colour alone.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.utils.glass.GlassCaptureSourceCanvas;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;

/**
 * The blurred capture under the glass, drawn from the render nodes of a
 * {@link GlassCaptureSourceCanvas} over an under colour. Render nodes draw only on a hardware
 * canvas; a software canvas gets the fallback colour source instead.
 */
public class GlassSourceRenderNode implements GlassSource, BlurredBackgroundDrawableViewFactory.DrawableOwner, GlassFadeBlurredDrawable.GlassFadeDownsampledSource {

    private final GlassSourceColor fallbackSource;
    private GlassSourceColor underSource;
    private GlassCaptureSourceCanvas.Source captureSource;

    public GlassSourceRenderNode(GlassSourceColor fallbackSource) {
        this.fallbackSource = fallbackSource;
    }

    public void setUnderSource(GlassSourceColor underSource) {
        this.underSource = underSource;
    }

    public void setGlassCaptureSourceCanvas(GlassCaptureSourceCanvas canvas, GlassCaptureSourceCanvas.SourceIndex index) {
        // The source is looked up once here. getDownsample and its two offset getters read
        // captureSource directly, so they need this call first. isDownsampledSourceSupported stays
        // false until then.
        this.captureSource = canvas.getSource(index);
    }

    public GlassSource getFallbackSource() {
        return fallbackSource;
    }

    @Override
    public long getGenerationId() {
        // Returns 0 when there is no under colour; the capture itself adds nothing to the id.
        return underSource != null ? underSource.getGenerationId() : 0;
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float right, float bottom) {
        // On the fallback path neither the under colour nor the capture is drawn.
        if (captureSource == null || !canvas.isHardwareAccelerated()) {
            fallbackSource.draw(canvas, left, top, right, bottom);
            return;
        }
        // The under colour goes first so the capture is layered over it.
        if (underSource != null) {
            underSource.draw(canvas, left, top, right, bottom);
        }
        captureSource.draw(canvas, left, top, right, bottom);
    }

    @Override
    public boolean isDownsampledSourceSupported() {
        return captureSource != null && captureSource.isDownsampledSourceSupported();
    }

    @Override
    public int getDownsample() {
        return captureSource.getDownsample();
    }

    @Override
    public int getDownsampleOffsetX() {
        return captureSource.getDownsampleOffsetX();
    }

    @Override
    public int getDownsampleOffsetY() {
        return captureSource.getDownsampleOffsetY();
    }

    @Override
    public void drawDownsampled(Canvas canvas, RectF rootBounds, int downsample, float desiredOriginX, float desiredOriginY) {
        // A colour value of exactly 0 is skipped; any other value fills the whole clip.
        if (underSource != null && underSource.getColor() != 0) {
            // The canvas is already in downsampled target pixels, so the under colour just fills
            // its clip.
            canvas.drawColor(underSource.getColor());
        }
        // Unlike draw, there is no fallback here, so this too needs captureSource set.
        captureSource.drawDownsampled(canvas, rootBounds, downsample, desiredOriginX, desiredOriginY);
    }

    @Override
    public BlurredBackgroundDrawable createDrawable() {
        // Each call wraps this source in a new blurred background drawable.
        return new BlurredBackgroundDrawable(this);
    }
}
