/*
 * Shows a Layout inside a FrameLayout container, at the bottom or top with 8dp margins. show runs
 * the layout's enter transition and, once that ends, schedules hide after the duration on the UI
 * thread. A static field holds the bulletin on screen, and show hides any other one first. hide
 * cancels the pending auto-hide, clears that field, calls onHide, runs the exit transition and
 * removes the layout at the end unless it was shown again meanwhile. Layout subclasses supply
 * content, accessibility text and optionally a Transition, and UndoButton reaches its bulletin
 * through the layout's back-reference.
 */
package org.telegram.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.FloatProperty;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

/**
 * A transient message that rises from the bottom of a container, stays for its duration and
 * leaves again. Only one bulletin is visible at a time: showing one hides the previous.
 */
public class Bulletin {

    /**
     * Milliseconds, used as the delay before the automatic hide.
     */
    public static final int DURATION_SHORT = 1500;
    public static final int DURATION_LONG = 2750;

    /**
     * Shared by all bulletins; show replaces it and hide clears it only when it still points at
     * the bulletin being hidden.
     */
    private static Bulletin visibleBulletin;

    private final FrameLayout containerLayout;
    private final Layout layout;
    private int duration;
    private boolean showing;
    /**
     * One fixed instance, so cancelRunOnUIThread removes exactly the runnable that show scheduled;
     * a fresh method reference would not match it.
     */
    private final Runnable hideRunnable = this::hide;

    private Bulletin(FrameLayout containerLayout, Layout layout, int duration) {
        this.containerLayout = containerLayout;
        this.layout = layout;
        this.duration = duration;
        // Back-reference used by UndoButton to hide the right bulletin. Making a second bulletin
        // from the same layout points the layout at the newer one.
        layout.bulletin = this;
    }

    public static Bulletin make(FrameLayout containerLayout, Layout contentLayout, int duration) {
        return new Bulletin(containerLayout, contentLayout, duration);
    }

    /** The bulletin goes over the fragment's view, or over the activity's content when that is no FrameLayout. */
    public static Bulletin make(BaseFragment fragment, Layout contentLayout, int duration) {
        // containerOf can return null, in which case show does nothing.
        return new Bulletin(containerOf(fragment), contentLayout, duration);
    }

    static FrameLayout containerOf(BaseFragment fragment) {
        if (fragment == null) return null;
        // Uses the fragment's own view when it is a FrameLayout; otherwise falls back to the
        // activity's content view, and returns null if that is missing or not a FrameLayout.
        if (fragment.getFragmentView() instanceof FrameLayout) {
            return (FrameLayout) fragment.getFragmentView();
        }
        Activity activity = fragment.getParentActivity();
        View content = activity != null ? activity.findViewById(android.R.id.content) : null;
        return content instanceof FrameLayout ? (FrameLayout) content : null;
    }

    public Layout getLayout() {
        return layout;
    }

    public Bulletin setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /** Kept for callers that show a bulletin over a container that may go away; it stays until hidden. */
    public Bulletin ignoreDetach() {
        // Changes nothing and returns this for chaining.
        return this;
    }

    public Bulletin show() {
        return show(false);
    }

