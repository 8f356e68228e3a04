/*
 * Shows content in a sheet that slides up inside a translucent full-screen dialog window whose
 * root is ContainerView. onCreate puts the sheet at the bottom of that root and the bulletin
 * container at the top; the sheet holds a vertical column with an optional title and the custom
 * views. show posts the open animation, and an accepted dismiss runs the close animation, whose
 * end performs the real Dialog dismissal. A single ValueAnimator drives both the sheet's
 * translationY and dimAlpha, which ContainerView reads when it paints the dim. ContainerView's
 * touch handling chooses between a downward drag, a left-edge swipe and an outside tap.
 */
package org.telegram.ui.ActionBar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A dialog whose content slides up from the bottom over a dimmed screen. It is dismissed by a
 * tap outside, BACK, or a swipe down (or from the left edge), each of which the delegate can veto.
 */
public class BottomSheet extends Dialog {

    public interface BottomSheetDelegate {
        default boolean canDismiss() {
            return true;
        }
    }

    protected int currentAccount = UserConfig.selectedAccount;
    protected final Theme.ResourcesProvider resourcesProvider;
    /** The full-window layer that holds the dim, the sheet and the top bulletin container. */
    protected ContainerView container;
    /** The sheet itself; subclasses may replace it before show(). */
    protected ViewGroup containerView;
    public FrameLayout topBulletinContainer;
    protected int backgroundPaddingLeft;
    protected int backgroundPaddingTop;
    public boolean smoothKeyboardAnimationEnabled;
    protected boolean waitingKeyboard;
    protected int behindKeyboardColorKey = -1;

