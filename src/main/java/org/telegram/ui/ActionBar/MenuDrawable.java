/*
 * Draws a menu icon of three horizontal round-capped strokes centred in the bounds, 18dp long and
 * 6dp apart, white until setIconColor sets the paint's colour; alpha and colour filter go straight
 * to that paint.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import org.telegram.messenger.AndroidUtilities;

/**
 * The three-line menu icon of a header's left button.
 */
public class MenuDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MenuDrawable() {
        // The round caps add 1dp at each end, so a stroke spans 20dp inside the 24dp intrinsic
        // square.
        paint.setStrokeWidth(AndroidUtilities.dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xffffffff);
    }

    public void setIconColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        float cx = b.centerX(), cy = b.centerY();
        float half = AndroidUtilities.dp(9), gap = AndroidUtilities.dp(6);
        // i of -1, 0 and 1 puts the strokes at cy minus 6dp, cy and cy plus 6dp.
        for (int i = -1; i <= 1; i++) {
            canvas.drawLine(cx - half, cy + i * gap, cx + half, cy + i * gap, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return AndroidUtilities.dp(24);
    }

    @Override
    public int getIntrinsicHeight() {
        return AndroidUtilities.dp(24);
    }
}
