/*
 * Builds a menu row by row with chained calls and shows it in a popup window placed against an
 * anchor view. show adds a dim view over the container, hides a ScrimView anchor's own drawing and
 * draws its copy above the dim, then measures and places the popup. Dismissal by the popup window
 * ends in onDismissed, which removes the dim, restores the anchor and runs the dismiss listener. A
 * null popupWindow marks the options as not shown, so show can run again afterwards.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * A popup menu of options anchored to a view. Shown with a dim over the container; an anchor
 * that is a {@link ScrimView} is drawn again above the dim.
 */
public class ItemOptions {

    /** A view that draws its own copy above the dim while the options are open. */
    public interface ScrimView {
        void setScrimHidden(boolean hidden);

        void drawScrim(Canvas canvas, float alpha);

        void getBounds(RectF bounds);
    }

    /** A view that covers parts of the scrim (e.g. a bar over a list). */
    public interface ScrimOccluder {
        void getScrimOcclusions(Utilities.Callback<Path> occlusion);
    }

    private final ViewGroup container;
    private final View anchor;
    private final Theme.ResourcesProvider resourcesProvider;
    private final Context context;
    private final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
    private ActionBarPopupWindow popupWindow;
    private View dimView;
    /**
     * Alpha of the black dim, where 0x33 is the default; a value of 0 or less adds no dim view at
     * all.
     */
    private int dimAlpha = 0x33;
    private int gravity = Gravity.LEFT;
    private Runnable dismissListener;

    private ItemOptions(ViewGroup container, Theme.ResourcesProvider resourcesProvider, View anchor, boolean swipeback) {
        this.container = container;
        this.anchor = anchor;
        this.resourcesProvider = resourcesProvider;
        this.context = anchor.getContext();
        layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(context, 0, resourcesProvider,
            swipeback ? ActionBarPopupWindow.ActionBarPopupWindowLayout.FLAG_USE_SWIPEBACK : 0);
    }

    public static ItemOptions makeOptions(BaseFragment fragment, View anchor, boolean swipeback) {
        return new ItemOptions(Bulletin.containerOf(fragment), fragment.getResourceProvider(), anchor, swipeback);
    }

    public static ItemOptions makeOptions(ViewGroup container, Theme.ResourcesProvider resourcesProvider, View anchor) {
        return new ItemOptions(container, resourcesProvider, anchor, false);
    }

    /** Recolours the gaps between groups of rows. */
    public static void setGapBackgroundColor(ViewGroup layout, int color) {
        // Accepts either a popup layout, whose rows live in its items layout, or a plain group of
        // rows.
        ViewGroup items = layout instanceof ActionBarPopupWindow.ActionBarPopupWindowLayout
            ? ((ActionBarPopupWindow.ActionBarPopupWindowLayout) layout).getItemsLayout() : layout;
        for (int i = 0; i < items.getChildCount(); i++) {
            View child = items.getChildAt(i);
            if (child instanceof ActionBarPopupWindow.GapView) {
                ((ActionBarPopupWindow.GapView) child).setColor(color);
            }
        }
    }

