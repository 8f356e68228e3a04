/*
 * Builds three blurred-background factories for profile buttons: header, actions and menu. Their
 * glass sources layer a captured, colour-filtered photo backdrop, a flat or radial-gradient
 * button-colour fill, and a source picked from the global glass settings. The setters store button
 * colour, photo progress and simple progress in fields that the inner Source reads at draw time.
 * Each setter then refreshes every drawable and view in two lists shared by all three factories.
 * The menu source crossfades between the header source and a frosted settings source.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import me.vkryl.core.reference.ReferenceList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory.DrawableOwner;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.glass.GlassCaptureSourceCanvas;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.GlassSettings;
import org.telegram.utils.glass.fade.GlassFadeBlurredDrawable.GlassFadeDownsampledSource;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceCrossfade;

public final class ProfileButtonsGlass {

    public final BlurredBackgroundDrawableViewFactory headerFactory;
    public final BlurredBackgroundDrawableViewFactory actionsFactory;
    public final BlurredBackgroundDrawableViewFactory menuFactory;
    public final GlassSourceCrossfade menuSource;

    /**
     * Both lists are handed to every factory in createFactory, so invalidate() reaches whatever
     * any of the three factories links into them.
     */
    private final ReferenceList<View> views = new ReferenceList<>();
    private final ReferenceList<BlurredBackgroundDrawable> drawables = new ReferenceList<>();

    private final GlassSource photoSource;
    private final Source actionsSource;
    private final Source headerSource;

    /**
     * Stays 0 until setButtonColor is called; drawFill reads it on every draw.
     */
    private int buttonColor;
    private boolean hasColorById;

    /**
     * Blend toward the simple source. At 0 only the photo and fill layers draw, and at 1 only the
     * simple source draws. Only a Source built with a simple source reads it, which here means the
     * header and, through it, the menu.
     */
    private float simpleProgress;
    /**
     * Fades the button fill out with alpha 1 - photoProgress. It also drives the photo colour
     * filter or, without a capture source, the black dim.
     */
    private float photoProgress;

    private final Object captureCanvas;

    /**
     * Both factors are baked into PHOTO_MATRIX; setPhotoProgress blends toward it from IDENTITY.
     */
    private static final float PHOTO_SATURATION = 0.65f;
    private static final float PHOTO_BRIGHTNESS = 0.5f;
    private static final float[] IDENTITY;
    private static final float[] PHOTO_MATRIX;

    /**
     * Colour provider whose shadow, background and both stroke colours are all 0, that is fully
     * transparent.
     */
    public static final BlurredBackgroundColorProvider NO_COLORS = new BlurredBackgroundColorProvider() {
        @Override
        public int getShadowColor() {
            return 0;
        }
        @Override
        public int getBackgroundColor() {
            return 0;
        }
        @Override
        public int getStrokeColorTop() {
            return 0;
        }
        @Override
        public int getStrokeColorBottom() {
            return 0;
        }
    };

    static {
        // The 4x5 identity colour matrix (20 floats) is the progress-0 end of the photo filter
        // blend.
        IDENTITY = new ColorMatrix().getArray();
        final ColorMatrix colorMatrix = new ColorMatrix();
        AndroidUtilities.adjustSaturationColorMatrix(colorMatrix, PHOTO_SATURATION);
        AndroidUtilities.multiplyBrightnessColorMatrix(colorMatrix, PHOTO_BRIGHTNESS);
        PHOTO_MATRIX = colorMatrix.getArray();
    }

    /**
     * The filtered photo source exists only on API 31+ and only when the fragment has a capture
     * canvas. Otherwise photoSource is null, and Source falls back to a black dim rectangle.
     */
    public ProfileButtonsGlass(GlassEngine glassEngine, BaseFragmentSimpleGlass fragment) {
        if (Build.VERSION.SDK_INT >= 31) {
            fragment.setCaptureIgnoresBlurSetting(true);
            captureCanvas = fragment.getCaptureSourceCanvas();
            photoSource = captureCanvas != null ? getFilteredSource(captureCanvas) : null;
        } else {
            captureCanvas = null;
            photoSource = null;
        }

        // With no simple source, the actions buttons ignore simpleProgress and always show the
        // photo and fill layers.
        actionsSource = new Source(null);
        headerSource  = new Source(new SettingsSource(fragment.factory));

        actionsFactory = createFactory(glassEngine, actionsSource);
        headerFactory  = createFactory(glassEngine, headerSource);
        headerFactory.setLiquidGlassEffectAllowed(true);

        // The crossfade progress is driven through the public menuSource field; the factories here
        // never set it.
        menuSource = new GlassSourceCrossfade(headerSource, new SettingsSource(fragment.frostedFactory));
        menuFactory = createFactory(glassEngine, menuSource);
        menuFactory.setLiquidGlassEffectAllowed(true);
    }

    private BlurredBackgroundDrawableViewFactory createFactory(GlassEngine glassEngine, GlassSource source) {
        BlurredBackgroundDrawableViewFactory fac = new BlurredBackgroundDrawableViewFactory(source);
        fac.setGlassEngine(glassEngine);
        fac.setLinkedViewsRef(views);
        fac.setLinkedDrawablesRef(drawables);
        return fac;
    }

    @RequiresApi(31)
    private static GlassSource getFilteredSource(Object c) {
        return ((GlassCaptureSourceCanvas) c).getSource(GlassCaptureSourceCanvas.SourceIndex.FROSTED_FILTERED);
    }

    @RequiresApi(31)
    private static void setFilter(Object c, @Nullable ColorMatrixColorFilter f) {
        ((GlassCaptureSourceCanvas) c).setFilteredColorFilter(f);
    }

    /**
     * Skips the refresh when neither value changed. A colour change also makes drawFill rebuild
     * its cached gradient on the next draw.
     */
    public void setButtonColor(int color, boolean hasColorById) {
        if (buttonColor != color || this.hasColorById != hasColorById) {
            buttonColor  = color;
            this.hasColorById = hasColorById;
            invalidate();
        }
    }

    public int getButtonColor() {
        return buttonColor;
    }

    /**
     * Any progress above 0 installs a filter whose entries are the element-wise blend of IDENTITY
     * and PHOTO_MATRIX. At 0.5 each entry sits halfway between the two. Progress 0 removes the
     * filter by passing null.
     */
    public void setPhotoProgress(float progress) {
        if (photoProgress != progress) {
            photoProgress = progress;
            if (Build.VERSION.SDK_INT >= 31 && captureCanvas != null) {
                setFilter(captureCanvas, progress > 0 ?
                        new ColorMatrixColorFilter(lerp(IDENTITY, PHOTO_MATRIX, progress)) : null);
            }
            invalidate();
        }
    }

    public void setSimpleProgress(float progress) {
        if (simpleProgress != progress) {
            simpleProgress = progress;
            invalidate();
        }
    }

    /**
     * Drawables recompute their colours before the views are invalidated, so the redraw uses the
     * new state.
     */
    private void invalidate() {
        for (BlurredBackgroundDrawable drawable : drawables) {
            drawable.updateColors();
        }
        for (View view : views) {
            view.invalidate();
        }
    }

    /**
     * The output length comes from a, so b must have at least as many entries. Each entry is
     * interpolated independently.
     */
    private static float[] lerp(float[] a, float[] b, float t) {
        float[] out = new float[a.length];
        for (int i = 0; i < out.length; ++i) {
            out[i] = AndroidUtilities.lerp(a[i], b[i], t);
        }
        return out;
    }

    /**
     * Draws one button background in order: photo capture or dim, then the colour fill at alpha 1
     * - photoProgress, then the simple source faded in by simpleProgress.
     */
    private final class Source implements GlassSource, DrawableOwner, GlassFadeDownsampledSource {

        private final GlassSource simpleSource;

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dimPaint  = new Paint();
        private RadialGradient gradient;
        private int gradientColor;
        private float gradientRadius;

        private Source(GlassSource simple) {
            simpleSource = simple;
        }

        @Override
        public BlurredBackgroundDrawable createDrawable() {
            return new BlurredBackgroundDrawable(this);
        }

        @Override
        public void draw(Canvas canvas, float left, float top, float right, float bottom) {
            // Forcing s to 0 when there is no simple source keeps the actions buttons on the photo
            // and fill layers.
            final float s = simpleSource != null ? simpleProgress : 0f;
            // At s == 1 the lower layers are skipped because the opaque simple layer covers them.
            if (s < 1f) {
                // The capture source is used only on a hardware-accelerated canvas. Otherwise a
                // black rectangle at alpha photoProgress * 0.5 is drawn, for example 50% black at
                // progress 1.
                final boolean useCapture = photoSource != null && canvas.isHardwareAccelerated();
                if (useCapture) {
                    photoSource.draw(canvas, left, top, right, bottom);
                } else if (photoProgress > 0f) {
                    dimPaint.setColor(Theme.multAlpha(Color.BLACK, photoProgress * 0.5f));
                    canvas.drawRect(left, top, right, bottom, dimPaint);
                }
                final float a = 1f - photoProgress;
                if (a > 0f) drawFill(canvas, left, top, right, bottom, a, 0f);
            }
            if (s > 0f) {
                if (s < 1f) {
                    // Layer alpha is 255 * s, so s = 0.4 gives 102. At s == 1 the simple source
                    // draws straight to the canvas with no layer.
                    canvas.saveLayerAlpha(left, top, right, bottom, (int) (255 * s));
                }
                simpleSource.draw(canvas, left, top, right, bottom);
                if (s < 1f) canvas.restore();
            }
        }

        /**
         * Returns null when the photo source is absent or cannot draw downsampled.
         */
        private GlassFadeDownsampledSource photoDownsampled() {
            return photoSource instanceof GlassFadeDownsampledSource ?
                    (GlassFadeDownsampledSource) photoSource : null;
        }

        private GlassFadeDownsampledSource simpleDownsampled() {
            return simpleSource instanceof GlassFadeDownsampledSource ?
                    (GlassFadeDownsampledSource) simpleSource : null;
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            final GlassFadeDownsampledSource photo = photoDownsampled();
            final GlassFadeDownsampledSource simple = simpleDownsampled();
            // Supported only when the photo source is downsample-capable with a factor above 1,
            // and the simple source is absent or also capable. finer() and drawDownsampled
            // dereference the photo source unchecked, so they require this check to have passed.
            return photo != null && photo.isDownsampledSourceSupported() && photo.getDownsample() > 1
                    && (simpleSource == null || simple != null && simple.isDownsampledSourceSupported());
        }

        private GlassFadeDownsampledSource finer() {
            final GlassFadeDownsampledSource photo = photoDownsampled();
            final GlassFadeDownsampledSource simple = simpleDownsampled();
            // Picks the smaller downsample factor, with ties going to the simple source. For
            // example, photo 4 and simple 2 picks simple.
            return simple != null && photo.getDownsample() >= simple.getDownsample() ? simple : photo;
        }

        @Override
        public int getDownsample() {
            return finer().getDownsample();
        }

        @Override
        public int getDownsampleOffsetX() {
            return finer().getDownsampleOffsetX();
        }

        @Override
        public int getDownsampleOffsetY() {
            return finer().getDownsampleOffsetY();
        }

        /**
         * Here the photo layer is always drawn, with no dim fallback.
         */
        @Override
        public void drawDownsampled(Canvas canvas, RectF roi, int downsample, float offsetX, float offsetY) {
            final float s = simpleSource != null ? simpleProgress : 0f;
            if (s < 1f) {
                photoDownsampled().drawDownsampled(canvas, roi, downsample, offsetX, offsetY);
                final float a = 1f - photoProgress;
                if (a > 0f) {
                    canvas.save();
                    // The fill is drawn in full-resolution coordinates by scaling by 1/downsample
                    // and shifting by the offset. The pad of 2 * downsample grows the rectangle by
                    // two downsampled pixels per side, for example 8 px at downsample 4.
                    canvas.scale(1f / downsample, 1f / downsample);
                    canvas.translate(-offsetX, -offsetY);
                    drawFill(canvas, roi.left, roi.top, roi.right, roi.bottom, a, 2f * downsample);
                    canvas.restore();
                }
            }
            if (s > 0f) {
                // A null bounds layer covers the whole canvas at alpha 255 * s.
                if (s < 1f) canvas.saveLayerAlpha(null, (int) (255 * s));
                simpleDownsampled().drawDownsampled(canvas, roi, downsample, offsetX, offsetY);
                if (s < 1f) canvas.restore();
            }
        }

        /**
         * With hasColorById, draws a radial gradient from buttonColor at 80% alpha in the centre
         * to full buttonColor at radius 0.65 * width, with a minimum of 1. A width of 200 gives
         * radius 130. Without it, draws a flat fill with buttonColor's alpha multiplied by a.
         */
        private void drawFill(Canvas canvas, float left, float top, float right, float bottom, float a, float pad) {
            if (hasColorById) {
                final float w = right - left;
                final float k = 0.65f;
                final float r = Math.max(1f, k * w);
                // The gradient is cached and rebuilt only when the colour or radius changes.
                if (gradient == null || gradientColor != buttonColor || gradientRadius != r) {
                    gradientColor  = buttonColor;
                    gradientRadius = r;
                    gradient = new RadialGradient(0f, 0f, r, Theme.multAlpha(buttonColor, 0.8f), buttonColor, Shader.TileMode.CLAMP);
                }
                canvas.save();
                // The gradient is centred at the origin, so the canvas is moved to the rectangle's
                // centre and the rectangle is drawn around (0, 0).
                canvas.translate((left + right) / 2f, (top + bottom) / 2f);
                fillPaint.setShader(gradient);
                // With a shader set, only the paint's alpha matters, and it scales the gradient by
                // a.
                fillPaint.setColor(Color.BLACK);
                fillPaint.setAlpha((int) (255 * a));
                canvas.drawRect((left - right) / 2f - pad, (top - bottom) / 2f - pad,
                        (right - left) / 2f + pad, (bottom - top) / 2f + pad, fillPaint);
                canvas.restore();
            } else {
                fillPaint.setShader(null);
                fillPaint.setColor(Theme.multAlpha(buttonColor, a));
                canvas.drawRect(left - pad, top - pad, right + pad, bottom + pad, fillPaint);
            }
        }
    }

    /**
     * Resolves its delegate on every call from the current global glass settings. Blur off gives
     * the static source. Liquid glass on API 33+ gives the liquid source. Anything else gives the
     * frosted source.
     */
    private static final class SettingsSource implements GlassSource, GlassFadeDownsampledSource {
        private final BlurredBackgroundDrawableViewFactory factory;

        private SettingsSource(BlurredBackgroundDrawableViewFactory factory) {
            this.factory = factory;
        }

        private GlassSource current() {
            final GlassSettings glassSettings = GlassEngine.getCurrentGlassSettings();
            if (!glassSettings.isBlurEnabled) {
                return factory.getStaticSource();
            }
            return glassSettings.isLiquidGlassEnabled && Build.VERSION.SDK_INT >= 33 ?
                    factory.getSource() : factory.getFrostedSource();
        }

        @Override
        public void draw(Canvas canvas, float left, float top, float right, float bottom) {
            current().draw(canvas, left, top, right, bottom);
        }

        @Override
        public boolean isDownsampledSourceSupported() {
            final GlassSource s = current();
            return s instanceof GlassFadeDownsampledSource && ((GlassFadeDownsampledSource) s).isDownsampledSourceSupported();
        }

        /**
         * These casts assume the current delegate implements GlassFadeDownsampledSource, which
         * isDownsampledSourceSupported checks. The settings must not change between that check and
         * these calls.
         */
        @Override
        public int getDownsample() {
            return ((GlassFadeDownsampledSource) current()).getDownsample();
        }

        @Override
        public int getDownsampleOffsetX() {
            return ((GlassFadeDownsampledSource) current()).getDownsampleOffsetX();
        }

        @Override
        public int getDownsampleOffsetY() {
            return ((GlassFadeDownsampledSource) current()).getDownsampleOffsetY();
        }

        @Override
        public void drawDownsampled(Canvas canvas, RectF roi, int downsample, float offsetX, float offsetY) {
            ((GlassFadeDownsampledSource) current()).drawDownsampled(canvas, roi, downsample, offsetX, offsetY);
        }
    }

}
