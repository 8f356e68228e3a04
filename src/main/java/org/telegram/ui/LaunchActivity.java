/*
 * Builds the app's single window and routes system events into its navigation stacks. onCreate
 * stacks two full-size ActionBarLayouts in one FrameLayout, the layers one added last so it draws
 * on top, puts MainTabsActivity at the bottom of the main stack and registers a logout observer
 * that swaps every screen for LoginActivity. Back presses, permission results and the static
 * fragment getters look at the top sheet first, then the layers stack, then the main stack.
 * Lifecycle, picture-in-picture and configuration callbacks are passed on to PipCoordinator, the
 * two layouts and the theme, and the static instance links the static getters to this activity.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.utils.WindowVisibilityManager;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.utils.gallery.GalleryStore;
import org.telegram.utils.pip.PipCoordinator;

import java.util.ArrayList;

/**
 * The app's activity: it holds the fragment stack, which starts with the main tabs, a layers
 * stack over it for screens shown above everything, and the stacks of open sheets.
 */
public class LaunchActivity extends Activity {

    /**
     * Set in onCreate before super.onCreate and cleared in onDestroy only while it still points
     * here, so an activity destroyed after a newer one was created doesn't wipe the newer one's
     * slot.
     */
    public static LaunchActivity instance;

    /** Navigation layouts of sheets that show fragments, the last one on top. */
    public final ArrayList<INavigationLayout> sheetFragmentsStack = new ArrayList<>();

