/*
 * Provides an action bar row with a back button, a centred title with an optional subtitle and
 * arrow, a right-hand menu, an optional done button, an action-mode menu and an inline search
 * field, and paints rounded glass pills behind them. Three BoolAnimators (search, action mode and
 * the clear button) call back into onFactorChanged, and applyFactors then recomputes the alpha,
 * scale and translation of every child from the current search and action-mode factors.
 * dispatchDraw derives the glass bounds from those same factors through computeMenuPill and
 * computeSearchCloseGlass, so the pills and the views they frame move together. Popup menus go to
 * an overlay obtained from a provider, and the bar records the open overlay through setMenuOverlay
 * so it can skip drawing whatever the overlay shows. Colours come from the theme unless a setter
 * fixes them, and are refreshed on theme-change notifications while attached.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import me.vkryl.android.animator.BoolAnimator;
import me.vkryl.android.animator.FactorAnimator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Adapters.FiltersView;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.source.GlassSourceCrossfade;
import org.telegram.utils.settings.SharedSettings;

/**
 * Acts as the FactorAnimator target of its own animators, listens for theme changes through
 * NotificationCenter, and serves as host and scrim occluder for the menu overlay and ItemOptions,
 * which query its glass rectangles and shapes.
 */
public class SimpleActionBar extends FrameLayout implements FactorAnimator.Target, NotificationCenter.NotificationCenterDelegate, Theme.Colorable, MenuOverlayHost, ItemOptions.ScrimOccluder {

	/**
	 * Implemented by a caller-supplied child that morphs into the circular search close button: it
	 * reports its current glass rectangle in its own coordinates and receives a morph progress
	 * from 0 to 1 from applyFactors.
	 */
	public interface SearchCloseAnchor {
		void getSearchCloseGlassRect(RectF outRect);
		void setSearchCloseMorph(float progress);
	}

	/**
	 * Arrow kinds stored in TitleLayout.arrow and viewArrows. Only TITLE_ARROW_MENU earns a glass
	 * pill behind the title, and TITLE_ARROW_BACK is the only kind placed as a left drawable; the
	 * others go on the right.
	 */
	public static final int TITLE_ARROW_NONE = 0;
	public static final int TITLE_ARROW_MENU = 1;
	public static final int TITLE_ARROW_FORWARD = 2;
	public static final int TITLE_ARROW_BACK = 3;

	/**
	 * Ids passed back to onFactorChanged: the clear-button id only restyles that button, while the
	 * other two trigger a full applyFactors pass.
	 */
	private static final int ANIMATOR_SEARCH = 0;
	private static final int ANIMATOR_ACTION_MODE = 1;
	private static final int ANIMATOR_SEARCH_CLEAR = 2;
	/**
	 * Search open and close duration used when there is no menu pill to grow from, chosen in
	 * updateSearchInterpolator.
	 */
	private static final long SEARCH_FADE_DURATION = 220;
	/**
	 * Shared duration for search, action mode, the title glass fade, title and subtitle swaps and
	 * back button animations.
	 */
	static final long DURATION = 380;

	final Theme.ResourcesProvider resourcesProvider;

	/**
	 * Base glass factory and colour provider from setupGlass; the button and menu variants below
	 * override them when set and fall back to them when null.
	 */
	private BlurredBackgroundDrawableViewFactory glassFactory;
	private BlurredBackgroundColorProvider glassColorProvider;
	private BlurredBackgroundDrawableViewFactory buttonsGlassFactory;
	private BlurredBackgroundColorProvider buttonsGlassColorProvider;
	private BlurredBackgroundColorProvider menuGlassColorProvider;

	private BlurredBackgroundDrawableViewFactory menuGlassFactory;
	private GlassSourceCrossfade menuGlassSource;
	private Utilities.Callback0Return<SimpleActionBarMenuOverlay> menuOverlayProvider;
	private SimpleActionBarMenuOverlay openMenuOverlay;

	/**
	 * Glass drawables painted by dispatchDraw behind the buttons. createButtonsGlass creates back,
	 * menu, done and search-close together, so a null check on one stands for all four; glassTitle
	 * exists only while titleGlass is on.
	 */
	private BlurredBackgroundDrawable glassBack;
	private BlurredBackgroundDrawable glassMenu;
	private BlurredBackgroundDrawable glassTitle;
	private BlurredBackgroundDrawable glassDone;
	private BlurredBackgroundDrawable glassSearchClose;

	/**
	 * Scratch rectangle reused every frame by dispatchDraw for the search close glass, to avoid
	 * allocating during drawing.
	 */
	private final RectF searchCloseRect = new RectF();

	/**
	 * Filter chips currently in the search field. Entries whose removable flag is false survive
	 * clearSearchFilters and closing the search.
	 */
	private final ArrayList<FiltersView.MediaFilterData> searchFilters = new ArrayList<>();
	private LinearLayout searchFilterLayout;
	private TextView searchCaptionView;
	private ActionBarMenuItem openMenuItem;

	/**
	 * Resolved colours used by the title, buttons, search views and glass tinting; resolveColors
	 * refills each from the theme unless its hasCustom flag is set.
	 */
	private int titleColor;
	private int subtitleColor;
	private int itemsColor;
	private int itemsBackgroundColor;
	private int itemsActionModeColor;
	private int itemsActionModeBackgroundColor;

	/**
	 * Once a setter sets one of these flags it stays true, so later theme changes no longer
	 * overwrite that custom colour.
	 */
	private boolean hasCustomTitleColor;
	private boolean hasCustomSubtitleColor;
	private boolean hasCustomItemsColor;
	private boolean hasCustomItemsBackgroundColor;
	private boolean hasCustomItemsActionModeColor;
	private boolean hasCustomItemsActionModeBackgroundColor;

	private boolean attached;

	private final TitleLayout titleLayout;
	private final BackButtonView backButton;

	/**
	 * Receives button clicks, including id -1 for the back button, and decides whether menus may
	 * open.
	 */
	private ActionBar.ActionBarMenuOnItemClick actionBarMenuOnItemClick;

	private SimpleActionBarMenu menu;
	private SimpleActionBarDoneButton doneButton;
	/**
	 * Compact mode for the done button: doneCompact blends from 0 to 1 toward a scaled height of
	 * doneCompactHeight placed at doneCompactTop within the row; applied in
	 * applyDoneButtonFactors.
	 */
	private float doneCompact;
	private int doneCompactHeight;
	private int doneCompactTop;

	/**
	 * Second menu shown in place of the regular one while action mode is on, with its own title
	 * and subtitle on the left.
	 */
	private SimpleActionBarMenu actionMode;
	private AnimatedTextView actionModeTitle;
	private AnimatedTextView actionModeSubtitle;

	private SimpleActionBarMenuItem searchItem;
	private FrameLayout searchLayout;
	private LinearLayout searchFieldLayout;
	private EditTextBoldCursor searchField;
	/**
	 * Hint and text stored while the search field does not exist yet; the hint is applied when the
	 * field is built and the text when the search opens.
	 */
	private CharSequence searchFieldHint;
	private CharSequence pendingSearchFieldText;
	private ImageView searchClearButton;
	private ImageView searchCloseButton;

	/**
	 * When search opens with an anchor set and no menu pill, searchCloseCircle turns on: the
	 * inline clear button is hidden and a separate circular close button with its own glass
	 * appears at the right edge.
	 */
	private View searchCloseAnchor;
	private boolean searchCloseCircle;

	/**
	 * Fades the title glass in while the title is clickable with a menu arrow and out otherwise;
	 * its value is read in dispatchDraw.
	 */
	private final AnimatedFloat titleGlassAlpha = new AnimatedFloat(this, 0, DURATION, CubicBezierInterpolator.EASE_OUT_QUINT);
	/**
	 * Cached radius of glassMenu so setRadius is only called when the pill height changes by more
	 * than half a pixel; -1 forces the first update.
	 */
	private float glassMenuRadius = -1;
	private boolean titleGlass;
	/**
	 * The bar's own animation targets; their float values are the search and action-mode factors
	 * read everywhere else, while searchFieldVisible and actionModeVisible hold the requested end
	 * states.
	 */
	private final BoolAnimator searchAnimator = new BoolAnimator(ANIMATOR_SEARCH, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION);
	private final BoolAnimator actionModeAnimator = new BoolAnimator(ANIMATOR_ACTION_MODE, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION);
	private final BoolAnimator searchClearAnimator = new BoolAnimator(ANIMATOR_SEARCH_CLEAR, this, CubicBezierInterpolator.EASE_OUT_QUINT, 250);

	/**
	 * Layout knobs: whether the row starts below the status bar, extra height under the row, a
	 * minimum side inset for the title, and a row height where -1 means the standard action bar
	 * height.
	 */
	private boolean occupyStatusBar = true;
	private int extraHeight;
	private int titleMinSideInset;
	private boolean menuGlassStroke = true;
	private int rowHeight = -1;

	/**
	 * Scratch rectangles and a path reused during drawing and occlusion queries;
	 * getScrimOcclusions rewrites occlusionPath for every shape, so a consumer must use it before
	 * the next callback.
	 */
	private final RectF menuPillRect = new RectF();
	private final RectF titlePillRect = new RectF();
	private float menuPillAlpha = 1f;
	private final Path occlusionPath = new Path();
	private final RectF occlusionRect = new RectF();
	/**
	 * Status bar height override in pixels; -1 falls back to AndroidUtilities.statusBarHeight in
	 * getRowTop.
	 */
	private int statusBarInset = -1;
	/**
	 * Multiplier applied to the title alpha in applyFactors; openTitleMenu refuses to open while
	 * it is 0 or below.
	 */
	private float titlesAlpha = 1f;

	private boolean searchFieldVisible;
	private boolean actionModeVisible;
	/**
	 * Set to true on each dispatchDraw while attached and cleared on detach, so animations are
	 * skipped until the bar has drawn at least once after attaching.
	 */
	private boolean animationsAllowed;

	public SimpleActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
		super(context);
		this.resourcesProvider = resourcesProvider;
		setClipChildren(false);
		setWillNotDraw(false);

		// Colours must be resolved before the children are built, because BackButtonView's
		// constructor already reads itemsBackgroundColor and the items colours.
		resolveColors();

		titleLayout = new TitleLayout(context);
		addView(titleLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

		backButton = new BackButtonView(context);
		backButton.setVisibility(GONE);
		backButton.setContentDescription(LocaleController.getString(R.string.AccDescrGoBack));
		// While search is showing outside action mode the back button closes the search; in every
		// other state it reports id -1 to the item-click listener.
		backButton.setOnClickListener(v -> {
			if (!actionModeVisible && searchFieldVisible) {
				closeSearchField();
			} else {
				onItemClick(-1);
			}
		});
		// Views created later are inserted at the back button's index, which keeps the back button
		// as the last child and so drawn above them.
		addView(backButton, LayoutHelper.createFrame(46, 46, Gravity.TOP | Gravity.LEFT));
	}

	/**
	 * Sets the base glass source and builds the button glass at once; without this call no button
	 * glass exists unless a later call supplies a factory.
	 */
	public void setupGlass(BlurredBackgroundDrawableViewFactory factory, BlurredBackgroundColorProvider colorProvider) {
		glassFactory = factory;
		glassColorProvider = colorProvider;
		createButtonsGlass();
	}

