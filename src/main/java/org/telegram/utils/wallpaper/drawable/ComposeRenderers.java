/*
 * Draws the same four pattern-and-gradient wallpaper styles by chaining ComposeShader and
 * color-filter stages on a single Paint, then filling frame.fillRect once. Each draw refreshes the
 * cached bitmap shaders and their local matrices. The ComposeShader chain is rebuilt only when a
 * cached shader was recreated or the paint has no shader yet. The solid styles skip composing:
 * they draw the pattern shader alone, set a color on the paint, and lay a fixed color behind the
 * result through a DST_OVER color filter.
 */
package org.telegram.utils.wallpaper.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

// ComposeShader chain.

final class ComposeRenderers {

    private ComposeRenderers() {}

    static WallpaperRenderer light() {
        return new Light();
    }

    static WallpaperRenderer dark() {
        return new Dark();
    }

    static WallpaperRenderer lightSolid() {
        return new LightSolid();
    }

    static WallpaperRenderer darkSolid() {
        return new DarkSolid();
    }

    private static final PorterDuffXfermode SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    private static abstract class Base implements WallpaperRenderer {
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final ShaderCache pattern = new ShaderCache(Shader.TileMode.REPEAT);
        private final float[] tmp = new float[4];

        /**
         * Unlike the AGSL Base, this reapplies the pattern's local matrix and sampling mode on
         * every call; it returns setup's result so the caller knows whether the pattern shader
         * must be composed again.
         */
        final boolean setupPattern(Bitmap bitmap, WallpaperFrame frame) {
            boolean recreated = pattern.setup(bitmap);
            pattern.shader.setLocalMatrix(frame.patternMatrix);
            ShaderCache.toBitmapSpace(frame.patternMatrix, tmp);
            pattern.setNearest(ShaderCache.isOne(tmp[0]) && ShaderCache.isOne(tmp[1]));
            return recreated;
        }

        final void drawShader(Canvas canvas, WallpaperFrame frame) {
            // fully opaque: replace the destination instead of blending with it
            if (frame.alpha >= 255) {
                paint.setXfermode(SRC);
                paint.setAlpha(255);
            } else {
                paint.setXfermode(null);
                paint.setAlpha(frame.alpha);
            }
            canvas.drawRect(frame.fillRect, paint);
        }
    }

    // dst = k * src
    private static final class Dark extends Base {
        final ShaderCache gradient = new ShaderCache(Shader.TileMode.CLAMP);

        public void draw(Canvas canvas, WallpaperFrame frame) {
            boolean recreated = setupPattern(frame.invertedMask(), frame);
            recreated |= gradient.setup(frame.darkenedGradient());
            gradient.shader.setLocalMatrix(frame.gradientMatrix);

            // The chain is built from the current child shader objects, so it is rebuilt only on
            // the first draw or when a setup call reported true; SRC_OVER places the inverted
            // pattern over the darkened gradient.
            if (recreated || paint.getShader() == null) {
                ComposeShader compose = new ComposeShader(gradient.shader, pattern.shader, PorterDuff.Mode.SRC_OVER);
                paint.setShader(compose);
            }

            drawShader(canvas, frame);
        }
    }

    // dst = lerp(gradient, softLight, src);
    private static final class Light extends Base {
        final ShaderCache gradient = new ShaderCache(Shader.TileMode.CLAMP);
        final ShaderCache softLight = new ShaderCache(Shader.TileMode.CLAMP);

        public void draw(Canvas canvas, WallpaperFrame frame) {
            boolean recreated = setupPattern(frame.mask, frame);
            recreated |= gradient.setup(frame.gradient);
            recreated |= softLight.setup(frame.softLight());
            gradient.shader.setLocalMatrix(frame.gradientMatrix);
            softLight.shader.setLocalMatrix(frame.gradientMatrix);

            if (recreated || paint.getShader() == null) {
                // DST_IN keeps the soft-light color only where the pattern has alpha, then
                // SRC_OVER lays that over the gradient, giving gradient*(1-a) + softLight*a when
                // the soft light is opaque; with a = 0.5 that is an even mix.
                ComposeShader inner = new ComposeShader(softLight.shader, pattern.shader, PorterDuff.Mode.DST_IN);
                ComposeShader outer = new ComposeShader(gradient.shader, inner, PorterDuff.Mode.SRC_OVER);
                paint.setShader(outer);
            }

            drawShader(canvas, frame);
        }
    }

    /**
     * Solid styles need no gradient bitmap: the pattern shader is drawn directly, color is set on
     * the paint each frame, and filterColor is composited behind the shaded result with DST_OVER,
     * so transparent pattern pixels show filterColor.
     */
    private static abstract class Solid extends Base {
        private boolean filterSet;
        private int lastFilterColor;

        final void drawMask(Canvas canvas, WallpaperFrame frame, int color, int filterColor) {
            setupPattern(frame.mask, frame);
            // This identity check sets the pattern shader on the paint again only when setup has
            // replaced the shader object or the paint holds a different shader.
            boolean shaderChanged = paint.getShader() != pattern.shader;

            if (shaderChanged) {
                paint.setShader(pattern.shader);
            }

            // A new PorterDuffColorFilter is allocated only on the first draw or when filterColor
            // changes.
            if (!filterSet || lastFilterColor != filterColor) {
                filterSet = true;
                lastFilterColor = filterColor;
                paint.setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.DST_OVER));
            }

            paint.setColor(color);

            drawShader(canvas, frame);
        }
    }

    private static final class DarkSolid extends Solid {
        public void draw(Canvas canvas, WallpaperFrame frame) {
            // Opaque black goes behind the pattern, and the darkened solid color is set on the
            // paint.
            drawMask(canvas, frame, frame.darkenedSolid(), 0xff000000);
        }
    }

    private static final class LightSolid extends Solid {
        public void draw(Canvas canvas, WallpaperFrame frame) {
            // The plain solid color goes behind the pattern, and the soft-light color is set on
            // the paint.
            drawMask(canvas, frame, frame.softLightSolid(), frame.solidColor);
        }
    }
}
