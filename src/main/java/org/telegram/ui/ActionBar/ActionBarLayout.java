/*
 * Keeps a stack of fragments and shows the page of the top one, where a page is a vertical layout
 * of the fragment's action bar over its view. presentFragment and closeLastFragment attach the new
 * top page, pause and resume the fragments involved, and then run an end step that detaches the
 * old page and updates the stack, either at once or after a slide. Only one transition runs at a
 * time: each public change first calls finishTransition, which forces any running transition to
 * its end step so the stack is settled. The resumed flag decides whether a fragment that becomes
 * top is resumed at once.
 */
package org.telegram.ui.ActionBar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment stack on screen. Only the top fragment's page (its action bar over its view) stays
 * attached; a presented fragment slides in over the one below, and closing slides it out again.
 */
public class ActionBarLayout extends FrameLayout implements INavigationLayout {

    /**
     * Length in milliseconds of the fallback slide used when a fragment gives no animation of its
     * own.
     */
    private static final long DURATION = 200;

    private final Activity parentActivity;
    /**
     * The last element is the top fragment. Outside a transition only the top fragment's page is
     * in containerView, and the pages of lower fragments are made again when they return to the
     * top.
     */
    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private final FrameLayout containerView;
    private final FrameLayout overlayContainerView;
    private boolean resumed;
    /**
     * Set while a slide runs; onBackPressed swallows back presses until it clears.
     */
    private boolean transitionAnimationInProgress;
    /**
     * The end step of the running transition, guarded to run once; finishTransition calls it, and
     * it clears itself.
     */
    private Runnable onTransitionEnd;
    private AnimatorSet currentAnimation;

    public ActionBarLayout(Activity activity) {
        super(activity);
        parentActivity = activity;
        containerView = new FrameLayout(activity);
        // The container is added before the overlay, so the overlay draws above every page.
        addView(containerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        overlayContainerView = new FrameLayout(activity);
        addView(overlayContainerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /** A page holding the fragment's action bar and, below it, its view (created if needed). */
    private View createPage(BaseFragment fragment) {
        // Views are made lazily, so a fragment that comes back to the top reuses the view it
        // already has.
        if (fragment.fragmentView == null) {
            fragment.fragmentView = fragment.createView(parentActivity);
        }
        LinearLayout page = new LinearLayout(parentActivity);
        page.setOrientation(LinearLayout.VERTICAL);
        ActionBar actionBar = fragment.actionBar;
        if (actionBar != null && actionBar.shouldAddToContainer()) {
            // The bar may still sit in the fragment's old page, and a view can have only one
            // parent, so it is detached first.
            AndroidUtilities.removeFromParent(actionBar);
            page.addView(actionBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        View view = fragment.fragmentView;
        if (view != null && fragment.isSupportEdgeToEdge()) {
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view, fragment::onInsetsInternal);
        }
        if (view != null) {
            AndroidUtilities.removeFromParent(view);
            // A height of 0 with weight 1 makes the view fill whatever height the action bar
            // leaves.
            page.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
            // The page is painted only when neither the fragment nor its view draws a background,
            // so a page never shows through to the one below.
            if (!fragment.hasOwnBackground && view.getBackground() == null) {
                page.setBackgroundColor(fragment.getThemedColor(Theme.key_windowBackgroundWhite));
            }
        }
        return page;
    }

    /**
     * Finds the page made by createPage as the parent of the fragment's view, or of its action bar
     * when it has no view; returns null once the page has been detached.
     */
    private static View pageOf(BaseFragment fragment) {
        View view = fragment.fragmentView != null ? fragment.fragmentView : fragment.actionBar;
        return view != null && view.getParent() instanceof View ? (View) view.getParent() : null;
    }

    @Override
    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false, false);
    }

    @Override
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return presentFragment(fragment, removeLast, false);
    }

    /**
     * Returns false, with no change, for null, for a fragment already on the stack, while the
     * activity is finishing, or when onFragmentCreate refuses. With removeLast the fragment below
     * is dropped from the stack once the transition ends.
     */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast, boolean forceWithoutAnimation) {
        if (fragment == null || fragmentsStack.contains(fragment) || parentActivity.isFinishing()) {
            return false;
        }
        // Settles any running transition first, so previous below is the real top and not a
        // fragment still mid-close.
        finishTransition();
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            // A fragment that refuses creation is unlinked again, so it keeps no reference to this
            // layout.
            fragment.setParentLayout(null);
            return false;
        }
        BaseFragment previous = getLastFragment();
        View page = createPage(fragment);
        // Added as the last child, the new page draws above the previous page, which stays
        // attached until the end step.
        containerView.addView(page, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentsStack.add(fragment);
        if (previous != null) {
            previous.onPause();
        }
        if (resumed) {
            fragment.onResume();
        }
        Runnable end = () -> {
            if (previous != null) {
                View previousPage = pageOf(previous);
                if (previousPage != null) {
                    containerView.removeView(previousPage);
                }
                // By the time this runs the new fragment is on top, so removeFragmentFromStack
                // takes its quiet path and destroys previous without another transition.
                if (removeLast) {
                    removeFragmentFromStack(previous);
                }
                previous.onTransitionAnimationEnd(false, false);
            }
            fragment.onTransitionAnimationEnd(true, false);
        };
        fragment.checkSystemBarColors();
        fragment.onTransitionAnimationStart(true, false);
        if (previous != null) {
            previous.onTransitionAnimationStart(false, false);
        }
        // With no fragment below, or animations off, the end step runs before returning, so the
        // stack is already settled when true comes back.
        if (forceWithoutAnimation || previous == null || !SharedConfig.animationsEnabled()) {
            end.run();
        } else {
            startTransition(fragment, page, true, end);
        }
        return true;
    }

