package org.telegram.ui.ActionBar;

import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;

/**
 * A fragment-less {@link MenuOverlayHost} for a glass pill: shows {@link ItemOptions} menus as a
 * {@link SimpleActionBarMenuOverlay} over the pill, hiding the pill while the menu is open.
 */
public class GlassPillMenuHost implements MenuOverlayHost {

	private final BaseFragmentSimpleGlass glass;
	private final BlurredBackgroundColorProvider colors;
	private final Theme.ResourcesProvider resourcesProvider;
	private final int glassPadding;

	private FrameLayout pill;
	private View content;
	private boolean centered;
	private boolean shown;
	private SimpleActionBarMenuOverlay overlay;

	public GlassPillMenuHost(BaseFragmentSimpleGlass glass, BlurredBackgroundColorProvider colors, Theme.ResourcesProvider resourcesProvider, int glassPadding) {
		this.glass = glass;
		this.colors = colors;
		this.resourcesProvider = resourcesProvider;
		this.glassPadding = glassPadding;
	}

	/**
	 * Opens the {@link ItemOptions} popup as an overlay over the pill and closes the overlay when the
	 * popup is dismissed. Returns false when the overlay can't be used.
	 */
	public boolean show(FrameLayout pill, View content, boolean centered, SimpleActionBarMenuOverlay overlay, ItemOptions options) {
		// Returns false without touching any state when there is no overlay, it is already open,
		// the pill is detached or not yet laid out, or the options layout is not an
		// ActionBarPopupWindowLayout.
		if (overlay == null || overlay.isOpened() || !pill.isAttachedToWindow() || pill.getWidth() <= 0
			|| !(options.getLayout() instanceof ActionBarPopupWindow.ActionBarPopupWindowLayout)) return false;
		set(pill, content, centered, overlay);
		// Dismissing the popup also closes the overlay, which then reports back through
		// setMenuOverlay(null, ...).
		options.setOnDismiss(() -> overlay.close(true));
		overlay.open(this, (ActionBarPopupWindow.ActionBarPopupWindowLayout) options.getLayout());
		return true;
	}

	/** Points the host at the open menu's pill + menu content so the menu-glass providers and
	 * {@link #getMenuItemGlassRect} address the current menu. */
	private void set(FrameLayout pill, View content, boolean centered, SimpleActionBarMenuOverlay overlay) {
		// Bring a previously hidden pill back when switching to another one
		if (shown && this.pill != null && this.pill != pill) this.pill.setVisibility(View.VISIBLE);
		this.pill = pill;
		this.content = content;
		this.centered = centered;
		this.overlay = overlay;
	}

	@Override
	public BlurredBackgroundDrawable createMenuGlass(View owner) {
		// Glass with a 23dp radius and 6dp padding.
		return glass.menuFactory.create(owner)
			.setColorProvider(colors)
			.setRadius(AndroidUtilities.dp(23))
			.setPadding(AndroidUtilities.dp(6));
	}

	@Override
	public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
		return colors;
	}

	@Override
	public int getButtonsGlassBackgroundColor() {
		return colors.getBackgroundColor();
	}

	@Override
	public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
		return colors;
	}

	@Override
	public boolean hasMenuGlassStroke() {
		return true;
	}

	@Override
	public void setMenuGlassFrostedProgress(float progress) {
		if (glass.menuGlassSource != null) glass.menuGlassSource.setProgress(progress);
	}

	@Override
	public boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF out) {
		// The pill's bounds inset by glassPadding on every side. For example, a 200×46 pill with
		// padding 4 gives (4, 4, 196, 42). It needs a pill set by show() first.
		out.set(glassPadding, glassPadding, pill.getWidth() - glassPadding, pill.getHeight() - glassPadding);
		return true;
	}

	@Override
	public View getMenuView() {
		return content;
	}

	@Override
	public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item) {
		// A null overlay means the menu closed. The pill is INVISIBLE rather than GONE, so it
		// keeps its layout space under the menu.
		shown = overlay != null;
		pill.setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
		// Returns null once the menu closes, even though the last overlay stays stored.
		return shown ? overlay : null;
	}

	@Override
	public Theme.ResourcesProvider getMenuResourcesProvider() {
		return resourcesProvider;
	}

	@Override
	public View getMenuHostView() {
		return pill;
	}

	@Override
	public boolean isMenuCentered() {
		return centered;
	}

	@Override
	public boolean isMenuContentFadeByShape() {
		return true;
	}

	@Override
	public int getMenuRise() {
		return AndroidUtilities.dp(8);
	}
}
