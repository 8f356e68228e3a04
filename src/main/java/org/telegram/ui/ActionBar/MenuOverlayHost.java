/*
 * Declares what a menu overlay needs from the view hosting a menu: layout flags, glass drawables
 * and color providers, the glass rect of the anchor item, and registration of the open overlay.
 * Most flags have defaults, so a host overrides only what differs. GlassPillMenuHost passes itself
 * to SimpleActionBarMenuOverlay.open and answers these calls for a single pill.
 */
package org.telegram.ui.ActionBar;

import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

public interface MenuOverlayHost {
	default boolean hasButtonGlass() { return true; }
	default boolean isMenuFromPillBelow() { return false; }
	default boolean isMenuAlignedStart() { return false; }
	default boolean isMenuCentered() { return false; }
	boolean hasMenuGlassStroke();
	default boolean isMenuContentFadeByShape() { return false; }
	default int getMenuExtraBelow() { return 0; }
	default int getMenuMaxHeight() { return 0; }
	default int getMenuAnchorTint() { return 0; }
	default int getMenuDimAlpha() { return -1; }
	default int getMenuRise() { return 0; }

	BlurredBackgroundColorProvider getMenuGlassColorProvider();

	BlurredBackgroundDrawable createMenuGlass(View parent);

	/** Color provider for the header buttons' glass; null by default. */
	default BlurredBackgroundColorProvider getButtonsGlassColorProvider() { return null; }

	int getButtonsGlassBackgroundColor();

	default boolean keepsButtonGlassUnderMenu() { return false; }

	default boolean hasGlassUnderMenu(ActionBarMenuItem anchorItem) { return true; }

	default boolean isMenuCentered(ActionBarMenuItem anchorItem) { return false; }

	/**
	 * The default casts the host itself to View, so a host that is not a View must override this,
	 * as GlassPillMenuHost does by returning its pill.
	 */
	default View getMenuHostView() { return (View) this; }

	SimpleActionBarMenuOverlay getOpenMenuOverlay();

	void setMenuGlassFrostedProgress(float progress);

	boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF out);

	/**
	 * In GlassPillMenuHost a non-null overlay marks the menu open and hides the pill, null shows
	 * it again, and getOpenMenuOverlay reports the overlay only while it is marked open.
	 */
	void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem anchorItem);

	Theme.ResourcesProvider getMenuResourcesProvider();

	View getMenuView();
}
