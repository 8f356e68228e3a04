package org.telegram.ui.Components;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Makes a view shrink a little while pressed and spring back when released.
 */
public class ScaleStateListAnimator {

    public static void apply(View view) {
        apply(view, .1f, 1.5f);
    }

    /** scale is how much the view shrinks; tension shapes the overshoot on release. */
    public static void apply(View view, float scale, float tension) {
        StateListAnimator animator = new StateListAnimator();
        animator.addState(new int[]{android.R.attr.state_pressed}, pressed(view, 1f - scale));
        animator.addState(new int[]{}, released(view, tension));
        view.setStateListAnimator(animator);
    }

    private static AnimatorSet pressed(View view, float to) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, to), ObjectAnimator.ofFloat(view, View.SCALE_Y, to));
        set.setDuration(60);
        set.setInterpolator(CubicBezierInterpolator.DEFAULT);
        return set;
    }

    private static AnimatorSet released(View view, float tension) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f), ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f));
        set.setDuration(350);
        set.setInterpolator(new OvershootInterpolator(tension));
        return set;
    }
}
