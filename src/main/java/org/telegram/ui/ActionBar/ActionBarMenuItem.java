/*
 * A tappable icon, optionally with a text label, that may own a sub menu and may act as a search
 * item. Sub items added with addSubItem go into a popup layout made on first use; toggleSubMenu
 * shows that layout in a PopupWindow dropped over the icon, or in an overlay when
 * getSubMenuOverlay returns one. Tapping a sub item closes the menu and passes its id to the
 * parent menu, or to the delegate when there is no parent menu. The search half keeps an open or
 * closed flag and asks an ActionBarMenuItemSearchListener before each toggle.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Adapters.FiltersView;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieImageView;

/**
 * An icon in the action bar's menu. With sub items a tap opens them in a popup under the icon,
 * and a tap on a sub item reports its id to the bar.
 */
public class ActionBarMenuItem extends FrameLayout {

    private final ActionBarMenu parentMenu;
    private final Theme.ResourcesProvider resourcesProvider;
    protected final RLottieImageView iconView;
    /** The label of a text item; null for an icon item. */
    public TextView textView;
    /**
     * Made by getPopupLayout on first use; its existence is what hasSubMenu reports.
     */
    private ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout;
    /**
     * The window of the current popup opening; set to null again by closeSubMenu.
     */
    private PopupWindow popupWindow;
    private ActionBarMenuItemDelegate delegate;
    /** The overlay that holds the sub menu while it is open there. */
    private SimpleActionBarMenuOverlay lentOverlay;

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor, boolean text, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.parentMenu = menu;
        this.resourcesProvider = resourcesProvider;
        iconView = new RLottieImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        addView(iconView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (text) {
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setTypeface(AndroidUtilities.bold());
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
            textView.setTextColor(iconColor);
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        }
        // Applies the starting colors; a background of 0 keeps the default background.
        setColors(backgroundColor, iconColor);
    }

