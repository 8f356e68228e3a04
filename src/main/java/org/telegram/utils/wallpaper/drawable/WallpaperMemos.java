package org.telegram.utils.wallpaper.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.lang.ref.WeakReference;
import java.util.List;

import org.telegram.messenger.Utilities;
import org.telegram.utils.wallpaper.WallpaperGiftPatternPosition;

/**
 * Last-result memos for the wallpaper drawable. Each one reuses its output Bitmap and redoes
 * the work only when its inputs change.
 */
final class WallpaperMemos {

    private WallpaperMemos() {}

    /**
     * Change-detection for a Bitmap input. Tracks the bitmap (weakly) AND its generationId, so
     * pixels updated in place without a new object are detected as well.
     */
    private static final class Source {
        private WeakReference<Bitmap> bitmap;
        private int generation;
        private boolean recorded;

        boolean changed(Bitmap b) {
            // Reports a change on the first call, when the held bitmap was collected or is a
            // different object, or when its generationId differs from the one recorded by set().
            return !recorded || (bitmap != null ? bitmap.get() : null) != b || generationOf(b) != generation;
        }

        void set(Bitmap b) {
            // Held weakly so this memo never keeps a bitmap alive; a null input is stored as null,
            // so a later changed(null) compares equal.
            bitmap = b != null ? new WeakReference<>(b) : null;
            generation = generationOf(b);
            recorded = true;
        }

        private static int generationOf(Bitmap b) {
            // A null or recycled bitmap counts as generation 0 and is never asked for its id.
            return (b != null && !b.isRecycled()) ? b.getGenerationId() : 0;
        }
    }

    /** The gradient's center pixel, made opaque. */
    static final class SolidColor {
        private final Source source = new Source();
        private int color;

        int get(Bitmap gradient) {
            if (source.changed(gradient)) {
                // Samples (w/2, h/2), e.g. (2, 2) on a 5x4 bitmap; OR-ing 0xFF000000 forces alpha
                // to 255.
                color = gradient.getPixel(gradient.getWidth() / 2, gradient.getHeight() / 2) | 0xFF000000;
                source.set(gradient);
            }
            return color;
        }
    }

    /**
     * Single-color soft-light result. Runs a 1x1 bitmap through the soft-light primitive;
     * recomputes only when the base color or the overlay color changes.
     */
    static final class SoftLightSolid {
        private Bitmap in;
        private Bitmap out;
        private int result;
        private int lastBase;
        private int lastColor;
        private boolean valid;

        /** @param base ARGB base color; @param color overlay color */
        int get(int base, int color) {
            // The valid flag is needed because the zeroed fields would otherwise match a first
            // call with base 0 and color 0.
            if (!valid || base != lastBase || color != lastColor) {
                // The two 1x1 bitmaps are allocated once and reused for every recompute.
                if (in == null) {
                    in = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                in.setPixel(0, 0, base);
                Utilities.applySoftLight(in, out, color); // composite → out
                result = out.getPixel(0, 0) | 0xFF000000;
                lastBase = base;
                lastColor = color;
                valid = true;
            }
            return result;
        }
    }

    /**
     * Soft-light of a gradient by a solid color. Recomputes only when the gradient or the
     * color changes — otherwise the previous result is reused.
     */
    static final class SoftLight {
        private final Source source = new Source();
        private Bitmap result;
        private int lastColor;

        Bitmap get(Bitmap gradient, int color) {
            // The returned bitmap is overwritten in place on the next recompute, so callers see
            // new pixels without a new object.
            if (result == null || source.changed(gradient) || color != lastColor) {
                // Reallocates only when the gradient size changes; otherwise the old bitmap is
                // reused.
                if (result == null || result.getWidth() != gradient.getWidth() || result.getHeight() != gradient.getHeight()) {
                    result = Bitmap.createBitmap(gradient.getWidth(), gradient.getHeight(), Bitmap.Config.ARGB_8888);
                }
                Utilities.applySoftLight(gradient, result, color); // → result
                source.set(gradient);
                lastColor = color;
            }
            return result;
        }
    }

    /**
     * ALPHA_8 gift-pattern mask. The pattern itself when it already is ALPHA_8 and there are no
     * gifts, else the pattern with each gift (except the one at giftIndex) drawn onto it.
     * Recomputed only when the pattern, gift bitmap, placements, or the skipped gift changes.
     */
    static final class PatternMask {
        private final Source pattern = new Source();
        private final Source gift = new Source();
        private Bitmap result;
        private Canvas canvas;
        private Paint giftPaint;                      // lazy — only the gift path needs it
        private List<WallpaperGiftPatternPosition> lastPositions;
        private int lastGiftIndex = Integer.MIN_VALUE;

