package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A stack of fragments of which the last one is shown: fragments are presented on top of it and
 * closed back to the one below.
 */
public interface INavigationLayout {

    List<BaseFragment> getFragmentStack();

    /** The top fragment, or null when the stack is empty. */
    BaseFragment getLastFragment();

    /** The top fragment that is not being closed, or null. */
    BaseFragment getSafeLastFragment();

    boolean presentFragment(BaseFragment fragment);

    boolean presentFragment(BaseFragment fragment, boolean removeLast);

    void closeLastFragment(boolean animated);

    void removeFragmentFromStack(BaseFragment fragment);

    /** Asks the top fragment whether it may close, and closes it if so; false if there was nothing to close. */
    boolean onBackPressed();

    void onResume();

    void onPause();

    boolean isTransitionAnimationInProgress();

    /** A layer above the fragments, for views that must cover the whole screen. */
    FrameLayout getOverlayContainerView();

    Activity getParentActivity();

    /** Puts a fragment into the stack at the position without showing it; false if it can't be created. */
    boolean addFragmentToStack(BaseFragment fragment, int position);

    /** The layout's own view, holding the fragments' pages. */
    android.view.ViewGroup getView();
}
