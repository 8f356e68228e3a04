package org.telegram.utils.twidget;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the app-process half of the widget native library (WidgetClientNative in
 * libtwidget), a Robolectric shadow: the gesture arbiter and the file stat of the font gate. The
 * arbiter decides from the press it is fed: past the slop along an axis the widget claimed it owns
 * the drag, along another axis the bubble takes it (swipe or scroll, cancelling the widget); at the
 * hold deadline the widget owns a claimed hold, else the bubble opens its menu; a press lifted
 * before any of these is the widget's tap. statPath answers from the file system.
 */
@Implements(className = "org.telegram.utils.twidget.WidgetClientNative", isInAndroidSdk = false)
public class ShadowWidgetClientNative {

    static final double SLOP = 16, HOLD_MS = 500;
    private static final AtomicLong next = new AtomicLong();
    private static final ConcurrentHashMap<Long, Press> arbiters = new ConcurrentHashMap<>();

    static final class Press {
        double x, y, deadline = -1;
        boolean claimX, claimY, hold, open, decided;
    }

    private static int pack(int owner, int gesture, boolean cancel, int action) {
        return owner | gesture << 2 | (cancel ? 1 << 5 : 0) | action << 6;
    }

    @Implementation
    protected static long arbiterCreate() {
        long handle = next.incrementAndGet();
        arbiters.put(handle, new Press());
        return handle;
    }

    @Implementation
    protected static void arbiterDestroy(long ptr) {
        arbiters.remove(ptr);
    }

    @Implementation
    protected static int arbiterDown(long ptr, double x, double y, double timestampMs, boolean shift, boolean ctrl, boolean alt, boolean meta, int button) {
        // As called: (handle, now, x, y, claimX, claimY, hold, mouse, button).
        Press press = arbiters.get(ptr);
        press.x = y;
        press.y = timestampMs;
        press.claimX = shift;
        press.claimY = ctrl;
        press.hold = alt;
        press.open = true;
        press.decided = false;
        press.deadline = meta ? -1 : x + HOLD_MS;
        return pack(WidgetGestureArbiter.OWNER_PENDING, WidgetGestureArbiter.PRESS, false, WidgetGestureArbiter.ACTION_NONE);
    }

    @Implementation
    protected static int arbiterMove(long ptr, double x, double y, double timestampMs) {
        // As called: (handle, now, x, y).
        Press press = arbiters.get(ptr);
        if (press == null || !press.open || press.decided) return -1;
        double dx = Math.abs(y - press.x), dy = Math.abs(timestampMs - press.y);
        if (dx <= SLOP && dy <= SLOP) return -1;
        press.decided = true;
        press.deadline = -1;
        if (dx > dy) {
            return press.claimX ? pack(WidgetGestureArbiter.OWNER_WIDGET, WidgetGestureArbiter.DRAG_X, false, WidgetGestureArbiter.ACTION_NONE)
                    : pack(WidgetGestureArbiter.OWNER_BUBBLE, WidgetGestureArbiter.DRAG_X, true, WidgetGestureArbiter.ACTION_SWIPE);
        }
        return press.claimY ? pack(WidgetGestureArbiter.OWNER_WIDGET, WidgetGestureArbiter.DRAG_Y, false, WidgetGestureArbiter.ACTION_NONE)
                : pack(WidgetGestureArbiter.OWNER_BUBBLE, WidgetGestureArbiter.DRAG_Y, true, WidgetGestureArbiter.ACTION_SCROLL);
    }

    @Implementation
    protected static int arbiterUp(long ptr, double x, double y, double timestampMs) {
        Press press = arbiters.get(ptr);
        if (press == null || !press.open) return -1;
        press.open = false;
        press.deadline = -1;
        if (press.decided) return -1;
        press.decided = true;
        return pack(WidgetGestureArbiter.OWNER_WIDGET, WidgetGestureArbiter.TAP, false, WidgetGestureArbiter.ACTION_NONE);
    }

    @Implementation
    protected static void arbiterCancel(long ptr) {
        Press press = arbiters.get(ptr);
        if (press != null) {
            press.open = false;
            press.deadline = -1;
        }
    }

    @Implementation
    protected static int arbiterTick(long ptr, double timestampMs) {
        Press press = arbiters.get(ptr);
        if (press == null || !press.open || press.decided || press.deadline < 0 || timestampMs < press.deadline) return -1;
        press.decided = true;
        press.deadline = -1;
        return press.hold ? pack(WidgetGestureArbiter.OWNER_WIDGET, WidgetGestureArbiter.HOLD, false, WidgetGestureArbiter.ACTION_NONE)
                : pack(WidgetGestureArbiter.OWNER_BUBBLE, WidgetGestureArbiter.HOLD, true, WidgetGestureArbiter.ACTION_MENU);
    }

    @Implementation
    protected static double arbiterHoldDeadline(long ptr) {
        Press press = arbiters.get(ptr);
        return press == null ? -1 : press.deadline;
    }

    /** As called: (path, kind, open flags, mask, errno out); the stat bytes are size and modification time. */
    @Implementation
    protected static byte[] statPath(String path, int thumbnailWidth, int thumbnailHeight, int maxThumbnailEdge, int[] flags) {
        File file = new File(path);
        if (!file.exists()) {
            flags[0] = 2; // ENOENT
            return null;
        }
        flags[0] = 0;
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(file.length()).putLong(file.lastModified() / 1000).array();
    }
}
