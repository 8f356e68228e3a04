package org.telegram.ui.ActionBar;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.LaunchActivity;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.glass.GlassEngine;

/**
 * One screen of the app. A navigation layout creates its view with {@link #createView}, shows it
 * with its action bar while the fragment is on top of the stack, and destroys it when it is closed.
 */
public class BaseFragment {

    private static int lastClassGuid;

    protected View fragmentView;
    protected ActionBar actionBar;
    /** The glass header made instead of actionBar when {@link #useSimpleActionBar()} is true. */
    protected SimpleActionBar simpleActionBar;
    /** Keeps this screen's glass drawables and the capture under them in step. */
    protected final GlassEngine glassEngine = new GlassEngine();
    private BaseFragmentSimpleGlass baseSimpleGlass;
    private SimpleActionBarMenuOverlay menuOverlay;
    protected INavigationLayout parentLayout;
    protected int currentAccount;
    protected Theme.ResourcesProvider resourceProvider;
    protected Bundle arguments;
    public boolean isFinished;
    protected boolean finishing;
    protected boolean isPaused = true;
    /** The fragment paints its own background, so the layout leaves its container clear. */
    protected boolean hasOwnBackground;
    protected Dialog visibleDialog;
    /** Tells this screen's requests and notifications apart from other screens'. */
    protected int classGuid = ++lastClassGuid;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    public View createView(Context context) {
        return null;
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        isFinished = true;
        if (actionBar != null) {
            actionBar.setEnabled(false);
        }
    }

    public ActionBar createActionBar(Context context) {
        return new ActionBar(context, getResourceProvider());
    }

    /** Called by the layout when the fragment joins it (the action bar is made then) or leaves it. */
    public void setParentLayout(INavigationLayout layout) {
        if (parentLayout == layout) {
            return;
        }
        parentLayout = layout;
        if (layout != null && actionBar == null && simpleActionBar == null && layout.getParentActivity() != null) {
            if (useSimpleActionBar()) {
                simpleActionBar = new SimpleActionBar(layout.getParentActivity(), getResourceProvider());
                simpleActionBar.setMenuOverlayProvider(this::getMenuOverlay);
                // the blurred content fades out under the header
                simpleActionBar.setBackground(getBaseSimpleGlass().createActionBarFadeDrawable(simpleActionBar));
            } else {
                actionBar = createActionBar(layout.getParentActivity());
            }
        }
    }

    /** The screen places the glass {@link #simpleActionBar} over its content instead of the layout's action bar. */
    protected boolean useSimpleActionBar() {
        return false;
    }

    /** The glass sources and factories of this screen; setViews puts the header over the content. */
    public BaseFragmentSimpleGlass getBaseSimpleGlass() {
        if (baseSimpleGlass == null) {
            baseSimpleGlass = new BaseFragmentSimpleGlass(glassEngine, () -> getThemedColor(Theme.key_windowBackgroundWhite));
        }
        return baseSimpleGlass;
    }

