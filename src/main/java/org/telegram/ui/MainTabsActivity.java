/*
 * Shows one tab page at a time above a row of tab buttons, switched by switchToTab. A tab's
 * fragment is created on first open with this screen's parent layout, then kept; its page, made of
 * the fragment's action bar and view, is added once to a FrameLayout and later only hidden or
 * shown. This screen passes resume, pause, back presses, permission results, destroy, clearViews
 * and rebuildViews on to the tab fragments, the first four to the shown tab only. currentTab
 * survives clearViews, so a rebuilt view reopens the same tab.
 */
package org.telegram.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The first screen: a fragment per tab above a row of tab buttons. Each tab's fragment is made
 * the first time its tab is opened and lives in this screen's stack, so it can present fragments
 * over the tabs; only the shown tab is resumed.
 */
public class MainTabsActivity extends BaseFragment {

    public static final int TAB_CHATS = 0;
    public static final int TAB_FEED = 1;
    public static final int TAB_SETTINGS = 2;
    /**
     * Tab ids double as indexes into the three arrays, so they must stay 0 up to TABS_COUNT - 1.
     */
    private static final int TABS_COUNT = 3;

    private final BaseFragment[] tabFragments = new BaseFragment[TABS_COUNT];
    private final View[] tabPages = new View[TABS_COUNT];
    private final TextView[] tabButtons = new TextView[TABS_COUNT];
    private FrameLayout pagesContainer;
    /**
     * -1 means no tab is shown yet; this also makes getCurrentVisibleFragment return null.
     */
    private int currentTab = -1;

    /**
     * Returning null leaves this screen without an action bar of its own.
     */
    @Override
    public ActionBar createActionBar(Context context) {
        // Each tab's fragment brings its own action bar.
        return null;
    }