    /** A duration below zero keeps the bulletin until hide(). */
    public Bulletin show(boolean top) {
        // Guards against adding the layout twice, and against a bulletin whose container could not
        // be found.
        if (showing || containerLayout == null) {
            return this;
        }
        if (visibleBulletin != null && visibleBulletin != this) {
            visibleBulletin.hide();
        }
        visibleBulletin = this;
        showing = true;
        // The layout may still sit in a container, for example during an exit animation, and
        // addView throws for a child that already has a parent.
        AndroidUtilities.removeFromParent(layout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            (top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
        params.leftMargin = params.rightMargin = params.topMargin = params.bottomMargin = AndroidUtilities.dp(8);
        containerLayout.addView(layout, params);
        layout.setContentDescription(layout.getAccessibilityText());
        // Stays true from here until the enter animation ends.
        layout.transitionRunningEnter = true;
        layout.createTransition().animateEnter(layout, null, () -> {
            layout.transitionRunningEnter = false;
            layout.onShow();
            // hide may have run during the enter animation, so the auto-hide is scheduled only if
            // the bulletin is still showing; a negative duration schedules nothing.
            if (duration >= 0 && showing) {
                AndroidUtilities.runOnUIThread(hideRunnable, duration);
            }
        }, null, 0);
        return this;
    }

    public void hide() {
        if (!showing) return;
        showing = false;
        // Stops a pending auto-hide so it cannot fire after a manual hide or a later show.
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        if (visibleBulletin == this) visibleBulletin = null;
        layout.onHide();
        layout.createTransition().animateExit(layout, null, () -> {
            // If show ran again while the exit animated, the layout is kept in place.
            if (!showing) AndroidUtilities.removeFromParent(layout);
        }, null, 0);
    }

    public boolean isShowing() {
        return showing;
    }

    /** The content of a bulletin. Subclasses lay out their views inside it. */
    public static class Layout extends FrameLayout {

        /**
         * Maps the enter and exit offset onto translationY.
         */
        public static final FloatProperty<Layout> IN_OUT_OFFSET_Y = new FloatProperty<Layout>("offsetY") {
            @Override
            public void setValue(Layout layout, float value) {
                layout.setTranslationY(value);
            }

            @Override
            public Float get(Layout layout) {
                return layout.getTranslationY();
            }
        };

        protected final Theme.ResourcesProvider resourcesProvider;
        protected Drawable background;
        protected boolean transitionRunningEnter;
        Bulletin bulletin;

        public Layout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            setMinimumHeight(AndroidUtilities.dp(48));
            // A default rounded background that subclasses can replace with setBackground.
            setBackground(0xf0282828, 10);
        }

        /** The rounded background, drawn under the children by dispatchDraw. */
        public void setBackground(int color, int radiusDp) {
            background = Theme.createRoundRectDrawable(AndroidUtilities.dp(radiusDp), color);
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Bounds are refreshed on each draw so the background follows the current size, and it
            // is drawn before the children so it stays under them.
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
            super.dispatchDraw(canvas);
        }

        public Bulletin getBulletin() {
            return bulletin;
        }

        protected void onShow() {
        }

        protected void onHide() {
        }

        protected CharSequence getAccessibilityText() {
            return null;
        }

        /** By default the layout slides in from below and slides out again. */
        public Transition createTransition() {
            return new Transition() {
                @Override
                public void animateEnter(Layout layout, Runnable startAction, Runnable endAction, Consumer<Float> onUpdate, int bottomOffset) {
                    // Starts 64dp below the resting spot and ends at 0.
                    run(layout, AndroidUtilities.dp(64), 0, startAction, endAction, onUpdate);
                }

                @Override
                public void animateExit(Layout layout, Runnable startAction, Runnable endAction, Consumer<Float> onUpdate, int bottomOffset) {
                    // Starts from the current offset, so an exit during the enter does not jump,
                    // and ends the layout's height plus 64dp below.
                    run(layout, layout.getTranslationY(), layout.getHeight() + AndroidUtilities.dp(64), startAction, endAction, onUpdate);
                }
            };
        }

        private static void run(Layout layout, float from, float to, Runnable startAction, Runnable endAction, Consumer<Float> onUpdate) {
            // The start action runs synchronously, before the first frame.
            if (startAction != null) startAction.run();
            ValueAnimator animator = ValueAnimator.ofFloat(from, to);
            // Runs for 250 ms with a fast-then-slow ease.
            animator.setDuration(250);
            animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            animator.addUpdateListener(a -> {
                // Applies the offset first, then reports the same value to the optional listener.
                IN_OUT_OFFSET_Y.setValue(layout, (float) a.getAnimatedValue());
                if (onUpdate != null) onUpdate.accept((float) a.getAnimatedValue());
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Android also calls onAnimationEnd after a cancel, so the end action runs in
                    // that case too.
                    if (endAction != null) endAction.run();
                }
            });
            animator.start();
        }

        public interface Transition {
            void animateEnter(Layout layout, Runnable startAction, Runnable endAction, Consumer<Float> onUpdate, int bottomOffset);

            void animateExit(Layout layout, Runnable startAction, Runnable endAction, Consumer<Float> onUpdate, int bottomOffset);
        }
    }

    /** An icon, a text of up to a few lines and an optional button on the right. */
    public static class LottieLayout extends Layout {

        public final ImageView imageView;
        public final TextView textView;
        private Button button;