    /** The overlay the glass menus of this screen open in, over the fragment's view; null until the view exists. */
    public SimpleActionBarMenuOverlay getMenuOverlay() {
        ViewGroup container = fragmentView instanceof FrameLayout ? (FrameLayout) fragmentView : parentLayout != null ? parentLayout.getOverlayContainerView() : null;
        if (container == null) {
            return null;
        }
        if (menuOverlay == null) {
            menuOverlay = new SimpleActionBarMenuOverlay(container.getContext());
        }
        if (menuOverlay.getParent() != container) {
            AndroidUtilities.removeFromParent(menuOverlay);
            container.addView(menuOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        return menuOverlay;
    }

    /** Drops the views; the next time the fragment is shown they are created again. */
    public void clearViews() {
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
            fragmentView = null;
        }
        if (actionBar != null) {
            ViewGroup parent = (ViewGroup) actionBar.getParent();
            if (parent != null) {
                parent.removeView(actionBar);
            }
            actionBar = null;
        }
        if (simpleActionBar != null) {
            AndroidUtilities.removeFromParent(simpleActionBar);
        }
        if (menuOverlay != null) {
            AndroidUtilities.removeFromParent(menuOverlay);
        }
        menuOverlay = null;
    }

    /** Drops the views and makes a new action bar, so the layout shows them again in the current theme. */
    public void rebuildViews() {
        clearViews();
        if (parentLayout != null && simpleActionBar == null && parentLayout.getParentActivity() != null) {
            actionBar = createActionBar(parentLayout.getParentActivity());
        }
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public int getClassGuid() {
        return classGuid;
    }

    public org.telegram.messenger.UserConfig getUserConfig() {
        return org.telegram.messenger.UserConfig.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public INavigationLayout getParentLayout() {
        return parentLayout;
    }

    public Activity getParentActivity() {
        return parentLayout != null ? parentLayout.getParentActivity() : null;
    }

    public Context getContext() {
        return getParentActivity();
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentLayout != null && parentLayout.presentFragment(fragment);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return parentLayout != null && parentLayout.presentFragment(fragment, removeLast);
    }

    public void finishFragment() {
        finishFragment(true);
    }

    public void finishFragment(boolean animated) {
        if (isFinished || finishing || parentLayout == null) {
            return;
        }
        finishing = true;
        if (parentLayout.getLastFragment() == this) {
            parentLayout.closeLastFragment(animated);
        } else {
            parentLayout.removeFragmentFromStack(this);
        }
    }

    public void removeSelfFromStack() {
        if (isFinished || parentLayout == null) {
            return;
        }
        parentLayout.removeFragmentFromStack(this);
    }

    public boolean isFinishing() {
        return finishing || isFinished;
    }

    public void onResume() {
        isPaused = false;
    }

    public void onPause() {
        isPaused = true;
    }

    /**
     * Asked on the back key: true lets the layout close the fragment. With {@code invoked} false
     * the fragment only answers and does nothing else.
     */
    public boolean onBackPressed(boolean invoked) {
        // The glass header first closes its open menu or search.
        if (simpleActionBar != null && simpleActionBar.hasBackAction()) {
            return invoked && !simpleActionBar.onBackPressed();
        }
        return true;
    }

    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
    }

    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
    }

    /** An animator set to open or close this fragment with instead of the layout's slide; it must run the callback at its end. */
    public AnimatorSet onCustomTransitionAnimation(boolean isOpen, Runnable callback) {
        return null;
    }

    public boolean needDelayOpenAnimation() {
        return false;
    }

    public boolean isSwipeBackEnabled(MotionEvent event) {
        return true;
    }

    public boolean canBeginSlide() {
        return true;
    }

    public boolean isSupportEdgeToEdge() {
        return false;
    }

    /** The system bars' insets over the screen of an edge-to-edge fragment, given as they change. */
    public void onInsets(int left, int top, int right, int bottom) {
    }

    public boolean drawEdgeNavigationBar() {
        return true;
    }

    public boolean isLightStatusBar() {
        int color = actionBar != null ? actionBar.getBackgroundColor() : getThemedColor(Theme.key_windowBackgroundWhite);
        return ColorUtils.calculateLuminance(color) > 0.7;
    }

    public int getNavigationBarColor() {
        return getThemedColor(Theme.key_windowBackgroundGray);
    }

    /** Gives the status and navigation bars this fragment's look. */
    public void checkSystemBarColors() {
        Activity activity = getParentActivity();
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        window.setNavigationBarColor(getNavigationBarColor());
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (isLightStatusBar()) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    public Theme.ResourcesProvider getResourceProvider() {
        return resourceProvider;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, getResourceProvider());
    }

    public Dialog showDialog(Dialog dialog) {
        if (dialog == null || parentLayout == null || getParentActivity() == null || getParentActivity().isFinishing()) {
            return null;
        }
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = dialog;
        visibleDialog.setOnDismissListener(d -> {
            if (d == visibleDialog) {
                visibleDialog = null;
            }
        });
        visibleDialog.show();
        return visibleDialog;
    }

    /** Options of showAsSheet; with allowNestedScroll a swipe down on the content may drag the sheet away. The sheet always rises from the bottom. */
    public static class BottomSheetParams {
        public boolean transitionFromLeft;
        public boolean allowNestedScroll;
    }

    /**
     * Shows the fragment in a stack of its own inside a bottom sheet over this screen. Closing the
     * sheet's last fragment dismisses the sheet; dismissing the sheet closes its fragments.
     */
    public BottomSheet showAsSheet(BaseFragment fragment, BottomSheetParams params) {
        Activity activity = getParentActivity();
        if (activity == null || LaunchActivity.instance == null) {
            return null;
        }
        final BottomSheet[] sheet = new BottomSheet[1];
        ActionBarLayout layout = new ActionBarLayout(activity) {
            @Override
            public void closeLastFragment(boolean animated) {
                if (getFragmentStack().size() <= 1 && !sheet[0].isDismissed()) {
                    sheet[0].dismiss();
                    return;
                }
                super.closeLastFragment(animated);
            }
        };
        sheet[0] = new BottomSheet(activity, true, getResourceProvider()) {
            @Override
            public void onBackPressed() {
                if (!layout.onBackPressed()) {
                    super.onBackPressed();
                }
            }

            @Override
            protected boolean canDismissWithSwipe() {
                return params == null || params.allowNestedScroll;
            }
        };
        layout.setMinimumHeight(AndroidUtilities.displaySize.y - AndroidUtilities.statusBarHeight - AndroidUtilities.dp(48));
        sheet[0].setCustomView(layout);
        if (!layout.presentFragment(fragment, false, true)) {
            return null;
        }
        LaunchActivity.instance.sheetFragmentsStack.add(layout);
        sheet[0].setOnDismissListener(d -> {
            LaunchActivity.instance.sheetFragmentsStack.remove(layout);
            layout.onPause();
            while (layout.getLastFragment() != null) {
                layout.closeLastFragment(false);
            }
        });
        sheet[0].show();
        layout.onResume();
        return sheet[0];
    }

    public Dialog getVisibleDialog() {
        return visibleDialog;
    }

    /** Something shown in the layout's overlay layer (a sheet) lies over the fragment. */
    public static boolean hasSheets(BaseFragment fragment) {
        if (fragment == null || fragment.getParentLayout() == null) {
            return false;
        }
        FrameLayout overlay = fragment.getParentLayout().getOverlayContainerView();
        if (overlay == null) {
            return false;
        }
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    public org.telegram.tgnet.ConnectionsManager getConnectionsManager() {
        return org.telegram.tgnet.ConnectionsManager.getInstance(currentAccount);
    }

    public org.telegram.messenger.MessagesController getMessagesController() {
        return org.telegram.messenger.MessagesController.getInstance(currentAccount);
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    /** The window insets given to an edge-to-edge fragment's view: by default the system bars go to onInsets. */
    public androidx.core.view.WindowInsetsCompat onInsetsInternal(View v, androidx.core.view.WindowInsetsCompat insets) {
        androidx.core.graphics.Insets bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        onInsets(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    /** The theme's colours changed: views that keep colours of their own take the new ones. */
    public void onThemeColorsChanged() {
    }

    public org.telegram.messenger.NotificationsController getNotificationsController() {
        return org.telegram.messenger.NotificationsController.getInstance(currentAccount);
    }

    public org.telegram.messenger.SendMessagesHelper getSendMessagesHelper() {
        return org.telegram.messenger.SendMessagesHelper.getInstance(currentAccount);
    }

    /** Starts the activity for a result from the activity this fragment is in. */
    public void startActivityForResult(android.content.Intent intent, int requestCode) {
        if (parentLayout != null && parentLayout.getParentActivity() != null) {
            parentLayout.getParentActivity().startActivityForResult(intent, requestCode);
        }
    }

    /** The result of an activity this fragment started for a result. */
    public void onActivityResultFragment(int requestCode, int resultCode, android.content.Intent data) {
    }
}