    public ItemOptions add(int iconResId, CharSequence text, Runnable onClick) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(context, false, false, resourcesProvider);
        item.setTextAndIcon(text, iconResId);
        return addItem(item, onClick);
    }

    public ItemOptions addChecked(boolean checked, CharSequence text, Runnable onClick) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(context, 1, false, false, resourcesProvider);
        item.setText(text);
        item.setChecked(checked);
        return addItem(item, onClick);
    }

    private ItemOptions addItem(ActionBarMenuSubItem item, Runnable onClick) {
        // A tap closes the menu first and then runs the action; a null action only closes it.
        item.setOnClickListener(v -> {
            dismiss();
            if (onClick != null) onClick.run();
        });
        // Each row is full width and 48dp high.
        layout.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        return this;
    }

    public ItemOptions setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ItemOptions setDimAlpha(int dimAlpha) {
        this.dimAlpha = dimAlpha;
        return this;
    }

    public ItemOptions setOnDismiss(Runnable dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public ViewGroup getLayout() {
        return layout;
    }

    /** Detaches the rows so another menu can host them. */
    public Iterable<View> takeItems() {
        ViewGroup items = layout.getItemsLayout();
        ArrayList<View> views = new ArrayList<>();
        // Always takes child 0 until none remain, so the rows come out in their shown order.
        while (items.getChildCount() > 0) {
            views.add(items.getChildAt(0));
            items.removeViewAt(0);
        }
        return views;
    }

    public ItemOptions show() {
        // A second show while open, or an anchor not attached to a window, changes nothing.
        if (popupWindow != null || !anchor.isAttachedToWindow()) {
            return this;
        }
        layout.updateRadialSelectors();
        if (container != null && dimAlpha > 0) {
            dimView = new View(context) {
                private final RectF bounds = new RectF();

                @Override
                protected void onDraw(Canvas canvas) {
                    // Shifting dimAlpha into the top byte gives black at that alpha, e.g. 0x33
                    // becomes 0x33000000.
                    canvas.drawColor(dimAlpha << 24);
                    if (anchor instanceof ScrimView) {
                        int[] a = new int[2], c = new int[2];
                        anchor.getLocationInWindow(a);
                        getLocationInWindow(c);
                        ((ScrimView) anchor).getBounds(bounds);
                        canvas.save();
                        // Both positions are window coordinates, so their difference moves the
                        // canvas from the dim view's origin to the anchor's. There the anchor's
                        // bounds are clipped and its copy drawn at full alpha.
                        canvas.translate(a[0] - c[0], a[1] - c[1]);
                        canvas.clipRect(bounds);
                        ((ScrimView) anchor).drawScrim(canvas, 1f);
                        canvas.restore();
                    }
                }
            };
            container.addView(dimView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The anchor stops drawing itself while its copy shows above the dim; onDismissed
            // turns this back.
            if (anchor instanceof ScrimView) ((ScrimView) anchor).setScrimHidden(true);
        }
        popupWindow = new ActionBarPopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDismissListener(this::onDismissed);
        // Measuring first, capped at the display size, gives the popup size needed to place it.
        layout.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.displaySize.x, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(AndroidUtilities.displaySize.y, View.MeasureSpec.AT_MOST));
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        // Gravity.RIGHT lines up the popup's right edge with the anchor's; any other value lines
        // up the left edges.
        int x = gravity == Gravity.RIGHT ? loc[0] + anchor.getWidth() - layout.getMeasuredWidth() : loc[0];
        int y = loc[1] + anchor.getHeight();
        // Flips above the anchor only when the popup overflows the root below and fits above. An
        // anchor at y 1800, 100 high, with a 400px popup in a 2000px root gives 2300 > 2000, so y
        // becomes 1400.
        if (y + layout.getMeasuredHeight() > anchor.getRootView().getHeight() && loc[1] - layout.getMeasuredHeight() >= 0) {
            y = loc[1] - layout.getMeasuredHeight();
        }
        // Negative coordinates are clamped to the window's top-left corner.
        popupWindow.showAtLocation(anchor.getRootView(), Gravity.LEFT | Gravity.TOP, Math.max(0, x), Math.max(0, y));
        return this;
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        } else if (dismissListener != null) {
            // shown by a menu host instead of its own popup: the listener closes that menu
            dismissListener.run();
        }
    }

    private void onDismissed() {
        // Clearing the popup marks the options as closed, so a later show builds a new popup.
        popupWindow = null;
        if (dimView != null) {
            AndroidUtilities.removeFromParent(dimView);
            dimView = null;
        }
        if (anchor instanceof ScrimView) ((ScrimView) anchor).setScrimHidden(false);
        if (dismissListener != null) dismissListener.run();
    }
}
