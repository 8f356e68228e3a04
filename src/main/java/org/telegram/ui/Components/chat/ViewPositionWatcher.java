package org.telegram.ui.Components.chat;

import android.graphics.RectF;
import android.view.View;

/**
 * Where one view sits relative to another view of the same window.
 */
public final class ViewPositionWatcher {

    private ViewPositionWatcher() {}

    private static final int[] childLocation = new int[2];
    private static final int[] parentLocation = new int[2];

    /**
     * Puts child's bounds, in parent's coordinates, into out. parent need not be an ancestor;
     * both must be attached to the same window, otherwise this returns false and leaves out as it
     * was.
     */
    public static boolean computeRectInParent(View child, View parent, RectF out) {
        if (child == null || parent == null || !child.isAttachedToWindow() || !parent.isAttachedToWindow()
                || child.getWindowToken() != parent.getWindowToken()) {
            return false;
        }
        child.getLocationInWindow(childLocation);
        parent.getLocationInWindow(parentLocation);
        float left = childLocation[0] - parentLocation[0];
        float top = childLocation[1] - parentLocation[1];
        out.set(left, top, left + child.getWidth() * child.getScaleX(), top + child.getHeight() * child.getScaleY());
        return true;
    }
}
