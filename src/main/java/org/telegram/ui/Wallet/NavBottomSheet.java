/*
 * A bottom sheet that shows a list of views as swipeable pages in a ViewPagerFixed, with an
 * optional fixed footer under them. The pager's adapter is attached on the first show(), and pages
 * added later make the pager rebuild. On each draw the container blends every page's top() by how
 * close that page is to the centre. That blended value sets the rounded background's upper edge,
 * the clip for the children, and the line above which a touch-down dismisses the sheet. Back
 * presses step to the previous page, and swiping away the sheet is allowed only on page 0.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ViewPagerFixed;

public class NavBottomSheet extends BottomSheet {

    /**
     * A page whose content frame sits at the bottom of a full-height frame, so the empty space
     * above the content is what top() reports.
     */
    public static class Page extends FrameLayout implements NavPage {

        private final FrameLayout content;
        public FrameLayout getContent() {
            return content;
        }

        public Page(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);

            content = new FrameLayout(context);
            addView(content, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.BOTTOM
            ));
        }

        @Override
        public float top() {
            // For example, a 1000 px page with 600 px of content gives 400; content taller than
            // the page is clamped to 0.
            return Math.max(0, getHeight() - content.getMeasuredHeight());
        }
    }

    /**
     * Pages report where their visible content starts and refresh on draw and on bind; views that
     * don't implement this count as top 0.
     */
    public interface NavPage {
        public default void update() {}
        public float top();
    }

    /**
     * Pages in order; the index serves as both the pager position and the adapter view type.
     */
    private final ArrayList<View> pageViews = new ArrayList<>();

    private class NavContainerView extends FrameLayout {
        /**
         * Moves towards 1 while the sheet's top reaches the status bar, turning the sheet into a
         * full-screen surface with square corners.
         */
        private final AnimatedFloat isActionBar = new AnimatedFloat(this, 250, CubicBezierInterpolator.EASE_OUT_QUINT);
        private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clipPath = new Path();

        public NavContainerView(Context context) {
            super(context);
            setWillNotDraw(false);
            backgroundPaint.setColor(NavBottomSheet.this.getThemedColor(Theme.key_dialogBackground));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int hSpec = MeasureSpec.getSize(heightMeasureSpec);

            // The footer is measured with an unspecified height first, so the pager gets exactly
            // what is left: a 2000 px container with a 200 px footer gives an 1800 px pager.
            int footerH = 0;
            if (footerContainer != null) {
                footerContainer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                footerH = footerContainer.getMeasuredHeight();
            }
            viewPager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, hSpec - footerH), MeasureSpec.EXACTLY));

            setMeasuredDimension(w, hSpec);
        }

        private float navTopFor(View view) {
            return view instanceof NavPage ? ((NavPage) view).top() : 0;
        }

        private float top;

        @Override
        protected void dispatchDraw(Canvas canvas) {
            backgroundPaint.setColor(backgroundColorOverride != null ? backgroundColorOverride : NavBottomSheet.this.getThemedColor(Theme.key_dialogBackground));
            final View[] views = viewPager.getViewPages();
            top = 0;
            for (int i = 0; i < views.length; ++i) {
                if (views[i] == null) continue;
                // 1 for a centred page and 0 for a page moved a full width away: translationX -270
                // on a 1080 px page gives 0.75. Max(1, ...) avoids dividing by zero before the
                // first measure.
                final float progress = Utilities.clamp(1f - Math.abs(views[i].getTranslationX() / Math.max(1, views[i].getMeasuredWidth())), 1, 0);
                // During a swipe, the two partly visible pages contribute in proportion, so the
                // top edge slides smoothly between their heights.
                top += navTopFor(views[i]) * progress;
                if (views[i].getVisibility() == View.VISIBLE && views[i] instanceof NavPage) {
                    ((NavPage) views[i]).update();
                }
            }
            // The target is 1 once the blended top is at or above the status bar bottom.
            float a = isActionBar.set(top <= AndroidUtilities.statusBarHeight ? 1 : 0);
            // The top is floored at the status bar height, then raised by a times that height.
            // With a status bar of 72 and a blended top of 40, this gives 72 at a=0 and 0 at a=1.
            top = Math.max(AndroidUtilities.statusBarHeight, top) - a * AndroidUtilities.statusBarHeight;

            // The 8dp overshoot below the bottom keeps the lower rounded corners off screen.
            AndroidUtilities.rectTmp.set(backgroundPaddingLeft, top, getWidth() - backgroundPaddingLeft, getHeight() + AndroidUtilities.dp(8));
            // The corner radius shrinks from 14dp to 0 as the sheet becomes full screen.
            final float r = AndroidUtilities.lerp(AndroidUtilities.dp(14), 0, a);
            canvas.drawRoundRect(AndroidUtilities.rectTmp, r, r, backgroundPaint);

            if (topBulletinContainer != null) {
                // The bulletin follows the sheet's top but stays no higher than the status bar
                // plus 56dp plus its own height.
                final float topToken = containerView.getY() + top + backgroundPaddingTop;
                final float topBound = AndroidUtilities.statusBarHeight + AndroidUtilities.dp(56) + topBulletinContainer.getHeight();
                topBulletinContainer.setTranslationY(Math.max(topToken, topBound) - topBulletinContainer.getBottom());
            }

            // Children are clipped to the same rounded rectangle, so pages never paint above the
            // sheet's edge or over its corners.
            canvas.save();
            clipPath.rewind();
            clipPath.addRoundRect(AndroidUtilities.rectTmp, r, r, Path.Direction.CW);
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restore();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Uses the top from the last draw; a press in the empty area above the sheet closes
            // it.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getY() < top) {
                dismiss();
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }
    }

    private final ViewPagerFixed viewPager;
    private FrameLayout footerContainer;
    private boolean adapterAttached;

    public NavBottomSheet(Context context, Theme.ResourcesProvider resourcesProvider, List<View> views) {
        super(context, true, resourcesProvider);
        if (views != null) {
            pageViews.addAll(views);
        }

        containerView = new NavContainerView(context);
        viewPager = new ViewPagerFixed(context) {
            @Override
            public void onTabAnimationUpdate(boolean manual) {
                // Redraws the container on every animation step so the blended top follows the
                // sliding pages.
                containerView.invalidate();
            }
        };
        // The bottom padding keeps pages clear of the system navigation bar until a footer takes
        // that space.
        viewPager.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, AndroidUtilities.navigationBarHeight);
        containerView.addView(viewPager, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT,
            Gravity.FILL
        ));
    }

    public NavBottomSheet(Context context, Theme.ResourcesProvider resourcesProvider, View... views) {
        // A null array yields a sheet with no initial pages.
        this(context, resourcesProvider, views == null ? null : Arrays.asList(views));
    }

    /**
     * Repeated calls reuse the footer container and replace its content.
     */
    public NavBottomSheet setFixedFooter(View footerView) {
        if (footerContainer == null) {
            footerContainer = new FrameLayout(getContext());
            footerContainer.setClipChildren(false);
            footerContainer.setClipToPadding(false);
            containerView.addView(footerContainer, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.BOTTOM
            ));
        } else {
            footerContainer.removeAllViews();
        }
        footerContainer.addView(footerView, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
            Gravity.BOTTOM
        ));
        // With a footer present, the pager loses its navigation-bar bottom padding.
        viewPager.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);
        ((NavContainerView) containerView).requestLayout();
        return this;
    }

    private Integer backgroundColorOverride;

    /**
     * dispatchDraw then uses this colour instead of the theme colour, and show() also applies it
     * to the navigation bar overlay.
     */
    public NavBottomSheet setBackgroundOverride(int background) {
        backgroundColorOverride = background;
        setBackgroundColor(background);
        fixNavigationBar(background);
        ((NavContainerView) containerView).invalidate();
        return this;
    }

    public NavBottomSheet addPage(View page) {
        pageViews.add(page);
        // Before show(), nothing needs rebuilding, because the adapter reads pageViews when it is
        // attached.
        if (adapterAttached) {
            viewPager.rebuild(false);
            viewPager.fillTabs(false);
        }
        return this;
    }

    public ViewPagerFixed getViewPager() {
        return viewPager;
    }

    public int getCurrentPosition() {
        return viewPager.getCurrentPosition();
    }

    public int getPageCount() {
        return pageViews.size();
    }

    public boolean openPage(int position) {
        // Returns false without scrolling for an out-of-range index or the page already shown.
        if (position < 0 || position >= pageViews.size() || position == viewPager.getCurrentPosition()) return false;
        closeKeyboard();
        return viewPager.scrollToPosition(position);
    }

    public boolean goBack() {
        // Returns false on the first page, so onBackPressed falls through to closing the sheet.
        if (viewPager.getCurrentPosition() <= 0) return false;
        closeKeyboard();
        viewPager.scrollToPosition(viewPager.getCurrentPosition() - 1);
        return true;
    }

    public void closeKeyboard() {
        View[] views = viewPager.getViewPages();
        for (int i = 0; i < views.length; ++i) {
            if (views[i] != null)
                AndroidUtilities.hideKeyboard(views[i]);
        }
    }

    @Override
    public void show() {
        // The adapter is set once, so views passed in or added before show() are all present when
        // the pager first fills.
        if (!adapterAttached) {
            adapterAttached = true;
            viewPager.setAdapter(new ViewPagerFixed.Adapter() {
                @Override
                public int getItemCount() {
                    return pageViews.size();
                }

                @Override
                public View createView(int viewType) {
                    return pageViews.get(viewType);
                }

                @Override
                public int getItemViewType(int position) {
                    // Using the position as the view type makes createView return the exact stored
                    // view for each slot.
                    return position;
                }

                @Override
                public void bindView(View view, int position, int viewType) {
                    if (view instanceof NavPage) {
                        ((NavPage) view).update();
                    }
                }
            });
        }
        super.show();
        // Applied after super.show() so the overlay colour is set on the shown sheet.
        if (backgroundColorOverride != null)
            setOverlayNavBarColor(backgroundColorOverride);
    }

    @Override
    public void onBackPressed() {
        if (goBack()) return;
        super.onBackPressed();
    }

    @Override
    protected boolean canDismissWithSwipe() {
        // Dismissing by swipe is allowed only on the first page; on other pages, back navigation
        // is used instead.
        return viewPager.getCurrentPosition() == 0;
    }

    @Override
    protected boolean canSwipeToBack(MotionEvent event) {
        return viewPager.getCurrentPosition() == 0;
    }

}
