package org.telegram.utils.wallpaper.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.os.Build;

/**
 * One bitmap shader kept for as long as its bitmap stays the same object.
 */
final class ShaderCache {

    /** Scratch for toBitmapSpace; renderers run on the UI thread. */
    private static final float[] values = new float[9];

    private final Shader.TileMode tileMode;
    private Bitmap bitmap;
    private boolean nearest;
    BitmapShader shader;

    ShaderCache(Shader.TileMode tileMode) {
        this.tileMode = tileMode;
    }

    /** Returns true when a new shader was made, because the bitmap is another object. */
    boolean setup(Bitmap bitmap) {
        if (shader != null && this.bitmap == bitmap) {
            return false;
        }
        this.bitmap = bitmap;
        shader = new BitmapShader(bitmap, tileMode, tileMode);
        applyFilterMode();
        return true;
    }

    /**
     * Nearest sampling keeps a pattern drawn at its own pixel size crisp; any other scale samples
     * linearly (the filter mode is settable from API 33).
     */
    void setNearest(boolean nearest) {
        if (this.nearest != nearest) {
            this.nearest = nearest;
            applyFilterMode();
        }
    }

    private void applyFilterMode() {
        if (shader != null && Build.VERSION.SDK_INT >= 33) {
            shader.setFilterMode(nearest ? BitmapShader.FILTER_MODE_NEAREST : BitmapShader.FILTER_MODE_LINEAR);
        }
    }

    /**
     * Size of one bitmap pixel on screen under the matrix: out[0] and out[1] are the x and y
     * scales, out[2] and out[3] the translation.
     */
    static void toBitmapSpace(Matrix matrix, float[] out) {
        final float[] v = values;
        matrix.getValues(v);
        out[0] = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
        out[1] = (float) Math.hypot(v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y]);
        out[2] = v[Matrix.MTRANS_X];
        out[3] = v[Matrix.MTRANS_Y];
    }

    /** True within a thousandth of 1. */
    static boolean isOne(float value) {
        return Math.abs(value - 1f) < 1e-3f;
    }
}
