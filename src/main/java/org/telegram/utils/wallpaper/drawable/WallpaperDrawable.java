package org.telegram.utils.wallpaper.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * A chat background: a solid colour with a wallpaper's pattern mask over it, light (the pattern
 * in soft light) or dark (the colour darkened under the inverted mask). It fills a
 * {@link WallpaperFrame} and picks the renderers by what the canvas can do: AGSL runtime shaders
 * on hardware canvases from Android 13, a ComposeShader chain on other hardware canvases, two
 * passes on software ones, and the plain colour while there is no mask.
 */
public class WallpaperDrawable extends Drawable {

    private final WallpaperFrame frame = new WallpaperFrame();
    private final boolean dark;
    private WallpaperRenderer plain, agsl, compose, twoPass;

    /**
     * @param intensity how strongly the pattern shows, 0..1
     * @param dark      the dark look, for a night theme
     */
    public WallpaperDrawable(int color, Bitmap mask, float intensity, boolean dark) {
        this.dark = dark;
        frame.solid = true;
        frame.solidColor = color | 0xff000000;
        frame.mask = mask;
        frame.softLightColor = ((int) (255 * intensity) << 24);
        frame.darkIntensity = intensity;
    }

    private WallpaperRenderer renderer(Canvas canvas) {
        if (frame.mask == null) {
            return plain != null ? plain : (plain = PlainRenderers.color());
        }
        if (canvas.isHardwareAccelerated() && Build.VERSION.SDK_INT >= 33) {
            return agsl != null ? agsl : (agsl = dark ? AgslRenderers.darkSolid() : AgslRenderers.lightSolid());
        }
        if (canvas.isHardwareAccelerated()) {
            return compose != null ? compose : (compose = dark ? ComposeRenderers.darkSolid() : ComposeRenderers.lightSolid());
        }
        return twoPass != null ? twoPass : (twoPass = dark ? TwoPassRenderers.darkSolid() : TwoPassRenderers.lightSolid());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        frame.fillRect.set(bounds);
        if (frame.mask != null) {
            // the mask is made at the screen's width; it is scaled to the bounds' width and tiled down
            float scale = bounds.width() / (float) frame.mask.getWidth();
            frame.patternScale = scale;
            frame.patternTx = bounds.left;
            frame.patternTy = bounds.top;
            frame.patternMatrix.setScale(scale, scale);
            frame.patternMatrix.postTranslate(bounds.left, bounds.top);
        }
        renderer(canvas).draw(canvas, frame);
    }

    @Override
    public void setAlpha(int alpha) {
        frame.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return frame.alpha >= 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
