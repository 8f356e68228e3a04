/*
 * A single progress value from 0 to 1 drives the layout. openForeground and closeForeground pass a
 * target to animateTo, which either sets the value at once or animates it from where it is.
 * setProgress moves both pages and fades the main page for each value, reports it to the listeners
 * and requests a layout. onMeasure then sizes the layout between the main page's measured size and
 * the open page's. The foreground index stays set until a closing run reaches 0, so the page stays
 * visible while it slides out.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * The pages of a popup menu. Child 0 is the main page; openForeground slides another child in
 * over it and the layout resizes from one page's size to the other's; closeForeground goes back.
 */
public class PopupSwipeBackLayout extends FrameLayout {

    /**
     * toProgress is the target of the current change (1 opening, 0 closing); progress is the value
     * just applied.
     */
    public interface OnSwipeBackProgressListener {
        void onSwipeBackProgress(PopupSwipeBackLayout layout, float toProgress, float progress);
    }

    /**
     * Right-aligns every child in onLayout, so the pages grow and shrink against the right edge.
     */
    public boolean stickToRight;
    private final ArrayList<OnSwipeBackProgressListener> listeners = new ArrayList<>();
    /**
     * -1 means no page is open; it only returns to -1 when progress reaches 0 in setProgress.
     */
    private int foreground = -1;
    private float progress;
    /**
     * Kept so that a new open or close can cancel the running animation before starting its own.
     */
    private ValueAnimator animator;
    private boolean foregroundOnGlass;

    public PopupSwipeBackLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
    }

    public void addOnSwipeBackProgressListener(OnSwipeBackProgressListener listener) {
        listeners.add(listener);
    }

    /** On glass the main page fades out fully under an open page; otherwise it stays half visible. */
    public void setForegroundOnGlass(boolean onGlass) {
        foregroundOnGlass = onGlass;
        invalidate();
    }

    public boolean isForegroundOpen() {
        // Stays true during a close animation until progress actually hits 0.
        return foreground > 0 && progress > 0;
    }

    public void openForeground(int index) {
        // Index 0 is the main page itself, and indexes past the last child are ignored, so neither
        // starts an animation.
        if (index <= 0 || index >= getChildCount()) return;
        foreground = index;
        animateTo(1f, true);
    }

    public void closeForeground() {
        closeForeground(true);
    }

    public void closeForeground(boolean animated) {
        // With no page open there is nothing to close; foreground can't be 0 because
        // openForeground rejects it.
        if (foreground < 0) return;
        animateTo(0f, animated);
    }

    private void animateTo(float to, boolean animated) {
        // Cancelling first stops the old animation's updates from interleaving with the new ones.
        if (animator != null) animator.cancel();
        for (int i = 1; i < getChildCount(); i++) {
            // Only the chosen page among children 1 and up is shown; the rest are GONE, so a page
            // opened before can't show through.
            getChildAt(i).setVisibility(i == foreground ? VISIBLE : GONE);
        }
        if (!animated) {
            // A jump to 0 also hides the page and resets foreground through setProgress.
            setProgress(to, to);
            return;
        }
        // Starts from the current value, so a close at 0.6 runs 0.6 to 0 instead of restarting
        // from 1.
        animator = ValueAnimator.ofFloat(progress, to);
        animator.addUpdateListener(a -> setProgress(to, (float) a.getAnimatedValue()));
        animator.setDuration(300);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.start();
    }

    private void setProgress(float to, float value) {
        progress = value;
        View main = getChildAt(0);
        View page = foreground > 0 && foreground < getChildCount() ? getChildAt(foreground) : null;
        int w = getWidth();
        if (main != null) {
            // Example: width 300 at progress 0.5 puts the main page at -75 and the open page at
            // +150.
            main.setTranslationX(-w * 0.5f * progress);
            main.setAlpha(1f - progress * (foregroundOnGlass ? 1f : .5f));
            // On glass the fully covered main page is made INVISIBLE so it doesn't draw under the
            // page.
            main.setVisibility(progress < 1f || !foregroundOnGlass ? VISIBLE : INVISIBLE);
        }
        if (page != null) {
            page.setTranslationX(w * (1f - progress));
            if (progress == 0f) {
                page.setVisibility(GONE);
                // With foreground at -1, the size getters fall back to the main page's measured
                // size.
                foreground = -1;
            }
        }
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSwipeBackProgress(this, to, progress);
        }
        // The measured size depends on progress, so each step needs a new measure pass.
        requestLayout();
        invalidate();
    }

    /** The width the layout has at the current progress, between the main page and the open one. */
    public int getCurrentWidth() {
        View main = getChildAt(0);
        View page = foreground > 0 && foreground < getChildCount() ? getChildAt(foreground) : null;
        int mw = main != null ? main.getMeasuredWidth() : 0;
        // Example: main 200, page 300, progress 0.25 gives about 225.
        return page == null ? mw : AndroidUtilities.lerp(mw, page.getMeasuredWidth(), progress);
    }

    public int getCurrentHeight() {
        View main = getChildAt(0);
        View page = foreground > 0 && foreground < getChildCount() ? getChildAt(foreground) : null;
        int mh = main != null ? main.getMeasuredHeight() : 0;
        return page == null ? mh : AndroidUtilities.lerp(mh, page.getMeasuredHeight(), progress);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is measured, including GONE pages, so a page's size is known before it
            // slides in.
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(resolveSize(getCurrentWidth(), widthMeasureSpec), resolveSize(getCurrentHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children keep their own measured widths, so a page wider than the current layout
            // extends past one side until progress catches up.
            int l = stickToRight ? right - left - child.getMeasuredWidth() : 0;
            child.layout(l, 0, l + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
