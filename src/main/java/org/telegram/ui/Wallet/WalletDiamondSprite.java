/*
 * Draws the wallet diamond drawable recolored by a hue-rotating color matrix, with two cached
 * alpha shadows beneath it. setTint caps the requested color's saturation, then builds a matrix
 * that turns the drawable's hue from a fixed reference tint to the requested one while keeping
 * each channel's luminance, and applies it to this sprite's mutated copy of the drawable. draw
 * paints nothing until setTint has run. The shadow bitmaps are static, rendered once at 84 px and
 * scaled to each sprite's bounds.
 */
package org.telegram.ui.Wallet;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;

/** Tint-carrying copy of the diamond drawable; the shared resource is never mutated. */
final class WalletDiamondSprite extends Drawable {
    /**
     * Rec. 709 luma weights; they sum to 1, which the luminance step in setTint relies on.
     */
    private static final float[] LUMA = {.2126f, .7152f, .0722f};
    private static final int SHADOW_SIZE = 84;
    private static final float MAX_TINT_SATURATION = .55f;
    private static final float FOREIGN_TINT_CHROMA = .7f;
    private static float[] referenceTint;
    private static Bitmap softShadow;
    private static Bitmap outlineShadow;
    private static final int[] softOffset = new int[2];
    private static final int[] outlineOffset = new int[2];
    private final Drawable diamond;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int intrinsicWidth;
    private final int intrinsicHeight;
    /**
     * A negative tintR means no tint has been set yet.
     */
    private float tintR = -1f;
    private float tintG;
    private float tintB;
    private int alpha = 255;
    private float shadowAlpha = 1f;

    WalletDiamondSprite(int width, int height) {
        intrinsicWidth = width;
        intrinsicHeight = height;
        diamond = ApplicationLoader.applicationContext.getResources()
                .getDrawable(R.drawable.wallet_card_diamond).mutate();
        loadShadows(diamond);
    }

    void setShadowAlpha(float value) {
        shadowAlpha = value;
    }

    /** Rasterizes the diamond once into a blurred shadow and a tighter outline shadow. */
    private static void loadShadows(Drawable diamond) {
        // Only the first call renders; later sprites reuse the static bitmaps whatever their size.
        if (softShadow != null) return;
        Bitmap source = Bitmap.createBitmap(SHADOW_SIZE, SHADOW_SIZE, Bitmap.Config.ARGB_8888);
        diamond.setBounds(0, 0, SHADOW_SIZE, SHADOW_SIZE);
        diamond.draw(new Canvas(source));
        // A fixed density of 3 gives blur radii of 15 px and 4.5 px inside the 84 px source, and
        // these scale with the drawn bounds.
        float density = 3f;
        Paint paint = new Paint();
        paint.setMaskFilter(new BlurMaskFilter(5f * density, BlurMaskFilter.Blur.NORMAL));
        // extractAlpha returns an alpha-only bitmap grown by the blur and writes its top-left
        // position relative to the source into the offset array, which draw uses.
        softShadow = source.extractAlpha(paint, softOffset);
        paint.setMaskFilter(new BlurMaskFilter(1.5f * density, BlurMaskFilter.Blur.NORMAL));
        outlineShadow = source.extractAlpha(paint, outlineOffset);
        source.recycle();
    }

    private static float[] capSaturation(float r, float g, float b) {
        float max = Math.max(r, Math.max(g, b));
        float chroma = max - Math.min(r, Math.min(g, b));
        // Limits chroma to 55% of the largest channel by pulling channels toward it: (0, 0.5, 1)
        // becomes (0.45, 0.725, 1); grays and black pass unchanged.
        if (chroma <= max * MAX_TINT_SATURATION) return new float[]{r, g, b};
        float scale = max * MAX_TINT_SATURATION / chroma;
        return new float[]{max + (r - max) * scale, max + (g - max) * scale, max + (b - max) * scale};
    }

