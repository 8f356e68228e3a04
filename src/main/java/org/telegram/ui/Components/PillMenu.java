/*
 * Runs a popup menu that opens from a pill's glass rectangle and is shown through a shared
 * SimpleActionBarMenuOverlay, with this class as its MenuOverlayHost. Callers set it up with the
 * chained setters, addRow and openPage, then call show(). show() measures the room above and below
 * the pill in window coordinates, fixes the open direction and any overflow below, and opens the
 * overlay with the prebuilt layout. A row click stores its action in pendingAction and closes the
 * overlay, whose onClosed callback then runs that action and then the caller's onClosed. The
 * overlay reports frost progress back, which is forwarded to the glass source and the progress
 * listener.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.MenuOverlayHost;
import org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.source.GlassSourceCrossfade;

/**
 * A popup menu anchored to a pill button, styled like the context/message
 * menus (popup_fixed_alert2, multAlpha selector rows).
 *
 * Latches its open direction on show(), runs the row's deferred action after
 * the shared overlay has closed, and reports close-progress so the parent
 * can flip its glass.
 */
public class PillMenu implements MenuOverlayHost {

    private final Context context;
    private final View menuView;
    private final ChannelMembershipMenu.PillGlass pill;
    private final SimpleActionBarMenuOverlay overlay;
    private final BlurredBackgroundDrawableViewFactory glassFactory;
    private final GlassSourceCrossfade glassSource;
    private final BlurredBackgroundColorProvider menuColors;
    private final BlurredBackgroundColorProvider pillColors;
    private final Theme.ResourcesProvider resourcesProvider;
    private final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;

    /**
     * Sum in pixels of the heights of rows added by addRow; show() uses it to estimate how much
     * room the menu needs.
     */
    private int rowsHeight;
    /**
     * Pixels the menu may run past the pill's bottom when it opens upward without enough room
     * above; set only by show().
     */
    private int extraBelow;
    private int maxHeight;
    /**
     * Fixed by each show(): true means there was too little room below and at least as much room
     * above, so the menu opens upward.
     */
    private boolean fromBelow = true;
    /**
     * Window y used as the lower bound for the space below; -1 means unset, and show() applies it
     * only when it is above zero.
     */
    private int bottomLimitInWindow = -1;
    /**
     * Action of the clicked row, waiting until the overlay has closed; cleared by show() and
     * dismiss() so a stale action never runs.
     */
    private Runnable pendingAction;
    private Utilities.Callback<Float> onProgress;
    private Runnable onClosed;
    /**
     * Set once frost progress passes 0.9, so the fade-out check below fires only after the menu
     * was really open.
     */
    private boolean wasOpen;
    /**
     * Whether the overlay is attached, as reported through setMenuOverlay.
     */
    private boolean shown;

    public PillMenu(Context context, View menuView, ChannelMembershipMenu.PillGlass pill,
                    SimpleActionBarMenuOverlay overlay, BlurredBackgroundDrawableViewFactory glassFactory,
                    GlassSourceCrossfade glassSource, BlurredBackgroundColorProvider menuColors,
                    BlurredBackgroundColorProvider pillColors, Theme.ResourcesProvider resourcesProvider) {
        this.context = context;
        this.menuView = menuView;
        this.pill = pill;
        this.overlay = overlay;
        this.glassFactory = glassFactory;
        this.glassSource = glassSource;
        this.menuColors = menuColors;
        this.pillColors = pillColors;
        this.resourcesProvider = resourcesProvider;
        // The root page, built once and reused by every show(), so rows added by addRow build up
        // across shows.
        layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(context, R.drawable.popup_fixed_alert2, resourcesProvider, 1);
    }

    @Override
    public int getMenuExtraBelow() {
        return extraBelow;
    }

    public PillMenu setMaxHeight(int maxHeightDp) {
        // Stored in pixels; the default of 0 leaves show()'s height estimate uncapped.
        maxHeight = dp(maxHeightDp);
        return this;
    }

    @Override
    public int getMenuMaxHeight() {
        return maxHeight;
    }

    /** Lower bound (window y) for the menu. */
    public PillMenu setBottomLimit(int awayFromPillInWindowY) {
        // Values of zero or less are ignored by show(), which then bounds the space below only by
        // the visible display frame.
        bottomLimitInWindow = awayFromPillInWindowY;
        return this;
    }

