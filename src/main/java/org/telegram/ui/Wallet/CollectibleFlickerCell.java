/*
 * Shows a shimmering loading placeholder in a collectibles list, sized to match real gift cells.
 * onMeasure takes the tallest measured WalletGiftCell among its siblings, falls back to the shared
 * lastGiftCellHeight, and uses the default measure when both are zero.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.FlickerLoadingView;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

class CollectibleFlickerCell extends FlickerLoadingView {

    CollectibleFlickerCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        setIsSingleCell(true);
        setViewType(35);
    }

    /**
     * A fallback height shared by all instances, used when no sibling gift cell has been measured;
     * a value of zero leaves the default measurement in place.
     */
    static int lastGiftCellHeight;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = giftCellHeight();
        if (height <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    /**
     * Returns the largest positive measured height among WalletGiftCell siblings, or
     * lastGiftCellHeight when none has been measured yet.
     */
    private int giftCellHeight() {
        int height = 0;
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); ++i) {
                View child = parent.getChildAt(i);
                if (child instanceof WalletGiftCell && child.getMeasuredHeight() > 0) {
                    height = Math.max(height, child.getMeasuredHeight());
                }
            }
        }
        if (height <= 0) {
            height = lastGiftCellHeight;
        }
        return height;
    }

    public static class Factory extends UItem.UItemFactory<CollectibleFlickerCell> {
        static { setup(new Factory()); }

        @Override
        public CollectibleFlickerCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new CollectibleFlickerCell(context, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            // Requests a new layout on rebind so the height is computed again against the gift
            // cells currently present.
            view.requestLayout();
        }

        /**
         * Placeholders span one column and are matched only by id, so distinct ids keep separate
         * loading cells apart.
         */
        public static UItem of(int id) {
            UItem item = UItem.ofFactory(CollectibleFlickerCell.Factory.class).setSpanCount(1);
            item.id = id;
            return item;
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            return a.id == b.id;
        }

        @Override
        public boolean isClickable() {
            return false;
        }

    }
}