    private ActionBarLayout actionBarLayout;
    private ActionBarLayout layersActionBarLayout;
    private OrientationController orientationController;
    /**
     * The account that was selected in onCreate, kept so onDestroy removes the logout observer
     * from that same account's NotificationCenter even if the selected account has changed since.
     */
    private int logoutAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationLoader.postInitApplication();
        org.telegram.utils.twidget.WidgetSandboxSession.prewarmEngine(this);
        // Display metrics are read from the current configuration before any layout or fragment
        // below is built.
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());
        // Assigned before the layouts exist, so getLastFragment returns null until actionBarLayout
        // is set a few lines below.
        instance = this;
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        actionBarLayout = new ActionBarLayout(this);
        frameLayout.addView(actionBarLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        layersActionBarLayout = new ActionBarLayout(this);
        // Added after actionBarLayout, so the layers stack draws above the main stack.
        frameLayout.addView(layersActionBarLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The night flag is taken from the system's uiMode before the first fragment is presented,
        // so the main tabs are built in the matching colours.
        Theme.setNight(isNight(getResources().getConfiguration()));
        orientationController = new OrientationController(this);
        actionBarLayout.presentFragment(new MainTabsActivity(), false, true);
        logoutAccount = org.telegram.messenger.UserConfig.selectedAccount;
        // Only logouts on the account selected at creation reach the observer; other accounts'
        // logouts are not observed here.
        org.telegram.messenger.NotificationCenter.getInstance(logoutAccount).addObserver(logoutObserver, org.telegram.messenger.NotificationCenter.appDidLogout);
        PipCoordinator.getInstance().onActivityCreate(this, new WindowVisibilityManager(frameLayout).createController());
    }

    @Override
    protected void onStart() {
        super.onStart();
        PipCoordinator.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PipCoordinator.getInstance().onActivityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        PipCoordinator.getInstance().onUserLeaveHint();
    }

    @Override
    public boolean onPictureInPictureRequested() {
        // Unlike the other callbacks, the coordinator hears of this before super runs, and super's
        // answer is what gets returned.
        PipCoordinator.getInstance().onPictureInPictureRequested();
        return super.onPictureInPictureRequested();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PipCoordinator.getInstance().onPictureInPictureModeChanged(isInPictureInPictureMode);
    }

    @Override
    public void onPictureInPictureUiStateChanged(android.app.PictureInPictureUiState pipState) {
        super.onPictureInPictureUiStateChanged(pipState);
        PipCoordinator.getInstance().onPictureInPictureUiStateChanged(pipState);
    }

    public OrientationController getOrientationController() {
        return orientationController;
    }

    public INavigationLayout getActionBarLayout() {
        return actionBarLayout;
    }

    public INavigationLayout getLayersActionBarLayout() {
        return layersActionBarLayout;
    }

    /** The top fragment of the main stack, or null before the activity exists. */
    public static BaseFragment getLastFragment() {
        // Null before onCreate has built the layouts and after onDestroy has cleared instance.
        if (instance != null && instance.actionBarLayout != null) {
            return instance.actionBarLayout.getLastFragment();
        }
        return null;
    }

    /** The frontmost fragment that is not closing: the top sheet's, the layers stack's, then the main stack's. */
    public static BaseFragment getSafeLastFragment() {
        if (instance == null) {
            return null;
        }
        // A sheet whose stack has no fragment that isn't closing is skipped, and the search falls
        // through to the layers stack and then the main stack.
        if (!instance.sheetFragmentsStack.isEmpty()) {
            BaseFragment fragment = instance.sheetFragmentsStack.get(instance.sheetFragmentsStack.size() - 1).getSafeLastFragment();
            if (fragment != null) {
                return fragment;
            }
        }
        if (instance.layersActionBarLayout != null && instance.layersActionBarLayout.getSafeLastFragment() != null) {
            return instance.layersActionBarLayout.getSafeLastFragment();
        }
        return instance.actionBarLayout != null ? instance.actionBarLayout.getSafeLastFragment() : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrored in onPause, so the flag is false exactly between onResume and onPause.
        ApplicationLoader.mainInterfacePaused = false;
        actionBarLayout.onResume();
        layersActionBarLayout.onResume();
        PipCoordinator.getInstance().onActivityResume(this);
        org.telegram.utils.twidget.WidgetMedia.onAppPaused(false);
        // The gallery store is resumed only when peek returns one.
        if (GalleryStore.peek() != null) {
            GalleryStore.peek().onResume();
        }
        // sends what the feed's event outbox kept from an earlier run
        org.telegram.messenger.FeedReports.resume(org.telegram.messenger.UserConfig.selectedAccount);
        // offers a newer release of the app, at most every few hours (the settings entry forces it)
        org.telegram.messenger.PawgramUpdater.check(this, false, () -> {});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the update's install waits for the unknown-sources permission screen
        org.telegram.messenger.PawgramUpdater.onActivityResult(this, requestCode);
        // Results go only to the top of the main stack, whereas permission results below go to the
        // frontmost fragment across sheets and layers.
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationLoader.mainInterfacePaused = true;
        actionBarLayout.onPause();
        layersActionBarLayout.onPause();
        PipCoordinator.getInstance().onActivityPause(this);
        org.telegram.utils.twidget.WidgetMedia.onAppPaused(true);
    }

    /** Signed out, the app shows the login in place of its screens. */
    private final org.telegram.messenger.NotificationCenter.NotificationCenterDelegate logoutObserver = (id, account, args) -> {
        // Nothing happens when this is no longer the current activity or when login is already on
        // top, so repeated logout events don't stack more login screens.
        if (instance != this || actionBarLayout.getLastFragment() instanceof LoginActivity) {
            return;
        }
        // The stack is copied before login is presented, so the copy holds only the signed-in
        // screens; removing each of them leaves LoginActivity as the only fragment, and the loop
        // never walks the live list it changes.
        ArrayList<BaseFragment> signedIn = new ArrayList<>(actionBarLayout.getFragmentStack());
        actionBarLayout.presentFragment(new LoginActivity(), false, true);
        for (BaseFragment fragment : signedIn) {
            actionBarLayout.removeFragmentFromStack(fragment);
        }
    };

    @Override
    protected void onDestroy() {
        // Uses logoutAccount, the account it was added on in onCreate.
        org.telegram.messenger.NotificationCenter.getInstance(logoutAccount).removeObserver(logoutObserver, org.telegram.messenger.NotificationCenter.appDidLogout);
        PipCoordinator.getInstance().onActivityDestroy(this);
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the top sheet, then to the layers stack when it has a fragment; when
        // that layout's onBackPressed returns false, its last fragment is closed with animation.
        // The main stack returning false lets the activity's default back behaviour run.
        if (!sheetFragmentsStack.isEmpty()) {
            INavigationLayout sheet = sheetFragmentsStack.get(sheetFragmentsStack.size() - 1);
            if (!sheet.onBackPressed()) {
                sheet.closeLastFragment(true);
            }
            return;
        }
        if (layersActionBarLayout.getLastFragment() != null) {
            if (!layersActionBarLayout.onBackPressed()) {
                layersActionBarLayout.closeLastFragment(true);
            }
            return;
        }
        if (!actionBarLayout.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The frontmost fragment that isn't closing gets the result; with no activity stack yet it
        // is dropped.
        BaseFragment fragment = getSafeLastFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Display size is recomputed from the new configuration before super and the theme react
        // to it.
        AndroidUtilities.checkDisplaySize(this, newConfig);
        super.onConfigurationChanged(newConfig);
        // The screens are rebuilt only when setNight returns true, for example when the system
        // switches from light to dark, and not on every rotation.
        if (Theme.setNight(isNight(newConfig))) {
            // the open screens are made again in the new colours; bound views and glass recolour in place
            actionBarLayout.rebuildAllFragmentViews();
            layersActionBarLayout.rebuildAllFragmentViews();
            ThemeBind.updateAll();
        }
        // Orientation is rechecked on each configuration change and on each multi-window change.
        orientationController.update();
        PipCoordinator.getInstance().onConfigurationChanged(newConfig);
    }

    private static boolean isNight(Configuration config) {
        // The night bits of uiMode are masked out; only UI_MODE_NIGHT_YES counts, so NIGHT_NO and
        // NIGHT_UNDEFINED both give false.
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        orientationController.update();
    }
}
