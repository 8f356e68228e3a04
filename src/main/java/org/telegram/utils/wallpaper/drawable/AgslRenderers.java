/*
 * Draws a wallpaper as a pattern mask combined with either a gradient bitmap or a solid color,
 * using AGSL runtime shaders that fill frame.fillRect with a single rectangle draw. Each renderer
 * compiles one shader source in Base and binds it to its paint once. On every draw it pushes only
 * the inputs that changed since the previous call: the pattern bitmap shader and its matrix, the
 * gradient child shaders, or the color uniforms. That change tracking lives in per-instance
 * fields, so one instance carries state from frame to frame.
 */
package org.telegram.utils.wallpaper.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RuntimeShader;
import android.graphics.Shader;

final class AgslRenderers {

    /**
     * Used by every renderer here through Base.drawShader; Mode.SRC makes a fully opaque fill
     * overwrite the destination pixels outright.
     */
    private static final PorterDuffXfermode SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    private AgslRenderers() {}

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

    // dst = k * src
    private static final String DARK =
            "uniform shader shaderPattern;\n" +
                    "uniform shader shaderGradient;\n" +
                    "half4 main(float2 p) {\n" +
                    "    return half4(shaderGradient.eval(p).rgb * shaderPattern.eval(p).a, 1.0);\n" +
                    "}\n";

    /**
     * Darkened variant: each output pixel is the darkened gradient color scaled by the pattern
     * alpha, so a pattern alpha of 0.5 gives half the gradient's brightness and 0 gives black; the
     * output alpha is always 1.
     */
    private static final class Dark extends Base {
        final ShaderCache gradient = new ShaderCache(Shader.TileMode.CLAMP);

        Dark() {
            super(DARK);
        }

        public void draw(Canvas canvas, WallpaperFrame frame) {
            setupPattern(frame);

            setupChild("shaderGradient", gradient, frame.darkenedGradient(), frame.gradientMatrix, gradientMatrixChanged(frame));

            drawShader(canvas, frame);
        }
    }

    // dst = lerp(gradient, softLight, src)
    private static final String LIGHT =
            "uniform shader shaderPattern;\n" +
                    "uniform shader shaderGradient;\n" +
                    "uniform shader shaderGradientSoftLight;\n" +
                    "half4 main(float2 p) {\n" +
                    "    half a = shaderPattern.eval(p).a;\n" +
                    "    half4 gradient = shaderGradient.eval(p);\n" +
                    "    half4 gradientSoftLight = shaderGradientSoftLight.eval(p);\n" +
                    "    return half4(mix(gradient.rgb, gradientSoftLight.rgb, a), 1.0);\n" +
                    "}\n";

    /**
     * Light variant: the pattern alpha a blends between the gradient and its soft-light bitmap,
     * both placed by the same gradientMatrix; for a = 0.25 the pixel is 75% gradient and 25% soft
     * light.
     */
    private static final class Light extends Base {
        final ShaderCache gradient = new ShaderCache(Shader.TileMode.CLAMP);
        final ShaderCache softLight = new ShaderCache(Shader.TileMode.CLAMP);

        Light() {
            super(LIGHT);
        }

        public void draw(Canvas canvas, WallpaperFrame frame) {
            setupPattern(frame);

            // gradientMatrixChanged stores the matrix as seen, so it must be read once and the
            // result shared: a second call in the same frame would return false, and the
            // soft-light child would miss the new matrix.
            boolean gradientMatrixChanged = gradientMatrixChanged(frame);
            setupChild("shaderGradient", gradient, frame.gradient, frame.gradientMatrix, gradientMatrixChanged);
            setupChild("shaderGradientSoftLight",softLight, frame.softLight(), frame.gradientMatrix, gradientMatrixChanged);

            drawShader(canvas, frame);
        }
    }

    // solid colors are passed as color uniforms instead of gradient shaders.

    private static final String DARK_SOLID =
            "uniform shader shaderPattern;\n" +
                    "layout(color) uniform half4 color;\n" +
                    "half4 main(float2 p) {\n" +
                    "    return half4(color.rgb * shaderPattern.eval(p).a, 1.0);\n" +
                    "}\n";

    /**
     * Solid dark variant: the darkened solid color enters as a color uniform and is scaled by the
     * pattern alpha, as in Dark.
     */
    private static final class DarkSolid extends Base {
        private int lastColor;
        private boolean colorSet;

        DarkSolid() {
            super(DARK_SOLID);
        }

        public void draw(Canvas canvas, WallpaperFrame frame) {
            setupPattern(frame);

            int color = frame.darkenedSolid();
            // colorSet forces the first upload even when the color equals lastColor's initial 0;
            // after that the uniform is written only when darkenedSolid returns a different value.
            if (!colorSet || lastColor != color) {
                colorSet = true;
                lastColor = color;
                shader.setColorUniform("color", color);
            }

            drawShader(canvas, frame);
        }
    }

