/*
 * Draws the pattern wallpaper in two ordinary canvas passes: first the gradient bitmap or a solid
 * color, then the mask bitmap on top. The dark styles tile the inverted mask across frame.fillRect
 * using patternScale, patternTx and patternTy. The light styles draw the mask once under
 * patternMatrix and color it with the soft light, either through a bitmap shader aligned to the
 * gradient or through the paint color. Each pass applies frame.alpha through its own paint.
 */
package org.telegram.utils.wallpaper.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

// background pass, then mask pass on top

final class TwoPassRenderers {

    private TwoPassRenderers() {}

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

    private static abstract class Base implements WallpaperRenderer {
        final Paint gradientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Paint colorPaint = new Paint();
        final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        final void drawGradient(Canvas canvas, Bitmap bitmap, WallpaperFrame frame) {
            gradientPaint.setAlpha(frame.alpha);
            canvas.save();
            canvas.concat(frame.gradientMatrix);
            canvas.drawBitmap(bitmap, 0, 0, gradientPaint);
            canvas.restore();
        }

        final void drawColor(Canvas canvas, int color, WallpaperFrame frame) {
            // Color is set before alpha so that frame.alpha overrides the color's alpha byte.
            colorPaint.setColor(color);
            colorPaint.setAlpha(frame.alpha);
            canvas.drawRect(frame.fillRect, colorPaint);
        }

        // draws the mask once in pattern space
        final void drawMask(Canvas canvas, Bitmap mask, WallpaperFrame frame) {
            maskPaint.setAlpha(frame.alpha);
            canvas.save();
            canvas.concat(frame.patternMatrix);
            canvas.drawBitmap(mask, 0, 0, maskPaint);
            canvas.restore();
        }

        // draws the mask as tiles covering fillRect
        final void drawMaskTiled(Canvas canvas, Bitmap mask, WallpaperFrame frame) {
            // Resets the paint to no shader and opaque black before applying frame.alpha, so a
            // shader or color set on maskPaint by an earlier draw does not carry into the tiles.
            maskPaint.setShader(null);
            maskPaint.setColor(0xff000000);
            maskPaint.setAlpha(frame.alpha);

            RectF rect = frame.fillRect;
            float scale = frame.patternScale;
            float tileWidth = mask.getWidth() * scale;
            float tileHeight = mask.getHeight() * scale;

            // The column and row ranges cover fillRect with whole tiles anchored at the pattern
            // offset. With left 0, right 1000, patternTx 50 and a tile width of 300, startCol is
            // floor(-50/300) = -1 and endCol is ceil(950/300) = 4, so tiles start at -250, 50,
            // 350, 650 and 950.
            int startCol = (int) Math.floor((rect.left - frame.patternTx) / tileWidth);
            int endCol = (int) Math.ceil((rect.right - frame.patternTx) / tileWidth);
            int startRow = (int) Math.floor((rect.top - frame.patternTy) / tileHeight);
            int endRow = (int) Math.ceil((rect.bottom - frame.patternTy) / tileHeight);

            for (int y = startRow; y < endRow; y++) {
                for (int x = startCol; x < endCol; x++) {
                    canvas.save();
                    // Each tile is moved to its grid origin and scaled about that origin, so the
                    // mask covers tileWidth by tileHeight.
                    canvas.translate(frame.patternTx + x * tileWidth, frame.patternTy + y * tileHeight);
                    canvas.scale(scale, scale);
                    canvas.drawBitmap(mask, 0, 0, maskPaint);
                    canvas.restore();
                }
            }
        }
    }

    // dst = k * src
    private static final class Dark extends Base {

        public void draw(Canvas canvas, WallpaperFrame frame) {
            // Order matters: the darkened gradient is drawn first, then the inverted mask tiles
            // are blended over it.
            drawGradient(canvas, frame.darkenedGradient(), frame);
            drawMaskTiled(canvas, frame.invertedMask(), frame);
        }
    }

    // dst = lerp(gradient, softLight, src);
    private static final class Light extends Base {
        private final ShaderCache softLight = new ShaderCache(Shader.TileMode.CLAMP);
        private final Matrix local = new Matrix();
        private final Matrix inverse = new Matrix();

        public void draw(Canvas canvas, WallpaperFrame frame) {
            drawGradient(canvas, frame.gradient, frame);

            // the mask is drawn in pattern space; invert patternMatrix so the
            // soft light gradient lines up with the gradient drawn above
            softLight.setup(frame.softLight());
            // During drawMask the canvas applies patternMatrix on top of the shader's local
            // matrix, so setting the local matrix to inverse(patternMatrix) times gradientMatrix
            // cancels the pattern transform. This leaves the soft-light bitmap at gradientMatrix,
            // exactly where drawGradient placed the gradient.
            frame.patternMatrix.invert(inverse);
            local.set(frame.gradientMatrix);
            local.postConcat(inverse);
            softLight.shader.setLocalMatrix(local);
            maskPaint.setShader(softLight.shader);

            drawMask(canvas, frame.mask, frame);
        }
    }

    // dst = k * src
    private static final class DarkSolid extends Base {

        public void draw(Canvas canvas, WallpaperFrame frame) {
            drawColor(canvas, frame.darkenedSolid(), frame);
            drawMaskTiled(canvas, frame.invertedMask(), frame);
        }
    }

    // dst = lerp(color, softLight, src);
    private static final class LightSolid extends Base {

        public void draw(Canvas canvas, WallpaperFrame frame) {
            drawColor(canvas, frame.solidColor, frame);
            // The shader is cleared and the paint color is set to the soft-light color; drawMask
            // then resets only the alpha, overriding that color's alpha with frame.alpha.
            maskPaint.setShader(null);
            maskPaint.setColor(frame.softLightSolid());
            drawMask(canvas, frame.mask, frame);
        }
    }
}
