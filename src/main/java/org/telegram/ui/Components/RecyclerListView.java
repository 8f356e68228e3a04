/*
 * A GestureDetector fed from an item touch listener turns touches into presses, taps and long
 * presses. onDown records the pressed child, and dispatchDraw paints the selector behind it. Taps
 * and long presses find the child under the finger, check it against the SelectionAdapter, and
 * call the extended listener if one is set, otherwise the plain one. An AdapterDataObserver, moved
 * along with the adapter, switches between the empty view and the list whenever the item count can
 * change. The section fields and helpers only store settings and answer questions about positions,
 * colours and child edges.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * The app's list: a RecyclerView that dispatches item taps and long presses to listeners (only
 * for items its SelectionAdapter enables), shows an empty view when the adapter has no items,
 * draws a selector behind the pressed item, and tells whether the user is scrolling it.
 */
public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * x and y are relative to the item's top-left corner. When both kinds of listener are set, the
     * extended one is called and the plain one is not.
     */
    public interface OnItemClickListenerExtended {
        void onItemClick(View view, int position, float x, float y);
    }

    /**
     * Returning true marks the press as handled, which triggers the long-press haptic.
     */
    public interface OnItemLongClickListener {
        boolean onItemClick(View view, int position);
    }

    public interface OnItemLongClickListenerExtended {
        boolean onItemClick(View view, int position, float x, float y);
    }

    /** A view whose section background continues above its top (it gets no top corners). */
    public interface SectionContentAboveTop {
        boolean hasSectionContentAboveTop();
    }

    public enum SectionsDrawingMode {
        OPAQUE_BACKGROUND, FULL_BACKGROUND, SECTION_COLOR_BACKGROUND, DRAW_VERTICES
    }

    public static class Holder extends ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class SelectionAdapter extends RecyclerView.Adapter {
        /**
         * Returning false removes the item's selector, tap and long press.
         */
        public abstract boolean isEnabled(RecyclerView.ViewHolder holder);
    }

    protected final Theme.ResourcesProvider resourcesProvider;
    /**
     * Set when a drag starts and cleared only at idle, so it stays true through the fling that
     * follows a drag.
     */
    public boolean scrollingByUser;
    /** Sections are clipped to the list's padding instead of running under it. */
    public boolean applyPaddingToSections;
    /** (first, last) adapter positions (AndroidUtilities.pack) each drawn as one section. */
    public ArrayList<Long> forcedSections;

    private OnItemClickListener onItemClickListener;
    private OnItemClickListenerExtended onItemClickListenerExtended;
    private OnItemLongClickListener onItemLongClickListener;
    private OnItemLongClickListenerExtended onItemLongClickListenerExtended;
    private View emptyView;
    private View pressedChild;
    private int selectorColor;
    private Drawable selectorDrawable;
    private boolean captureSectionsDecoratorAllowed;
    private final GestureDetector gestureDetector;

    /**
     * The item count can only change on these three events; range changes and moves leave it as it
     * was.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public RecyclerListView(Context context) {
        this(context, null);
    }

    public RecyclerListView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setSelectorDrawableColor(Theme.getColor(Theme.key_listSelector, resourcesProvider));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                // Disabled items and empty space get no selector.
                pressedChild = child != null && isItemEnabled(child) ? child : null;
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                if (child != null && isItemEnabled(child)) {
                    int position = getChildAdapterPosition(child);
                    // NO_POSITION can come back for a child that is being removed or before a
                    // pending layout, so it gets no click.
                    if (position != NO_POSITION) {
                        child.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        float x = e.getX() - child.getLeft(), y = e.getY() - child.getTop();
                        if (onItemClickListenerExtended != null) {
                            onItemClickListenerExtended.onItemClick(child, position, x, y);
                        } else if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(child, position);
                        }
                    }
                }
                // The selector is cleared after every tap, whether or not a listener was called.
                clearPressed();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                // No clearPressed here; the touch listener clears the selector on UP or CANCEL
                // anyway.
                if (child == null || !isItemEnabled(child)) {
                    return;
                }
                int position = getChildAdapterPosition(child);
                boolean handled = false;
                if (position != NO_POSITION) {
                    float x = e.getX() - child.getLeft(), y = e.getY() - child.getTop();
                    if (onItemLongClickListenerExtended != null) {
                        handled = onItemLongClickListenerExtended.onItemClick(child, position, x, y);
                    } else if (onItemLongClickListener != null) {
                        handled = onItemLongClickListener.onItemClick(child, position);
                    }
                }
                if (handled) {
                    // Haptic feedback only when a listener reported the press as handled.
                    child.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                }
                clearPressed();
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // A touch that lands while the list is dragging or settling is not passed on, so
                // it can't become a tap or long press.
                if (getScrollState() == SCROLL_STATE_IDLE) {
                    gestureDetector.onTouchEvent(e);
                }
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    clearPressed();
                }
                // Returning false never takes the touch away from the children or from the list's
                // own scrolling.
                return false;
            }
        });
    }

    private boolean isItemEnabled(View child) {
        if (!(getAdapter() instanceof SelectionAdapter)) {
            // Without a SelectionAdapter every item counts as enabled.
            return true;
        }
        ViewHolder holder = getChildViewHolder(child);
        return holder != null && ((SelectionAdapter) getAdapter()).isEnabled(holder);
    }

    private void clearPressed() {
        if (pressedChild != null) {
            pressedChild = null;
            invalidate();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            scrollingByUser = true;
            // Starting a drag drops the press highlight so it doesn't follow the scroll.
            clearPressed();
        } else if (state == SCROLL_STATE_IDLE) {
            scrollingByUser = false;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListenerExtended listener) {
        onItemClickListenerExtended = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListenerExtended listener) {
        onItemLongClickListenerExtended = listener;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            // The observer is taken off the old adapter before super replaces it, while getAdapter
            // still returns the old one, so that adapter's later changes don't toggle this list's
            // empty view.
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        // A null adapter counts as empty.
        checkIfEmpty();
    }

    public void setEmptyView(View view) {
        if (emptyView == view) {
            return;
        }
        if (emptyView != null) {
            // The previous empty view is hidden so it doesn't stay on screen.
            emptyView.setVisibility(GONE);
        }
        emptyView = view;
        checkIfEmpty();
    }

    public View getEmptyView() {
        return emptyView;
    }

    private void checkIfEmpty() {
        if (emptyView == null) {
            return;
        }
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the list's place in its parent's layout.
        setVisibility(empty ? INVISIBLE : VISIBLE);
    }

    public int getSelectorDrawableColor() {
        return selectorColor;
    }

    public void setSelectorDrawableColor(int color) {
        selectorColor = color;
        selectorDrawable = new android.graphics.drawable.ColorDrawable(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The parent check skips a pressed child that has been detached since onDown. Drawing
        // before super puts the selector behind the children.
        if (pressedChild != null && pressedChild.getParent() == this) {
            // top and bottom use getY, which includes translationY, so the selector follows an
            // item while it animates.
            selectorDrawable.setBounds(pressedChild.getLeft(), (int) top(pressedChild), pressedChild.getRight(), (int) bottom(pressedChild));
            selectorDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    /** The attached child showing the given adapter position, or null. */
    public View findViewByPosition(int position) {
        // Only attached children are searched, so a position that is off screen returns null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getChildAdapterPosition(child) == position) {
                return child;
            }
        }
        return null;
    }

    public void setCaptureSectionsDecoratorAllowed(boolean allowed) {
        captureSectionsDecoratorAllowed = allowed;
    }

    public boolean isInsideForcedSection(int position) {
        // NO_POSITION (-1) and other negative positions are never in a section.
        if (forcedSections == null || position < 0) {
            return false;
        }
        for (int i = 0; i < forcedSections.size(); i++) {
            long section = forcedSections.get(i);
            // Bounds are inclusive. Example: an entry packing (3, 7) matches positions 3 through
            // 7, but not 8.
            if (position >= AndroidUtilities.unpackA(section) && position <= AndroidUtilities.unpackB(section)) {
                return true;
            }
        }
        return false;
    }

    public int getSectionColorForDecoration() {
        return Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
    }

    public int getSectionsBackgroundColorForDecoration() {
        return Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider);
    }

    /** How far above the list's top the first section may start when it is scrolled. */
    public int getSectionsOverscanTop() {
        // By default the first section may start as far above the top as the top padding.
        return getPaddingTop();
    }

    public static float top(View child) {
        return child.getY();
    }

    public static float bottom(View child) {
        return child.getY() + child.getHeight();
    }

    public static boolean hasSectionContentAboveTop(View child) {
        // Only views that implement the interface can report content above their top; any other
        // view gets false.
        return child instanceof SectionContentAboveTop && ((SectionContentAboveTop) child).hasSectionContentAboveTop();
    }
}
