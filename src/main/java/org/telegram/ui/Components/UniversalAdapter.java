/*
 * update runs fillItems into a fresh list while `filling` points at it; whiteSectionStart and
 * whiteSectionEnd called during that run record index ranges. Those ranges become the per-row
 * inSection marks. The new list then replaces items, either with a full refresh or through a
 * DiffUtil diff. Binding reads those marks and the next row to pick dividers and white
 * backgrounds. View types below the built-in range's end are made here; any other type is resolved
 * through the UItemFactory registry.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.RadioCell;
import org.telegram.ui.Cells.TextCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;

import java.util.ArrayList;

/**
 * The adapter of a list built from UItems: fillItems lists the rows, update() asks for them again
 * and shows the change (animated through a diff). Rows listed between whiteSectionStart and
 * whiteSectionEnd form a white section.
 */
public class UniversalAdapter extends RecyclerListView.SelectionAdapter {

    /**
     * Built-in types run from 0 to 7, and factory types start at 1000. onBindViewHolder treats
     * every type up to VIEW_TYPE_FLICKER as built-in, so it has to stay the largest built-in
     * value.
     */
    public static final int VIEW_TYPE_CUSTOM = 0;
    public static final int VIEW_TYPE_SHADOW = 1;
    public static final int VIEW_TYPE_HEADER = 2;
    public static final int VIEW_TYPE_CHECK = 3;
    public static final int VIEW_TYPE_BUTTON = 4;
    public static final int VIEW_TYPE_RADIO = 5;
    public static final int VIEW_TYPE_SPACE = 6;
    public static final int VIEW_TYPE_FLICKER = 7;

    private final RecyclerListView listView;
    private final Context context;
    private final int currentAccount;
    private final int classGuid;
    private final boolean dialog;
    private final Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems;
    private final Theme.ResourcesProvider resourcesProvider;

    private ArrayList<UItem> items = new ArrayList<>();
    /** For each item, whether it lies in a white section. */
    private boolean[] inSection = new boolean[0];
    /**
     * Non-null only while update is running fillItems; section calls made at any other time record
     * nothing.
     */
    private ArrayList<UItem> filling;
    /**
     * -1 means no section is open.
     */
    private int sectionStart = -1;
    /**
     * Each entry holds the first and last index of a section, both inclusive.
     */
    private final ArrayList<int[]> sections = new ArrayList<>();
    private boolean applyBackground = true;

    public UniversalAdapter(RecyclerListView listView, Context context, int currentAccount, int classGuid, boolean dialog, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Theme.ResourcesProvider resourcesProvider) {
        this.listView = listView;
        this.context = context;
        this.currentAccount = currentAccount;
        this.classGuid = classGuid;
        this.dialog = dialog;
        this.fillItems = fillItems;
        this.resourcesProvider = resourcesProvider;
        // Fills the list at once, so the fillItems callback runs inside this constructor; whatever
        // it reads must already be set up.
        update(false);
    }

    public void whiteSectionStart() {
        // Remembers the index the next added row will get; outside a fill it stores -1, so the
        // matching end adds nothing.
        sectionStart = filling != null ? filling.size() : -1;
    }

    public void whiteSectionEnd() {
        // A section with no rows is dropped. For example, start at 3 and then three added rows
        // give size 6, which records [3, 5].
        if (filling != null && sectionStart >= 0 && filling.size() > sectionStart) {
            sections.add(new int[] {sectionStart, filling.size() - 1});
        }
        // Reset so that a second end call without a new start adds nothing.
        sectionStart = -1;
    }

    public void setApplyBackground(boolean apply) {
        applyBackground = apply;
        // Backgrounds are chosen at bind time, so every row is bound again.
        notifyDataSetChanged();
    }