    void setTint(float r, float g, float b) {
        float[] sat = capSaturation(r, g, b);
        r = sat[0];
        g = sat[1];
        b = sat[2];
        // Compares the capped values, so setting the same tint again rebuilds nothing.
        if (r == tintR && g == tintG && b == tintB) return;
        tintR = r;
        tintG = g;
        tintB = b;
        if (referenceTint == null) {
            referenceTint = capSaturation(0, 0.47809f, 1);
        }
        // Rotate the hue around the gray axis by the angle between the reference and the selected
        // tint in an opponent-color plane, scaling saturation by the ratio of their chroma.
        double refOpp1 = (referenceTint[0] - referenceTint[1]) / Math.sqrt(2);
        double refOpp2 = (referenceTint[0] + referenceTint[1] - 2 * referenceTint[2]) / Math.sqrt(6);
        double selectedOpp1 = (r - g) / Math.sqrt(2);
        double selectedOpp2 = (r + g - 2 * b) / Math.sqrt(6);
        double deltaHue = Math.IEEEremainder(
                Math.atan2(selectedOpp2, selectedOpp1) - Math.atan2(refOpp2, refOpp1), Math.PI * 2);
        // Saturation follows the chroma ratio and is cut by up to 30%, with the full cut once the
        // hue turns 60 degrees or more.
        double saturation = Math.hypot(selectedOpp1, selectedOpp2)
                / Math.hypot(refOpp1, refOpp2)
                * (1 - .3f * Math.min(1, Math.abs(deltaHue) / (Math.PI / 3)));
        double cosine = Math.cos(deltaHue);
        double sine = Math.sin(deltaHue) / Math.sqrt(3);
        // These terms form a rotation about the gray axis scaled by saturation; a tint equal to
        // the reference gives deltaHue 0, diagonal 1 and offDiagonal 0, the identity.
        double diagonal = (cosine - cosine / 3) * saturation + 1 / 3d;
        double offDiagonal = 1 / 3d - saturation * cosine / 3;
        float[] m = new float[20];
        for (int out = 0; out < 3; out++) {
            for (int in = 0; in < 3; in++) {
                double value = out == in ? diagonal : offDiagonal;
                if (in == (out + 1) % 3) value -= saturation * sine;
                else if (in == (out + 2) % 3) value += saturation * sine;
                m[out * 5 + in] = (float) value;
            }
        }
        // Keep each input channel's luminance contribution unchanged.
        for (int i = 0; i < 3; i++) {
            // Adding one amount to every row of column i shifts that column's luma by exactly that
            // amount, since the weights sum to 1, so a pure channel-i input keeps luma LUMA[i].
            float lum = m[i] * LUMA[0] + m[5 + i] * LUMA[1] + m[10 + i] * LUMA[2];
            for (int out = 0; out < 3; out++) {
                m[out * 5 + i] += LUMA[i] - lum;
            }
        }
        m[18] = 1f;
        diamond.setColorFilter(new ColorMatrixColorFilter(m));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (alpha <= 0 || tintR < 0) return;
        Rect bounds = getBounds();
        if (shadowAlpha > 0) {
            float scale = bounds.width() / (float) SHADOW_SIZE;
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Shadows are drawn in 84 px bitmap space, so the soft shadow's 1 dp drop is divided
            // by scale; at alpha 255 and shadowAlpha 1 the two shadows get alphas 89 and 140.
            canvas.scale(scale, bounds.height() / (float) SHADOW_SIZE);
            shadowPaint.setColor(0xff000000);
            shadowPaint.setAlpha((int) (alpha * .35f * shadowAlpha));
            canvas.drawBitmap(softShadow, softOffset[0], softOffset[1] + AndroidUtilities.dp(1) / scale, shadowPaint);
            shadowPaint.setAlpha((int) (alpha * .55f * shadowAlpha));
            canvas.drawBitmap(outlineShadow, outlineOffset[0], outlineOffset[1], shadowPaint);
            canvas.restore();
        }
        diamond.setBounds(bounds);
        diamond.setAlpha(alpha);
        diamond.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public void setAlpha(int value) {
        alpha = value;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
