/*
 * Shows one page at a time and moves to another either by an animated slide (scrollToPosition or a
 * tab tap) or by a horizontal drag. Page views come from the Adapter, with one cached view per
 * view type, so two pages of the same type share a view and switch at once without sliding. The
 * touch code and the animator share viewPages, currentPosition and nextPosition. prepareNext fills
 * slot 1 and nextPosition, layoutPages moves both slots, and the animator's end listener swaps or
 * drops slot 1 and then refreshes the tabs.
 */
package org.telegram.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * Pages side by side: one page is shown, scrollToPosition or a horizontal swipe slides to
 * another. The Adapter makes each page's view (one per view type, kept for reuse) and binds it;
 * an optional TabsView shows the page titles and switches pages on a tap.
 */
public class ViewPagerFixed extends FrameLayout {

    /**
     * Supplies the page count, the views and the titles. With the default getItemViewType every
     * page has type 0, so all pages share one view and every page change is shown at once instead
     * of sliding.
     */
    public abstract static class Adapter {
        public abstract int getItemCount();

        public abstract View createView(int viewType);

        public abstract void bindView(View view, int position, int viewType);

        public int getItemViewType(int position) {
            return 0;
        }

        public CharSequence getItemTitle(int position) {
            return "";
        }
    }

    private Adapter adapter;
    /** [0] the page shown, [1] the page coming in while sliding (else null). */
    protected final View[] viewPages = new View[2];
    /**
     * Holds the one view made per view type; it is bound again each time its page is shown and is
     * cleared only by setAdapter.
     */
    private final SparseArray<View> viewsByType = new SparseArray<>();
    private int currentPosition;
    /**
     * Is -1 whenever no page is coming in; prepareNext sets it, and it is reset when a slide ends
     * or when a shared view is shown at once.
     */
    private int nextPosition = -1;
    /**
     * Is non-null only while a slide runs; scrollToPosition and the start of a drag both refuse to
     * act while it is set.
     */
    private ValueAnimator animator;
    private TabsView tabsView;

    private final int touchSlop;
    /**
     * Marks where the gesture began, and is moved to the point where the drag takes over so the
     * pages start from offset 0 rather than jumping by the slop.
     */
    private float startX, startY;
    private boolean dragging;
    /**
     * Is obtained on the first dragging touch event and recycled on up or cancel.
     */
    private VelocityTracker velocityTracker;

