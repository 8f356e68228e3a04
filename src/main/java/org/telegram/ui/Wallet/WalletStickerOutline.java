package org.telegram.ui.Wallet;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.telegram.messenger.DispatchQueue;

/**
 * Contour of the pictogram -- a rim of fixed thickness around its silhouette -- composed under the pictogram
 * into the sticker bitmap itself.
 */
final class WalletStickerOutline {

    static final int SIZE = 288;
    /** Rim thickness, px at the animation's original resolution. */
    static final int RADIUS = 7;

    /** How far, in px, the distance search looks around each pixel; farther distances are clamped to it. */
    private static final int CAP = RADIUS + 1;
    /** Rim of (RADIUS + .5)px half-width, anti-aliased: the alpha of a pixel that the nearest edge is [i]^2 away from. */
    private static final int[] RIM = new int[CAP * CAP * 2 + 1];

    static {
        for (int i = 0; i < RIM.length; i++) {
            // For example, a distance of exactly 7 (i = 49) gives alpha 127, and from i = 64
            // onward alpha is 0.
            RIM[i] = (int) (Math.max(0, Math.min(1, RADIUS + .5 - Math.sqrt(i))) * 255);
        }
    }

    private static DispatchQueue queue;

    static DispatchQueue queue() {
        if (queue == null)
            queue = new DispatchQueue("walletStickerOutline");
        return queue;
    }

    /**
     * Writes [src] with a rim under it into [out] (both SIZE * SIZE ARGB).
     * [alpha] and [line] are scratch buffers of at least SIZE * SIZE and SIZE ints.
     */
    static void compose(int[] src, int[] out, int[] alpha, int[] line) {
        for (int y = 0; y < SIZE; y++) { // the distance to the opaque pixels, from each side
            int _y = y * SIZE;
            for (int x = 0, d = CAP; x < SIZE; x++) {
                // Only pixels with alpha of at least 128 count as opaque. d is the horizontal
                // distance to the last one on the left, capped at CAP, so the result stays within
                // RIM's range.
                d = src[_y + x] >>> 24 >= 128 ? 0 : Math.min(d + 1, CAP);
                alpha[_y + x] = d;
            }
            for (int x = SIZE - 1, d = CAP; x >= 0; x--) {
                // 0 marks an opaque pixel. Keeping the smaller of the two passes gives the
                // distance to the nearest opaque pixel on either side.
                d = alpha[_y + x] == 0 ? 0 : Math.min(d + 1, CAP);
                if (d < alpha[_y + x])
                    alpha[_y + x] = d;
            }
        }
        for (int x = 0; x < SIZE; x++) { // the squared distance to the nearest edge, searched vertically within each column
            for (int y = 0; y < SIZE; y++) line[y] = alpha[y * SIZE + x];
            for (int y = 0; y < SIZE; y++) {
                // This starts at 2 * CAP^2, which is 128, where RIM is 0: with no opaque pixel
                // within reach, the pixel gets no rim.
                int d = RIM.length - 1;
                // Entries equal to CAP are clamped, not real distances, so the check below skips
                // them.
                for (int dy = Math.max(0, y - CAP), _dy = Math.min(SIZE - 1, y + CAP); dy <= _dy; dy++)
                    if (line[dy] < CAP && line[dy] * line[dy] + (dy - y) * (dy - y) < d)
                        d = line[dy] * line[dy] + (dy - y) * (dy - y);
                alpha[y * SIZE + x] = RIM[d];
            }
        }
        for (int i = 0; i < SIZE * SIZE; i++)
            out[i] = over(src[i], Math.max(alpha[i], src[i] >>> 24));
    }

    static int lineBufferSize() { return SIZE; }

    private static int over(int c, int alpha) {
        final int _alpha = c >>> 24;
        if (_alpha == 0xff)
            return c;
        else if (_alpha == 0)
            return alpha << 24 | 0xffffff;
        else {
            // The white rim fills only what the pixel leaves uncovered. With _alpha 128 and a full
            // rim, outline is 127 and the result is opaque.
            final int outline = (0xff - _alpha) * alpha / 0xff;
            alpha = _alpha + outline;
            return alpha << 24 |
                    ((c >> 16 & 0xff) * _alpha + outline * 0xff) / alpha << 16 |
                    ((c >> 8 & 0xff) * _alpha + outline * 0xff) / alpha << 8 |
                    ((c & 0xff) * _alpha + outline * 0xff) / alpha;
        }
    }

    /** Whether enough of the sampled pixels (every 7th) are non-transparent. */
    static boolean covered(int[] px) {
        // About 11850 pixels are sampled, so this needs more than 592 of them, roughly 5%.
        for (int i = 0, n = 0; i < SIZE * SIZE; i += 7)
            if (px[i] >>> 24 > 0 && ++n > 592)
                return true;
        return false;
    }

    /** A soft blurred shadow of the picture's silhouette, as an ALPHA_8 bitmap. */
    static Bitmap shadow(int[] px) {
        final Bitmap icon = Bitmap.createBitmap(px, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        final Bitmap small = Bitmap.createScaledBitmap(icon, 128, 128, true);
        final Bitmap silhouette = small.extractAlpha();
        // The 24 px margin on each side of the 128 px silhouette keeps the 5 px blur from being
        // clipped.
        final Bitmap shadow = Bitmap.createBitmap(176, 176, Bitmap.Config.ALPHA_8);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setMaskFilter(new BlurMaskFilter(5f, BlurMaskFilter.Blur.NORMAL));
        new Canvas(shadow).drawBitmap(silhouette, 24f, 24f, paint);
        icon.recycle(); small.recycle(); silhouette.recycle();
        return shadow;
    }

    static final int PADDING = 10;
}