	/**
	 * Rebuilds every button glass drawable, replacing any previous ones, from the button-specific
	 * factory and provider when set or the base ones otherwise; it does nothing when neither
	 * factory is available.
	 */
	private void createButtonsGlass() {
		BlurredBackgroundDrawableViewFactory factory = buttonsGlassFactory != null ? buttonsGlassFactory : glassFactory;
		if (factory == null) return;
		BlurredBackgroundColorProvider colorProvider = buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
		glassBack = factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23)).setPadding(AndroidUtilities.dp(6));
		glassMenu = factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23)).setPadding(AndroidUtilities.dp(6));
		glassDone = factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23)).setPadding(AndroidUtilities.dp(6));
		glassSearchClose = factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23)).setPadding(AndroidUtilities.dp(6));
		glassTitle = titleGlass ? factory.create(this).setColorProvider(colorProvider).setRadius(AndroidUtilities.dp(23)).setPadding(AndroidUtilities.dp(6)) : null;
		// Matches the cache to the fresh drawable's radius so dispatchDraw only resets it when the
		// pill height really differs.
		glassMenuRadius = AndroidUtilities.dp(23);
		invalidate();
	}

	/**
	 * Toggling the title glass rebuilds all button glass because glassTitle is only created inside
	 * createButtonsGlass.
	 */
	public void setTitleGlass(boolean enabled) {
		if (titleGlass != enabled) {
			titleGlass = enabled;
			createButtonsGlass();
		}
	}

	/**
	 * Only rebuilds when setupGlass has already supplied a base factory; otherwise the override is
	 * kept and used on the next setupGlass.
	 */
	public void setButtonsGlass(BlurredBackgroundDrawableViewFactory factory) {
		buttonsGlassFactory = factory;
		if (glassFactory != null) createButtonsGlass();
	}

	/**
	 * Swaps the provider on the existing drawables without recreating them; a null provider falls
	 * back to the base one.
	 */
	public void setButtonsGlassColorProvider(BlurredBackgroundColorProvider provider) {
		buttonsGlassColorProvider = provider;
		BlurredBackgroundColorProvider colorProvider = provider != null ? provider : glassColorProvider;
		if (glassBack != null) {
			glassBack.setColorProvider(colorProvider);
			glassMenu.setColorProvider(colorProvider);
			glassDone.setColorProvider(colorProvider);
			glassSearchClose.setColorProvider(colorProvider);
		}
		if (glassTitle != null) glassTitle.setColorProvider(colorProvider);
		invalidate();
	}

	/**
	 * Asks each glass drawable to refetch its colours from its provider and also redraws an open
	 * menu overlay, which shares these providers.
	 */
	public void updateButtonsGlassColors() {
		if (glassBack != null) {
			glassBack.updateColors();
			glassMenu.updateColors();
			glassDone.updateColors();
			glassSearchClose.updateColors();
		}
		if (glassTitle != null) glassTitle.updateColors();
		invalidate();
		if (openMenuOverlay != null) openMenuOverlay.invalidate();
	}

	/**
	 * Returns 0 when neither a button provider nor a base provider is set.
	 */
	@Override
	public int getButtonsGlassBackgroundColor() {
		BlurredBackgroundColorProvider provider = buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
	return provider != null ? provider.getBackgroundColor() : 0;
	}

	public void setMenuGlassColorProvider(BlurredBackgroundColorProvider provider) {
		menuGlassColorProvider = provider;
	}

	/**
	 * Menu overlay glass uses the menu provider when set, else the base one.
	 */
	@Override
	public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
		return menuGlassColorProvider != null ? menuGlassColorProvider : glassColorProvider;
	}

	@Override
	public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
		return buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
	}

	public void setMenuGlassStroke(boolean stroke) {
		menuGlassStroke = stroke;
	}

	@Override
	public boolean hasMenuGlassStroke() {
		return menuGlassStroke;
	}

	/**
	 * The crossfade source receives the frosted progress forwarded by setMenuGlassFrostedProgress.
	 */
	public void setMenuGlass(BlurredBackgroundDrawableViewFactory factory, GlassSourceCrossfade source) {
		menuGlassFactory = factory;
		menuGlassSource = source;
	}

	@Override
	public void setMenuGlassFrostedProgress(float progress) {
		if (menuGlassSource != null) menuGlassSource.setProgress(progress);
	}

	/**
	 * Glass for views hosted by the menu overlay; returns null when no factory is set, leaving the
	 * view without glass.
	 */
	@Override
	public BlurredBackgroundDrawable createMenuGlass(View view) {
		BlurredBackgroundDrawableViewFactory factory = menuGlassFactory != null ? menuGlassFactory : glassFactory;
		if (factory == null) return null;
		return factory.create(view).setColorProvider(glassColorProvider).setRadius(AndroidUtilities.dp(23)).setPadding(AndroidUtilities.dp(6));
	}

	public void setMenuOverlayProvider(Utilities.Callback0Return<SimpleActionBarMenuOverlay> provider) {
		menuOverlayProvider = provider;
	}

	/**
	 * Asks the provider every time; a null result makes openMenu fall back to the item's own
	 * popup.
	 */
	SimpleActionBarMenuOverlay getMenuOverlay() {
		return menuOverlayProvider != null ? menuOverlayProvider.run() : null;
	}

	/**
	 * Called with the overlay and the item it was opened from; a null item marks a title menu, a
	 * null overlay marks none open. The bar redraws because the menu or title may now be skipped.
	 */
	@Override
	public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem fromItem) {
		openMenuOverlay = overlay;
		openMenuItem = fromItem;
		invalidate();
	}

	@Override
	public Theme.ResourcesProvider getMenuResourcesProvider() {
		return resourcesProvider;
	}

	@Override
	public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
		return openMenuOverlay;
	}

	/**
	 * True when the open overlay belongs to an item of the main menu; the menu is then not drawn
	 * here and its pill glass is dimmed through getGlassAlphaUnderMenu.
	 */
	private boolean isMenuPillInOverlay() {
		return openMenuItem != null && openMenuItem.getParent() == menu;
	}

	/**
	 * An open overlay without a source item is the title menu, so the title is left for the
	 * overlay to show.
	 */
	private boolean isTitleInOverlay() {
		return openMenuOverlay != null && openMenuItem == null;
	}

	/**
	 * The overlay anchors to the current title view for a title menu and to the main menu
	 * otherwise.
	 */
	@Override
	public View getMenuView() {
		return isTitleInOverlay() && titleLayout.titleViews[0] != null ? titleLayout.titleViews[0] : menu;
	}

	/**
	 * Only the title menu, passed as a null item, is centred.
	 */
	@Override
	public boolean isMenuCentered(ActionBarMenuItem item) {
		return item == null;
	}

	@Override
	public boolean keepsButtonGlassUnderMenu() {
		return true;
	}

	/**
	 * Item menus always have glass under them; the title menu only while title glass is enabled.
	 */
	@Override
	public boolean hasGlassUnderMenu(ActionBarMenuItem item) {
		return item != null || glassTitle != null;
	}

	/**
	 * Without an overlay the item toggles its own popup. With one, a second tap on the shown
	 * target closes it; otherwise the item's submenu is prepared and lent to the overlay, which
	 * opens from the target.
	 */
	public void openMenu(SimpleActionBarMenuItem target, ActionBarMenuItem fromItem) {
		SimpleActionBarMenuOverlay overlay = getMenuOverlay();
		if (overlay == null) {
			fromItem.toggleSubMenu();
			return;
		}
		if (overlay.isShown(target) && overlay.isOpened()) {
			overlay.close(true);
		} else {
			fromItem.prepareSubMenu();
			fromItem.lendSubMenu(overlay, target);
			overlay.open(this, target, fromItem.getPopupLayout());
		}
	}

	/**
	 * Ignored when there is no overlay, no title view or the titles are faded out; otherwise
	 * toggles the overlay for the title with the given layout.
	 */
	public void openTitleMenu(ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
		SimpleActionBarMenuOverlay overlay = getMenuOverlay();
		if (overlay == null || titleLayout.titleViews[0] == null || getTitlesAlpha() <= 0) return;
		if (overlay.isShown(this) && overlay.isOpened()) {
			overlay.close(true);
		} else {
			overlay.open(this, layout);
		}
	}

	/**
	 * Opens the overlay only for an item inside the main menu and returns false otherwise, leaving
	 * the caller to show the layout another way.
	 */
	public boolean openMenu(ActionBarMenuItem target, ActionBarPopupWindow.ActionBarPopupWindowLayout layout) {
		SimpleActionBarMenuOverlay overlay = getMenuOverlay();
		if (overlay != null && target != null && target.getParent() == menu) {
			overlay.open(this, target, layout);
			return true;
		}
		return false;
	}

	/**
	 * A negative height restores the standard action bar height used by getRowHeight.
	 */
	public void setRowHeight(int height) {
		if (rowHeight != height) {
			rowHeight = height;
			requestLayout();
			invalidate();
		}
	}

	private int getRowHeight() {
		return rowHeight >= 0 ? rowHeight : ActionBar.getCurrentActionBarHeight();
	}

	public boolean isMenuOverlayOpened() {
		return openMenuOverlay != null && openMenuOverlay.isOpened();
	}

	/**
	 * The flag is passed through to the overlay's close; onBackPressed passes true.
	 */
	public void closeMenuOverlay(boolean fromDropDown) {
		if (openMenuOverlay != null) openMenuOverlay.close(fromDropDown);
	}

	private float getTitlePillLeft() {
		return getTitlePillLeft(titleLayout.titleViews[0]);
	}

	private float getTitlePillRight() {
		return getTitlePillRight(titleLayout.titleViews[0]);
	}

	/**
	 * Title pill left edge in bar coordinates: the layout's x plus where the text starts, minus
	 * 18dp. With no title view the layout centre is used, so the pill collapses toward the middle.
	 */
	private float getTitlePillLeft(SimpleTextView title) {
		return titleLayout.getX() + (title != null ? title.getTextStartX() : titleLayout.getWidth() / 2f) - AndroidUtilities.dp(18);
	}

	/**
	 * Right edge adds the text width and side drawable widths to the text start, plus 18dp. At
	 * density 1, text starting at 100 with width 80 and a 24px arrow gives edges 82 and 222
	 * relative to the layout's x.
	 */
	private float getTitlePillRight(SimpleTextView title) {
		float centerX = titleLayout.getX() + (title != null ? title.getTextStartX() : titleLayout.getWidth() / 2f);
		float width = title != null ? title.getTextWidth() + title.getSideDrawablesSize() : 0;
		return centerX + width + AndroidUtilities.dp(18);
	}

	/**
	 * Fills outRect with the glass shape behind a menu source. A null target gives the title pill;
	 * a main menu item with no search or action mode gives the whole menu pill; anything else gets
	 * a 46dp circle centred on the item in the row. Returns true only for the two pill cases.
	 */
	@Override
	public boolean getMenuItemGlassRect(ActionBarMenuItem target, RectF outRect) {
		if (target == null) {
			float cy = getRowTop() + getRowHeight() / 2f;
			float half = AndroidUtilities.dp(23);
			outRect.set(getTitlePillLeft(), cy - half, getTitlePillRight(), cy + half);
			return true;
		}
		// The shared menu pill only matches the item while neither search nor action mode is
		// animating, because computeMenuPill morphs it otherwise.
		if (target.getParent() == menu && getSearchFactor() == 0 && getActionModeFactor() == 0) {
			computeMenuPill(outRect);
			return true;
		}

		float half = AndroidUtilities.dp(23);
		View parent = (View) target.getParent();
		// The item's x is relative to its parent, so the parent's x is added to get bar
		// coordinates.
		float cx = (parent != null ? parent.getX() : 0) + target.getX() + target.getWidth() / 2f;
		float cy = getRowTop() + getRowHeight() / 2f;
		outRect.set(cx - half, cy - half, cx + half, cy + half);
		return false;
	}

	/**
	 * Paints all glass before super.dispatchDraw so every child draws above it. Each glass is
	 * padded by 6dp on all sides, matching the padding given to the drawables when they were
	 * created.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		animationsAllowed = attached;
		int padding = AndroidUtilities.dp(6);
		if (glassBack != null && backButton.getVisibility() == VISIBLE && backButton.getAlpha() > 0) {
			float cx = backButton.getX() + backButton.getWidth() / 2f;
			float cy = backButton.getY() + backButton.getHeight() / 2f;
			// The back button keeps its default centre pivot, so its centre does not move when
			// scaled and only the half sizes are scaled.
			float halfWidth = backButton.getWidth() / 2f * backButton.getScaleX();
			float halfHeight = backButton.getHeight() / 2f * backButton.getScaleY();
			glassBack.setBounds((int) (cx - halfWidth) - padding, (int) (cy - halfHeight) - padding, (int) (cx + halfWidth) + padding, (int) (cy + halfHeight) + padding);
			glassBack.setAlpha((int) (backButton.getAlpha() * 255));
			glassBack.draw(canvas);
		}
		if (glassDone != null && doneButton != null && doneButton.drawsGlass() && doneButton.getVisibility() == VISIBLE && doneButton.getAlpha() > 0) {
			// In compact mode the done button's pivot is moved to its top-right corner, so its
			// visual centre is computed with getScaledCenter rather than taken from the unscaled
			// bounds.
			float cx = getScaledCenter(doneButton.getX(), doneButton.getWidth(), doneButton.getPivotX(), doneButton.getScaleX());
			float cy = getScaledCenter(doneButton.getY(), doneButton.getHeight(), doneButton.getPivotY(), doneButton.getScaleY());
			float halfWidth = doneButton.getWidth() / 2f * doneButton.getScaleX();
			float halfHeight = doneButton.getHeight() / 2f * doneButton.getScaleY();
			glassDone.setBounds((int) (cx - halfWidth) - padding, (int) (cy - halfHeight) - padding, (int) (cx + halfWidth) + padding, (int) (cy + halfHeight) + padding);
			glassDone.setAlpha((int) (doneButton.getAlpha() * 255));
			glassDone.draw(canvas);
		}

		// Evaluated every frame, even without title glass, so the animated value keeps tracking
		// whether the title is clickable with a menu arrow.
		float titleGlassFactor = titleGlassAlpha.set(titleLayout.onClick != null && titleLayout.viewArrows[0] == TITLE_ARROW_MENU);
		if (glassTitle != null) {
			float titleAlpha = titleLayout.getVisibility() == VISIBLE ? titleLayout.getAlpha() : 0;
			float totalWeight = 0, left = 0, right = 0;
			// During a title swap both views can count: their pill edges are averaged, weighted by
			// alpha. The current view is also weighted by the glass fade and the outgoing one
			// counts only if it had a menu arrow. With weights 0.25 and 0.75 and left edges 100
			// and 60, left becomes (25 + 45) / 1.0 = 70.
			for (int i = 0; i < 2; ++i) {
				SimpleTextView title = titleLayout.titleViews[i];
				if (title == null || title.getVisibility() != VISIBLE || (i == 0 ? titleGlassFactor <= 0 : titleLayout.viewArrows[1] != TITLE_ARROW_MENU)) continue;
				float alpha = title.getAlpha() * (i == 0 ? titleGlassFactor : 1);
				if (alpha <= 0) continue;
				totalWeight += alpha;
				left += getTitlePillLeft(title) * alpha;
				right += getTitlePillRight(title) * alpha;
			}
			// Weights can sum above 1 mid-swap, so they are clamped before being scaled by the
			// title layout's own alpha.
			float titleFactor = Math.min(1, totalWeight) * titleAlpha;
			if (totalWeight > 0 && titleFactor > 0) {
				// The null-target rectangle supplies the vertical extent of the pill; only its
				// left and right are replaced by the weighted averages.
				getMenuItemGlassRect(null, titlePillRect);
				titlePillRect.left = left / totalWeight;
				titlePillRect.right = right / totalWeight;
				glassTitle.setBounds((int) titlePillRect.left - padding, (int) titlePillRect.top - padding, (int) titlePillRect.right + padding, (int) titlePillRect.bottom + padding);
			glassTitle.setAlpha(getGlassAlphaUnderMenu(isTitleInOverlay(), (int) (titleFactor * 255)));
			glassTitle.draw(canvas);
		}
	}
	if (glassMenu != null) {
			// computeMenuPill returns how visible the pill is and fills menuPillRect with its
			// current shape.
			float menuFactor = computeMenuPill(menuPillRect);
			boolean underOverlay = isMenuPillInOverlay();
			if (menuFactor > 0 && menuPillRect.width() > 0) {
				// The pill is always fully rounded, so its radius follows half its height as the
				// shape morphs into the search field.
				float radius = menuPillRect.height() / 2;
				if (Math.abs(radius - glassMenuRadius) > 0.5f) {
					glassMenuRadius = radius;
					glassMenu.setRadius(radius);
				}
				glassMenu.setBounds((int) menuPillRect.left - padding, (int) menuPillRect.top - padding, (int) menuPillRect.right + padding, (int) menuPillRect.bottom + padding);
			glassMenu.setAlpha(getGlassAlphaUnderMenu(underOverlay, (int) (menuFactor * 255 * menuPillAlpha)));
			glassMenu.draw(canvas);
		}
	}
	// The close circle glass is drawn at full alpha; its presence is governed by
	// computeSearchCloseGlass returning true.
	if (glassSearchClose != null && computeSearchCloseGlass(searchCloseRect)) {
			glassSearchClose.setBounds((int) searchCloseRect.left - padding, (int) searchCloseRect.top - padding, (int) searchCloseRect.right + padding, (int) searchCloseRect.bottom + padding);
		glassSearchClose.setAlpha(255);
		glassSearchClose.draw(canvas);
	}
	super.dispatchDraw(canvas);
	}

	/**
	 * When the glass sits under an open overlay whose own glass is fully opaque, the alpha is
	 * clamped to at most 1 out of 255, leaving the pill all but hidden; otherwise the alpha passes
	 * through unchanged.
	 */
	private int getGlassAlphaUnderMenu(boolean underOverlay, int alpha) {
		if (!underOverlay || openMenuOverlay == null || openMenuOverlay.getGlassAlpha() < 1f) return alpha;
		return Math.min(1, alpha);
	}

	/**
	 * Extra multiplier applied only to the menu pill's glass alpha.
	 */
	public void setMenuPillAlpha(float alpha) {
	if (menuPillAlpha == alpha) return;
		menuPillAlpha = alpha;
	invalidate();
	}

	/**
	 * Reports, as paths in bar coordinates, every glass shape this bar currently draws: back and
	 * done buttons, the menu pill, the search close circle, and the blurred backgrounds of any
	 * extra children. The same path object is rewritten for each shape.
	 */
	@Override
	public void getScrimOcclusions(Utilities.Callback<Path> output) {
	if (glassBack != null && backButton.getVisibility() == VISIBLE && backButton.getAlpha() > 0) {
		addButtonOcclusion(backButton, output);
	}
	if (glassDone != null && doneButton != null && doneButton.drawsGlass() && doneButton.getVisibility() == VISIBLE && doneButton.getAlpha() > 0) {
		addButtonOcclusion(doneButton, output);
	}
	if (glassMenu != null && computeMenuPill(occlusionRect) > 0 && occlusionRect.width() > 0) {
		occlusionPath.rewind();
		occlusionPath.addRoundRect(occlusionRect, occlusionRect.height() / 2, occlusionRect.height() / 2, Path.Direction.CW);
		output.run(occlusionPath);
	}
	if (glassSearchClose != null && computeSearchCloseGlass(occlusionRect)) {
		occlusionPath.rewind();
		occlusionPath.addRoundRect(occlusionRect, occlusionRect.height() / 2, occlusionRect.height() / 2, Path.Direction.CW);
		output.run(occlusionPath);
	}
	int count = getChildCount();
	for (int i = 0; i < count; ++i) {
		View child = getChildAt(i);
		if (isOwnChild(child) || child.getVisibility() != VISIBLE || child.getAlpha() <= 0) continue;
		if (!(child.getBackground() instanceof BlurredBackgroundDrawable)) continue;
		// While the anchor is morphed into the close circle, the circle was already reported by
		// computeSearchCloseGlass, so the anchor's own background is skipped.
		if (child == searchCloseAnchor && searchCloseCircle && getSearchFactor() > 0) continue;
		occlusionPath.rewind();
		// The child's background path is in the child's coordinates, so it is offset by the
		// child's position in the bar.
		occlusionPath.addPath(((BlurredBackgroundDrawable) child.getBackground()).getPath(), child.getX(), child.getY());
		output.run(occlusionPath);
	}
	}

	/**
	 * Centre of a view scaled around a pivot: the pivot stays fixed and the distance from it to
	 * the centre shrinks by the scale. For x 0, width 100, pivot 100 and scale 0.5 the centre is 0
	 * + 100 + (50 - 100) * 0.5 = 75.
	 */
	private static float getScaledCenter(float position, int size, float pivotPoint, float scale) {
	return position + pivotPoint + (size / 2f - pivotPoint) * scale;
	}

	/**
	 * Builds a stadium around the scaled button; using half the height as corner radius gives
	 * fully rounded ends.
	 */
	private void addButtonOcclusion(View button, Utilities.Callback<Path> output) {
	float cx = getScaledCenter(button.getX(), button.getWidth(), button.getPivotX(), button.getScaleX());
	float cy = getScaledCenter(button.getY(), button.getHeight(), button.getPivotY(), button.getScaleY());
	float w = button.getWidth() / 2f * button.getScaleX();
	float h = button.getHeight() / 2f * button.getScaleY();
	occlusionRect.set(cx - w, cy - h, cx + w, cy + h);
	occlusionPath.rewind();
	occlusionPath.addRoundRect(occlusionRect, h, h, Path.Direction.CW);
	output.run(occlusionPath);
	}

	/**
	 * Recomputes the pill for the current animation state, so the value changes during search and
	 * action-mode transitions.
	 */
	public float getMenuPillLeft() {
	computeMenuPill(menuPillRect);
	return menuPillRect.left;
	}

	/**
	 * Computes the glass shape behind the right-hand items for the current search and action-mode
	 * factors and returns its visibility from 0 to 1. The pill sits at the right edge left of the
	 * done button, blends between menu and action-mode widths, shrinks toward a small circle as it
	 * fades, and stretches into the search field as search opens.
	 */
	private float computeMenuPill(RectF outRect) {
		int padding = AndroidUtilities.dp(6);
		float half = AndroidUtilities.dp(23);
		float cy = getRowTop() + getRowHeight() / 2f;
		float s = getSearchFactor();
		float a = getActionModeFactor();
		// Uses the menu's animated pill width, while onMeasure uses the target width; a GONE menu
		// counts as empty.
		float menuWidth = menu != null && menu.getVisibility() != GONE ? menu.getPillWidth() : 0;
		float modeWidth = actionMode != null ? actionMode.getPillWidth() : 0;
		if (menuWidth <= 0 && modeWidth <= 0) {
			// no items to show: the pill only exists as the growing search field
			float sk = (1 - a) * s;
			// Here sk is the search factor suppressed by action mode. At sk 0 the pill is inset
			// 12dp per side at 85% height with visibility 0; at sk 1 it spans from the search left
			// edge to the right edge at full height.
			float inset = AndroidUtilities.dp(12) * (1 - sk);
			float hh = AndroidUtilities.lerp(0.85f, 1f, sk) * half;
			// In close-circle mode the right end stops short of the circle, 2 * 23dp plus another
			// 6dp of padding.
			float right = getWidth() - padding - (searchCloseCircle ? padding + 2 * half : 0);
			outRect.set(getSearchPillLeft() + inset, cy - hh, right - inset, cy + hh);
			return sk;
		}
		// With both menus present the width blends from the menu's to the action mode's as the
		// action factor goes from 0 to 1; with only one, that one's width is used.
		float width = menuWidth <= 0 ? modeWidth : modeWidth <= 0 ? menuWidth : AndroidUtilities.lerp(menuWidth, modeWidth, a);
		// With only one of the two menus present, the pill fades with it: only action mode gives
		// the action factor, only the regular menu gives its inverse, and both give 1.
		float menuFactor = menuWidth <= 0 ? a : modeWidth <= 0 ? 1 - a : 1;
		float sk = (1 - a) * s;
		// k shrinks pills narrower than one 46dp circle and scales to 80% as the pill fades. With
		// a 23dp width and menuFactor 1, k is 0.5; a 46dp or wider fully shown pill gives k 1.
		float k = Math.min(1, width / (half * 2)) * AndroidUtilities.lerp(0.8f, 1f, menuFactor);
		// The done button's current animated space is reserved at the right so the pill sits to
		// its left.
		float right = getWidth() - padding - getDoneButtonSpace(false);
		// A pill is never narrower than a full circle before the k shrink is applied.
		float left = right - Math.max(width, half * 2);
		float top = cy - half, bottom = cy + half;
		// Below k 1 the pill keeps its centre and loses (1 - k) * 23dp from each side while its
		// height scales by k, so a small width collapses toward a smaller circle instead of a
		// squashed oval.
		if (k < 1) {
			float cx = (left + right) / 2, hw = (right - left) / 2 - (1 - k) * half;
			left = cx - hw;
			right = cx + hw;
			top = cy - half * k;
			bottom = cy + half * k;
		}
		// Blends each edge toward the full search field shape by sk, so at sk 1 the pill runs from
		// getSearchPillLeft to the right padding at full height.
		outRect.set(AndroidUtilities.lerp(left, getSearchPillLeft(), sk),
		AndroidUtilities.lerp(top, cy - half, sk),
		AndroidUtilities.lerp(right, getWidth() - padding, sk),
		AndroidUtilities.lerp(bottom, cy + half, sk));
		// Visibility is the width ratio times the fade factor, raised to 1 as search opens.
		return AndroidUtilities.lerp(Math.min(1, width / (half * 2)) * menuFactor, 1, sk);
	}

	/**
	 * Skips the menu or title when the open overlay is showing it, and clips the search layout to
	 * the growing pill until search is fully open so the field appears to grow out of the menu
	 * pill.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
	if (child == menu && isMenuPillInOverlay()) return false;
	if (child == titleLayout && isTitleInOverlay()) return false;
	if (child == searchLayout && getSearchFactor() < 1) {
		computeMenuPill(menuPillRect);
		canvas.save();
		canvas.clipRect(menuPillRect);
		boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return result;
	}
	return super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * Search starts 58dp in when there is a back button, which is 6dp margin plus the 46dp button
	 * plus 6dp gap, and 6dp otherwise.
	 */
	private float getSearchPillLeft() {
	return AndroidUtilities.dp(hasBackButton() ? 58 : 6);
	}

	/**
	 * Computes the circular close glass at the right edge. It starts from the anchor's own glass
	 * rectangle when the anchor is a usable child and moves to the circle as search opens; returns
	 * false when the circle mode is off or search is closed or hidden by action mode.
	 */
	private boolean computeSearchCloseGlass(RectF outRect) {
	float k = getSearchFactor() * (1 - getActionModeFactor());
	if (!searchCloseCircle || k <= 0) return false;
	int padding = AndroidUtilities.dp(6);
	float half = AndroidUtilities.dp(23);
	float cy = getRowTop() + getRowHeight() / 2f;
	float right = getWidth() - padding;
	float left = right - 2 * half;
	View anchor = searchCloseAnchor;
	// The anchor reports its rectangle in its own coordinates, so it must be a direct child for
	// its x and y to convert them into bar coordinates.
	if (anchor != null && anchor.getParent() == this && anchor.getVisibility() != GONE) {
		((SearchCloseAnchor) anchor).getSearchCloseGlassRect(outRect);
		outRect.offset(anchor.getX(), anchor.getY());
	} else {
		outRect.set(left, cy - half, right, cy + half);
	}
	outRect.set(AndroidUtilities.lerp(outRect.left, left, k),
			AndroidUtilities.lerp(outRect.top, cy - half, k),
			AndroidUtilities.lerp(outRect.right, right, k),
			AndroidUtilities.lerp(outRect.bottom, cy + half, k));
	return true;
	}

	/**
	 * Based on the drawable rather than visibility, since applyFactors also shows the button
	 * during action mode when it has no drawable.
	 */
	private boolean hasBackButton() {
		return backButton.currentDrawable != null;
	}

	boolean isAnimationsAllowed() {
	return animationsAllowed && attached;
	}

	public void setOccupyStatusBar(boolean occupy) {
	if (occupyStatusBar == occupy) return;
	occupyStatusBar = occupy;
	requestLayout();
	}

	public boolean getOccupyStatusBar() {
	return occupyStatusBar;
	}

	public void setExtraHeight(int value) {
	if (extraHeight == value) return;
	extraHeight = value;
	requestLayout();
	}

	public int getExtraHeight() {
	return extraHeight;
	}

	public void setTitleMinSideInset(int dp) {
	if (titleMinSideInset == dp) return;
	titleMinSideInset = dp;
	requestLayout();
	}

	/**
	 * Also redraws because the glass rectangles depend on the row top.
	 */
	public void setStatusBarInset(int px) {
	if (statusBarInset == px) return;
	statusBarInset = px;
	requestLayout();
	invalidate();
	}

	/**
	 * The row starts below the status bar only when it is occupied, using the override inset when
	 * set.
	 */
	private int getRowTop() {
	return occupyStatusBar ? statusBarInset >= 0 ? statusBarInset : AndroidUtilities.statusBarHeight : 0;
	}

	/**
	 * Fixes the bar height to row top plus row height plus extra height and sets margins on the
	 * managed children before FrameLayout measures them, so every pass places them in the current
	 * row.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	int width = MeasureSpec.getSize(widthMeasureSpec);
	int top = getRowTop();
	int rowHeight = getRowHeight();
	int height = top + rowHeight + extraHeight;
	boolean hasBack = hasBackButton();
	int buttonTop = top + (rowHeight - AndroidUtilities.dp(46)) / 2;
	setMargins(backButton, AndroidUtilities.dp(6), buttonTop, 0);
	float menuWidth = menu != null && menu.getVisibility() != GONE ? menu.getTargetPillWidth() : 0;
	float doneSpace = getDoneButtonSpace(true);
	// The title inset is the larger of the back button side (64dp with a back button, 18dp
	// without) and the menu plus done width plus 18dp. With a back button and a 100dp menu:
	// max(64, 118) = 118dp, then raised to titleMinSideInset if larger.
	int sideInset = Math.max(hasBack ? AndroidUtilities.dp(64) : AndroidUtilities.dp(18), menuWidth > 0 || doneSpace > 0 ? (int) (menuWidth + doneSpace) + AndroidUtilities.dp(18) : 0);
	sideInset = Math.max(sideInset, titleMinSideInset);
	titleLayout.setSideInset(sideInset);
	setMargins(titleLayout, 0, top, 0);
	// Title layout, menus and action-mode title are given exactly the row height so their own
	// layout centres content in the row.
	titleLayout.getLayoutParams().height = rowHeight;
	if (menu != null) {
		setMargins(menu, 0, top, AndroidUtilities.dp(10));
		menu.getLayoutParams().height = rowHeight;
	}
	if (actionMode != null) {
		setMargins(actionMode, 0, top, AndroidUtilities.dp(10));
		actionMode.getLayoutParams().height = rowHeight;
	}
	if (actionModeTitle != null) {
		int inset = (int) (actionMode != null ? actionMode.getTargetPillWidth() : 0) + AndroidUtilities.dp(18);
		if (hasActionModeSubtitle()) {
			// With a subtitle the title is a 22dp line ending at the row's middle and the subtitle
			// an 18dp line starting 1dp below it; without one the title fills the row.
			setMargins(actionModeTitle, AndroidUtilities.dp(66), top + rowHeight / 2 - AndroidUtilities.dp(22), inset);
			actionModeTitle.getLayoutParams().height = AndroidUtilities.dp(22);
			setMargins(actionModeSubtitle, AndroidUtilities.dp(66), top + rowHeight / 2 + AndroidUtilities.dp(1), inset);
			actionModeSubtitle.getLayoutParams().height = AndroidUtilities.dp(18);
		} else {
			setMargins(actionModeTitle, AndroidUtilities.dp(66), top, inset);
			actionModeTitle.getLayoutParams().height = rowHeight;
		}
	}
	if (searchLayout != null) {
		// Right margin leaves room for the close circle, 46dp plus 6dp, in close-circle mode.
		setMargins(searchLayout, (int) getSearchPillLeft(), buttonTop, AndroidUtilities.dp(6) + (searchCloseCircle ? AndroidUtilities.dp(52) : 0));
	}
	if (searchCloseButton != null) {
		setMargins(searchCloseButton, 0, buttonTop, AndroidUtilities.dp(6));
	}
	if (doneButton != null) {
		setMargins(doneButton, 0, buttonTop, AndroidUtilities.dp(6));
	}
	// Both dimensions are exact, so the parent's height spec is ignored.
	super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/**
	 * Views this class creates and lays out itself; every other child is a caller's extra view,
	 * handled by the generic layout, alpha and occlusion loops.
	 */
	private boolean isOwnChild(View child) {
	return child == backButton || child == titleLayout || child == menu || child == actionMode || child == actionModeTitle || child == actionModeSubtitle || child == searchLayout || child == doneButton || child == searchCloseButton;
	}

	/**
	 * Lets FrameLayout place everything, then re-applies compact done-button pivots that depend on
	 * the new width, and re-lays out extra children centred vertically in the row.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	super.onLayout(changed, left, top, right, bottom);
	if (doneCompact > 0) applyDoneButtonFactors();
	int rowTop = getRowTop();
	int rowHeight = getRowHeight();
	int width = right - left;
	int count = getChildCount();
	for (int i = 0; i < count; ++i) {
		View child = getChildAt(i);
		if (isOwnChild(child) || child.getVisibility() == GONE) continue;

		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) child.getLayoutParams();
		int w = child.getMeasuredWidth();
		int h = child.getMeasuredHeight();

		// Only horizontal gravity is honoured; vertically every extra child is centred in the row,
		// with top and bottom margins shifting it. A 40px child in a 56px row starting at 24 lands
		// at 24 + 8 = 32.
		int horizontalGravity = Gravity.getAbsoluteGravity(p.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		int childLeft;
		if (horizontalGravity == Gravity.RIGHT) {
			childLeft = width - w - p.rightMargin;
		} else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
			childLeft = (width - w) / 2 + p.leftMargin - p.rightMargin;
		} else {
			childLeft = p.leftMargin;
		}
		int childTop = rowTop + (rowHeight - h) / 2 + p.topMargin - p.bottomMargin;
		child.layout(childLeft, childTop, childLeft + w, childTop + h);
	}
	}

	/**
	 * Writes the margins without setLayoutParams; this relies on being called in onMeasure before
	 * super.onMeasure reads them. The start and end values go to left and right margins.
	 */
	private static void setMargins(View view, int start, int top, int end) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.leftMargin = start;
		params.topMargin = top;
		params.rightMargin = end;
	}

	private boolean forceSkipTouches;

	public void setForceSkipTouches(boolean forceSkip) {
		forceSkipTouches = forceSkip;
	}

	/**
	 * Consumes every touch that reaches the bar unless forceSkipTouches is set, so taps on empty
	 * areas do not reach views behind it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return !forceSkipTouches;
	}

	private int getThemedColor(int key) {
		return Theme.getColor(key, resourcesProvider);
	}

	/**
	 * Refills only the colours that were not set explicitly.
	 */
	private void resolveColors() {
		if (!hasCustomTitleColor) titleColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
		if (!hasCustomSubtitleColor) subtitleColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText);
		if (!hasCustomItemsColor) itemsColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
		if (!hasCustomItemsActionModeColor) itemsActionModeColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
		if (!hasCustomItemsBackgroundColor) itemsBackgroundColor = getThemedColor(Theme.key_listSelector);
		if (!hasCustomItemsActionModeBackgroundColor) itemsActionModeBackgroundColor = getThemedColor(Theme.key_listSelector);
	}

	/**
	 * Reapplies colours to every child and glass drawable; also runs on theme-change
	 * notifications.
	 */
	@Override
	public void updateColors() {
		resolveColors();
		titleLayout.updateColors();
		backButton.updateColors();
		if (menu != null) menu.updateItemsColors();
		if (actionMode != null) actionMode.updateItemsColors();
		if (actionModeTitle != null) actionModeTitle.setTextColor(itemsActionModeColor);
		if (doneButton != null) doneButton.updateColors();
		if (actionModeSubtitle != null) actionModeSubtitle.setTextColor(subtitleColor);
		if (searchField != null) updateSearchColors();
		if (glassBack != null) glassBack.updateColors();
		if (glassMenu != null) glassMenu.updateColors();
		// The search close glass is created together with the done glass, so one check covers
		// both.
		if (glassDone != null) { glassDone.updateColors(); glassSearchClose.updateColors(); }
		if (glassTitle != null) glassTitle.updateColors();
		invalidate();
	}

	public void setTitleColor(int color) {
		hasCustomTitleColor = true;
		titleColor = color;
		titleLayout.updateColors();
	}

	public void setSubtitleColor(int color) {
		hasCustomSubtitleColor = true;
		subtitleColor = color;
		titleLayout.updateColors();
	}

	/**
	 * Items colours affect the back button, menus, search buttons and the action-mode title, so a
	 * full updateColors pass follows.
	 */
	public void setItemsColor(int color, boolean isActionMode) {
		if (isActionMode) {
			hasCustomItemsActionModeColor = true;
			itemsActionModeColor = color;
		} else {
			hasCustomItemsColor = true;
			itemsColor = color;
		}
		updateColors();
	}

	public void setItemsBackgroundColor(int color, boolean isActionMode) {
		if (isActionMode) {
			hasCustomItemsActionModeBackgroundColor = true;
			itemsActionModeBackgroundColor = color;
		} else {
			hasCustomItemsBackgroundColor = true;
			itemsBackgroundColor = color;
		}
		updateColors();
	}

	int getItemsColor(boolean isActionMode) {
		return isActionMode ? itemsActionModeColor : itemsColor;
	}

	int getItemsBackgroundColor(boolean isActionMode) {
		return isActionMode ? itemsActionModeBackgroundColor : itemsBackgroundColor;
	}

	/**
	 * The theme observer is registered weakly and removed on detach, so colours only follow theme
	 * changes while attached.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		NotificationCenter.getGlobalInstance().addWeakObserver(this, NotificationCenter.didSetNewTheme);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		// Clearing this on detach keeps later calls instant until the next draw after reattaching.
		animationsAllowed = false;
		NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.didSetNewTheme);
	}

	@Override
	public void didReceivedNotification(int id, int account, Object... args) {
		if (id == NotificationCenter.didSetNewTheme) updateColors();
	}

	/**
	 * Passing 0 removes the back button. The drawable is mutated so tinting it does not affect
	 * other users of the same resource.
	 */
	public void setBackButtonImage(int res) {
		setBackButtonDrawable(res != 0 ? ContextCompat.getDrawable(getContext(), res).mutate() : null);
	}

	/**
	 * Layout is requested because the title inset and the search left edge depend on whether a
	 * back button exists.
	 */
	public void setBackButtonDrawable(Drawable drawable) {
		backButton.setDrawable(drawable);
		applyFactors();
		requestLayout();
	}

	/**
	 * Crossfades to the new icon when possible. Layout only changes when the bar had no back
	 * button before; replacing one icon with another keeps the geometry.
	 */
	public void setBackButtonImageAnimated(int res) {
		Drawable drawable = ContextCompat.getDrawable(getContext(), res).mutate();
		boolean hadButton = hasBackButton();
		backButton.replaceDrawable(drawable);
	if (!hadButton) {
		applyFactors();
		requestLayout();
	}
	}

	public Drawable getBackButtonDrawable() {
		return backButton.currentDrawable;
	}

	public View getBackButton() {
		return backButton;
	}

	public void setBackButtonContentDescription(CharSequence description) {
		backButton.setContentDescription(description);
	}

	public void setTitle(CharSequence title) {
		titleLayout.setTitle(title);
	}

	public void setTitleAnimated(CharSequence title, boolean reverse, long duration) {
		setTitleAnimated(title, reverse, duration, CubicBezierInterpolator.EASE_OUT_QUINT);
	}

	/**
	 * Without allowed animations the title is set instantly, cancelling any running swap.
	 */
	public void setTitleAnimated(CharSequence title, boolean reverse, long duration, Interpolator interpolator) {
		if (!isAnimationsAllowed()) {
			setTitle(title);
			return;
		}
		titleLayout.setTitleAnimated(title, reverse, duration, interpolator);
	}

	public void setTitleAnimated(CharSequence title, boolean includeArrow, boolean reverse, long duration) {
		setTitleAnimated(title, includeArrow ? 1 : 0, reverse, duration);
	}

	/**
	 * When animating, the new arrow is stored first and applied to view 0 after the swap inside
	 * setTitleAnimated, so only the incoming view gets it.
	 */
	public void setTitleAnimated(CharSequence title, int includeArrow, boolean reverse, long duration) {
		if (!isAnimationsAllowed()) {
			setTitle(title);
			setTitleClickListener(titleLayout.onClick, includeArrow);
			return;
		}
		titleLayout.arrow = includeArrow;
		titleLayout.setTitleAnimated(title, reverse, duration, CubicBezierInterpolator.EASE_OUT_QUINT);
		titleLayout.applyArrow(0);
	}

	public void setTitleClickListener(Runnable title, boolean includeArrow) {
		setTitleClickListener(title, includeArrow ? 1 : 0);
	}

	/**
	 * Reapplies the arrow only when it differs from the stored kind or the current view's kind,
	 * since applyArrow rebuilds the drawables.
	 */
	public void setTitleClickListener(Runnable title, int includeArrow) {
		titleLayout.onClick = title;
		invalidate();
		if (titleLayout.arrow != includeArrow || titleLayout.viewArrows[0] != includeArrow) {
			titleLayout.arrow = includeArrow;
			titleLayout.applyArrow(0);
			titleLayout.requestLayout();
		}
	}

	public String getTitle() {
		CharSequence text = titleLayout.titleViews[0] != null ? titleLayout.titleViews[0].getText() : null;
		return text != null ? text.toString() : null;
	}

	public SimpleTextView getTitleTextView() {
		return titleLayout.titleViews[0];
	}

	public SimpleTextView getTitleTextView2() {
		return titleLayout.titleViews[1];
	}

	/**
	 * Creates the title view if needed so metrics are available before any title is set.
	 */
	public Paint.FontMetricsInt getTitleFontMetricsInt() {
		titleLayout.createTitleView(0);
		return titleLayout.titleViews[0].getTextPaint().getFontMetricsInt();
	}

	public void setSubtitle(CharSequence subtitle) {
		titleLayout.setSubtitle(subtitle);
	}

	public void setSubtitleAnimated(CharSequence subtitle) {
		if (!isAnimationsAllowed()) {
			setSubtitle(subtitle);
			return;
		}
		titleLayout.setSubtitleAnimated(subtitle);
	}

	public String getSubtitle() {
		return titleLayout.subtitle != null ? titleLayout.subtitle.toString() : null;
	}

	public SimpleTextView getSubtitleTextView() {
		return titleLayout.subtitleView;
	}

	/**
	 * Applied through applyFactors as a multiplier on the title alpha.
	 */
	public void setTitlesAlpha(float alpha) {
	if (titlesAlpha == alpha) return;
		titlesAlpha = alpha;
		applyFactors();
	}

	public float getTitlesAlpha() {
		return titlesAlpha;
	}

	public void setActionBarMenuOnItemClick(ActionBar.ActionBarMenuOnItemClick listener) {
		actionBarMenuOnItemClick = listener;
	}

	public ActionBar.ActionBarMenuOnItemClick getActionBarMenuOnItemClick() {
		return actionBarMenuOnItemClick;
	}

	void onItemClick(int id) {
		if (actionBarMenuOnItemClick != null) actionBarMenuOnItemClick.onItemClick(id);
	}

	/**
	 * Menus may open when there is no listener.
	 */
	boolean canOpenMenu() {
		return actionBarMenuOnItemClick == null || actionBarMenuOnItemClick.canOpenMenu();
	}

	/**
	 * Created lazily; later calls return the same menu.
	 */
	public SimpleActionBarMenu createMenu() {
	if (menu == null) {
		menu = new SimpleActionBarMenu(getContext(), this, false);
		addView(menu, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
		applyFactors();
	}
	return menu;
	}

	public SimpleActionBarMenu getMenu() {
		return menu;
	}

	public SimpleActionBarDoneButton createDoneButton(int id, CharSequence title) {
		return createDoneButton(id, title, null, null);
	}

	/**
	 * Created once; later calls return the existing button and ignore their arguments. Missing
	 * style or shape fall back to the shared header settings.
	 */
	public SimpleActionBarDoneButton createDoneButton(int id, CharSequence title, SimpleActionBarDoneButton.Style style, SimpleActionBarDoneButton.Shape shape) {
	if (doneButton == null) {
		doneButton = new SimpleActionBarDoneButton(getContext(), this, id, title, style != null ? style : SharedSettings.headerDoneButtonStyle.get(), shape != null ? shape : SharedSettings.headerDoneButtonShape.get());
		addView(doneButton, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 46, Gravity.RIGHT | Gravity.TOP));
		applyFactors();
	}
	return doneButton;
	}

	public SimpleActionBarDoneButton getDoneButton() {
		return doneButton;
	}

	/**
	 * The menu pill and title inset depend on the done button's space, hence the factor and layout
	 * refresh.
	 */
	public void removeDoneButton() {
	if (doneButton != null) {
		removeView(doneButton);
		doneButton = null;
		applyFactors();
		requestLayout();
	}
	}

	void onDoneButtonFactorChanged() {
		applyFactors();
	}

	/**
	 * Skips work when nothing changed; the factors are reapplied immediately and again after each
	 * layout.
	 */
	public void setDoneButtonCompact(float factor, int height, int top) {
		if (doneCompact == factor && doneCompactHeight == height && doneCompactTop == top) return;
		doneCompact = factor;
		doneCompactHeight = height;
		doneCompactTop = top;
		applyDoneButtonFactors();
		invalidate();
	}

	/**
	 * Sets the done button's alpha, scale and offset. It fades with its own visible factor and
	 * with search and action mode; a glass button scales from 0.6 to 1 with that visibility, a
	 * plain one from 0.8 to 1 with search and action mode only.
	 */
	private void applyDoneButtonFactors() {
		if (doneButton == null) return;
		float base = (1 - getSearchFactor()) * (1 - getActionModeFactor());
		float visible = doneButton.getVisibleFactor() * base;
		setAlphaAndVisibility(doneButton, visible);
		float scale = doneButton.drawsGlass() ? AndroidUtilities.lerp(0.6f, 1f, visible) : AndroidUtilities.lerp(0.8f, 1f, base);
		// Compact mode scales toward the target height and moves the button. For a 46dp button
		// with a 30dp target, shrink is about 0.65; in a 56dp row the normal top is 5dp, so a
		// compact top of 10dp gives a 5dp downward shift at doneCompact 1.
		if (doneCompact > 0 && doneCompactHeight > 0) {
			int originalHeight = AndroidUtilities.dp(46);
			float shrink = Math.min(1, doneCompactHeight / (float) originalHeight);
			scale *= AndroidUtilities.lerp(1, shrink, doneCompact);
			// Pivot at the top-right corner keeps the button anchored to the right edge and its
			// top while it shrinks.
			doneButton.setPivotX(doneButton.getWidth());
			doneButton.setPivotY(0);
			float delta = doneCompactTop - (getRowHeight() - originalHeight) / 2f;
			doneButton.setTranslationY(AndroidUtilities.lerp(0, delta, doneCompact));
		} else if (doneButton.getTranslationY() != 0 || doneButton.getPivotY() == 0 && doneButton.getHeight() > 0) {
			doneButton.setPivotX(doneButton.getWidth() / 2f);
			doneButton.setPivotY(doneButton.getHeight() / 2f);
			doneButton.setTranslationY(0);
		}
		doneButton.setScaleX(scale);
		doneButton.setScaleY(scale);
	}

	/**
	 * Horizontal space the done button takes: its width plus 12dp, times a visibility factor. A
	 * target query uses the final factor and counts a GONE button as 0; otherwise the animated
	 * factor is faded by search and action mode. An 80dp button at 0.5 takes 46dp.
	 */
	private float getDoneButtonSpace(boolean target) {
		if (doneButton == null || doneButton.getVisibility() == GONE && target) return 0;
		float visibleFactor = target ? doneButton.getTargetVisibleFactor() : doneButton.getVisibleFactor() * (1 - getSearchFactor()) * (1 - getActionModeFactor());
		return (doneButton.getButtonWidth() + AndroidUtilities.dp(12)) * visibleFactor;
	}

	/**
	 * Ignored during action mode.
	 */
	public void onMenuButtonPressed() {
	if (!actionModeVisible && menu != null) menu.onMenuButtonPressed();
	}

	/**
	 * Creates the action-mode menu and its title together, once; both start hidden because
	 * applyFactors fades them by the action factor.
	 */
	public SimpleActionBarMenu createActionMode() {
	if (actionMode == null) {
		actionMode = new SimpleActionBarMenu(getContext(), this, true);
		addView(actionMode, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));

		actionModeTitle = new AnimatedTextView(getContext(), true, true, true);
		actionModeTitle.setTextSize(AndroidUtilities.dp(18));
		actionModeTitle.setTypeface(AndroidUtilities.bold());
		actionModeTitle.setTextColor(itemsActionModeColor);
		actionModeTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		actionModeTitle.setEllipsizeByGradient(true);
		actionModeTitle.setAnimationProperties(0.6f, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
		addView(actionModeTitle, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

		applyFactors();
	}
	return actionMode;
	}

	public SimpleActionBarMenu getActionMode() {
		return actionMode;
	}

	public boolean actionModeIsExist() {
		return actionMode != null;
	}

	/**
	 * Creates action mode as a side effect so the title always exists.
	 */
	public AnimatedTextView getActionModeTitle() {
		createActionMode();
		return actionModeTitle;
	}

	/**
	 * Text changes only animate while action mode is visible and animations are allowed.
	 */
	public void setActionModeTitle(CharSequence string, boolean animated) {
		createActionMode();
		actionModeTitle.setText(string, animated && isAnimationsAllowed() && actionModeVisible);
	}

	/**
	 * The subtitle view is not created for empty text. Its tag marks whether text is present, and
	 * a change in that state triggers layout because onMeasure switches between one-line and
	 * two-line placement.
	 */
	public void setActionModeSubtitle(CharSequence string, boolean animated) {
	createActionMode();
	if (actionModeSubtitle == null) {
		if (TextUtils.isEmpty(string)) return;
		actionModeSubtitle = new AnimatedTextView(getContext(), true, true, true);
		actionModeSubtitle.setTextSize(AndroidUtilities.dp(14));
		actionModeSubtitle.setTextColor(subtitleColor);
		actionModeSubtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		actionModeSubtitle.setEllipsizeByGradient(true);
		actionModeSubtitle.setAnimationProperties(0.35f, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
		addView(actionModeSubtitle, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18, Gravity.TOP | Gravity.LEFT));
		applyFactors();
	}
	boolean hadSubtitle = hasActionModeSubtitle();
	actionModeSubtitle.setText(string, animated && isAnimationsAllowed() && actionModeVisible);
	actionModeSubtitle.setTag(TextUtils.isEmpty(string) ? null : 1);
	if (hadSubtitle != hasActionModeSubtitle()) requestLayout();
	}

	private boolean hasActionModeSubtitle() {
		return actionModeSubtitle != null && actionModeSubtitle.getTag() != null;
	}

	/**
	 * Formats the count with a space as grouping separator and shows it as the action-mode title.
	 */
	public void setActionModeCount(int count, boolean animated) {
		setActionModeTitle(LocaleController.formatNumber(count, ' '), animated);
	}

	public void showActionMode() {
		showActionMode(true);
	}

	/**
	 * Does nothing until createActionMode was called or while action mode is already on. Open
	 * popups and the search keyboard are dismissed before the animation starts.
	 */
	public void showActionMode(boolean animated) {
		if (actionMode == null || actionModeVisible) return;
		actionModeVisible = true;
		if (menu != null) menu.hideAllPopupMenus();
		if (searchField != null && searchFieldVisible) AndroidUtilities.hideKeyboard(searchField);
		actionModeAnimator.setValue(true, animated && isAnimationsAllowed());
		applyFactors();
		backButton.setActionMode(true, animated && isAnimationsAllowed());
		NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needCheckSystemBarColors);
	}

	/**
	 * The hide animation runs whenever animations are allowed; there is no instant variant.
	 */
	public void hideActionMode() {
		if (actionMode == null || !actionModeVisible) return;
		actionModeVisible = false;
		actionMode.hideAllPopupMenus();
		actionModeAnimator.setValue(false, isAnimationsAllowed());
		applyFactors();
		backButton.setActionMode(false, isAnimationsAllowed());
		NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needCheckSystemBarColors);
	}

	public boolean isActionModeShowed() {
		return actionMode != null && actionModeVisible;
	}

	public float getActionModeFactor() {
		return actionModeAnimator.getFloatValue();
	}

	/**
	 * Removing the search item while search is open closes the search first.
	 */
	void setSearchItem(SimpleActionBarMenuItem item) {
	if (item == null && searchItem != null && searchFieldVisible) closeSearchField(true);
	searchItem = item;
	}

	private ActionBarMenuItem.ActionBarMenuItemSearchListener getSearchListener() {
	return searchItem != null ? searchItem.getSearchListener() : null;
	}

	public float getSearchFactor() {
	return searchAnimator.getFloatValue();
	}

	public boolean isSearchFieldVisible() {
	return searchFieldVisible;
	}

	public void setSearchFieldHint(CharSequence hint) {
		searchFieldHint = hint;
		if (searchField != null) searchField.setHint(hint);
	}

	public void setSearchFieldText(CharSequence text) {
		if (searchField == null) {
			pendingSearchFieldText = text;
			return;
		}
		searchField.setText(text);
		if (!TextUtils.isEmpty(text)) searchField.setSelection(text.length());
	}

	public EditTextBoldCursor getSearchField() {
		createSearchLayout();
		return searchField;
	}

	public void openSearchField(boolean animated) {
		openSearchField(true, animated);
	}

	public void openSearchField(String text, boolean animated) {
	if (openSearchField(true, animated) && text != null) setSearchFieldText(text);
	}

	/**
	 * Returns false without an item, while already open or in action mode, or when the listener
	 * vetoes. The layout is created before setSearchCloseCircle, which needs the clear button and
	 * field layout, and pending text replaces any old text.
	 */
	public boolean openSearchField(boolean showKeyboard, boolean animated) {
	if (searchItem == null || searchFieldVisible || actionModeVisible) return false;
	ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
	if (listener != null) {
		listener.onPreToggleSearch();
		if (!listener.canToggleSearch()) return false;
	}
	createSearchLayout();
	setSearchCloseCircle(searchCloseAnchor != null && !hasMenuPill());
	searchFieldVisible = true;
	clearSearchFilters();
	if (menu != null) menu.hideAllPopupMenus();
	searchField.setText(pendingSearchFieldText != null ? pendingSearchFieldText : "");
	pendingSearchFieldText = null;
	searchField.requestFocus();
	if (showKeyboard) AndroidUtilities.showKeyboard(searchField);
	// The interpolator and duration are set before animating so this run uses the style that
	// matches whether a menu pill exists.
	updateSearchInterpolator();
	searchAnimator.setValue(true, animated && isAnimationsAllowed());
	applyFactors();
	if (listener != null) listener.onSearchExpand();
	return true;
	}

	public void closeSearchField() {
		closeSearchField(true);
	}

	/**
	 * With a menu pill the search grows out of it with the long ease-out; without one it fades
	 * with the default curve in 220ms.
	 */
	private void updateSearchInterpolator() {
		boolean pill = hasMenuPill();
		searchAnimator.setInterpolator(pill ? CubicBezierInterpolator.EASE_OUT_QUINT : CubicBezierInterpolator.DEFAULT);
		searchAnimator.setDuration(pill ? DURATION : SEARCH_FADE_DURATION);
	}

	private boolean hasMenuPill() {
		return menu != null && menu.getVisibility() != GONE && menu.getPillWidth() > 0;
	}

	/**
	 * Only views implementing SearchCloseAnchor are accepted. A replaced anchor is reset to no
	 * morph and full alpha before the new one takes over.
	 */
	public void setSearchCloseAnchor(View view) {
		if (view != null && !(view instanceof SearchCloseAnchor)) {
			throw new IllegalArgumentException("the anchor must implement SearchCloseAnchor");
		}
		if (searchCloseAnchor != null && searchCloseAnchor != view) {
			((SearchCloseAnchor) searchCloseAnchor).setSearchCloseMorph(0);
			setAlphaAndVisibility(searchCloseAnchor, 1);
		}
		searchCloseAnchor = view;
		applyFactors();
	}

	/**
	 * Switches between the inline clear button and the separate close circle; the field's right
	 * margin shrinks from 42dp to 18dp when the clear button goes away.
	 */
	private void setSearchCloseCircle(boolean circle) {
		if (searchCloseCircle == circle) return;
		searchCloseCircle = circle;
		searchClearButton.setVisibility(circle ? GONE : View.VISIBLE);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchFieldLayout.getLayoutParams();
		params.rightMargin = AndroidUtilities.dp(circle ? 18 : 42);
		searchFieldLayout.setLayoutParams(params);
		requestLayout();
	}

	/**
	 * The listener may veto. Removable filters are reported as cleared one by one before the list
	 * is emptied, then the listener hears onSearchCollapse.
	 */
	public void closeSearchField(boolean closeKeyboard) {
	if (!searchFieldVisible) return;
	ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
	if (listener != null && !listener.canCollapseSearch()) return;
	searchFieldVisible = false;
	searchField.clearFocus();
	if (closeKeyboard) AndroidUtilities.hideKeyboard(searchField);
	updateSearchInterpolator();
	searchAnimator.setValue(false, isAnimationsAllowed());
	applyFactors();
	if (listener != null) {
		for (int i = 0; i < searchFilters.size(); ++i) {
			if (searchFilters.get(i).removable) listener.onSearchFilterCleared(searchFilters.get(i));
		}
	}
	clearSearchFilters();
	if (listener != null) listener.onSearchCollapse();
	}

	/**
	 * True when back would close the menu overlay or the search field.
	 */
	public boolean hasBackAction() {
		return openMenuOverlay != null || !actionModeVisible && searchFieldVisible;
	}

	/**
	 * Closes an open menu overlay first, then the search field; returns false when neither
	 * applies.
	 */
	public boolean onBackPressed() {
		if (openMenuOverlay != null) {
			closeMenuOverlay(true);
			return true;
		}
		if (!actionModeVisible && searchFieldVisible) {
			closeSearchField();
			return true;
		}
		return false;
	}

	/**
	 * Builds the search views once. The layout starts invisible and is shown by applyFactors; it
	 * is inserted below the back button so that button stays on top.
	 */
	private void createSearchLayout() {
	if (searchLayout != null) return;
	Context context = getContext();
	searchLayout = new FrameLayout(context);
	searchLayout.setVisibility(INVISIBLE);
	addView(searchLayout, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 46, Gravity.TOP | Gravity.LEFT));

	searchFieldLayout = new LinearLayout(context);
	searchFieldLayout.setOrientation(LinearLayout.HORIZONTAL);
	// The field row sits 18dp from the left and 42dp from the right, which leaves room for the
	// 42dp clear button.
	searchLayout.addView(searchFieldLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 18, 0, 42, 0));

	searchFilterLayout = new LinearLayout(context);
	searchFilterLayout.setOrientation(LinearLayout.HORIZONTAL);
	searchFilterLayout.setClipChildren(false);
	searchFieldLayout.addView(searchFilterLayout, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 32, Gravity.CENTER_VERTICAL));

	searchCaptionView = new TextView(context);
	searchCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
	searchCaptionView.setSingleLine(true);
	searchCaptionView.setEllipsize(TextUtils.TruncateAt.END);
	searchCaptionView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	searchCaptionView.setPadding(0, 0, AndroidUtilities.dp(4), 0);
	searchCaptionView.setVisibility(GONE);
	searchFieldLayout.addView(searchCaptionView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));

	// Delete on an empty field removes the last removable filter chip first and, when none are
	// left, the caption, instead of passing the key on.
	searchField = new EditTextBoldCursor(context) {
		@Override
		public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
			if (keyCode == android.view.KeyEvent.KEYCODE_DEL && length() == 0 && hasRemovableSearchFilters()) {
				removeLastSearchFilter();
				return true;
			}
			if (keyCode == android.view.KeyEvent.KEYCODE_DEL && length() == 0 && isSearchCaptionVisible()) {
				clearSearchCaption();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	};
	searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
	searchField.setSingleLine(true);
	searchField.setBackground(null);
	searchField.setPadding(0, 0, 0, 0);
	searchField.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	searchField.setInputType(searchField.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | 0x2000000);
	searchField.setTextIsSelectable(false);
	searchField.setCursorSize(AndroidUtilities.dp(20));
	searchField.setCursorWidth(1.5f);
	if (searchFieldHint != null) searchField.setHint(searchFieldHint);
	// The search action, a search key release or an Enter key press hides the keyboard and reports
	// onSearchPressed. Returning false lets the default handling continue.
	searchField.setOnEditorActionListener((v, actionId, event) -> {
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| event != null && (event.getAction() == android.view.KeyEvent.ACTION_UP && event.getKeyCode() == android.view.KeyEvent.KEYCODE_SEARCH
				|| event.getAction() == android.view.KeyEvent.ACTION_DOWN && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)) {
			AndroidUtilities.hideKeyboard(searchField);
			ActionBarMenuItem.ActionBarMenuItemSearchListener searchListener = getSearchListener();
			if (searchListener != null) searchListener.onSearchPressed(searchField);
		}
		return false;
	});
	searchField.addTextChangedListener(new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every text change updates the clear button state before the listener sees the new
			// text.
			checkSearchClearButton();
			ActionBarMenuItem.ActionBarMenuItemSearchListener searchListener = getSearchListener();
			if (searchListener != null) searchListener.onTextChanged(searchField);
		}

		@Override
		public void afterTextChanged(Editable s) {}
	});
	searchFieldLayout.addView(searchField, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1.0f));

	searchClearButton = new ImageView(context);
	searchClearButton.setScaleType(ImageView.ScaleType.CENTER);
	searchClearButton.setImageResource(R.drawable.ic_close_white);
	searchClearButton.setContentDescription(LocaleController.getString(R.string.ClearButton));
	// Clears in priority order: text first, otherwise all removable filters, otherwise the
	// caption; focus and keyboard then return to the field.
	searchClearButton.setOnClickListener(v -> {
		if (searchField.length() != 0) searchField.setText("");
		else if (hasRemovableSearchFilters()) {
			while (hasRemovableSearchFilters()) removeLastSearchFilter();
		} else if (isSearchCaptionVisible()) clearSearchCaption();
		searchField.requestFocus();
		AndroidUtilities.showKeyboard(searchField);
	});
	searchLayout.addView(searchClearButton, LayoutHelper.createFrame(42, 42, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 2, 0));

	searchCloseButton = new ImageView(context);
	searchCloseButton.setScaleType(ImageView.ScaleType.CENTER);
	searchCloseButton.setImageResource(R.drawable.ic_close_white);
	searchCloseButton.setContentDescription(LocaleController.getString(R.string.Close));
	searchCloseButton.setVisibility(GONE);
	// The close circle clears text, then the caption, and only closes the search when both are
	// empty; filters are not touched here.
	searchCloseButton.setOnClickListener(v -> {
		if (searchField.length() != 0) searchField.setText("");
		else if (isSearchCaptionVisible()) clearSearchCaption();
		else closeSearchField();
	});
	addView(searchCloseButton, LayoutHelper.createFrame(46, 46, Gravity.RIGHT | Gravity.TOP));

	// Colours and the initial clear button state are applied directly, since the animator may not
	// fire until its value changes.
	updateSearchColors();
	checkSearchClearButton();
	onFactorChanged(ANIMATOR_SEARCH_CLEAR, searchClearAnimator.getFloatValue(), 0, null);
	}

	private void updateSearchColors() {
	searchField.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
	searchCaptionView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
	searchField.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteHintText));
	searchField.setCursorColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
	searchField.setHighlightColor(getThemedColor(Theme.key_chat_inTextSelectionHighlight));
	searchField.setHandlesColor(getThemedColor(Theme.key_chat_TextSelectionCursor));
	searchClearButton.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.SRC_IN));
	searchClearButton.setBackground(Theme.createSelectorDrawable(itemsBackgroundColor, 1));
	searchCloseButton.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.SRC_IN));
	searchCloseButton.setBackground(Theme.createSelectorDrawable(itemsBackgroundColor, 1));
	}

	/**
	 * Empty text hides the caption; the clear button is rechecked because a visible caption can
	 * show it.
	 */
	public void setSearchFieldCaption(CharSequence text) {
		createSearchLayout();
		searchCaptionView.setText(text);
		searchCaptionView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
		checkSearchClearButton();
	}

	private boolean isSearchCaptionVisible() {
		return searchCaptionView != null && searchCaptionView.getVisibility() == VISIBLE;
	}

	/**
	 * The list keeps duplicates, but chips are matched by identity, so the same object added twice
	 * gets a single chip.
	 */
	public void setSearchFilter(FiltersView.MediaFilterData data) {
		createSearchLayout();
		searchFilters.add(data);
		onSearchFiltersChanged();
	}

	/**
	 * Non-removable filters are ignored; ArrayList.remove drops the first equal entry.
	 */
	public void removeSearchFilter(FiltersView.MediaFilterData data) {
		if (!data.removable) return;
		if (searchFilters.remove(data)) onSearchFiltersChanged();
	}

	/**
	 * Walks backwards so removing an entry does not shift indices still to be visited;
	 * non-removable filters stay.
	 */
	public void clearSearchFilters() {
	for (int i = searchFilters.size() - 1; i >= 0; --i) {
		if (searchFilters.get(i).removable) searchFilters.remove(i);
	}
	onSearchFiltersChanged();
	}

	private boolean hasRemovableSearchFilters() {
		for (int i = 0; i < searchFilters.size(); ++i) {
		if (searchFilters.get(i).removable) return true;
	}
	return false;
	}

	/**
	 * Removes the newest removable filter, as a user action that notifies the listener.
	 */
	private void removeLastSearchFilter() {
	for (int i = searchFilters.size() - 1; i >= 0; --i) {
		FiltersView.MediaFilterData data = searchFilters.get(i);
		if (!data.removable) continue;
		removeSearchFilterByUser(data);
		return;
	}
	}

	/**
	 * After removing, reports the filter as cleared and calls onTextChanged with the unchanged
	 * field, so the listener receives the new filter set together with the current text.
	 */
	private void removeSearchFilterByUser(FiltersView.MediaFilterData data) {
	removeSearchFilter(data);
	ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
	if (listener != null) {
	listener.onSearchFilterCleared(data);
	listener.onTextChanged(searchField);
	}
	}

	/**
	 * Brings the chips in line with the list: drops chips whose filter is gone, inserts a chip at
	 * the list position for each filter without one, and expands only the last chip.
	 */
	private void onSearchFiltersChanged() {
	if (searchFilterLayout == null) return;
	for (int i = searchFilterLayout.getChildCount() - 1; i >= 0; --i) {
	ActionBarMenuItem.SearchFilterView filterView = (ActionBarMenuItem.SearchFilterView) searchFilterLayout.getChildAt(i);
	if (!searchFilters.contains(filterView.getFilter())) searchFilterLayout.removeViewAt(i);
	}
	for (int i = 0; i < searchFilters.size(); ++i) {
	FiltersView.MediaFilterData data = searchFilters.get(i);
	if (findSearchFilterView(data) != null) continue;
	final ActionBarMenuItem.SearchFilterView filterView;
	// Filters carrying a reaction get the reaction chip variant.
	if (data.reaction != null) {
	filterView = new ActionBarMenuItem.ReactionFilterView(getContext(), resourcesProvider, false);
	} else {
	filterView = new ActionBarMenuItem.SearchFilterView(getContext(), resourcesProvider, false);
	}
	filterView.setData(data);
	// Removal takes two taps on a removable chip: the first marks it for deletion, the second
	// removes it.
	filterView.setOnClickListener(v -> {
	if (!filterView.getFilter().removable) return;
	if (!filterView.isSelectedForDelete()) {
	filterView.setSelectedForDelete(true);
	} else {
	removeSearchFilterByUser(filterView.getFilter());
	}
	});
	searchFilterLayout.addView(filterView, i, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, 0, 0, 6, 0));
	}
	for (int i = 0; i < searchFilterLayout.getChildCount(); ++i) {
	ActionBarMenuItem.SearchFilterView filterView = (ActionBarMenuItem.SearchFilterView) searchFilterLayout.getChildAt(i);
	filterView.setExpanded(i == searchFilterLayout.getChildCount() - 1);
	}
	checkSearchClearButton();
	}

	private ActionBarMenuItem.SearchFilterView findSearchFilterView(FiltersView.MediaFilterData data) {
		for (int i = 0; i < searchFilterLayout.getChildCount(); ++i) {
		ActionBarMenuItem.SearchFilterView view = (ActionBarMenuItem.SearchFilterView) searchFilterLayout.getChildAt(i);
		if (view.getFilter() == data) return view;
	}
	return null;
	}

	/**
	 * The listener may veto clearing the caption; otherwise it is hidden and the listener hears
	 * onCaptionCleared.
	 */
	private void clearSearchCaption() {
	ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
	if (listener != null && !listener.canClearCaption()) return;
	searchCaptionView.setVisibility(GONE);
	checkSearchClearButton();
	if (listener != null) listener.onCaptionCleared();
	}

	/**
	 * The clear button shows for text, a caption (unless the listener declines), removable
	 * filters, or when the listener forces it. The change animates only while the search is open.
	 */
	private void checkSearchClearButton() {
		if (searchField == null) return;
		ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
		boolean clearVisible = searchField.length() > 0
				|| (isSearchCaptionVisible() && (listener == null || listener.showClearForCaption()))
				|| hasRemovableSearchFilters()
				|| listener != null && listener.forceShowClear();
		searchClearAnimator.setValue(clearVisible, isAnimationsAllowed() && searchFieldVisible);
		searchClearButton.setEnabled(clearVisible);
	}

	/**
	 * The clear-button animator drives only that button: alpha follows the factor, scale goes from
	 * 0.5 to 1, and it stays GONE in close-circle mode. The other two animators trigger
	 * applyFactors.
	 */
	@Override
	public void onFactorChanged(int id, float factor, float fraction, FactorAnimator callback) {
	if (id == ANIMATOR_SEARCH_CLEAR) {
	if (searchClearButton == null) return;
	searchClearButton.setAlpha(factor);
	searchClearButton.setScaleX(0.5f + 0.5f * factor);
	searchClearButton.setScaleY(0.5f + 0.5f * factor);
	searchClearButton.setVisibility(searchCloseCircle ? GONE : factor > 0 ? View.VISIBLE : View.INVISIBLE);
	return;
	}
	applyFactors();
	}

	/**
	 * Central pass that derives every child's appearance from the search and action-mode factors.
	 * morphFactor is search progress hidden by action mode, and titleAlpha fades the title out for
	 * either mode.
	 */
	private void applyFactors() {
		float searchFactor = getSearchFactor();
		float actionFactor = getActionModeFactor();
		float morphFactor = (1 - actionFactor) * searchFactor;
		float titleAlpha = (1 - searchFactor) * (1 - actionFactor) * titlesAlpha;
		// The title shrinks to 94% for whichever mode is further along; at search factor 0.5 its
		// scale is 0.97.
		float titleScale = AndroidUtilities.lerp(1f, 0.94f, Math.max(searchFactor, actionFactor));
		setAlphaAndVisibility(titleLayout, titleAlpha);
		titleLayout.setScaleX(titleScale);
		titleLayout.setScaleY(titleScale);
		applyDoneButtonFactors();
		if (menu != null) {
			// The menu moves left by the done button's current space so the two never overlap.
			menu.setTranslationX(-getDoneButtonSpace(false));
			float rawAlpha = (1 - searchFactor) * (1 - actionFactor);
			setAlphaAndVisibility(menu, rawAlpha);
			// Shrinks from 1 to 0.7 as it fades, around a point 19dp from its right edge, so it
			// collapses toward the rightmost item.
			float scale = AndroidUtilities.lerp(0.7f, 1f, rawAlpha);
			menu.setPivotX(menu.getWidth() - AndroidUtilities.dp(19));
			menu.setPivotY(menu.getHeight() / 2f);
			menu.setScaleX(scale);
			menu.setScaleY(scale);
		}

		// Extra children fade like the main menu, apart from the search close anchor.
		float rawAlpha = (1 - searchFactor) * (1 - actionFactor);
		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			if (isOwnChild(child) || child.getVisibility() == GONE) continue;
			// In close-circle mode the anchor receives the search progress as its morph and stays
			// fully visible until the morph completes, then hides while the bar's own close glass
			// sits in its place; otherwise it fades like the other extras.
			if (child == searchCloseAnchor) {
				float closeMorph = searchCloseCircle ? morphFactor : 0;
				((SearchCloseAnchor) child).setSearchCloseMorph(closeMorph);
				if (searchCloseCircle) setAlphaAndVisibility(child, closeMorph >= 1 ? 0 : 1);
				else setAlphaAndVisibility(child, rawAlpha);
			} else {
				setAlphaAndVisibility(child, rawAlpha);
			}
		}
	// The action-mode menu fades and scales in mirror to the regular menu.
	if (actionMode != null) {
		setAlphaAndVisibility(actionMode, actionFactor);
		float rawActionScale = AndroidUtilities.lerp(0.7f, 1f, actionFactor);
		actionMode.setPivotX(actionMode.getWidth() - AndroidUtilities.dp(19));
		actionMode.setPivotY(actionMode.getHeight() / 2f);
		actionMode.setScaleX(rawActionScale);
		actionMode.setScaleY(rawActionScale);
	}
	if (actionModeTitle != null) {
		setAlphaAndVisibility(actionModeTitle, actionFactor);
		// Action-mode texts slide in from 16dp to the left as they fade in.
		actionModeTitle.setTranslationX(-AndroidUtilities.dp(16) * (1 - actionFactor));
	}
	if (actionModeSubtitle != null) {
		setAlphaAndVisibility(actionModeSubtitle, actionFactor);
		actionModeSubtitle.setTranslationX(-AndroidUtilities.dp(16) * (1 - actionFactor));
	}
	// The close circle only appears in close-circle mode, fading and scaling from 0.5 to 1 with
	// the search progress.
	if (searchCloseButton != null) {
			float closeAlpha = searchCloseCircle ? morphFactor : 0;
			setAlphaAndVisibility(searchCloseButton, closeAlpha);
			searchCloseButton.setScaleX(AndroidUtilities.lerp(0.5f, 1f, closeAlpha));
			searchCloseButton.setScaleY(AndroidUtilities.lerp(0.5f, 1f, closeAlpha));
	}
	if (searchLayout != null) {
		// The field content is shifted right to follow the growing pill's left edge. With the pill
		// at 200 and a search left of 58 it shifts by 142, reaching 0 once the pill is full width.
		setAlphaAndVisibility(searchLayout, morphFactor);
		computeMenuPill(menuPillRect);
		searchLayout.setTranslationX(Math.max(0, menuPillRect.left - getSearchPillLeft()));
	}
	// With a drawable the back button is always fully shown; without one it only appears during
	// action mode, fading and scaling from 0.6 to show its close icon.
	if (hasBackButton()) {
		backButton.setVisibility(VISIBLE);
		backButton.setAlpha(1);
		backButton.setScaleX(1);
		backButton.setScaleY(1);
	} else {
		backButton.setVisibility(actionFactor > 0 ? VISIBLE : GONE);
		backButton.setAlpha(actionFactor);
		backButton.setScaleX(AndroidUtilities.lerp(0.6f, 1f, actionFactor));
		backButton.setScaleY(AndroidUtilities.lerp(0.6f, 1f, actionFactor));
	}
	backButton.invalidate();
	invalidate();
	}

	/**
	 * Uses INVISIBLE rather than GONE so a faded view keeps its layout position.
	 */
	private static void setAlphaAndVisibility(View view, float alpha) {
	view.setAlpha(alpha);
	view.setVisibility(alpha > 0 ? VISIBLE : INVISIBLE);
	}

	/**
	 * Passes enabled state to the back button, menu and done button; action mode and search views
	 * are not changed.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		backButton.setEnabled(enabled);
		if (menu != null) menu.setEnabled(enabled);
		if (doneButton != null) doneButton.setEnabled(enabled);
	}

	/**
	 * Draws the back icon centred, crossfading from a previous icon when replaced, and swaps it
	 * for a close icon during action mode; a BackDrawable rotates itself instead of using the
	 * close icon.
	 */
	private class BackButtonView extends View implements FactorAnimator.Target {

		/**
		 * Animator id 0 drives the close icon and id 1 the replacement crossfade; the crossfade
		 * starts at 1, meaning finished.
		 */
		private final FactorAnimator replaceAnimator;
		private final BoolAnimator closeAnimator;
		private final Drawable closeDrawable;

		private Drawable currentDrawable;
		private Drawable replacedDrawable;

		BackButtonView(Context context) {
		super(context);
		closeAnimator = new BoolAnimator(0, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION);
		replaceAnimator = new FactorAnimator(1, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION, 1);
		closeDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ab_close).mutate();
		updateColors();
	}

	/**
	 * Switches icons instantly: stops any crossfade, detaches the old drawable's callback and
	 * hooks the new one. Outside action mode the close icon is reset without animation.
	 */
	void setDrawable(Drawable drawable) {
		replaceAnimator.cancel();
		replaceAnimator.forceFactor(1);
		replacedDrawable = null;
		if (currentDrawable != null) currentDrawable.setCallback(null);
		currentDrawable = drawable;
		if (drawable != null) {
			drawable.setCallback(this);
			if (!actionModeVisible) closeAnimator.setValue(false, false);
		}
		updateColors();
		invalidate();
	}

	/**
	 * Crossfades only when an icon was already shown and animations are allowed; otherwise
	 * switches instantly. The old icon is kept as replacedDrawable until the crossfade ends.
	 */
	void replaceDrawable(Drawable drawable) {
	if (currentDrawable == null || !isAnimationsAllowed()) {
		setDrawable(drawable);
	} else {
		Drawable oldDrawable = currentDrawable;
		setDrawable(drawable);
		replacedDrawable = oldDrawable;
		replaceAnimator.forceFactor(0);
		replaceAnimator.animateTo(1);
	}
	}

	/**
	 * Accepting both drawables lets animated icons invalidate this view while they are shown.
	 */
	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == currentDrawable || who == replacedDrawable || super.verifyDrawable(who);
	}

	/**
	 * A BackDrawable gets both its normal colour and its rotated action-mode colour, a
	 * MenuDrawable its icon colour, and any other drawable a tint; the close icon uses the
	 * action-mode colour.
	 */
	void updateColors() {
	setBackground(Theme.createSelectorDrawable(itemsBackgroundColor, 1));
	if (currentDrawable instanceof BackDrawable) {
		((BackDrawable) currentDrawable).setColor(itemsColor);
		((BackDrawable) currentDrawable).setRotatedColor(itemsActionModeColor);
	} else if (currentDrawable instanceof MenuDrawable) {
		((MenuDrawable) currentDrawable).setIconColor(itemsColor);
	} else if (currentDrawable != null) {
		currentDrawable.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.SRC_IN));
	}
	closeDrawable.setColorFilter(new PorterDuffColorFilter(itemsActionModeColor, PorterDuff.Mode.SRC_IN));
	invalidate();
	}

	/**
	 * Without a drawable, entering action mode shows the close icon instantly; leaving changes
	 * nothing here, and applyFactors hides the button as the action factor reaches 0. A
	 * BackDrawable rotates, other icons turn into the close icon.
	 */
	void setActionMode(boolean acting, boolean animated) {
		if (currentDrawable == null) {
			if (acting) closeAnimator.setValue(true, false);
			return;
		}
		if (currentDrawable instanceof BackDrawable) {
			((BackDrawable) currentDrawable).setRotation(acting ? 1f : 0f, animated);
		} else {
			closeAnimator.setValue(acting, animated);
		}
	}

	@Override
	public void onFactorChanged(int id, float factor, float fraction, FactorAnimator callback) {
	invalidate();
	}

	/**
	 * The replaced icon is dropped once the crossfade reaches 1, so onDraw stops considering it.
	 */
	@Override
	public void onFactorChangeFinished(int id, float finalFactor, FactorAnimator callback) {
	if (id == 1 && finalFactor == 1f) replacedDrawable = null;
	}

	/**
	 * The crossfade is split in halves: below 0.5 the old icon fades out, above it the new one
	 * fades in, so at 0.25 the old icon is at 0.5 alpha and at 0.75 the new one is. With the close
	 * factor the current icon turns to -90 degrees while the close icon turns in from +90.
	 */
	@Override
	protected void onDraw(Canvas c) {
	float cx = getWidth() / 2f;
	float cy = getHeight() / 2f;
	float closeFactor = closeAnimator.getFloatValue();
	float replaceFactor = replaceAnimator.getFactor();
	if (replacedDrawable != null && replaceFactor < 0.5f) {
		drawCentered(c, replacedDrawable, cx, cy, (1 - closeFactor) * (1 - 2 * replaceFactor), 0);
	} else if (currentDrawable != null && closeFactor < 1) {
		float alpha = Math.min(1, (replaceFactor - 0.5f) * 2 + (replacedDrawable == null ? 1 : 0));
		drawCentered(c, currentDrawable, cx, cy, (1 - closeFactor) * alpha, closeFactor * -90);
	}
	if (closeFactor > 0) drawCentered(c, closeDrawable, cx, cy, closeFactor, (1 - closeFactor) * 90);
	}

	/**
	 * Draws a drawable at its intrinsic size centred on the given point, falling back to 24dp for
	 * drawables without one; scale follows alpha from 0.6 to 1 so icons grow as they appear.
	 */
	private void drawCentered(Canvas c, Drawable drawable, float cx, float cy, float alpha, float rotation) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		if (width <= 0 || height <= 0) width = height = AndroidUtilities.dp(24);
		drawable.setBounds(0, 0, width, height);
		drawable.setAlpha((int) (255 * alpha));
		c.save();
		c.rotate(rotation, cx, cy);
		float scale = AndroidUtilities.lerp(0.6f, 1f, alpha);
		c.scale(scale, scale, cx, cy);
		c.translate(cx - width / 2f, cy - height / 2f);
		drawable.draw(c);
		c.restore();
	}

	// the glass behind the button is drawn by the action bar itself
	@Override
	public void setAlpha(float alpha) {
		super.setAlpha(alpha);
		SimpleActionBar.this.invalidate();
	}

	@Override
	public void setTranslationX(float translationX) {
		// Translation also moves the glass drawn by the bar, so the bar redraws too.
		super.setTranslationX(translationX);
		SimpleActionBar.this.invalidate();
	}
	}

	/**
	 * Holds two title views so a new title can slide in while the old one slides out, and a
	 * matching subtitle pair. Index 0 is always the current title, and the views are centred
	 * within the inset set by the bar.
	 */
	private class TitleLayout extends FrameLayout {
		final SimpleTextView[] titleViews = new SimpleTextView[2];
		/**
		 * Arrow kind actually applied to each title view, swapped with the views so each keeps its
		 * own icon during a swap; arrow is the requested kind for the next view.
		 */
		final int[] viewArrows = new int[2];
		int arrow;
		CharSequence subtitle;
		SimpleTextView subtitleView;
		SimpleTextView subtitleOutView;
		Runnable onClick;
		private int sideInset;

		private boolean pressed;

		TitleLayout(Context context) {
			super(context);
			setClipChildren(false);
		}

		/**
		 * Records the requested arrow for one view and rebuilds its drawables from scratch. The
		 * menu arrow is wrapped with -7dp side insets to sit closer to the text.
		 */
		void applyArrow(int which) {
			SimpleTextView titleView = titleViews[which];
			if (titleView == null) return;
			viewArrows[which] = arrow;
			titleView.setRightDrawable(null);
			titleView.setLeftDrawable(null);
			titleView.setDrawablePadding(AndroidUtilities.dp(4));
			if (arrow == TITLE_ARROW_MENU) {
				Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_drop_down).mutate();
				drawable.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN));
				titleView.setRightDrawable(new InsetDrawable(drawable, -AndroidUtilities.dp(7), 0, -AndroidUtilities.dp(7), 0));
				titleView.setRightDrawableTopPadding(-AndroidUtilities.dp(1));
				titleView.setDrawablePadding(AndroidUtilities.dp(6));
			} else if (arrow == TITLE_ARROW_FORWARD || arrow == TITLE_ARROW_BACK) {
				Drawable drawable = ContextCompat.getDrawable(getContext(), arrow == TITLE_ARROW_FORWARD ? R.drawable.attach_arrow_right : R.drawable.attach_arrow_left).mutate();
				drawable.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN));
				if (arrow == TITLE_ARROW_FORWARD) {
					titleView.setRightDrawable(drawable);
					titleView.setRightDrawableTopPadding(AndroidUtilities.dp(1));
				} else {
					titleView.setLeftDrawable(drawable);
					titleView.setLeftDrawableTopPadding(AndroidUtilities.dp(1));
				}
			}
		}

		/**
		 * Hit-tests against the title pill edges, which are in bar coordinates, hence the layout's
		 * x is added. A press that starts inside and ends inside plays a click sound and runs the
		 * listener; touches are ignored when there is no listener or visible title.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			SimpleTextView titleView = titleViews[0];
			if (onClick == null || titleView == null || titleView.getVisibility() != VISIBLE) {
				pressed = false;
				return false;
			}
			float textX = event.getX() + getX();
			float textY = event.getY();
			boolean isIn = textX >= getTitlePillLeft() && textX <= getTitlePillRight() && textY >= 0 && textY <= getHeight();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					pressed = isIn;
					return pressed;
				case MotionEvent.ACTION_UP:
					if (pressed && isIn) {
						playSoundEffect(SoundEffectConstants.CLICK);
						onClick.run();
					}
					pressed = false;
					return true;
				case MotionEvent.ACTION_CANCEL:
					pressed = false;
					return true;
				default:
					return pressed;
			}
		}

		void setSideInset(int sideInset) {
		if (this.sideInset == sideInset) return;
			this.sideInset = sideInset;
			requestLayout();
		}

		/**
		 * Creates a title view once and inserts it at index 0, below other children; the arrow is
		 * applied only when one is set.
		 */
		void createTitleView(int which) {
		if (titleViews[which] != null) return;
			SimpleTextView titleView = new SimpleTextView(getContext());
			titleView.setGravity(Gravity.CENTER);
			titleView.setTypeface(AndroidUtilities.bold());
			titleView.setTextSize(17);
			titleView.setTextColor(titleColor);
			titleView.setEmojiColor(titleColor);
			titleView.setDrawablePadding(AndroidUtilities.dp(4));
			titleView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
			titleView.setRightDrawableTopPadding(-AndroidUtilities.dp(1));
			titleViews[which] = titleView;
			if (arrow != TITLE_ARROW_NONE) applyArrow(which);
			addView(titleView, 0, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		}

		/**
		 * Shows a title instantly: cancels a running swap, hides the second view and resets the
		 * first. An empty title leaves the view INVISIBLE rather than GONE.
		 */
		void setTitle(CharSequence title) {
			createTitleView(0);
			if (titleViews[1] != null) {
				titleViews[1].animate().cancel();
				titleViews[1].setVisibility(GONE);
			}
			titleViews[0].animate().cancel();
			titleViews[0].setAlpha(1);
			titleViews[0].setTranslationY(0);
			titleViews[0].setText(title);
			titleViews[0].setVisibility(TextUtils.isEmpty(title) ? INVISIBLE : VISIBLE);
		}

		/**
		 * Swaps the view roles, then slides the new title in from 16dp above (below when reverse)
		 * while the old one moves the other way and becomes GONE when its animation ends.
		 */
		void setTitleAnimated(CharSequence title, boolean reverse, long duration, Interpolator interpolator) {
			createTitleView(0);
			createTitleView(1);
			SimpleTextView outView = titleViews[0];
			titleViews[0] = titleViews[1];
			titleViews[1] = outView;
			int prevArrow = viewArrows[0];
			viewArrows[0] = viewArrows[1];
			viewArrows[1] = prevArrow;

			SimpleTextView inView = titleViews[0];
			inView.animate().cancel();
			inView.setText(title);
			inView.setVisibility(VISIBLE);
			inView.setAlpha(0);
			int step = AndroidUtilities.dp(16);
			inView.setTranslationY(reverse ? step : -step);
			inView.animate().alpha(1).translationY(0).setDuration(duration).setInterpolator(interpolator).start();

			outView.animate().cancel();
			outView.animate().alpha(0).translationY(reverse ? -step : step).setDuration(duration).setInterpolator(interpolator).withEndAction(() -> outView.setVisibility(GONE)).start();
			requestLayout();
		}

		/**
		 * Subtitle views are added at the end of the children.
		 */
		private SimpleTextView createSubtitleView() {
			SimpleTextView textView = new SimpleTextView(getContext());
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(14);
			textView.setTextColor(subtitleColor);
			addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
			return textView;
		}

		/**
		 * Shows a subtitle instantly, ending any subtitle swap. No view is created for empty text,
		 * and an empty subtitle makes the view GONE.
		 */
		void setSubtitle(CharSequence subtitle) {
			this.subtitle = subtitle;
			if (subtitleOutView != null) {
				subtitleOutView.animate().cancel();
				subtitleOutView.setVisibility(GONE);
			}
			if (subtitleView == null) {
				if (TextUtils.isEmpty(subtitle)) return;
				subtitleView = createSubtitleView();
			}
			subtitleView.animate().cancel();
			subtitleView.setAlpha(1);
			subtitleView.setTranslationY(0);
			subtitleView.setText(subtitle);
			subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
			requestLayout();
		}

		/**
		 * Falls back to the instant path when no subtitle is visible, the new one is empty or
		 * unchanged; otherwise the two subtitle views swap roles and crossfade with a 6dp vertical
		 * slide.
		 */
		void setSubtitleAnimated(CharSequence subtitle) {
			if (!hasSubtitle() || TextUtils.isEmpty(subtitle) || TextUtils.equals(this.subtitle, subtitle)) {
				if (!TextUtils.equals(this.subtitle, subtitle)) setSubtitle(subtitle);
				return;
			}
			this.subtitle = subtitle;
			if (subtitleOutView == null) subtitleOutView = createSubtitleView();
			SimpleTextView outView = subtitleView;
			subtitleView = subtitleOutView;
			subtitleOutView = outView;
			subtitleView.animate().cancel();
			subtitleView.setText(subtitle);
			subtitleView.setVisibility(VISIBLE);
			subtitleView.setAlpha(0);
			subtitleView.setTranslationY(AndroidUtilities.dp(6));
			subtitleView.animate().alpha(1).translationY(0).setDuration(DURATION).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT).start();
			outView.animate().cancel();
			outView.animate().alpha(0).translationY(-AndroidUtilities.dp(6)).setDuration(DURATION).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT).withEndAction(() -> outView.setVisibility(GONE)).start();
			requestLayout();
		}

		private boolean isSubtitleView(View child) {
			return child == subtitleView || child == subtitleOutView;
		}

	/**
	 * Reapplies title and subtitle colours and retints arrows, reading the left drawable for
	 * TITLE_ARROW_BACK and the right one otherwise.
	 */
	private void updateColors() {
		for (int i = 0; i < titleViews.length; ++i) {
			SimpleTextView titleView = titleViews[i];
			if (titleView == null) continue;
			titleView.setTextColor(titleColor);
			titleView.setEmojiColor(titleColor);
			if (viewArrows[i] != TITLE_ARROW_NONE) {
				Drawable drawable = viewArrows[i] == TITLE_ARROW_BACK ? titleView.getLeftDrawable() : titleView.getRightDrawable();
				if (drawable != null) {
					drawable.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN));
				}
			}
		}
		if (subtitleView != null) subtitleView.setTextColor(subtitleColor);
		if (subtitleOutView != null) subtitleOutView.setTextColor(subtitleColor);
	}

	private boolean hasSubtitle() {
		return subtitleView != null && subtitleView.getVisibility() != GONE;
	}

		/**
		 * Gives texts the full width minus the inset on both sides, so the centred title clears
		 * both the back button and the menu; width 400 with inset 118 leaves 164. Titles are
		 * capped at 24dp plus padding and subtitles at 20dp.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int textWidth = Math.max(0, width - sideInset * 2);
		for (SimpleTextView titleView : titleViews) {
			if (titleView == null || titleView.getVisibility() == GONE) continue;
			titleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(24) + titleView.getPaddingTop() + titleView.getPaddingBottom(), MeasureSpec.AT_MOST));
		}
		if (hasSubtitle()) {
			subtitleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(20), MeasureSpec.AT_MOST));
		}
		if (subtitleOutView != null && subtitleOutView.getVisibility() != GONE) {
			subtitleOutView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(20), MeasureSpec.AT_MOST));
		}
		int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			if (child == titleViews[0] || child == titleViews[1] || isSubtitleView(child) || child.getVisibility() == GONE) continue;
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
		}
		setMeasuredDimension(width, height);
		}

		/**
		 * Without a subtitle the title text is centred in the layout; with one it is centred in
		 * the top half plus 5dp and the subtitle in the bottom half minus 2dp. For height 56 and
		 * title text height 20 the text top is 9, and the view top 1 after removing its 8dp
		 * padding.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int width = right - left;
			int height = bottom - top;
			boolean hasSubtitle = hasSubtitle();
			for (SimpleTextView titleView : titleViews) {
				if (titleView == null || titleView.getVisibility() == GONE) continue;
				int childTop;
				if (hasSubtitle) {
					childTop = ((height / 2 - titleView.getTextHeight()) / 2) + AndroidUtilities.dp(5);
				} else {
					childTop = (height - titleView.getTextHeight()) / 2;
				}
				int childLeft = (width - titleView.getMeasuredWidth()) / 2;
				childTop -= titleView.getPaddingTop();
				titleView.layout(childLeft, childTop, childLeft + titleView.getMeasuredWidth(), childTop + titleView.getMeasuredHeight());
			}
			if (hasSubtitle) {
				SimpleTextView[] views = {subtitleView, subtitleOutView};
				for (SimpleTextView sv : views) {
					if (sv == null || sv.getVisibility() == GONE) continue;
					int childTop = height / 2 + ((height / 2 - sv.getTextHeight()) / 2) - AndroidUtilities.dp(2);
					int childLeft = (width - sv.getMeasuredWidth()) / 2;
					// Subtitles are laid out at their text height rather than their measured
					// height.
					sv.layout(childLeft, childTop, childLeft + sv.getMeasuredWidth(), childTop + sv.getTextHeight());
				}
			}
			// Any other child is centred vertically and placed at its left margin.
			int count = getChildCount();
			for (int i = 0; i < count; ++i) {
				View child = getChildAt(i);
				if (child == titleViews[0] || child == titleViews[1] || isSubtitleView(child) || child.getVisibility() == GONE) continue;
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
				int childLeft = params.leftMargin;
				int childTop = (height - child.getMeasuredHeight()) / 2 + params.topMargin - params.bottomMargin;
				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			}
		}
	}
}