    /** Adds a popup menu row with an icon and a text to the layout (e.g. a popup page). */
    public static ActionBarMenuSubItem addItem(ViewGroup windowLayout, int icon, CharSequence text, boolean needCheck, Theme.ResourcesProvider resourcesProvider) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(windowLayout.getContext(), needCheck ? 1 : 0, false, false, resourcesProvider);
        item.setTextAndIcon(text, icon);
        item.setMinimumWidth(AndroidUtilities.dp(196));
        windowLayout.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        return item;
    }

    public void setIconColor(int color) {
        iconView.setColorFilter(color);
    }

    void setColors(int backgroundColor, int iconColor) {
        // 0 means keep the current background rather than build a selector from it.
        if (backgroundColor != 0) {
            setBackground(Theme.createSelectorDrawable(backgroundColor));
        }
        iconView.setColorFilter(iconColor);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public ActionBarMenuSubItem addSubItem(int id, int icon, CharSequence text) {
        // getPopupLayout creates the layout on the first sub item, which is what turns hasSubMenu
        // true.
        ActionBarMenuSubItem cell = addItem(getPopupLayout(), icon, text, false, resourcesProvider);
        cell.setTag(id);
        cell.setOnClickListener(v -> {
            // The menu closes before the id is passed on. A parent menu takes precedence over the
            // delegate, and with neither the tap only closes the menu.
            closeSubMenu();
            if (parentMenu != null) {
                parentMenu.onItemClick(id);
            } else if (delegate != null) {
                delegate.onItemClick(id);
            }
        });
        return cell;
    }

    public void hideSubItem(int id) {
        // Sub items are found by the id stored as their tag; before any sub item exists this does
        // nothing.
        View cell = popupLayout != null ? popupLayout.getItemsLayout().findViewWithTag(id) : null;
        if (cell != null) {
            cell.setVisibility(GONE);
        }
    }

    public void showSubItem(int id) {
        View cell = popupLayout != null ? popupLayout.getItemsLayout().findViewWithTag(id) : null;
        if (cell != null) {
            cell.setVisibility(VISIBLE);
        }
    }

    public interface ActionBarMenuItemDelegate {
        void onItemClick(int id);
    }

    /** Gets the sub item taps when the item has no parent menu. */
    public void setDelegate(ActionBarMenuItemDelegate delegate) {
        this.delegate = delegate;
    }

    public ActionBarPopupWindow.ActionBarPopupWindowLayout getPopupLayout() {
        if (popupLayout == null) {
            popupLayout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(getContext(), resourcesProvider);
        }
        return popupLayout;
    }

    /** Takes the sub menu out of wherever it was shown and resets its look for a new opening. */
    public void prepareSubMenu() {
        ActionBarPopupWindow.ActionBarPopupWindowLayout layout = getPopupLayout();
        // The layout may still sit in a popup window or an overlay, and a view can have only one
        // parent.
        AndroidUtilities.removeFromParent(layout);
        layout.updateRadialSelectors();
        layout.scrollToTop();
    }

    /** The sub menu is shown in {@code overlay} (for {@code target}); closing the sub menu closes it there. */
    public void lendSubMenu(SimpleActionBarMenuOverlay overlay, SimpleActionBarMenuItem target) {
        // The item's own popup is dismissed first, so the layout is never shown in two places.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Remembered so closeSubMenu also closes the sub menu in the overlay.
        lentOverlay = overlay;
    }

    /** The overlay that held the sub menu has closed. */
    public void onOverlayMenuClosed() {
        lentOverlay = null;
    }

    /** The overlay sub menus open in, if any; the item's own popup is used otherwise. */
    SimpleActionBarMenuOverlay getSubMenuOverlay() {
        // With null here, toggleSubMenu always takes the PopupWindow path unless a subclass
        // supplies an overlay.
        return null;
    }

    MenuOverlayHost getSubMenuOverlayHost() {
        return null;
    }

    boolean canOpenSubMenuOverlay() {
        return true;
    }

    public boolean hasSubMenu() {
        return popupLayout != null;
    }

    public void toggleSubMenu() {
        // A second tap on an open popup closes it.
        if (popupWindow != null && popupWindow.isShowing()) {
            closeSubMenu();
            return;
        }
        if (popupLayout == null) {
            return;
        }
        SimpleActionBarMenuOverlay overlay = getSubMenuOverlay();
        if (overlay != null && canOpenSubMenuOverlay()) {
            // Tapping again while the overlay shows this item's menu closes it; otherwise the
            // layout is reset and moved into the overlay.
            if (overlay.isShown(this) && overlay.isOpened()) {
                overlay.close(true);
            } else {
                prepareSubMenu();
                lendSubMenu(overlay, null);
                overlay.open(getSubMenuOverlayHost(), this, popupLayout);
            }
            return;
        }
        // The layout may still belong to an earlier popup or an overlay, and a view can have only
        // one parent.
        if (popupLayout.getParent() != null) {
            ((ViewGroup) popupLayout.getParent()).removeView(popupLayout);
        }
        // A focusable window with a transparent background that also takes outside touches, so a
        // tap outside dismisses it.
        popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        // A y offset of minus the item's height lifts the popup from below the item to its top
        // edge, so it covers the icon.
        popupWindow.showAsDropDown(this, 0, -getHeight());
    }

    public void closeSubMenu() {
        if (lentOverlay != null) {
            lentOverlay.close(true);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Dropping the window makes the next toggleSubMenu build a new one.
        popupWindow = null;
    }

    private boolean isSearchField;
    private ActionBarMenuItemSearchListener searchListener;
    private EditTextBoldCursor searchField;
    private boolean searchFieldVisible;

    /** Callbacks of a search item; every method has a default, so a listener overrides what it needs. */
    public static abstract class ActionBarMenuItemSearchListener {
        public void onPreToggleSearch() {
        }

        public boolean canToggleSearch() {
            return true;
        }

        public void onSearchExpand() {
        }

        public boolean canCollapseSearch() {
            return true;
        }

        public void onSearchCollapse() {
        }

        public void onTextChanged(EditText editText) {
        }

        public void onSearchPressed(EditText editText) {
        }

        public void onSearchFilterCleared(FiltersView.MediaFilterData filterData) {
        }

        public boolean canClearCaption() {
            return true;
        }

        public void onCaptionCleared() {
        }

        public boolean showClearForCaption() {
            return true;
        }

        public boolean forceShowClear() {
            return false;
        }
    }

    public ActionBarMenuItem setIsSearchField(boolean value) {
        return setIsSearchField(value, false);
    }

    public ActionBarMenuItem setIsSearchField(boolean value, boolean showCancelButton) {
        isSearchField = value;
        return this;
    }

    public boolean isSearchField() {
        return isSearchField;
    }

    public ActionBarMenuItem setActionBarMenuItemSearchListener(ActionBarMenuItemSearchListener listener) {
        searchListener = listener;
        return this;
    }

    /** The field a search item edits; made on first use. */
    public EditTextBoldCursor getSearchField() {
        // Single line, so Enter does not insert a line break.
        if (searchField == null) {
            searchField = new EditTextBoldCursor(getContext());
            searchField.setSingleLine(true);
        }
        return searchField;
    }

    public void setSearchFieldHint(CharSequence hint) {
        getSearchField().setHint(hint);
        setContentDescription(hint);
    }

    public void setSearchFieldText(CharSequence text, boolean animated) {
        getSearchField().setText(text);
    }

    public void setSearchFieldCaption(CharSequence caption) {
        getSearchField().setHint(caption);
    }

    public void clearSearchText() {
        getSearchField().setText("");
    }

    /**
     * Only opens; when the search is already open this does nothing.
     */
    public void openSearch(boolean openKeyboard) {
        if (!isSearchFieldVisible()) {
            toggleSearch(openKeyboard);
        }
    }

    /** Opens or closes the search; the listener may veto. Returns whether it is open now. */
    public boolean toggleSearch(boolean openKeyboard) {
        // An item that is not a search field never toggles and reports closed.
        if (!isSearchField) {
            return false;
        }
        if (searchListener != null) {
            searchListener.onPreToggleSearch();
            // A listener can refuse any toggle, or only closing, and the unchanged state is then
            // returned.
            if (!searchListener.canToggleSearch() || searchFieldVisible && !searchListener.canCollapseSearch()) {
                return searchFieldVisible;
            }
        }
        // For example, with the search closed and a listener that allows toggles, the flag becomes
        // true, onSearchExpand runs, and with openKeyboard the keyboard is shown for the field.
        searchFieldVisible = !searchFieldVisible;
        if (searchListener != null) {
            if (searchFieldVisible) {
                searchListener.onSearchExpand();
            } else {
                searchListener.onSearchCollapse();
            }
        }
        if (openKeyboard) {
            if (searchFieldVisible) {
                AndroidUtilities.showKeyboard(getSearchField());
            } else {
                AndroidUtilities.hideKeyboard(getSearchField());
            }
        }
        return searchFieldVisible;
    }

    public boolean isSearchFieldVisible() {
        return searchFieldVisible;
    }

    public boolean isSearchFieldVisible2() {
        return searchFieldVisible;
    }

    public void onSearchPressed() {
        if (searchListener != null) {
            // Without a listener the press is ignored.
            searchListener.onSearchPressed(getSearchField());
        }
    }

    /** A chip for a search filter: its title, tinted while selected for deletion, shrunk to its start when not expanded. */
    public static class SearchFilterView extends FrameLayout {

        protected final TextView titleView;
        private final Theme.ResourcesProvider resourcesProvider;
        private FiltersView.MediaFilterData data;
        private boolean selectedForDelete;

        public SearchFilterView(Context context, Theme.ResourcesProvider resourcesProvider, boolean isSimpleActionBar) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            titleView.setSingleLine();
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
            addView(titleView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 32, Gravity.CENTER_VERTICAL));
            updateColors();
        }

        public void setData(FiltersView.MediaFilterData data) {
            this.data = data;
            titleView.setText(data.title);
        }

        public FiltersView.MediaFilterData getFilter() {
            return data;
        }

        public boolean isSelectedForDelete() {
            return selectedForDelete;
        }

        public void setSelectedForDelete(boolean selected) {
            // Colors are rebuilt only when the selection actually changes.
            if (selectedForDelete != selected) {
                selectedForDelete = selected;
                updateColors();
            }
        }

        public void setExpanded(boolean expanded) {
            // When not expanded the title is capped at 40dp, so only its start shows.
            titleView.setMaxWidth(expanded ? Integer.MAX_VALUE : AndroidUtilities.dp(40));
        }

        private void updateColors() {
            // A selected chip uses the add button colors with their text color, an unselected one
            // a gray pill with black text; both have 16dp corner radius.
            int color = Theme.getColor(selectedForDelete ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundGray, resourcesProvider);
            titleView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), color));
            titleView.setTextColor(Theme.getColor(selectedForDelete ? Theme.key_featuredStickers_buttonText : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        }
    }

    /** A filter chip for a reaction: shows the reaction instead of a title. */
    public static class ReactionFilterView extends SearchFilterView {

        public ReactionFilterView(Context context, Theme.ResourcesProvider resourcesProvider, boolean isSimpleActionBar) {
            super(context, resourcesProvider, isSimpleActionBar);
        }

        @Override
        public void setData(FiltersView.MediaFilterData data) {
            super.setData(data);
            // Runs after super.setData, so the reaction replaces the title text while the filter
            // data is still stored.
            titleView.setText(data.reaction);
        }
    }
}
