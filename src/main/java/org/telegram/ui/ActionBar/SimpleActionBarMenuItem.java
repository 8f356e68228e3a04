/*
 * A menu item that hides with an animation instead of disappearing at once, and that forwards
 * every search-field operation to the owning bar, which holds the single search field. Showing and
 * hiding go through setShown, which flips the shown flag and asks the menu to relayout. The final
 * switch to GONE is left to onHideFinished once the menu's fade-out ends.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;

import org.telegram.ui.Components.EditTextBoldCursor;

public class SimpleActionBarMenuItem extends ActionBarMenuItem {

  private final SimpleActionBarMenu parentMenu;
  private boolean shown = true;

  SimpleActionBarMenuItem (Context context, SimpleActionBarMenu parentMenu, int defaultColor, int overlayColor, boolean text, Theme.ResourcesProvider resourcesProvider) {
    super(context, null, defaultColor, overlayColor, text, resourcesProvider);
    this.parentMenu = parentMenu;
    // Routes the base class's delegate to the menu's onItemClick.
    setDelegate(parentMenu::onItemClick);
  }

  public SimpleActionBarMenu getParentMenu () {
    return parentMenu;
  }

  public void setShown (boolean isShown, boolean allowAnimation) {
    if (shown == isShown) {
      // A repeated hide without animation still forces GONE at once, cutting short a running
      // fade-out.
      if (!isShown && !allowAnimation && getVisibility() != GONE) {
        super.setVisibility(GONE);
        parentMenu.onItemShownChanged(false);
      } else if (isShown && getVisibility() != VISIBLE) {
        super.setVisibility(VISIBLE);
      }
      return;
    }
    shown = isShown;
    if (isShown) {
      setEnabled(enabledBeforeHide);
    } else {
      // The enabled state is saved and the item is disabled while hidden, so it cannot be clicked
      // during its fade-out; showing again restores the saved state.
      enabledBeforeHide = isEnabled();
      setEnabled(false);
    }
    if (isShown) {
      super.setVisibility(VISIBLE);
    } else if (!allowAnimation || !isLaidOut() || !parentMenu.isLaidOut()) {
      super.setVisibility(GONE);
    }
    parentMenu.onItemShownChanged(allowAnimation);
  }

  public boolean isItemShown () {
    return shown;
  }

  @Override
  public void setVisibility (int visibility) {
    // parentMenu is null until this class's constructor body runs, so calls from the superclass
    // constructor go straight to the base method; INVISIBLE also bypasses the shown flag.
    if (parentMenu != null && visibility != INVISIBLE) {
      setShown(visibility == VISIBLE, parentMenu.canAnimateItems());
    } else {
      super.setVisibility(visibility);
    }
  }

  private boolean enabledBeforeHide = true;

  void onHideFinished () {
    if (!shown) {
      super.setVisibility(GONE);
    }
  }

  @Override
  public ActionBarMenuItem setIsSearchField (boolean value) {
    return setIsSearchField(value, false);
  }

  @Override
  public ActionBarMenuItem setIsSearchField (boolean value, boolean showCancelButton) {
    isSearchField = value;
    // The bar keeps a single search item; passing false clears it even if another item was
    // registered.
    parentMenu.parentBar.setSearchItem(value ? this : null);
    return this;
  }

  @Override
  public boolean isSearchField () {
    return isSearchField;
  }

  private boolean isSearchField;

  @Override
  SimpleActionBarMenuOverlay getSubMenuOverlay () {
    return parentMenu.parentBar.getMenuOverlay();
  }

  @Override
  MenuOverlayHost getSubMenuOverlayHost () {
    return parentMenu.parentBar;
  }

  @Override
  boolean canOpenSubMenuOverlay () {
    return !parentMenu.isActionMode || parentMenu.parentBar.isActionModeShowed();
  }

  @Override
  public ActionBarMenuItem setActionBarMenuItemSearchListener (ActionBarMenuItemSearchListener searchListener) {
    this.searchListener = searchListener;
    return this;
  }

  ActionBarMenuItemSearchListener getSearchListener () {
    return searchListener;
  }

  private ActionBarMenuItemSearchListener searchListener;

  @Override
  public void setSearchFieldHint (CharSequence hint) {
    parentMenu.parentBar.setSearchFieldHint(hint);
    setContentDescription(hint);
  }

  @Override
  public void setSearchFieldText (CharSequence text, boolean animated) {
    parentMenu.parentBar.setSearchFieldText(text);
  }

  @Override
  public EditTextBoldCursor getSearchField () {
    return parentMenu.parentBar.getSearchField();
  }

  @Override
  public void openSearch (boolean openKeyboard) {
    parentMenu.parentBar.openSearchField(openKeyboard, true);
  }

  @Override
  public boolean toggleSearch (boolean openKeyboard) {
    SimpleActionBar actionBar = parentMenu.parentBar;
    // Returns false after closing, and otherwise whatever the bar reports from opening.
    if (actionBar.isSearchFieldVisible()) {
      actionBar.closeSearchField(openKeyboard);
      return false;
    } else {
      return actionBar.openSearchField(openKeyboard, true);
    }
  }

  @Override
  public boolean isSearchFieldVisible () {
    return parentMenu.parentBar.isSearchFieldVisible();
  }

  @Override
  public boolean isSearchFieldVisible2 () {
    return parentMenu.parentBar.isSearchFieldVisible();
  }

  @Override
  public void setSearchFieldCaption (CharSequence text) {
    parentMenu.parentBar.setSearchFieldCaption(text);
  }

  @Override
  public void clearSearchText () {
    parentMenu.parentBar.setSearchFieldText("");
  }

  @Override
  public void onSearchPressed () {
    // Passes the bar's shared search field, not a field owned by this item.
    if (searchListener != null) {
      searchListener.onSearchPressed(getSearchField());
    }
  }
}