    /**
     * Switch to a sub-page inside the popup: a "< Back" header row plus
     * the given rows.
     */
    public PillMenu openPage(java.util.List<View> rows, java.util.List<Runnable> actions, int rowHeightDp) {
        // A fresh page is built on each call and pushed onto the root layout's swipe-back stack.
        ActionBarPopupWindow.ActionBarPopupWindowLayout page = new ActionBarPopupWindow.ActionBarPopupWindowLayout(context, R.drawable.popup_fixed_alert2, resourcesProvider);
        ActionBarMenuSubItem back = ActionBarMenuItem.addItem(page, R.drawable.msg_arrow_back, LocaleController.getString(R.string.Back), false, resourcesProvider);
        // Back only pops the foreground page and returns to the root rows, without closing the
        // overlay.
        back.setOnClickListener(v -> layout.getSwipeBack().closeForeground());
        page.addView(new ActionBarPopupWindow.GapView(context, resourcesProvider), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
        for (int i = 0; i < rows.size(); i++) {
            View row = rows.get(i);
            Runnable action = actions.get(i);
            row.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider), 0.12f), Theme.RIPPLE_MASK_ALL));
            row.setMinimumWidth(dp(220));
            row.setOnClickListener(v -> {
                // Clicks while the overlay is not open are ignored, so a tap during closing cannot
                // replace the stored action or close the overlay twice.
                if (!overlay.isOpened()) return;
                pendingAction = action;
                overlay.close(true);
            });
            page.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, rowHeightDp));
        }
        // Page rows are not added to rowsHeight, so show() sizes the menu from the root rows only.
        layout.getSwipeBack().openForeground(layout.addViewToSwipeBack(page));
        return this;
    }

    /** Append a built row. The action runs after the overlay has closed. */
    public PillMenu addRow(View row, int rowHeightDp, Runnable action) {
        // Row highlight is the submenu item color at 12% alpha, with a ripple that covers the
        // whole row.
        row.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider), 0.12f), Theme.RIPPLE_MASK_ALL));
        row.setMinimumWidth(dp(220));
        row.setOnClickListener(v -> {
            if (!overlay.isOpened()) return;
            pendingAction = action;
            overlay.close(true);
        });
        layout.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, rowHeightDp));
        // Kept in pixels to match the window coordinates that show() compares it with.
        rowsHeight += dp(rowHeightDp);
        return this;
    }

    public PillMenu setOnProgress(Utilities.Callback<Float> callback) {
        onProgress = callback;
        return this;
    }

    public PillMenu setOnClosed(Runnable callback) {
        onClosed = callback;
        return this;
    }

    public void show() {
        // A second call while the menu is open does nothing, so the direction and overflow stay as
        // they were.
        if (isShowing()) return;
        RectF glassRect = new RectF();
        pill.getGlassRect(glassRect);
        View owner = pill.getGlassOwner();
        int[] location = new int[2];
        owner.getLocationInWindow(location);
        Rect visible = new Rect();
        owner.getWindowVisibleDisplayFrame(visible);
        // Rows plus dp(24) of padding, capped by maxHeight when one is set.
        float need = rowsHeight + dp(24);
        if (maxHeight > 0) need = Math.min(need, maxHeight);
        // the space below is bounded by the visible frame and, if set, the bottom limit;
        // when the menu has to open upwards without enough room, the overflow extends below
        int bottom = bottomLimitInWindow > 0 ? Math.min(visible.bottom, bottomLimitInWindow) : visible.bottom;
        float below = bottom - (location[1] + glassRect.bottom);
        float above = (location[1] + glassRect.top) - visible.top;
        // Example: need 168dp, below 100dp, above 150dp; below is neither at least need nor
        // greater than above, so fromBelow becomes true and the menu opens upward.
        fromBelow = !(below >= need || below > above);
        // Same example: above (150) is below need (168), so extraBelow = max(0, min(100-8,
        // 168-150)) = 18dp, keeping a dp(8) margin from the bottom.
        extraBelow = fromBelow && above < need ? (int) Math.max(0, Math.min(below - dp(8), need - above)) : 0;
        // Clears any action left over from an earlier open.
        pendingAction = null;
        // The callback is replaced on every show(); the row's action runs before the caller's
        // onClosed.
        overlay.setOnClosed(() -> {
            Runnable action = pendingAction;
            pendingAction = null;
            if (action != null) action.run();
            if (onClosed != null) onClosed.run();
        });
        overlay.open(this, layout);
    }

    public boolean isShowing() {
        return overlay.isShown(this);
    }

    public void dismiss() {
        // Cleared first so that no row action runs on a close started here.
        pendingAction = null;
        if (isShowing()) {
            overlay.close(true);
        }
    }

    @Override
    public BlurredBackgroundDrawable createMenuGlass(View host) {
        return glassFactory.create(host).setColorProvider(menuColors)
            .setRadius(dp(22)).setPadding(dp(6));
    }

    @Override
    public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
        return menuColors;
    }

    @Override
    public int getButtonsGlassBackgroundColor() {
        return pillColors.getBackgroundColor();
    }

    @Override
    public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
        return pillColors;
    }

    @Override
    public boolean hasMenuGlassStroke() {
        return true;
    }

    @Override
    public void setMenuGlassFrostedProgress(float progress) {
        if (glassSource != null) glassSource.setProgress(progress);
        if (onProgress != null) onProgress.run(progress);
        // Open is marked above 0.9 and teardown waits for progress below 0.06; the gap means small
        // changes near one threshold cannot fire both.
        if (progress > 0.9f) wasOpen = true;
        // Fires only when the overlay is no longer open but still attached, and resetting wasOpen
        // limits it to once per open.
        if (wasOpen && progress < 0.06f && !overlay.isOpened() && shown) {
            wasOpen = false;
            // once the glass has faded out after being open, tear the overlay down
            overlay.post(() -> overlay.close(false));
        }
    }

    @Override
    public boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF out) {
        pill.getGlassRect(out);
        // The anchor rect grows by dp(6) at the bottom when fromBelow, and at the top otherwise.
        if (fromBelow) out.bottom += dp(6);
        else out.top -= dp(6);
        return true;
    }

    @Override
    public View getMenuView() {
        return menuView;
    }

    @Override
    public void setMenuOverlay(SimpleActionBarMenuOverlay overlay, ActionBarMenuItem item) {
        // A non-null overlay means attached; the pill's own glass stays hidden while attached and
        // comes back when null is passed.
        shown = overlay != null;
        pill.setGlassHidden(shown);
    }

    @Override
    public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
        // Returns the overlay only while it is attached, even though the field is always set.
        return shown ? overlay : null;
    }

    @Override
    public Theme.ResourcesProvider getMenuResourcesProvider() {
        return resourcesProvider;
    }

    @Override
    public View getMenuHostView() {
        return pill.getGlassOwner();
    }

    @Override
    public boolean isMenuFromPillBelow() {
        return fromBelow;
    }

    @Override
    public int getMenuDimAlpha() {
        return 51;
    }

    @Override
    public boolean isMenuCentered() {
        // align to the button's center
        return true;
    }
}
