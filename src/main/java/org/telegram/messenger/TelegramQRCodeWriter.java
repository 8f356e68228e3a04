package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Map;

/**
 * Draws a QR code as rounded modules on a bitmap, with a hole in the middle for a logo. The grid
 * starts {@link #PADDING} px in from each edge; the modules under the logo are left out (the error
 * correction restores them).
 */
public class TelegramQRCodeWriter {

    public static final int PADDING = 16;
    /** The logo hole's share of the grid's side: small enough for level M to restore the modules under it. */
    private static final float LOGO_SHARE = 0.16f;

    private Drawable centerDrawable;
    private int imageSize;

    public void setCenterDrawable(Drawable drawable) {
        centerDrawable = drawable;
    }

    /** The logo's side in px, known after encode. */
    public int getImageSize() {
        return imageSize;
    }

    /**
     * @param reuse a bitmap of the right size to draw into, or null
     * @param radiusFactor 0 draws square modules, 1 round ones
     */
    public Bitmap encode(String contents, int width, int height, Map<EncodeHintType, ?> hints, Bitmap reuse, float radiusFactor, int backgroundColor, int color) throws WriterException {
        ErrorCorrectionLevel level = ErrorCorrectionLevel.L;
        if (hints != null && hints.get(EncodeHintType.ERROR_CORRECTION) instanceof ErrorCorrectionLevel) {
            level = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
        }
        ByteMatrix matrix = Encoder.encode(contents, level, hints).getMatrix();
        int n = matrix.getWidth();
        int size = Math.min(width, height);
        Bitmap bitmap = reuse != null && reuse.getWidth() == size && reuse.getHeight() == size ? reuse : Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(backgroundColor);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        float cell = (size - PADDING * 2f) / n;
        int logoModules = centerDrawable != null ? Math.round(n * LOGO_SHARE) | 1 : 0;
        int logoFrom = (n - logoModules) / 2, logoTo = logoFrom + logoModules;
        imageSize = Math.round(logoModules * cell);
        float radius = cell / 2f * radiusFactor;
        RectF rect = new RectF();
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                boolean finder = x < 7 && y < 7 || x >= n - 7 && y < 7 || x < 7 && y >= n - 7;
                if (finder || matrix.get(x, y) != 1 || x >= logoFrom && x < logoTo && y >= logoFrom && y < logoTo) {
                    continue;
                }
                rect.set(PADDING + x * cell, PADDING + y * cell, PADDING + (x + 1) * cell, PADDING + (y + 1) * cell);
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
        }
        // the finders are drawn whole, a rounded ring around a rounded square, so they stay scannable
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        int[][] corners = {{0, 0}, {n - 7, 0}, {0, n - 7}};
        for (int[] corner : corners) {
            float l = PADDING + corner[0] * cell, t = PADDING + corner[1] * cell;
            rect.set(l, t, l + 7 * cell, t + 7 * cell);
            path.addRoundRect(rect, radius * 2, radius * 2, Path.Direction.CW);
            rect.inset(cell, cell);
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            rect.inset(cell, cell);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        canvas.drawPath(path, paint);
        if (centerDrawable != null) {
            int left = Math.round(PADDING + logoFrom * cell);
            centerDrawable.setBounds(left, left, left + imageSize, left + imageSize);
            centerDrawable.draw(canvas);
        }
        return bitmap;
    }
}