    public ViewPagerFixed(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // Starts again at page 0 and drops the cached views, because they were made by the
        // previous adapter.
        currentPosition = 0;
        viewsByType.clear();
        rebuild(false);
        fillTabs(false);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Returns the live array, so callers see slot 1 fill and empty during a slide.
     */
    public View[] getViewPages() {
        return viewPages;
    }

    /** Called on every frame of a page change; manual when the finger moves the pages. */
    public void onTabAnimationUpdate(boolean manual) {
    }

    /**
     * Reuses the view cached for the position's type, or has the adapter make one, and binds it
     * for this position in either case.
     */
    private View pageView(int position) {
        final int type = adapter.getItemViewType(position);
        View view = viewsByType.get(type);
        if (view == null) {
            view = adapter.createView(type);
            viewsByType.put(type, view);
        }
        adapter.bindView(view, position, type);
        return view;
    }

    /** Makes the shown page again (after the adapter's items changed). */
    public void rebuild(boolean animated) {
        // Cancelling a running animator also runs its end listener, which settles the slide before
        // the views are removed.
        if (animator != null) {
            animator.cancel();
        }
        removeAllViews();
        viewPages[0] = viewPages[1] = null;
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        // Keeps the page within range after items shrink, e.g. showing position 4 of 5 items and
        // dropping to 3 items moves to position 2. With zero items the method returns earlier and
        // leaves the value unchanged.
        currentPosition = Math.min(currentPosition, adapter.getItemCount() - 1);
        viewPages[0] = pageView(currentPosition);
        viewPages[0].setTranslationX(0);
        // A cached view may still sit in another parent, and addView throws for a child that
        // already has one.
        AndroidUtilities.removeFromParent(viewPages[0]);
        addView(viewPages[0], LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    public void fillTabs(boolean animated) {
        if (tabsView != null) {
            tabsView.fill();
        }
    }

    public TabsView createTabsView(boolean hasStableIds, int selectorType) {
        tabsView = new TabsView(getContext());
        fillTabs(false);
        return tabsView;
    }

    /**
     * Readies slot 1 and returns true when a slide can run. It returns false for an invalid or
     * current position, and also when the shared view was just shown at once.
     */
    private boolean prepareNext(int position) {
        if (adapter == null || position < 0 || position >= adapter.getItemCount() || position == currentPosition) {
            return false;
        }
        // The same page is already prepared, so it is kept and not bound again.
        if (viewPages[1] != null && nextPosition == position) {
            return true;
        }
        // A different page was prepared earlier; it is taken off before the new one is added.
        if (viewPages[1] != null) {
            removeView(viewPages[1]);
        }
        nextPosition = position;
        viewPages[1] = pageView(position);
        if (viewPages[1] == viewPages[0]) {
            // Both positions share one view: it is bound to the new one and shown at once.
            viewPages[1] = null;
            currentPosition = position;
            nextPosition = -1;
            fillTabs(true);
            return false;
        }
        AndroidUtilities.removeFromParent(viewPages[1]);
        addView(viewPages[1], LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return true;
    }

    private void layoutPages(float offset, boolean manual) {
        final int width = getWidth();
        // dir is 1 when the incoming page lies to the right. With a width of 1080 and an offset of
        // -300, the current page sits at -300 and the next at 780.
        final int dir = nextPosition > currentPosition ? 1 : -1;
        viewPages[0].setTranslationX(offset);
        if (viewPages[1] != null) {
            viewPages[1].setTranslationX(offset + dir * width);
        }
        onTabAnimationUpdate(manual);
    }

    /** Slides to the page; false when it is out of range, already shown, or a slide is running. */
    public boolean scrollToPosition(int position) {
        // Checks the animator first, so prepareNext cannot swap slot 1 out from under a running
        // slide.
        if (animator != null || !prepareNext(position)) {
            return false;
        }
        animateTo(0, true);
        return true;
    }

    private void animateTo(float fromOffset, boolean complete) {
        final int dir = nextPosition > currentPosition ? 1 : -1;
        // Completing slides the current page a full width away, e.g. 0 to -1080 going forward;
        // otherwise the pages return to 0.
        final float toOffset = complete ? -dir * getWidth() : 0;
        animator = ValueAnimator.ofFloat(fromOffset, toOffset);
        animator.setDuration(250);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.addUpdateListener(a -> layoutPages((float) a.getAnimatedValue(), false));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                // On completion the incoming page becomes slot 0 and its position becomes current;
                // otherwise the incoming page is dropped.
                if (complete) {
                    removeView(viewPages[0]);
                    viewPages[0] = viewPages[1];
                    currentPosition = nextPosition;
                } else {
                    removeView(viewPages[1]);
                }
                viewPages[1] = null;
                nextPosition = -1;
                viewPages[0].setTranslationX(0);
                onTabAnimationUpdate(false);
                fillTabs(true);
            }
        });
        animator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A new gesture resets the start point and the drag flag, which also clears a NaN left by
        // a shared-view switch.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && animator == null && adapter != null) {
            final float dx = ev.getX() - startX, dy = ev.getY() - startY;
            // A leftward move (dx < 0) asks for the next page, and a rightward move asks for the
            // previous one.
            final int target = currentPosition + (dx < 0 ? 1 : -1);
            // The 1.5 factor leaves mostly vertical moves to the parent, e.g. dx 30 with dy 25
            // fails because 30 is less than 37.5.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f && prepareNext(target)) {
                dragging = true;
                startX = ev.getX();
                // Stops ancestors from taking the gesture once this view has claimed the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            } else if (currentPosition == target) {
                // The page was shown at once (shared view): this swipe moves no further until the next down.
                startX = Float.NaN;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events only reach the paging code after onInterceptTouchEvent has started a drag.
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        final int dir = nextPosition > currentPosition ? 1 : -1;
        // The pages follow the finger, but only towards the page being brought in.
        final float offset = dir > 0 ? Math.min(0, ev.getX() - startX) : Math.max(0, ev.getX() - startX);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            layoutPages(offset, true);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            velocityTracker.computeCurrentVelocity(1000);
            final float velocity = velocityTracker.getXVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
            dragging = false;
            // Velocity is in pixels per second. A fling must exceed 600 dp/s and point the way the
            // pages are moving, e.g. negative (leftward) when dir is 1.
            final boolean fling = Math.abs(velocity) > AndroidUtilities.dp(600) && Math.signum(velocity) == -dir;
            // On up the slide completes after a fling or a drag past a third of the width, e.g.
            // 400 of 1080 px passes the 360 px threshold. Cancel always slides back.
            animateTo(offset, ev.getActionMasked() == MotionEvent.ACTION_UP && (fling || Math.abs(offset) > getWidth() / 3f));
        }
        return true;
    }

    /** The page titles in a row; the current one is highlighted, a tap slides to that page. */
    public class TabsView extends LinearLayout {

        TabsView(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }

        /**
         * Rebuilds every tab from scratch; it runs after each page change, which is how the
         * highlight follows currentPosition.
         */
        void fill() {
            removeAllViews();
            if (adapter == null) {
                return;
            }
            for (int i = 0; i < adapter.getItemCount(); i++) {
                final int position = i;
                TextView tab = new TextView(getContext());
                tab.setText(adapter.getItemTitle(i));
                tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                tab.setTypeface(AndroidUtilities.bold());
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
                tab.setTextColor(Theme.getColor(i == currentPosition ? Theme.key_windowBackgroundWhiteBlueHeader : Theme.key_windowBackgroundWhiteGrayText));
                tab.setOnClickListener(v -> scrollToPosition(position));
                // A width of 0 with weight 1 gives every tab an equal share of the row.
                addView(tab, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, 0, 0, 0, 0));
            }
        }
    }
}