    @Override
    public View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));

        pagesContainer = new FrameLayout(context);
        layout.addView(pagesContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));

        View divider = new View(context);
        divider.setBackgroundColor(getThemedColor(Theme.key_divider));
        layout.addView(divider, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, 1));

        LinearLayout tabsView = new LinearLayout(context);
        tabsView.setOrientation(LinearLayout.HORIZONTAL);
        tabsView.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        for (int i = 0; i < TABS_COUNT; i++) {
            final int tab = i;
            TextView button = new TextView(context);
            button.setText(getTabTitle(i));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setTypeface(AndroidUtilities.bold());
            button.setGravity(Gravity.CENTER);
            button.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), Theme.RIPPLE_MASK_ALL));
            button.setOnClickListener(v -> switchToTab(tab));
            tabButtons[i] = button;
            tabsView.addView(button, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f));
        }
        layout.addView(tabsView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));

        fragmentView = layout;
        // After clearViews the last shown tab is reopened; currentTab is reset first so
        // switchToTab doesn't skip it as already shown, and so no previous page, which no longer
        // exists, is paused or hidden.
        int tab = currentTab < 0 ? TAB_CHATS : currentTab;
        currentTab = -1;
        switchToTab(tab);
        return fragmentView;
    }

    private static String getTabTitle(int tab) {
        switch (tab) {
            case TAB_FEED:
                return LocaleController.getString(R.string.Feed);
            case TAB_SETTINGS:
                return LocaleController.getString(R.string.Settings);
            default:
                return LocaleController.getString(R.string.Chats);
        }
    }

    /** The fragment that fills a tab. Until the tabs' own screens join, a tab shows its title. */
    protected BaseFragment createTabFragment(int tab) {
        if (tab == TAB_CHATS) {
            return new DialogsActivity();
        }
        if (tab == TAB_FEED) {
            return new FeedActivity();
        }
        if (tab == TAB_SETTINGS) {
            return new SettingsActivity();
        }
        // Reached only for ids other than the three tabs; switchToTab never passes such an id.
        return new TabTitleFragment(getTabTitle(tab));
    }

    public void switchToTab(int tab) {
        // Ignored when the tab is already shown, out of range, or before createView has made the
        // container.
        if (tab == currentTab || tab < 0 || tab >= TABS_COUNT || pagesContainer == null) {
            return;
        }
        BaseFragment previous = getCurrentVisibleFragment();
        if (tabFragments[tab] == null) {
            BaseFragment fragment = createTabFragment(tab);
            // The parent layout is set before onFragmentCreate so the tab fragment can present
            // over this screen; if creation is refused it is detached and nothing else changes,
            // including currentTab.
            fragment.setParentLayout(getParentLayout());
            if (!fragment.onFragmentCreate()) {
                fragment.setParentLayout(null);
                return;
            }
            tabFragments[tab] = fragment;
        }
        // A page is made once per view lifetime; clearViews nulls these, so the next createView
        // builds them again.
        if (tabPages[tab] == null) {
            tabPages[tab] = createPage(tabFragments[tab]);
            pagesContainer.addView(tabPages[tab], LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        // The old tab is paused and its page set to GONE, not removed, so its view stays built for
        // the next switch.
        if (previous != null) {
            previous.onPause();
            tabPages[currentTab].setVisibility(View.GONE);
        }
        currentTab = tab;
        tabPages[tab].setVisibility(View.VISIBLE);
        // A paused screen doesn't resume the new tab; onResume below will when the screen resumes.
        if (!isPaused) {
            tabFragments[tab].onResume();
        }
        // Every button is updated, so only the chosen tab is selected and drawn in the accent
        // colour while the rest are grey.
        for (int i = 0; i < TABS_COUNT; i++) {
            tabButtons[i].setSelected(i == tab);
            tabButtons[i].setTextColor(getThemedColor(i == tab ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundWhiteGrayText));
        }
    }

    private View createPage(BaseFragment fragment) {
        Context context = getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        ActionBar tabActionBar = fragment.getActionBar();
        // An existing fragment view is reused; otherwise createView builds it, and the action bar
        // fetched above is placed only if it exists and asks to be added.
        View view = fragment.getFragmentView() != null ? fragment.getFragmentView() : fragment.createView(context);
        if (tabActionBar != null && tabActionBar.shouldAddToContainer()) {
            AndroidUtilities.removeFromParent(tabActionBar);
            page.addView(tabActionBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        if (view != null) {
            // Detached from any earlier parent first, because Android's addView rejects a view
            // that already has one.
            AndroidUtilities.removeFromParent(view);
            // Weight 1 with zero height makes the view fill what the action bar leaves.
            page.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        }
        return page;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /** The fragment of the shown tab. */
    public BaseFragment getCurrentVisibleFragment() {
        return currentTab < 0 ? null : tabFragments[currentTab];
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseFragment fragment = getCurrentVisibleFragment();
        if (fragment != null) {
            fragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseFragment fragment = getCurrentVisibleFragment();
        if (fragment != null) {
            fragment.onPause();
        }
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        BaseFragment fragment = getCurrentVisibleFragment();
        // With no tab shown this returns true; otherwise the shown tab's fragment decides.
        return fragment == null || fragment.onBackPressed(invoked);
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        BaseFragment fragment = getCurrentVisibleFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Every tab fragment created so far is destroyed and detached from the parent layout, not
        // just the shown one.
        for (int i = 0; i < TABS_COUNT; i++) {
            if (tabFragments[i] != null) {
                tabFragments[i].onFragmentDestroy();
                tabFragments[i].setParentLayout(null);
            }
        }
    }

    @Override
    public void clearViews() {
        super.clearViews();
        // Pages and container are dropped while the tab fragments and currentTab are kept, so
        // createView can rebuild the same tabs.
        for (int i = 0; i < TABS_COUNT; i++) {
            tabPages[i] = null;
            if (tabFragments[i] != null) {
                tabFragments[i].clearViews();
            }
        }
        pagesContainer = null;
    }

    @Override
    public void rebuildViews() {
        super.rebuildViews();
        for (int i = 0; i < TABS_COUNT; i++) {
            if (tabFragments[i] != null) {
                tabFragments[i].rebuildViews();
            }
        }
    }

    /** A tab that shows its title in its action bar. */
    private static class TabTitleFragment extends BaseFragment {

        private final String title;

        TabTitleFragment(String title) {
            this.title = title;
        }

        @Override
        public View createView(Context context) {
            actionBar.setTitle(title);
            fragmentView = new FrameLayout(context);
            return fragmentView;
        }
    }
}