        public LottieLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context, resourcesProvider);
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setColorFilter(0xffffffff);
            // A 28dp icon with 14dp margins on both sides ends at 56dp, which matches the text's
            // left margin.
            addView(imageView, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 10, 14, 10));
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setTextColor(0xffffffff);
            textView.setLinkTextColor(0xff64b5f6);
            // The text is held to two lines and cut off with an ellipsis at the end.
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 56, 8, 16, 8));
        }

        /** A drawable resource is shown as the icon; an animation resource leaves the slot empty. */
        public void setIcon(int resId) {
            // Resource id 0 is skipped before getResourceTypeName, which throws for an id that
            // does not exist. Resources of other types, such as raw animations, set nothing.
            if (resId != 0 && "drawable".equals(getResources().getResourceTypeName(resId))) {
                imageView.setImageResource(resId);
            }
        }

        public void setButton(Button button) {
            // Replaces any earlier button instead of stacking buttons.
            if (this.button != null) removeView(this.button);
            this.button = button;
            // The text's right margin is then widened to 96dp so the text does not run under the
            // button.
            addView(button, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
            ((MarginLayoutParams) textView.getLayoutParams()).rightMargin = AndroidUtilities.dp(96);
        }

        @Override
        protected CharSequence getAccessibilityText() {
            return textView.getText();
        }
    }

    /** An animated icon, a bold title and a subtitle below it, with an optional button on the right. */
    public static class TwoLineAnimatedLottieLayout extends Layout {

        public final RLottieImageView imageView;
        public final TextView titleTextView;
        public final TextView subtitleTextView;
        private Button button;

        public TwoLineAnimatedLottieLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context, resourcesProvider);
            imageView = new RLottieImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            addView(imageView, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 10, 14, 10));
            titleTextView = new TextView(context);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            titleTextView.setTypeface(AndroidUtilities.bold());
            titleTextView.setTextColor(0xffffffff);
            titleTextView.setSingleLine(true);
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            // The title sits 8dp from the top and the subtitle 29dp, one line below it.
            addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 56, 8, 16, 0));
            subtitleTextView = new TextView(context);
            subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            subtitleTextView.setTextColor(0xffffffff);
            subtitleTextView.setSingleLine(true);
            // Hidden until setSubtitle is first called.
            subtitleTextView.setVisibility(View.GONE);
            addView(subtitleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 56, 29, 16, 8));
        }

        /** Plays raw animation {@code resId} at w x h dp; the layer names are not recoloured. */
        public void setAnimation(int resId, int w, int h, String... layers) {
            // The layers argument is accepted but not read here.
            imageView.setAnimation(resId, w, h);
            imageView.playAnimation();
        }

        /** The subtitle appears on the first call; an animated change fades the new text in. */
        public void setSubtitle(CharSequence text, boolean animated) {
            subtitleTextView.setText(text);
            subtitleTextView.setVisibility(View.VISIBLE);
            if (animated) {
                // The fade starts from fully transparent, so it shows even when the view was
                // already visible.
                subtitleTextView.setAlpha(0f);
                subtitleTextView.animate().alpha(1f).setDuration(150).start();
            }
        }

        public void setButton(Button button) {
            if (this.button != null) removeView(this.button);
            this.button = button;
            addView(button, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
            ((MarginLayoutParams) titleTextView.getLayoutParams()).rightMargin = AndroidUtilities.dp(96);
            ((MarginLayoutParams) subtitleTextView.getLayoutParams()).rightMargin = AndroidUtilities.dp(96);
        }

        @Override
        protected CharSequence getAccessibilityText() {
            // Joins title and subtitle with a newline; if the subtitle was never set, the text
            // ends in a bare newline.
            return titleTextView.getText() + "\n" + subtitleTextView.getText();
        }
    }

    public abstract static class Button extends FrameLayout {
        public Button(Context context) {
            super(context);
        }
    }

    /** A text (or undo) button that runs its action and hides the bulletin. */
    public static class UndoButton extends Button {

        private Runnable undoAction;

        public UndoButton(Context context, boolean text, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            TextView textView = new TextView(context);
            // Shows the localised "Undo" label until setText replaces it.
            textView.setText(LocaleController.getString(R.string.Undo));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setTypeface(AndroidUtilities.bold());
            textView.setTextColor(0xff64b5f6);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 48, Gravity.CENTER));
            setBackground(Theme.createSelectorDrawable(0x20ffffff, Theme.RIPPLE_MASK_ALL));
            setOnClickListener(v -> {
                // Runs the action first, then hides the bulletin. Nothing is hidden when the
                // button's direct parent is not a Layout or the layout has no bulletin.
                if (undoAction != null) undoAction.run();
                Bulletin bulletin = getParent() instanceof Layout ? ((Layout) getParent()).bulletin : null;
                if (bulletin != null) bulletin.hide();
            });
        }

        /**
         * Child 0 is the TextView that the constructor added.
         */
        public UndoButton setText(CharSequence text) {
            ((TextView) getChildAt(0)).setText(text);
            return this;
        }

        public UndoButton setUndoAction(Runnable action) {
            undoAction = action;
            return this;
        }
    }
}