        /** @param gift null to draw the plain pattern only. */
        Bitmap get(Bitmap pattern, Bitmap gift, List<WallpaperGiftPatternPosition> positions, int giftIndex) {
            // Gifts are drawn only when both the gift bitmap and the placements are present.
            boolean hasGifts = gift != null && positions != null;
            // Returns the caller's own bitmap, not a copy, and leaves the cached state untouched.
            if (!hasGifts && pattern.getConfig() == Bitmap.Config.ALPHA_8) return pattern;  // already a mask

            // Placements are compared by identity, so a list changed in place without a new object
            // is not detected.
            if (result != null && !this.pattern.changed(pattern) && !this.gift.changed(hasGifts ? gift : null)
                    && lastPositions == positions && lastGiftIndex == giftIndex) {
                return result;
            }
            int w = pattern.getWidth(), h = pattern.getHeight();
            if (result == null || result.getWidth() != w || result.getHeight() != h) {
                result = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
                // The Canvas is bound to one bitmap, so it is rebuilt whenever result is replaced.
                canvas = new Canvas(result);
            }
            // Cleared first because result is reused and would otherwise keep the previous pattern
            // and gifts.
            result.eraseColor(0);
            canvas.drawBitmap(pattern, 0, 0, null);
            if (hasGifts) {
                if (giftPaint == null) {
                    giftPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    // 204 of 255 draws gifts at about 80% opacity.
                    giftPaint.setAlpha(204);
                }
                for (int i = 0; i < positions.size(); i++) {
                    // A giftIndex outside 0..size-1 skips nothing.
                    if (i == giftIndex) continue;                // the gift at giftIndex is left out
                    WallpaperGiftPatternPosition position = positions.get(i);
                    // save/restore keeps each placement's matrix from carrying over to the next
                    // gift.
                    canvas.save();
                    canvas.concat(position.matrix);
                    canvas.drawBitmap(gift, null, position.rect, giftPaint);
                    canvas.restore();
                }
            }
            // Inputs are recorded only after drawing completes.
            this.pattern.set(pattern);
            this.gift.set(hasGifts ? gift : null);
            lastPositions = positions;
            lastGiftIndex = giftIndex;
            return result;
        }
    }

    /** Alpha-inverted copy of a mask, recomputed only when the mask changes. */
    static final class InvertedMask {
        private final Source source = new Source();
        private Bitmap result;

        Bitmap get(Bitmap pattern) {
            // The first call always computes, since result starts null.
            if (result == null || source.changed(pattern)) {
                int w = pattern.getWidth(), h = pattern.getHeight();
                if (result == null || result.getWidth() != w || result.getHeight() != h) {
                    result = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
                }
                Utilities.applyAlphaInvert(pattern, result, 255);
                source.set(pattern);
            }
            return result;
        }
    }

    /**
     * Gradient multiplied by a factor (multiply blend). Cached per gradient and per factor.
     */
    static final class Darkened {
        private final Source source = new Source();
        private int lastK = -1;
        private Bitmap result;

        /** @param k multiply factor; quantized to 1/65535 steps for caching. */
        Bitmap get(Bitmap gradient, float k) {
            // Rounds k to a 1/65535 step, e.g. 0.5 becomes 32768; a smaller change in k reuses the
            // cached bitmap even though the raw k is what gets applied.
            int ki = Math.round(k * 65535.0f);
            if (result == null || source.changed(gradient) || ki != lastK) {
                int w = gradient.getWidth(), h = gradient.getHeight();
                if (result == null || result.getWidth() != w || result.getHeight() != h) {
                    result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // Set only on a new bitmap; a reused one keeps the flag.
                    result.setHasAlpha(false);   // the result is opaque
                }
                Utilities.applyMultiply(gradient, result, k);
                source.set(gradient);
                lastK = ki;
            }
            return result;
        }

        /**
         * Single-color darken: each channel becomes {@code floor(channel * k + 0.5f)}, alpha opaque.
         */
        static int darken(int c, float k) {
            // Adding 0.5 before floor rounds halves up, e.g. 201 * 0.5 + 0.5 = 101.0 gives 101;
            // Color.rgb always sets alpha to 255.
            return Color.rgb((int) Math.floor(Color.red(c) * k + 0.5f),
                    (int) Math.floor(Color.green(c) * k + 0.5f),
                    (int) Math.floor(Color.blue(c) * k + 0.5f));
        }
    }
}