    @Override
    public void closeLastFragment(boolean animated) {
        finishTransition();
        BaseFragment top = getLastFragment();
        if (top == null) {
            return;
        }
        // Marking the fragment as finishing makes getSafeLastFragment skip it while it slides out.
        top.finishing = true;
        BaseFragment previous = fragmentsStack.size() > 1 ? fragmentsStack.get(fragmentsStack.size() - 2) : null;
        top.onPause();
        View topPage = pageOf(top);
        if (previous != null) {
            // The page of the fragment below is made again and inserted at index 0, under the
            // closing page. For example, closing C in [A, B, C] puts B's page under C's, and the
            // end step leaves [A, B].
            containerView.addView(createPage(previous), 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            if (resumed) {
                previous.onResume();
            }
            previous.onTransitionAnimationStart(true, true);
            previous.checkSystemBarColors();
        }
        top.onTransitionAnimationStart(false, true);
        Runnable end = () -> {
            if (topPage != null) {
                containerView.removeView(topPage);
            }
            fragmentsStack.remove(top);
            top.onTransitionAnimationEnd(false, true);
            // The closed fragment is destroyed only after it leaves the stack and its end callback
            // runs.
            destroyFragment(top);
            if (previous != null) {
                previous.onTransitionAnimationEnd(true, true);
            }
        };
        // With no page to slide, no fragment below, or animations off, the fragment is removed and
        // destroyed at once.
        if (!animated || previous == null || topPage == null || !SharedConfig.animationsEnabled()) {
            end.run();
        } else {
            startTransition(top, topPage, false, end);
        }
    }

    /**
     * Runs end after a slide of the page, or after the fragment's own animation when
     * onCustomTransitionAnimation returns one. A custom animation is handed the finish step and is
     * expected to run it.
     */
    private void startTransition(BaseFragment fragment, View page, boolean open, Runnable end) {
        transitionAnimationInProgress = true;
        // The guard lets the end step be reached from two places, the animator listener and
        // finishTransition, while running end only once.
        boolean[] done = new boolean[1];
        onTransitionEnd = () -> {
            if (done[0]) {
                return;
            }
            done[0] = true;
            transitionAnimationInProgress = false;
            onTransitionEnd = null;
            currentAnimation = null;
            // The page is reset because an interrupted slide could leave it shifted or faded.
            page.setTranslationX(0);
            page.setAlpha(1f);
            end.run();
        };
        final Runnable finish = onTransitionEnd;
        AnimatorSet animation = fragment.onCustomTransitionAnimation(open, finish);
        if (animation != null) {
            currentAnimation = animation;
            animation.start();
            return;
        }
        // Fallback slide: opening moves the page in from 48dp to the right while it fades in,
        // closing moves it 48dp right while it fades out.
        float shift = AndroidUtilities.dp(48);
        animation = new AnimatorSet();
        if (open) {
            animation.playTogether(
                ObjectAnimator.ofFloat(page, View.TRANSLATION_X, shift, 0),
                ObjectAnimator.ofFloat(page, View.ALPHA, 0f, 1f));
        } else {
            animation.playTogether(
                ObjectAnimator.ofFloat(page, View.TRANSLATION_X, 0, shift),
                ObjectAnimator.ofFloat(page, View.ALPHA, 1f, 0f));
        }
        animation.setDuration(DURATION);
        animation.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        currentAnimation = animation;
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                finish.run();
            }
        });
        animation.start();
    }

    /** Ends a running transition at once, so the stack is settled before the next change. */
    private void finishTransition() {
        // Cancelling the fallback set reaches onAnimationEnd, which already runs the end step. The
        // explicit call below covers custom animations, which get no listener here, and the guard
        // stops a second run.
        if (currentAnimation != null) {
            currentAnimation.cancel();
        }
        if (onTransitionEnd != null) {
            onTransitionEnd.run();
        }
    }

    private void destroyFragment(BaseFragment fragment) {
        fragment.onFragmentDestroy();
        fragment.clearViews();
        fragment.setParentLayout(null);
    }

    @Override
    public void removeFragmentFromStack(BaseFragment fragment) {
        // Unknown fragments are ignored. The top fragment is closed without animation, so the one
        // below is attached and resumed.
        if (!fragmentsStack.contains(fragment)) {
            return;
        }
        if (fragment == getLastFragment()) {
            closeLastFragment(false);
            return;
        }
        View page = pageOf(fragment);
        // Only pages still inside the container are removed; the pages of lower fragments are
        // usually detached already.
        if (page != null && page.getParent() == containerView) {
            containerView.removeView(page);
        }
        fragmentsStack.remove(fragment);
        destroyFragment(fragment);
    }

    /** Makes every fragment's views again (after a theme change); the stack stays as it is. */
    public void rebuildAllFragmentViews() {
        finishTransition();
        BaseFragment top = getLastFragment();
        if (top == null) {
            return;
        }
        // The page is looked up before the rebuild, since pageOf finds it through the fragment's
        // current views.
        View topPage = pageOf(top);
        for (BaseFragment fragment : fragmentsStack) {
            fragment.rebuildViews();
        }
        if (topPage != null) {
            containerView.removeView(topPage);
        }
        // Only the top gets a new page now; the others get theirs from createPage when they come
        // back to the top.
        containerView.addView(createPage(top), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        top.checkSystemBarColors();
    }

    @Override
    public boolean onBackPressed() {
        // While a transition runs, back presses are consumed and ignored.
        if (transitionAnimationInProgress) {
            return true;
        }
        BaseFragment top = getLastFragment();
        if (top == null) {
            return false;
        }
        // A fragment that returns false has handled the press itself, so nothing is closed.
        if (!top.onBackPressed(true)) {
            return true;
        }
        if (fragmentsStack.size() > 1) {
            closeLastFragment(true);
            return true;
        }
        // With one fragment left nothing is closed, and false lets the activity handle the press.
        return false;
    }

    @Override
    public void onResume() {
        // Recorded so that fragments reaching the top later are resumed only while the layout is
        // resumed.
        resumed = true;
        BaseFragment top = getLastFragment();
        if (top != null) {
            top.onResume();
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        BaseFragment top = getLastFragment();
        if (top != null) {
            top.onPause();
        }
    }

    @Override
    public List<BaseFragment> getFragmentStack() {
        // Returns the live list, so changes made by the caller skip the page and lifecycle
        // handling above.
        return fragmentsStack;
    }

    @Override
    public BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    @Override
    public BaseFragment getSafeLastFragment() {
        // Walks down from the top. During a closing slide the top is finishing, so the fragment
        // below it is returned.
        for (int i = fragmentsStack.size() - 1; i >= 0; i--) {
            BaseFragment fragment = fragmentsStack.get(i);
            if (!fragment.isFinishing()) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public boolean isTransitionAnimationInProgress() {
        return transitionAnimationInProgress;
    }

    @Override
    public FrameLayout getOverlayContainerView() {
        return overlayContainerView;
    }

    @Override
    public Activity getParentActivity() {
        return parentActivity;
    }

    @Override
    public boolean addFragmentToStack(BaseFragment fragment, int position) {
        // Valid positions are 0 to size, both included. The fragment is inserted without a page
        // and without pause or resume calls.
        if (fragment == null || fragmentsStack.contains(fragment) || position < 0 || position > fragmentsStack.size()) {
            return false;
        }
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null);
            return false;
        }
        fragmentsStack.add(position, fragment);
        return true;
    }

    @Override
    public android.view.ViewGroup getView() {
        return this;
    }
}
