/*
 * Java front end to a native gesture arbiter that turns pointer events into packed decision codes.
 * The native handle is created lazily by the first down call. Until then, and after release, move,
 * tick and up return NONE, holdDeadline returns -1, and cancel does nothing. Release frees the
 * handle and resets it to 0, so a later down starts a fresh arbiter. The static helpers unpack a
 * decision: owner in bits 0–1, gesture in bits 2–4, cancel in bit 5, action in bits 6–8 and edge
 * in bit 11.
 */
package org.telegram.utils.twidget;

public final class WidgetGestureArbiter {
    public static final int NONE = -1;
    public static final int PRESS = 0;
    public static final int TAP = 1;
    public static final int DOUBLE_TAP = 2;
    public static final int HOLD = 3;
    public static final int DRAG_X = 4;
    public static final int DRAG_Y = 5;
    public static final int MENU_CLICK = 6;

    public static final int OWNER_PENDING = 0;
    public static final int OWNER_WIDGET = 1;
    public static final int OWNER_BUBBLE = 2;

    public static final int ACTION_NONE = 0;
    public static final int ACTION_MENU = 1;
    public static final int ACTION_SWIPE = 2;
    public static final int ACTION_SCROLL = 3;
    public static final int ACTION_BACK = 4;

    private long handle;

    public int down(
        double now,
        double x,
        double y,
        boolean claimX,
        boolean claimY,
        boolean hold
    ) {
        // A touch press is sent as a non-mouse event with button 0.
        return down(now, x, y, claimX, claimY, hold, false, 0);
    }

    public int down(
        double now,
        double x,
        double y,
        boolean claimX,
        boolean claimY,
        boolean hold,
        boolean mouse,
        int button
    ) {
        return WidgetClientNative.arbiterDown(
            handle(),
            now,
            x,
            y,
            claimX,
            claimY,
            hold,
            mouse,
            button
        );
    }

    public int move(double now, double x, double y) {
        return handle == 0 ? NONE : WidgetClientNative.arbiterMove(handle, now, x, y);
    }

    public int tick(double now) {
        return handle == 0 ? NONE : WidgetClientNative.arbiterTick(handle, now);
    }

    public int up(double now, double x, double y) {
        return handle == 0 ? NONE : WidgetClientNative.arbiterUp(handle, now, x, y);
    }

    public void cancel() {
        if (handle != 0) WidgetClientNative.arbiterCancel(handle);
    }

    public double holdDeadline() {
        return handle == 0 ? -1 : WidgetClientNative.arbiterHoldDeadline(handle);
    }

    public void release() {
        if (handle == 0) return;
        WidgetClientNative.arbiterDestroy(handle);
        handle = 0;
    }

    public static int owner(int decision) {
        return decision & 3;
    }

    public static int gesture(int decision) {
        return (decision >> 2) & 7;
    }

    public static boolean cancel(int decision) {
        return (decision & (1 << 5)) != 0;
    }

    public static int action(int decision) {
        return (decision >> 6) & 7;
    }

    /**
     * For example, decision 69 (binary 1000101) decodes to owner 1 (WIDGET), gesture 1 (TAP), no
     * cancel, action 1 (MENU) and no edge.
     */
    public static boolean edge(int decision) {
        return (decision & (1 << 11)) != 0;
    }

    private long handle() {
        // The only place where a native arbiter is created, and only when none is held.
        if (handle == 0) handle = WidgetClientNative.arbiterCreate();
        return handle;
    }
}