    private static final String LIGHT_SOLID =
            "uniform shader shaderPattern;\n" +
                    "layout(color) uniform half4 colorGradient;\n" +
                    "layout(color) uniform half4 colorSoftLight;\n" +
                    "half4 main(float2 p) {\n" +
                    "    half a = shaderPattern.eval(p).a;\n" +
                    "    return half4(mix(colorGradient.rgb, colorSoftLight.rgb, a), 1.0);\n" +
                    "}\n";

    private static final class LightSolid extends Base {
        private int lastColor, lastSoftLight;
        private boolean colorsSet;

        LightSolid() {
            super(LIGHT_SOLID);
        }

        public void draw(Canvas canvas, WallpaperFrame frame) {
            setupPattern(frame);

            int softLightSolid = frame.softLightSolid();
            // Both uniforms are rewritten together on the first draw and whenever either the solid
            // color or its soft-light counterpart differs from the last upload.
            if (!colorsSet || lastColor != frame.solidColor || lastSoftLight != softLightSolid) {
                colorsSet = true;
                lastColor = frame.solidColor;
                lastSoftLight = softLightSolid;

                shader.setColorUniform("colorGradient", frame.solidColor);
                shader.setColorUniform("colorSoftLight", softLightSolid);
            }

            drawShader(canvas, frame);
        }
    }

    /**
     * Shared plumbing: owns the runtime shader and the paint that carries it, the repeating
     * pattern cache, and the last matrices applied, so unchanged frames skip resetting shader
     * inputs.
     */
    private static abstract class Base implements WallpaperRenderer {
        final Paint paint = new Paint();
        final ShaderCache pattern = new ShaderCache(Shader.TileMode.REPEAT);

        private final float[] tmp = new float[4];
        private final Matrix lastPatternMatrix = new Matrix();
        private final Matrix lastGradientMatrix = new Matrix();
        private boolean gradientMatrixSet;
        final RuntimeShader shader;

        /**
         * The paint is bound to the shader once; later setInputBuffer and uniform calls modify
         * this same RuntimeShader, so setShader is never called again.
         */
        Base(String agsl) {
            shader = new RuntimeShader(agsl);
            paint.setShader(shader);
        }

        final void setupPattern(WallpaperFrame frame) {
            boolean created = pattern.setup(frame.mask);
            // Inputs are refreshed when setup on the pattern cache returns true or the pattern
            // matrix differs from the last one applied; nearest sampling is chosen when both
            // values toBitmapSpace writes into tmp[0] and tmp[1] pass isOne. The child is bound
            // again after these changes so the runtime shader sees the updated bitmap shader.
            if (created || !lastPatternMatrix.equals(frame.patternMatrix)) {
                lastPatternMatrix.set(frame.patternMatrix);
                pattern.shader.setLocalMatrix(frame.patternMatrix);
                ShaderCache.toBitmapSpace(frame.patternMatrix, tmp);
                pattern.setNearest(ShaderCache.isOne(tmp[0]) && ShaderCache.isOne(tmp[1]));
                shader.setInputBuffer("shaderPattern", pattern.shader);
            }
        }

        /**
         * Returns true on the first call and whenever frame.gradientMatrix differs from the stored
         * copy, updating the copy as a side effect.
         */
        final boolean gradientMatrixChanged(WallpaperFrame frame) {
            if (!gradientMatrixSet || !(lastGradientMatrix.equals(frame.gradientMatrix))) {
                gradientMatrixSet = true;
                lastGradientMatrix.set(frame.gradientMatrix);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Resets the child's local matrix and binds it under name only when setup on the cache
         * returns true or the caller reports a changed matrix; otherwise the child bound earlier
         * is reused.
         */
        final void setupChild(String name, ShaderCache cache, Bitmap bitmap, Matrix matrix, boolean changed) {
            if (cache.setup(bitmap) || changed) {
                cache.shader.setLocalMatrix(matrix);
                shader.setInputBuffer(name, cache.shader);
            }
        }

        final void drawShader(Canvas canvas, WallpaperFrame frame) {
            // fully opaque: replace the destination instead of blending with it
            if (frame.alpha >= 255) {
                paint.setXfermode(SRC);
                paint.setAlpha(255);
            } else {
                // Below 255, default source-over blending is restored and the paint alpha scales
                // the shader output; for example, alpha 128 draws the wallpaper at about half
                // opacity over what is already on the canvas.
                paint.setXfermode(null);
                paint.setAlpha(frame.alpha);
            }
            canvas.drawRect(frame.fillRect, paint);
        }
    }
}
