/*
 * Without smooth scrolling, the layout manager jumps to the position at once and the callback
 * fires straight away. With it, a LinearSmoothScroller snaps the item to the start, or to the end
 * when bottom is set, shifts the fit by offset and fires the callback when it stops.
 */
package org.telegram.ui.Components;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/** Scrolls a list to a position, smoothly or at once, and reports the end of the scroll. */
public class RecyclerAnimationScrollHelper {

    /**
     * Values for setScrollDirection.
     */
    public static final int SCROLL_DIRECTION_DOWN = 0;
    public static final int SCROLL_DIRECTION_UP = 1;

    private final RecyclerListView recyclerView;
    private final LinearLayoutManager layoutManager;
    private AnimationCallback animationCallback;
    private int scrollDirection;

    public interface AnimationCallback {
        void onEndAnimation();
    }

    public RecyclerAnimationScrollHelper(RecyclerListView recyclerView, LinearLayoutManager layoutManager) {
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
    }

    public void setAnimationCallback(AnimationCallback callback) {
        animationCallback = callback;
    }

    public void setScrollDirection(int direction) {
        scrollDirection = direction;
    }

    /** Brings the position to the top (plus offset); smooth scrolls run to their end before the callback. */
    public void scrollToPosition(int position, int offset, boolean bottom, boolean smooth) {
        if (!smooth) {
            layoutManager.scrollToPositionWithOffset(position, offset);
            if (animationCallback != null) animationCallback.onEndAnimation();
            return;
        }
        Context context = recyclerView.getContext();
        LinearSmoothScroller scroller = new LinearSmoothScroller(context) {
            @Override
            protected int getVerticalSnapPreference() {
                return bottom ? SNAP_TO_END : SNAP_TO_START;
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Example: snapping to start, an item at 120 px gives -120; with offset 20 this
                // becomes -100, so the item comes to rest 20 px below the top.
                return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference) + offset;
            }

            @Override
            protected void onStop() {
                super.onStop();
                // onStop also runs when the scroll ends early, for example when another scroll
                // replaces it, so the callback fires then too.
                if (animationCallback != null) animationCallback.onEndAnimation();
            }
        };
        // The target position must be set before the scroller is started.
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }
}
