/*
 * Lets a standalone button serve as the anchor for the shared menu overlay, supplying the glass
 * background, colors and anchor geometry the overlay asks for. The overlay calls setMenuOverlay
 * when it opens and closes. Between those calls the button is invisible, and the button and
 * direction settings cannot change.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;

public class SimpleButtonMenuHost implements MenuOverlayHost {
  private final SimpleActionBarMenuOverlay overlay;
  private final BaseFragmentSimpleGlass glass;
  private final Theme.ResourcesProvider resourcesProvider;
  private View button;
  private boolean shown;
  private boolean menuDown;
  private final BlurredBackgroundColorProvider colors;
  private int buttonVisibility = View.VISIBLE;

  public SimpleButtonMenuHost (
    SimpleActionBarMenuOverlay overlay,
    BaseFragmentSimpleGlass glass,
    Theme.ResourcesProvider resourcesProvider
  ) {
    this.overlay = overlay;
    this.glass = glass;
    this.resourcesProvider = resourcesProvider;
    colors = BlurredBackgroundProviderImpl.simpleActionBar(resourcesProvider);
  }

  public void setButton (View button) {
    // Ignored while the overlay is open, so the anchor cannot change under an open menu.
    if (!shown) {
      this.button = button;
    }
  }

  public void setMenuDown (boolean menuDown) {
    if (!shown) {
      this.menuDown = menuDown;
    }
  }

  public boolean isShown () {
    return overlay.isShown(this);
  }

  @Override
  public BlurredBackgroundDrawable createMenuGlass (View parentView) {
    // The menu background is a blurred drawable from the fragment's glass factory, with 21dp
    // corners and 6dp padding.
    return glass.menuFactory.create(parentView)
      .setColorProvider(colors)
      .setRadius(dp(21))
      .setPadding(dp(6));
  }

  @Override
  public BlurredBackgroundColorProvider getMenuGlassColorProvider () {
    return colors;
  }

  @Override
  public int getButtonsGlassBackgroundColor () {
    return colors.getBackgroundColor();
  }

  @Override
  public BlurredBackgroundColorProvider getButtonsGlassColorProvider () {
    return colors;
  }

  @Override
  public boolean hasButtonGlass () {
    return false;
  }

  @Override
  public boolean hasMenuGlassStroke () {
    return true;
  }

  @Override
  public boolean isMenuFromPillBelow () {
    if (button == null || menuDown) {
      return false;
    }

    button.getLocationOnScreen(location);
    button.getWindowVisibleDisplayFrame(visibleFrame);

    // Falls back to half the display height when the visible frame is empty; e.g. with centerY
    // 1000, a 100px button at y 1500 has its center at 1550 and reports true.
    int centerY = visibleFrame.height() > 0 ? visibleFrame.centerY() : AndroidUtilities.displaySize.y / 2;
    return location[1] + button.getHeight() / 2 > centerY;
  }

  /**
   * Buffers reused so each call avoids allocating.
   */
  private final int[] location = new int[2];
  private final Rect visibleFrame = new Rect();

  @Override
  public void setMenuGlassFrostedProgress (float progress) {
    if (glass.menuGlassSource != null) {
      glass.menuGlassSource.setProgress(progress);
    }
  }

  @Override
  public boolean getMenuItemGlassRect (ActionBarMenuItem item, RectF rect) {
    // Reports the button's own bounds in its local coordinates for every item; the button must be
    // set before this is called.
    rect.set(0, 0, button.getWidth(), button.getHeight());
    return true;
  }

  @Override
  public View getMenuView () {
    return button;
  }

  @Override
  public void setMenuOverlay (SimpleActionBarMenuOverlay overlay, ActionBarMenuItem openItem) {
    final boolean shown = overlay != null;

    if (this.shown == shown) {
      return;
    }

    this.shown = shown;
    if (this.shown) {
      // Saves the visibility and uses INVISIBLE so the button keeps its layout space while hidden;
      // on close it is restored only if nothing else changed it in the meantime.
      this.buttonVisibility = button.getVisibility();
      button.setVisibility(View.INVISIBLE);
    } else if (button.getVisibility() == View.INVISIBLE) {
      button.setVisibility(this.buttonVisibility);
    }
  }

  @Override
  public SimpleActionBarMenuOverlay getOpenMenuOverlay () {
    // Returns the overlay given to the constructor, not the argument passed to setMenuOverlay.
    return shown ? overlay : null;
  }

  @Override
  public Theme.ResourcesProvider getMenuResourcesProvider () {
    return resourcesProvider;
  }

  @Override
  public View getMenuHostView () {
    return button;
  }
}
