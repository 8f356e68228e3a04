/*
 * The bar's menu as a horizontal row. Each added item reports taps to the bar through onItemClick,
 * or opens its sub menu when it has sub items.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

import org.telegram.ui.Components.LayoutHelper;

/** The row of items on the right of an {@link ActionBar}. */
public class ActionBarMenu extends LinearLayout {

    public ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        parentActionBar = actionBar;
    }

    public ActionBarMenuItem addItem(int id, int icon) {
        // Items take the bar's current item colors; updateItemsColor sets them again when those
        // colors change.
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, parentActionBar.itemsBackgroundColor, parentActionBar.itemsColor, false, parentActionBar.getResourcesProvider());
        item.setTag(id);
        item.setIcon(icon);
        item.setOnClickListener(v -> {
            if (item.hasSubMenu()) {
                // A sub menu opens only if the bar has no click listener or the listener's
                // canOpenMenu allows it.
                if (parentActionBar.actionBarMenuOnItemClick == null || parentActionBar.actionBarMenuOnItemClick.canOpenMenu()) {
                    item.toggleSubMenu();
                }
            } else {
                onItemClick(id);
            }
        });
        // Each item is 48dp wide and as tall as the menu.
        addView(item, LayoutHelper.createLinear(48, LayoutHelper.MATCH_PARENT));
        return item;
    }

    void onItemClick(int id) {
        parentActionBar.onMenuItemClick(id);
    }

    void updateItemsColor() {
        for (int i = 0; i < getChildCount(); i++) {
            // Children that are not menu items are skipped.
            if (getChildAt(i) instanceof ActionBarMenuItem) {
                ((ActionBarMenuItem) getChildAt(i)).setColors(parentActionBar.itemsBackgroundColor, parentActionBar.itemsColor);
            }
        }
    }
}
