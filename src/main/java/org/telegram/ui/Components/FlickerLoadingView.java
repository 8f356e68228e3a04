/*
 * Draws grey placeholder shapes with a lighter band sweeping across them, and redraws itself every
 * frame while shown. One shader paint is shared by all shapes, and onDraw shifts its gradient by
 * the clock, so every shape shows the band at the same x. onMeasure and onDraw both use
 * cellHeight: a gift tile is as tall as the view is wide, and a row is 64dp. Outside single-cell
 * mode, rows repeat down whatever height the parent gave.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * A placeholder drawn while content loads, with a light band sweeping across it. The view type
 * picks the shape: 35 a gift tile (a rounded square), others a row (a circle and two lines);
 * a single cell draws one, else rows repeat down the view.
 */
public class FlickerLoadingView extends View {

    public static final int GIFT_TILE_TYPE = 35;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final LinearGradient gradient;
    private boolean singleCell;
    private int viewType;

    public FlickerLoadingView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        final int color = Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), .15f);
        final int light = Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), .28f);
        // The gradient runs from 0 to 200dp as base, lighter, base colour; CLAMP extends the base
        // colour past both ends, so only that 200dp strip looks lighter.
        gradient = new LinearGradient(0, 0, AndroidUtilities.dp(200), 0, new int[] {color, light, color}, null, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }

    public void setIsSingleCell(boolean singleCell) {
        this.singleCell = singleCell;
        requestLayout();
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        requestLayout();
    }

    private int cellHeight(int width) {
        return viewType == GIFT_TILE_TYPE ? width : AndroidUtilities.dp(64);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only in single-cell mode does the view size itself, to exactly one cell: a 300px width
        // gives a 300px-tall gift tile. Otherwise the default measure keeps the parent's size.
        if (singleCell) {
            setMeasuredDimension(width, cellHeight(width));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth(), height = cellHeight(width);
        // The band crosses the view once a second and a half.
        final float sweep = (SystemClock.elapsedRealtime() % 1500) / 1500f;
        // Moves the band from just off the left edge to the right edge: with 200dp = 400px and a
        // 1080px view, sweep 0.5 gives -400 + 1480 * 0.5 = 340.
        matrix.setTranslate(-AndroidUtilities.dp(200) + (width + AndroidUtilities.dp(200)) * sweep, 0);
        gradient.setLocalMatrix(matrix);
        // The height check stops an endless loop when a gift tile's width, and so its height, is
        // 0.
        for (int top = 0; top < getHeight() && height > 0; top += height) {
            if (viewType == GIFT_TILE_TYPE) {
                AndroidUtilities.rectTmp.set(AndroidUtilities.dp(4), top + AndroidUtilities.dp(4), width - AndroidUtilities.dp(4), top + height - AndroidUtilities.dp(4));
                canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(12), AndroidUtilities.dp(12), paint);
            } else {
                final float cy = top + height / 2f, r = AndroidUtilities.dp(21);
                canvas.drawCircle(AndroidUtilities.dp(16) + r, cy, r, paint);
                AndroidUtilities.rectTmp.set(AndroidUtilities.dp(70), cy - AndroidUtilities.dp(12), Math.min(width - AndroidUtilities.dp(16), AndroidUtilities.dp(210)), cy - AndroidUtilities.dp(4));
                canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(4), AndroidUtilities.dp(4), paint);
                AndroidUtilities.rectTmp.set(AndroidUtilities.dp(70), cy + AndroidUtilities.dp(4), Math.min(width - AndroidUtilities.dp(16), AndroidUtilities.dp(160)), cy + AndroidUtilities.dp(12));
                canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(4), AndroidUtilities.dp(4), paint);
            }
            if (singleCell) break;
        }
        // Asks for another frame only while the view is shown, so the sweep stops once it is
        // hidden.
        if (isShown()) invalidate();
    }
}
