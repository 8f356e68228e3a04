/*
 * Arranges action bar menu items in a right-aligned horizontal row and animates items as they
 * appear and disappear. Every addItem overload ends in addItemAt, which builds a
 * SimpleActionBarMenuItem tagged with its id and sends clicks to a submenu, to the bar's search
 * field or to the bar's item callback. Each child has a Slot in a map. Each layout pass gives the
 * visible slots to a ListAnimator, whose frames move, fade and scale the views through translation
 * rather than relayout. Hidden items stay attached until their fade-out ends and are then set to
 * GONE.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.lerp;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

import me.vkryl.android.animator.ListAnimator;
import me.vkryl.core.lambda.Destroyable;

import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.RLottieDrawable;

public class SimpleActionBarMenu extends LinearLayout {

  final SimpleActionBar parentBar;
  final boolean isActionMode;

  SimpleActionBarMenu (Context context, SimpleActionBar parent, boolean isActionMode) {
    super(context);
    this.parentBar = parent;
    this.isActionMode = isActionMode;
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
  }

  @NonNull
  public SimpleActionBarMenuItem addItem (int id, int icon) {
    return addItemAt(-1, id, icon, null, null, dp(48), null);
  }

  @NonNull
  public SimpleActionBarMenuItem addItem (int id, int icon, Theme.ResourcesProvider resourcesProvider) {
    return addItem(id, icon);
  }

  @NonNull
  public SimpleActionBarMenuItem addItem (int id, Drawable drawable) {
    return addItemAt(-1, id, 0, null, drawable, dp(48), null);
  }

  @NonNull
  public SimpleActionBarMenuItem addItem (int id, CharSequence text) {
    return addItemAt(-1, id, 0, text, null, 0, null);
  }

  @NonNull
  public SimpleActionBarMenuItem addItemWithWidth (int id, int icon, int width) {
    return addItemAt(-1, id, icon, null, null, width, null);
  }

  @NonNull
  public SimpleActionBarMenuItem addItemWithWidth (int id, int icon, int width, CharSequence title) {
    return addItemAt(-1, id, icon, null, null, width, title);
  }

  @NonNull
  public SimpleActionBarMenuItem addItemWithWidth (int id, Drawable drawable, int width, CharSequence title) {
    return addItemAt(-1, id, 0, null, drawable, width, title);
  }

  @NonNull
  public SimpleActionBarMenuItem addItemAt (int index, int id, int icon, CharSequence text, Drawable drawable, int width, CharSequence title) {
    SimpleActionBarMenuItem item = new SimpleActionBarMenuItem(getContext(), this, parentBar.getItemsBackgroundColor(isActionMode), parentBar.getItemsColor(isActionMode), text != null, parentBar.resourcesProvider);
    // The id is stored as a boxed Integer tag; getItem finds the view again with findViewWithTag,
    // which compares tags by equals.
    item.setTag(id);
    LayoutParams params;

    if (text != null) {
      item.textView.setText(text);
      params = new LayoutParams(width != 0 ? width : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
      // Text items get 6dp side margins and wrap their text unless a nonzero width is given.
      params.leftMargin = params.rightMargin = dp(6);
    } else {
      if (drawable instanceof RLottieDrawable) {
        item.iconView.setAnimation((RLottieDrawable) drawable);
      } else if (drawable != null) {
        item.iconView.setImageDrawable(drawable);
      } else if (icon != 0) {
        item.iconView.setImageResource(icon);
      }
      params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
      // Icon slots overlap their neighbours by 5dp on each side, so a 48dp icon takes 38dp of row
      // width.
      params.leftMargin = params.rightMargin = -dp(5);
    }

    addView(item, index, params);

    item.setOnClickListener(v -> {
      // A submenu takes priority over the search flag; if the bar refuses to open a menu, the
      // click does nothing.
      if (item.hasSubMenu()) {
        if (parentBar.canOpenMenu()) {
          item.toggleSubMenu();
        }
      } else if (item.isSearchField()) {
        parentBar.setSearchItem(item);
        parentBar.openSearchField(true, true);
      } else {
        onItemClick(id);
      }
    });

    if (title != null) {
      item.setContentDescription(title);
    }

    return item;
  }

  @Nullable
  public SimpleActionBarMenuItem getItem (int id) {
    View v = findViewWithTag(id);
    return v instanceof SimpleActionBarMenuItem ? (SimpleActionBarMenuItem) v : null;
  }

  public void clearItems () {
    removeAllViews();
  }

  public void onItemClick (int id) {
    parentBar.onItemClick(id);
  }

  public void hideAllPopupMenus () {
    final int count = getChildCount();
    for (int i = 0; i < count; ++i) {
      View v = getChildAt(i);
      if (v instanceof ActionBarMenuItem) {
        ((ActionBarMenuItem) v).closeSubMenu();
      }
    }
  }

  public void onMenuButtonPressed () {
    final int count = getChildCount();
    for (int i = 0; i < count; ++i) {
      View v = getChildAt(i);
      // Stops after the first visible item with a submenu, so each call toggles at most one
      // submenu.
      if (v instanceof ActionBarMenuItem && v.getVisibility() == View.VISIBLE) {
        ActionBarMenuItem item = (ActionBarMenuItem) v;
        if (item.hasSubMenu()) {
          item.toggleSubMenu();
          break;
        }
      }
    }
  }

  public void updateItemsColors() {
    int iconColor = parentBar.getItemsColor(isActionMode);
    int selectorColor = parentBar.getItemsBackgroundColor(isActionMode);
    final int count = getChildCount();
    for (int i = 0; i < count; ++i) {
      View v = getChildAt(i);
      if (v instanceof ActionBarMenuItem) {
        ActionBarMenuItem item = (ActionBarMenuItem) v;
        item.setIconColor(iconColor);
        if (item.textView != null) {
          item.textView.setTextColor(iconColor);
        }
        item.setBackground(Theme.createSelectorDrawable(selectorColor, item.textView != null ? 5 : 1));
      }
    }
  }

  public float getPillWidth () {
    ListAnimator.Metadata metadata = this.listAnimator.getMetadata();
    // Reads the animator's current width, so during transitions it lags behind getTargetPillWidth;
    // the 8dp padding is scaled by total visibility, so an emptying row shrinks to zero.
    return metadata.getTotalWidth() + dp(8) * metadata.getTotalVisibility();
  }

  public float getTargetPillWidth () {
    float width = 0;
    final int menuItemsCount = getChildCount();
    for (int a = 0; a < menuItemsCount; a++) {
      View child = getChildAt(a);
      if (isSlotVisible(child)) {
        width += getSlotWidth(child);
      }
    }
    // Sums the widths once animations settle; an empty row gives 0 rather than the bare padding,
    // e.g. two 48dp icons give 38 + 38 + 8 = 84dp.
    return width > 0 ? width + (float) dp(8) : 0;
  }

  boolean canAnimateItems () {
    // Action-mode menus animate only while action mode is shown and has started appearing; other
    // menus only need to be laid out with animations allowed.
    return isLaidOut() && parentBar.isAnimationsAllowed() && (!isActionMode || (parentBar.isActionModeShowed() && parentBar.getActionModeFactor() > 0f));
  }

  /**
   * Menu items go GONE only if they are still marked hidden, so an item shown again during its
   * fade-out stays visible.
   */
  private static void hideSlotView (View view) {
    if (view instanceof SimpleActionBarMenuItem) {
      ((SimpleActionBarMenuItem) view).onHideFinished();
    } else {
      view.setVisibility(GONE);
    }
  }

  void onItemShownChanged (boolean animated) {
    if (!animated || !parentBar.isAnimationsAllowed()) {
      // A non-animated change makes the next onLayout move the animator straight to the new state.
      this.skipNextAnimation = true;
    }
    requestLayout();
  }

  private static boolean isSlotVisible (View v) {
    // Menu items are judged by their shown flag, so an item that is fading out is excluded even
    // though it is not yet GONE.
    return v.getVisibility() != GONE && (!(v instanceof SimpleActionBarMenuItem) || ((SimpleActionBarMenuItem) v).isItemShown());
  }

  private static int getSlotWidth (View v) {
    LayoutParams params = (LayoutParams) v.getLayoutParams();
    // Before the first measure the measured width is 0, so a fixed layout width is used instead;
    // margins are included, so negative icon margins shrink the slot.
    return params.leftMargin + ((v.getMeasuredWidth() <= 0 && params.width > 0) ? params.width : v.getMeasuredWidth()) + params.rightMargin;
  }

  /**
   * Wraps a child view for ListAnimator, which reads its size through getWidth and getHeight;
   * applySlots pushes each entry's visibility into setVisibilityFactor.
   */
  private static class Slot implements ListAnimator.Measurable, Destroyable {
    final View view;
    private float visibilityFactor = 1f;
    private float pillScale = 1f;
    private float baseAlpha = 1f;
    boolean inAnimator;

    Slot (View view) {
      this.view = view;
    }

    void setVisibilityFactor (float visibilityFactor, float pillScale) {
      if (this.visibilityFactor == visibilityFactor && this.pillScale == pillScale) {
        return;
      }
      // The view's own alpha is captured only while it is fully visible, so partial factors
      // multiply the original alpha rather than one that is already faded.
      if (this.visibilityFactor == 1f) {
        baseAlpha = view.getAlpha();
      }
      this.visibilityFactor = visibilityFactor;
      this.pillScale = pillScale;
      view.setAlpha(baseAlpha * visibilityFactor);
      // Items shrink toward 60% as they fade and are also capped by the pill scale: factor 0.5
      // gives 0.8, and with pillScale 0.7 the result is 0.7.
      float scale = Math.min(
        lerp(.6f, 1f, visibilityFactor),
        pillScale
      );
      view.setScaleX(scale);
      view.setScaleY(scale);
    }

    @Override
    public void performDestroy () {
      // A hidden view is set GONE and its alpha and scale are restored, so a later show starts
      // from full size.
      if (!isSlotVisible(view)) {
        hideSlotView(view);
        setVisibilityFactor(1f, 1f);
      }
    }

    @Override
    public int getWidth () {
      return getSlotWidth(view);
    }

    @Override
    public int getHeight () {
      return view.getMeasuredHeight();
    }

    @Override
    public int hashCode () {
      return view.hashCode();
    }

    @Override
    public boolean equals (@Nullable Object obj) {
      return obj instanceof Slot && ((Slot) obj).view == this.view;
    }
  }

  private final HashMap<View, Slot> slots = new HashMap<>();
  private final ArrayList<Slot> visibleSlots = new ArrayList<>();
  /**
   * Every animation frame reapplies translations and visibility factors; transitions last 380ms
   * with an ease-out quint curve.
   */
  private final ListAnimator<Slot> listAnimator = new ListAnimator<>((id) -> {
    onSlotsChanged();
  }, CubicBezierInterpolator.EASE_OUT_QUINT, 380L);

  /**
   * Starts true so the first layout places items without animating.
   */
  private boolean skipNextAnimation = true;

  @Override
  public void onViewAdded (View child) {
    super.onViewAdded(child);
    slots.put(child, new Slot(child));
  }

  @Override
  public void onViewRemoved (View child) {
    super.onViewRemoved(child);
    slots.remove(child);
  }

  @Override
  protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    visibleSlots.clear();
    final int n = getChildCount();
    for (int i = 0; i < n; ++i) {
      View child = getChildAt(i);
      Slot slot = slots.get(child);
      if (slot == null || !isSlotVisible(child)) {
        continue;
      }
      visibleSlots.add(slot);
    }
    // Gives the animator the new visible slots in child order; the change animates unless it was
    // marked to skip or the view is not yet laid out.
    listAnimator.reset(visibleSlots, !skipNextAnimation && isLaidOut());
    skipNextAnimation = false;
    applySlots();
    final int count = getChildCount();
    for (int i = 0; i < count; ++i) {
      View child = getChildAt(i);
      Slot slot = slots.get(child);
      // Hidden children that the animator no longer tracks have no fade left to wait for, so they
      // are hidden immediately.
      if (slot != null && !slot.inAnimator && child.getVisibility() != View.GONE && !isSlotVisible(child)) {
        hideSlotView(child);
      }
    }
    parentBar.invalidate();
  }

  private void onSlotsChanged () {
    applySlots();
    parentBar.invalidate();
  }

  private void applySlots () {
    for (Slot slot : slots.values()) {
      slot.inAnimator = false;
    }
    final float baseX = getWidth() - getPaddingRight();
    final float fullWidth = listAnimator.getMetadata().getTotalWidth();
    // Items scale down when the animated pill is narrower than 46dp; e.g. a 23dp pill gives 0.5.
    final float pillScale = Math.min(1f, getPillWidth() / dp(46));
    for (ListAnimator.Entry<Slot> entry : listAnimator) {
      Slot slot = entry.item;
      View view = slot.view;
      LayoutParams lp = (LayoutParams) view.getLayoutParams();
      RectF pos = entry.getRectF();
      slot.inAnimator = true;
      // Places entries in a strip whose right edge is at the inner right edge, widened to at least
      // fullWidth: with baseX 300, fullWidth 76, entry left 38 and margin -5, the target left is
      // 257, and the translation is that minus the layout position.
      view.setTranslationX(baseX - Math.max(fullWidth, pos.right) + pos.left + (float) lp.leftMargin - view.getLeft());
      slot.setVisibilityFactor(entry.getVisibility(), pillScale);
    }
  }

}
