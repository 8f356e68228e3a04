/*
 * Blends two glass sources by progress: `from` is drawn opaque underneath and `to` is layered on
 * top at an alpha of progress × 255, so 0 shows only `from` and 1 shows only `to` with no layer.
 * Both the full-resolution and downsampled draw paths follow this order. Each drawable created or
 * attached here is stored, so every call to setProgress that changes the value refreshes and
 * redraws all of them.
 */
package org.telegram.utils.glass.source;

import android.graphics.Canvas;
import android.graphics.RectF;

import me.vkryl.core.reference.ReferenceList;

import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable;

/**
 * Progress crossfade of two glass sources.
 */
public final class GlassSourceCrossfade implements GlassSource, BlurredBackgroundDrawableViewFactory.DrawableOwner, GlassFadeBlurredDrawable.GlassFadeDownsampledSource {
    private final GlassSource from;
    private final GlassSource to;
    private final ReferenceList<BlurredBackgroundDrawable> drawables = new ReferenceList<>();

    private float progress;
    private long progressGeneration;

    public GlassSourceCrossfade (GlassSource from, GlassSource to) {
        this.from = from;
        this.to = to;
    }

    public void setProgress (float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            // Bumping this counter changes getGenerationId, so a progress change counts as changed
            // content even when neither part changed.
            progressGeneration++;
            for (BlurredBackgroundDrawable drawable : drawables) {
                drawable.updateColors();
                drawable.invalidateSelf();
            }
        }
    }

    public float getProgress () {
        return progress;
    }

    /** Changes with the progress and with either part's content. */
    @Override
    public long getGenerationId () {
        // Sums the three counters; for example, progress changed 3 times with both parts at 0
        // gives 3.
        return progressGeneration + from.getGenerationId() + to.getGenerationId();
    }

    @Override
    public void draw (Canvas canvas, float left, float top, float right, float bottom) {
        // At exactly 1 the `from` part is skipped entirely because it would be fully covered.
        if (progress < 1f) {
            from.draw(canvas, left, top, right, bottom);
        }
        if (progress > 0f) {
            if (progress < 1f) {
                // The layer fades `to` as a whole; progress 0.5 gives (int) 127.5 = 127.
                canvas.saveLayerAlpha(left, top, right, bottom, (int) (progress * 255f));
            }
            to.draw(canvas, left, top, right, bottom);
            if (progress < 1f) {
                canvas.restore();
            }
        }
    }

    private static GlassFadeBlurredDrawable.GlassFadeDownsampledSource downsampled (GlassSource source) {
        return source instanceof GlassFadeBlurredDrawable.GlassFadeDownsampledSource
            && ((GlassFadeBlurredDrawable.GlassFadeDownsampledSource) source).isDownsampledSourceSupported()
            ? (GlassFadeBlurredDrawable.GlassFadeDownsampledSource) source : null;
    }

    @Override
    public boolean isDownsampledSourceSupported () {
        // Both parts must support downsampling, since drawDownsampled calls into each of them.
        return downsampled(from) != null && downsampled(to) != null;
    }

    /** The finer of the two parts; both parts are expected to be downsampled here. */
    private GlassFadeBlurredDrawable.GlassFadeDownsampledSource finer () {
        var a = downsampled(from);
        var b = downsampled(to);
        // The smaller downsample factor is the finer one; from 2 and to 4 picks `from`, and a tie
        // also picks `from`.
        return a.getDownsample() <= b.getDownsample() ? a : b;
    }

    @Override
    public int getDownsample () {
        return finer().getDownsample();
    }

    @Override
    public int getDownsampleOffsetX () {
        return finer().getDownsampleOffsetX();
    }

    @Override
    public int getDownsampleOffsetY () {
        return finer().getDownsampleOffsetY();
    }

    @Override
    public void drawDownsampled (Canvas canvas, RectF boundsRelativeRoot, int targetDownsample, float targetOriginX, float targetOriginY) {
        if (progress < 1f) {
            downsampled(from).drawDownsampled(canvas, boundsRelativeRoot, targetDownsample, targetOriginX, targetOriginY);
        }
        if (progress > 0f) {
            if (progress < 1f) {
                // With null bounds the layer covers the whole canvas rather than just the drawn
                // rect.
                canvas.saveLayerAlpha(null, (int) (progress * 255f));
            }
            downsampled(to).drawDownsampled(canvas, boundsRelativeRoot, targetDownsample, targetOriginX, targetOriginY);
            if (progress < 1f) {
                canvas.restore();
            }
        }
    }

    // DrawableOwner

    @Override
    public BlurredBackgroundDrawable createDrawable () {
        BlurredBackgroundDrawable drawable = new BlurredBackgroundDrawable(this);
        // Registering the new drawable lets later setProgress calls update its colors and
        // invalidate it.
        attachDrawable(drawable);
        return drawable;
    }

    @Override
    public void attachDrawable (BlurredBackgroundDrawable drawable) {
        drawables.add(drawable);
    }
}