    private final LinearLayout defaultContent;
    private final boolean focusable;
    private TextView titleView;
    private BottomSheetDelegate delegate;
    private boolean canDismissWithTouchOutside = true;
    /**
     * Set as soon as a dismiss is accepted, before the close animation ends, so repeated dismiss
     * calls are ignored; show clears it.
     */
    private boolean dismissed;
    private int backgroundColor;
    private int navBarColor;
    /**
     * Dim strength from 0 to 1; ContainerView paints it and runAnimation moves it.
     */
    private float dimAlpha;
    /**
     * The running open or close animation, null when idle; a new drag can start only while it is
     * null.
     */
    private ValueAnimator animator;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BottomSheet(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.resourcesProvider = resourcesProvider;
        this.focusable = needFocus;
        backgroundColor = navBarColor = getThemedColor(Theme.key_dialogBackground);
        backgroundPaddingTop = AndroidUtilities.dp(8);
        container = new ContainerView(context);
        topBulletinContainer = new FrameLayout(context);
        defaultContent = new LinearLayout(context);
        defaultContent.setOrientation(LinearLayout.VERTICAL);
        containerView = new FrameLayout(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // The rectangle reaches 12dp below the bottom edge, so only the top corners show
                // as rounded.
                AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight() + AndroidUtilities.dp(12));
                backgroundPaint.setColor(backgroundColor);
                float r = AndroidUtilities.dp(12);
                canvas.drawRoundRect(AndroidUtilities.rectTmp, r, r, backgroundPaint);
            }
        };
        containerView.setWillNotDraw(false);
        containerView.setPadding(0, backgroundPaddingTop, 0, 0);
        containerView.addView(defaultContent, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sheet may already have a parent, or a subclass may have replaced it, so it is
        // detached before being placed in the window layer.
        AndroidUtilities.removeFromParent(containerView);
        container.addView(containerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        container.addView(topBulletinContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = getWindow();
        // A transparent window background leaves only the dim drawn by ContainerView visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);
        // With adjust-resize the keyboard shrinks the window, and the bottom-anchored sheet rises
        // above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (!focusable) {
            // Without focus the sheet never raises the keyboard.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // Applies the stored navigation bar colour to the window once the dialog is created.
        setOverlayNavBarColor(navBarColor);
    }

    public ViewGroup getContainer() {
        return container;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    public BulletinFactory getBulletinFactory() {
        return BulletinFactory.of(container, resourcesProvider);
    }

    public void setCustomView(View view) {
        setCustomView(view, Gravity.TOP | Gravity.FILL_HORIZONTAL);
    }

    public void setCustomView(View view, int gravity) {
        // Each call appends another view below earlier ones rather than replacing them.
        AndroidUtilities.removeFromParent(view);
        defaultContent.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, gravity));
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView == null) {
            titleView = new TextView(getContext());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setPadding(AndroidUtilities.dp(22), 0, AndroidUtilities.dp(22), 0);
            // Inserted at index 0 on the first call, so the title stays above custom views added
            // before it; later calls only change the text.
            defaultContent.addView(titleView, 0, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 52));
        }
        titleView.setText(title);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        containerView.invalidate();
    }

    public void setBackgroundColorKey(int key) {
        setBackgroundColor(getThemedColor(key));
    }

    public void fixNavigationBar() {
        fixNavigationBar(getThemedColor(Theme.key_dialogBackground));
    }

    public void fixNavigationBar(int color) {
        navBarColor = color;
        setOverlayNavBarColor(color);
    }

    public void fixNavigationBarKey(int key) {
        fixNavigationBar(getThemedColor(key));
    }

    public void setOverlayNavBarColor(int color) {
        navBarColor = color;
        Window window = getWindow();
        // Navigation bar colours can be set only from API 21.
        if (window != null && Build.VERSION.SDK_INT >= 21) {
            window.setNavigationBarColor(color);
        }
    }

    public void setCanDismissWithTouchOutside(boolean value) {
        canDismissWithTouchOutside = value;
    }

    public void setDelegate(BottomSheetDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    protected boolean canDismissWithSwipe() {
        return true;
    }

    protected boolean canSwipeToBack(MotionEvent event) {
        return true;
    }

    /** Shows the options as a popup menu anchored to the view, over this sheet. */
    public void showSimpleMenu(View anchor, ItemOptions options, boolean dimBehind) {
        options.setDimAlpha(dimBehind ? 0x33 : 0).show();
    }

    @Override
    public void show() {
        // Clearing the flag lets a sheet that was dismissed be shown again.
        dismissed = false;
        super.show();
        containerView.setTranslationX(0);
        // Posted so the animation runs after layout, when the measured height is known for the
        // off-screen start position.
        container.post(() -> runAnimation(true));
    }

    @Override
    public void dismiss() {
        // Ignored if a dismiss is already under way or the delegate refuses it.
        if (dismissed || delegate != null && !delegate.canDismiss()) {
            return;
        }
        dismissed = true;
        // A dialog that is not showing has nothing to animate, so it is closed at once.
        if (!isShowing()) {
            super.dismiss();
            return;
        }
        runAnimation(false);
    }

    private void dismissInternal() {
        try {
            // Any exception from the final Dialog dismissal is ignored, so the end of the close
            // animation cannot crash.
            super.dismiss();
        } catch (Exception ignore) {
        }
    }

    private void runAnimation(boolean open) {
        // Listeners are removed before cancelling because cancel would otherwise fire the old end
        // callback, clearing the new animator or dismissing the dialog mid-open.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        // A fresh open (no offset, no dim) starts one full sheet height below, for example 600px
        // down to 0; otherwise the sheet continues from where it is, such as 150px after a short
        // drag.
        final float fromY = containerView.getTranslationY() != 0 || !open || dimAlpha > 0 ? containerView.getTranslationY() : containerView.getMeasuredHeight();
        // Closing moves the sheet 10dp beyond its own height, so it ends fully below the window.
        final float toY = open ? 0 : containerView.getMeasuredHeight() + AndroidUtilities.dp(10);
        final float fromDim = dimAlpha;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            containerView.setTranslationY(AndroidUtilities.lerp(fromY, toY, t));
            // The dim continues from its current value, so a reversed animation does not flicker.
            dimAlpha = AndroidUtilities.lerp(fromDim, open ? 1f : 0f, t);
            container.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (!open) dismissInternal();
            }
        });
        animator.setDuration(open ? 400 : 250);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.start();
    }

    /** The window layer: draws the dim above the sheet's top and handles outside taps and swipes. */
    protected class ContainerView extends FrameLayout {

        private float startX, startY;
        private int dragging; // 0 none, 1 vertical, 2 horizontal
        private final int touchSlop;

        public ContainerView(Context context) {
            super(context);
            setWillNotDraw(false);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Black with alpha 0x51 scaled by dimAlpha; at dimAlpha 0.5 the alpha byte is 40. The
            // sheet is drawn over it, so the dim is seen only around it.
            canvas.drawColor(((int) (0x51 * dimAlpha)) << 24);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // A new gesture records its start point and clears any drag state.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                startX = ev.getX();
                startY = ev.getY();
                dragging = 0;
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE && dragging == 0 && animator == null) {
                float dx = ev.getX() - startX, dy = ev.getY() - startY;
                // A downward drag must pass the touch slop, be over twice the horizontal distance,
                // and start where no child can still scroll up, so lists scroll before the sheet
                // moves; for example dy 30 and dx 10 qualify with a 16px slop.
                if (dy > touchSlop && dy > Math.abs(dx) * 2 && canDismissWithSwipe() && !canChildScrollUp(containerView, startX, startY)) {
                    dragging = 1;
                } else if (dx > touchSlop && dx > Math.abs(dy) * 2 && startX < AndroidUtilities.dp(20) && canSwipeToBack(ev)) {
                    dragging = 2;
                }
            }
            // Once a drag is chosen, later events go to onTouchEvent instead of the children.
            return dragging != 0 || super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (dragging != 0) {
                if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // Offsets are clamped at 0, so the sheet cannot be pulled above its rest
                    // position or to the left.
                    if (dragging == 1) containerView.setTranslationY(Math.max(0, ev.getY() - startY));
                    else containerView.setTranslationX(Math.max(0, ev.getX() - startX));
                } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A drag is far enough past a third of the sheet height or window width; a
                    // 900px sheet released at 310px is dismissed.
                    boolean far = dragging == 1
                        ? containerView.getTranslationY() > containerView.getMeasuredHeight() / 3f
                        : containerView.getTranslationX() > getWidth() / 3f;
                    dragging = 0;
                    // The horizontal offset is reset in both cases, so a far edge swipe leaves by
                    // the downward close animation.
                    containerView.setTranslationX(0);
                    if (far) dismiss();
                    // The sheet springs back when the drag was short or the delegate refused the
                    // dismissal.
                    if (!far || !dismissed) runAnimation(true);
                }
                return true;
            }
            // Taking the down event makes the container receive the matching up event for
            // outside-tap checks.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            // Only a tap above the sheet's visible top, its layout top plus any drag offset,
            // counts as outside.
            if (ev.getAction() == MotionEvent.ACTION_UP && canDismissWithTouchOutside
                && ev.getY() < containerView.getTop() + containerView.getTranslationY()) {
                dismiss();
            }
            return true;
        }

        /**
         * True when the view or any visible descendant under the point can scroll up; the point is
         * in the view's parent coordinates and is shifted into the view's own for each child test.
         */
        private boolean canChildScrollUp(View view, float x, float y) {
            if (view.canScrollVertically(-1)) return true;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    float cx = x - view.getLeft() - view.getTranslationX(), cy = y - view.getTop() - view.getTranslationY();
                    if (child.getVisibility() == VISIBLE && cx >= child.getLeft() && cx < child.getRight() && cy >= child.getTop() && cy < child.getBottom()
                        && canChildScrollUp(child, cx, cy)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Creates the sheet at once; each setter forwards to it and returns the builder for chaining,
     * and show returns the shown sheet.
     */
    public static class Builder {

        private final BottomSheet bottomSheet;

        public Builder(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
            bottomSheet = new BottomSheet(context, needFocus, resourcesProvider);
        }

        public Builder setCustomView(View view, int gravity) {
            bottomSheet.setCustomView(view, gravity);
            return this;
        }

        public BottomSheet show() {
            bottomSheet.show();
            return bottomSheet;
        }
    }
}
