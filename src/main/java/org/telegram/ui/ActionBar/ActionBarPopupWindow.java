/*
 * Wraps a menu layout in a focusable popup window and supplies the menu container, whose rows go
 * into a vertical LinearLayout inside a ScrollView. Once the container is constructed, views added
 * to it are redirected into that column. Optional swipe-back pages sit beside the scroll view
 * inside a PopupSwipeBackLayout. The container keeps its background drawable and colour in fields
 * so the colour can tint the drawable, rounds the ripples of the first and last visible rows, and
 * reports scale factors from a swipe-back page's current size. GapView is a tinted strip used as a
 * separator row.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PopupSwipeBackLayout;

/**
 * A popup window that holds an {@link ActionBarPopupWindowLayout} menu and closes on an outside tap.
 */
public class ActionBarPopupWindow extends PopupWindow {

    public ActionBarPopupWindow(View contentView, int width, int height) {
        // The last argument makes the window focusable. A fully transparent ColorDrawable gives
        // the window a background without drawing anything.
        super(contentView, width, height, true);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setClippingEnabled(true);
    }

    /**
     * The menu: a scrolling column of rows on a rounded background. With FLAG_USE_SWIPEBACK the
     * column is the first page of a {@link PopupSwipeBackLayout} that can slide other pages over it.
     */
    public static class ActionBarPopupWindowLayout extends FrameLayout {

        /**
         * Bit tested in the flags argument of the four-argument constructor; no other bit is read.
         */
        public static final int FLAG_USE_SWIPEBACK = 1;

        public boolean swipeBackGravityRight;
        private final LinearLayout linearLayout;
        private final ScrollView scrollView;
        private PopupSwipeBackLayout swipeBackLayout;
        private Drawable backgroundDrawable;
        private int backgroundColor;
        /**
         * True only while the constructor runs; addView checks it.
         */
        private boolean constructing = true;

        public ActionBarPopupWindowLayout(Context context) {
            this(context, 0, null, 0);
        }

        public ActionBarPopupWindowLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            this(context, 0, resourcesProvider, 0);
        }

        public ActionBarPopupWindowLayout(Context context, int resId, Theme.ResourcesProvider resourcesProvider) {
            this(context, resId, resourcesProvider, 0);
        }

        public ActionBarPopupWindowLayout(Context context, int resId, Theme.ResourcesProvider resourcesProvider, int flags) {
            super(context);
            backgroundColor = Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, resourcesProvider);
            // With a resource id, the drawable is mutated so that the colour filter set next
            // changes only this copy, and it is then tinted with the submenu background colour.
            // Without an id, an 8dp round rect in that colour is used.
            if (resId != 0) {
                setBackgroundDrawable(context.getResources().getDrawable(resId).mutate());
                setBackgroundColor(backgroundColor);
            } else {
                setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), backgroundColor));
            }
            // Adds 6dp above and below the rows; getBackScaleY counts this padding.
            setPadding(0, AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6));
            linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            scrollView = new ScrollView(context);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.addView(linearLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The scroll view is the first child of the swipe-back layout, so pages added later
            // start at index 1.
            if ((flags & FLAG_USE_SWIPEBACK) != 0) {
                swipeBackLayout = new PopupSwipeBackLayout(context, resourcesProvider);
                swipeBackLayout.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
                super.addView(swipeBackLayout, -1, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            } else {
                super.addView(scrollView, -1, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            }
            constructing = false;
        }

        /** Rows go into the menu's column. */
        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            // Until the constructor finishes, views go onto the frame itself, which is how the
            // scroll or swipe-back layout gets placed. After that, every addView overload that
            // reaches this method puts the child in the column instead.
            if (constructing) {
                super.addView(child, index, params);
                return;
            }
            // Params that are not LinearLayout params are replaced with full width and wrapped
            // height. Any margins in, for example, a FrameLayout params object are therefore
            // dropped.
            linearLayout.addView(child, index, params instanceof LinearLayout.LayoutParams ? params
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        public LinearLayout getItemsLayout() {
            return linearLayout;
        }

        public int getItemsCount() {
            return linearLayout.getChildCount();
        }

        public View getItemAt(int index) {
            return linearLayout.getChildAt(index);
        }

        /**
         * Clears only the rows; swipe-back pages stay.
         */
        public void removeInnerViews() {
            linearLayout.removeAllViews();
        }

        /** Adds a page to the swipe-back layout and returns its index for openForeground. */
        public int addViewToSwipeBack(View view) {
            // Needs FLAG_USE_SWIPEBACK, because swipeBackLayout is null otherwise. Example: with
            // one page already added, the next page returns index 2.
            swipeBackLayout.addView(view, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            return swipeBackLayout.getChildCount() - 1;
        }

        public PopupSwipeBackLayout getSwipeBack() {
            return swipeBackLayout;
        }

        @Override
        public void setBackgroundDrawable(Drawable drawable) {
            backgroundDrawable = drawable;
            super.setBackgroundDrawable(drawable);
        }

        public Drawable getBackgroundDrawable() {
            return backgroundDrawable;
        }

        /** Tints the background drawable instead of replacing it. */
        @Override
        public void setBackgroundColor(int color) {
            // The colour is stored even when there is no drawable. With a drawable it is applied
            // as a MULTIPLY filter, so the drawable's own colours are multiplied by it rather than
            // replaced.
            backgroundColor = color;
            if (backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            }
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        /** The rows at the ends get ripples rounded like the menu. */
        public void updateRadialSelectors() {
            // The first pass finds the first and last rows that are VISIBLE, skipping INVISIBLE
            // and GONE ones.
            int count = linearLayout.getChildCount();
            View first = null, last = null;
            for (int i = 0; i < count; i++) {
                View child = linearLayout.getChildAt(i);
                if (child.getVisibility() != VISIBLE) continue;
                if (first == null) first = child;
                last = child;
            }
            // The second pass updates every sub item, so hidden and middle rows get square ends.
            // Example: rows A (GONE), B and C give B a rounded top, C a rounded bottom and A
            // neither.
            for (int i = 0; i < count; i++) {
                View child = linearLayout.getChildAt(i);
                if (child instanceof ActionBarMenuSubItem) {
                    ((ActionBarMenuSubItem) child).updateSelectorBackground(child == first, child == last);
                }
            }
        }

        public void scrollToTop() {
            scrollView.scrollTo(0, 0);
        }

        /** The share of the measured width the menu covers while a swipe-back page resizes it. */
        public float getBackScaleX() {
            // Example: a swipe-back page currently 200px wide, with no horizontal padding and a
            // measured width of 250px, gives 0.8. Before measuring, or without swipe-back, the
            // result is 1.
            return swipeBackLayout == null || getMeasuredWidth() == 0 ? 1f
                : (swipeBackLayout.getCurrentWidth() + getPaddingLeft() + getPaddingRight()) / (float) getMeasuredWidth();
        }

        public float getBackScaleY() {
            // Works like getBackScaleX, but adds the vertical padding (6dp on each side) to the
            // page's current height.
            return swipeBackLayout == null || getMeasuredHeight() == 0 ? 1f
                : (swipeBackLayout.getCurrentHeight() + getPaddingTop() + getPaddingBottom()) / (float) getMeasuredHeight();
        }
    }

    /** The 8dp strip between groups of rows. */
    public static class GapView extends FrameLayout {

        public GapView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            // The background is the submenu item text colour passed through Theme.multAlpha with a
            // factor of 0.06; setColor replaces it with a plain colour.
            setBackgroundColor(Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider), .06f));
        }

        public void setColor(int color) {
            setBackgroundColor(color);
        }
    }
}
