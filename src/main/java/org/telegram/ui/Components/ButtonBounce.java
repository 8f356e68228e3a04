package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * The press feedback of a custom-drawn button: while pressed its scale shrinks by the given
 * amount, and springs back on release. The view is redrawn on every step.
 */
public class ButtonBounce {

    private final View view;
    private Runnable additionalInvalidate;
    private boolean pressed;
    private float pressedProgress;
    private ValueAnimator animator;

    public ButtonBounce(View view) {
        this.view = view;
    }

    public void setAdditionalInvalidate(Runnable additionalInvalidate) {
        this.additionalInvalidate = additionalInvalidate;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        if (this.pressed == pressed) return;
        this.pressed = pressed;
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(pressedProgress, pressed ? 1f : 0f);
        animator.addUpdateListener(a -> {
            pressedProgress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.setDuration(pressed ? 60 : 350);
        animator.setInterpolator(pressed ? CubicBezierInterpolator.DEFAULT : CubicBezierInterpolator.EASE_OUT_BACK);
        animator.start();
    }

    /** 1 at rest; 1 - amount when fully pressed. */
    public float getScale(float amount) {
        return 1f - amount * pressedProgress;
    }

    private void invalidate() {
        if (view != null) view.invalidate();
        if (additionalInvalidate != null) additionalInvalidate.run();
    }
}
