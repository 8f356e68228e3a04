package org.telegram.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Fades out what is already drawn in a layer at one edge of a rect: 0 left, 1 top, 2 right,
 * 3 bottom (the named edge fully cleared, the opposite one untouched).
 */
public class GradientClip {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GradientClip() {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public void draw(Canvas canvas, RectF rect, int side, float alpha) {
        if (alpha <= 0 || rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        int opaque = 0xFF000000;
        float x0 = rect.left, y0 = rect.top, x1 = rect.left, y1 = rect.top;
        switch (side) {
            case 0: x1 = rect.right; break;
            case 1: y1 = rect.bottom; break;
            case 2: x0 = rect.right; break;
            default: y0 = rect.bottom; break;
        }
        paint.setShader(new LinearGradient(x0, y0, x1, y1, opaque, 0, Shader.TileMode.CLAMP));
        paint.setAlpha((int) (0xFF * Math.min(1f, alpha)));
        canvas.drawRect(rect, paint);
    }
}
