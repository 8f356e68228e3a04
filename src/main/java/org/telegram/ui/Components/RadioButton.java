/*
 * The checked state drives progress from 0 to 1 over 200 ms, or sets it at once. onDraw blends the
 * ring's colour from color to checkedColor by that progress and grows the inner dot with it.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;

/**
 * A round radio button: a ring in the colour, filled towards a dot in the checked colour when
 * checked. setBackgroundColor sets the ring colour, as the theme binder expects.
 */
public class RadioButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color, checkedColor;
    /**
     * The ring's diameter in pixels, drawn at the view's centre whatever the view's own size.
     */
    private int size = AndroidUtilities.dp(16);
    private boolean checked;
    private float progress;
    private ValueAnimator animator;

    public RadioButton(Context context) {
        super(context);
        paint.setStrokeWidth(AndroidUtilities.dp(2));
    }

    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    public void setColor(int color, int checkedColor) {
        this.color = color;
        this.checkedColor = checkedColor;
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setCheckedColor(int checkedColor) {
        this.checkedColor = checkedColor;
        invalidate();
    }

    public int getCheckedColor() {
        return checkedColor;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked, boolean animated) {
        // Setting the current state again does nothing, so a running animation is not restarted.
        if (this.checked == checked) return;
        this.checked = checked;
        if (animator != null) animator.cancel();
        if (!animated) {
            progress = checked ? 1f : 0f;
            invalidate();
            return;
        }
        // Starts from the current progress, so unchecking halfway through reverses smoothly.
        animator = ValueAnimator.ofFloat(progress, checked ? 1f : 0f);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.setDuration(200);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subtracting 1dp, half the 2dp stroke, keeps the ring inside size. Example: size 16dp
        // gives a ring radius of 7dp and a full dot radius of 4dp.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f - AndroidUtilities.dp(1);
        paint.setColor(ColorUtils.blendARGB(color, checkedColor, progress));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, r, paint);
        if (progress > 0) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, (r - AndroidUtilities.dp(3)) * progress, paint);
        }
    }
}