    /** Lists the items again; animated shows the change item by item. */
    public void update(boolean animated) {
        final ArrayList<UItem> old = items;
        final ArrayList<UItem> fresh = new ArrayList<>();
        // Sections from the previous fill are discarded; each fill declares them anew.
        sections.clear();
        sectionStart = -1;
        filling = fresh;
        if (fillItems != null) {
            fillItems.run(fresh, this);
        }
        // Cleared right after filling, so later section calls don't touch this list.
        filling = null;
        // A section that was started but never ended is not marked.
        boolean[] marks = new boolean[fresh.size()];
        for (int[] section : sections) {
            for (int i = section[0]; i <= section[1]; i++) {
                marks[i] = true;
            }
        }
        // The new list is in place before the diff is dispatched, so adapter callbacks during
        // dispatch already see the new size; the diff itself reads both lists through the captured
        // locals.
        items = fresh;
        inSection = marks;
        if (!animated) {
            notifyDataSetChanged();
            return;
        }
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return old.size();
            }

            @Override
            public int getNewListSize() {
                return fresh.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Identity comes from itemEquals. Factory items compare through their factory.
                // Other items compare by view type and id, and items with id 0 also need the same
                // view and equal text.
                return old.get(oldItemPosition).itemEquals(fresh.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return old.get(oldItemPosition).contentsEquals(fresh.get(newItemPosition));
            }
        }).dispatchUpdatesTo(this);
        // Neighbours decide dividers and section edges, so the rows left in place are bound again.
        notifyItemRangeChanged(0, fresh.size(), DIVIDERS);
    }

    /**
     * A marker payload. This adapter overrides only the two-argument bind, and RecyclerView's
     * default payload bind forwards to it, so such rows get a full rebind.
     */
    private static final Object DIVIDERS = new Object();

    /**
     * Returns null when out of range; binding relies on this to look up the row after the last
     * one.
     */
    public UItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * Returns the first match. Many custom rows keep id 0, so a search for 0 finds only the first
     * of them.
     */
    public int findPositionByItemId(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The bounds check matters because binding asks about position + 1.
     */
    public boolean isInWhiteSection(int position) {
        return position >= 0 && position < inSection.length && inSection[position];
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // The adapter position can be NO_POSITION (-1) while changes are applied; getItem then
        // returns null and the row stays disabled.
        UItem item = getItem(holder.getAdapterPosition());
        if (item == null) {
            return false;
        }
        switch (item.viewType) {
            case VIEW_TYPE_CHECK:
            case VIEW_TYPE_BUTTON:
            case VIEW_TYPE_RADIO:
                return true;
            default:
                // Factory rows follow isClickable. The custom, shadow, header, space and flicker
                // types are never enabled.
                UItem.UItemFactory<?> factory = UItem.UItemFactory.byViewType(item.viewType);
                return factory != null && factory.isClickable();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            // An empty container; the item's own view is attached to it at bind time, so the
            // holder can be reused for other custom items.
            case VIEW_TYPE_CUSTOM:
                view = new FrameLayout(context);
                break;
            case VIEW_TYPE_SHADOW:
                view = new TextInfoPrivacyCell(context, resourcesProvider);
                break;
            case VIEW_TYPE_HEADER:
                view = new HeaderCell(context, resourcesProvider);
                break;
            case VIEW_TYPE_CHECK:
                view = new TextCheckCell(context, resourcesProvider);
                break;
            case VIEW_TYPE_BUTTON:
                view = new TextCell(context, resourcesProvider);
                break;
            case VIEW_TYPE_RADIO:
                view = new RadioCell(context, resourcesProvider);
                break;
            case VIEW_TYPE_FLICKER:
                view = new FlickerView(context, resourcesProvider);
                break;
            case VIEW_TYPE_SPACE:
                view = new View(context);
                break;
            default:
                view = UItem.UItemFactory.byViewType(viewType).createView(context, listView, currentAccount, classGuid, resourcesProvider);
                break;
        }
        // Layout params are set here, so bind can change the height in place for space and flicker
        // rows.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerListView.Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final UItem item = items.get(position);
        final View view = holder.itemView;
        final UItem next = getItem(position + 1);
        // A divider appears only when this row and the next are both in a white section. For
        // example, with rows 2 to 4 marked, rows 2 and 3 get one and row 4 does not.
        final boolean divider = !item.hideDivider && next != null && isInWhiteSection(position) && isInWhiteSection(position + 1);
        switch (item.viewType) {
            case VIEW_TYPE_CUSTOM: {
                FrameLayout container = (FrameLayout) view;
                // The view is re-attached only when it moved. The container's previous view is
                // removed, and the item view is taken from any other parent, because an Android
                // view can have just one parent.
                if (item.view != null && item.view.getParent() != container) {
                    container.removeAllViews();
                    if (item.view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) item.view.getParent()).removeView(item.view);
                    }
                    // A positive intValue is the height in px; otherwise the view wraps its
                    // content.
                    container.addView(item.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, item.intValue > 0 ? item.intValue : ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                break;
            }
            case VIEW_TYPE_SHADOW:
                ((TextInfoPrivacyCell) view).setText(item.text);
                break;
            case VIEW_TYPE_HEADER:
                ((HeaderCell) view).setText(item.text);
                break;
            case VIEW_TYPE_CHECK:
                ((TextCheckCell) view).setTextAndCheck(item.text, item.checked, divider);
                break;
            case VIEW_TYPE_BUTTON:
                ((TextCell) view).setText(item.text, item.red, divider);
                break;
            case VIEW_TYPE_RADIO:
                ((RadioCell) view).setText(item.text, item.checked, divider);
                break;
            case VIEW_TYPE_FLICKER:
                // Placeholder rows have a fixed 58dp height whatever their intValue.
                view.getLayoutParams().height = AndroidUtilities.dp(58);
                break;
            case VIEW_TYPE_SPACE:
                // A space of 0 px is zero-high.
                view.getLayoutParams().height = item.intValue;
                break;
            default:
                // The UniversalRecyclerView argument is null when the list is a plain
                // RecyclerListView.
                UItem.UItemFactory.byViewType(item.viewType).bindView(view, item, divider, this, listView instanceof UniversalRecyclerView ? (UniversalRecyclerView) listView : null);
                break;
        }
        final boolean sectionsDrawn = listView instanceof UniversalRecyclerView && ((UniversalRecyclerView) listView).hasSections();
        // The adapter paints white backgrounds only when the list doesn't report sections of its
        // own.
        final boolean white = applyBackground && !sectionsDrawn && isInWhiteSection(position);
        if (white) {
            view.setBackgroundColor(Theme.getColor(dialog ? Theme.key_dialogBackground : Theme.key_windowBackgroundWhite, resourcesProvider));
        } else if (item.viewType <= VIEW_TYPE_FLICKER) {
            view.setBackground(null);
        }
        // Runs last, so it can override anything set above, including the background.
        if (item.bind != null) {
            item.bind.run(view);
        }
    }

    /** A grey placeholder row shown while the real rows load: a circle and two lines. */
    private static class FlickerView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FlickerView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            // Alpha 40 of 255 makes the grey shapes faint.
            paint.setAlpha(40);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle is the row height minus 12dp, capped at 42dp: a 58dp row gives 46dp, so
            // the circle is 42dp, starting 16dp from the left.
            final float r = AndroidUtilities.dp(4), cy = getHeight() / 2f, size = Math.min(getHeight() - AndroidUtilities.dp(12), AndroidUtilities.dp(42));
            canvas.drawCircle(AndroidUtilities.dp(16) + size / 2f, cy, size / 2f, paint);
            // The bars start 12dp past the circle, at 16dp + size + 12dp.
            final float left = AndroidUtilities.dp(28) + size;
            // The upper bar is 8dp high, ending 4dp above centre, 140dp long, and stops 16dp
            // before the right edge on narrow rows.
            AndroidUtilities.rectTmp.set(left, cy - AndroidUtilities.dp(12), Math.min(getWidth() - AndroidUtilities.dp(16), left + AndroidUtilities.dp(140)), cy - AndroidUtilities.dp(4));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, r, r, paint);
            // The lower bar mirrors it below centre and is shorter, at 90dp.
            AndroidUtilities.rectTmp.set(left, cy + AndroidUtilities.dp(4), Math.min(getWidth() - AndroidUtilities.dp(16), left + AndroidUtilities.dp(90)), cy + AndroidUtilities.dp(12));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, r, r, paint);
        }
    }
}
