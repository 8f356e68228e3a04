/*
 * Renders a widget message's frames onto a canvas and passes touches, hovers and cursor requests
 * between the view and that message. Drawing scales a frame laid out at another width to the view
 * width and animates its layers by interpolating key frames. A down opens a press. The press is
 * claimed either when the message reports a gesture through onGesture or when a short timeout
 * fires. From then on, arbiter results decide who owns the press and whether parent views may
 * intercept. Press state is shared between onTouchEvent, the callbacks posted on the main handler
 * and unbind, which cancels any open widget press and clears those callbacks.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.utils.twidget.WidgetGestureArbiter;
import org.telegram.utils.twidget.WidgetSandboxMessage;
import org.telegram.utils.twidget.WidgetSandboxSession;

/**
 * Draws the frames of one {@link WidgetSandboxMessage} and forwards touches and hovers to it.
 */
public final class WidgetSandboxPlayer {

    /** Delay before a replaced frame is turned into a static layer. */
    private static final long STATIC_LAYER_MS = 333;
    /**
     * How long a press waits for the message to report a gesture before onClaim runs with every
     * gesture flag false.
     */
    private static final long CLAIM_WAIT_MS = 150;
    /** A down this soon after the last one, at the same spot, is the same press delivered
     * again. */
    private static final long DUPLICATE_DOWN_MS = 100;

    private final Host host;
    /**
     * Pixels per widget unit: widget sizes are multiplied by it, and touch coordinates are divided
     * by it before reaching the message.
     */
    private final float density;
    /**
     * Runs the static-layer, claim-timeout and hold-tick callbacks; each is removed through the
     * same Runnable instance, which is why they are kept in fields.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private WidgetSandboxMessage message;
    /**
     * Last visibility set by the host; bind replays it to a newly bound message.
     */
    private boolean visible;
    /** Showing a message without being bound to it. */
    private boolean previewing;

    /** Last-known view width, mapping touches into an RTL subtree's logical coordinates. */
    private int drawnWidth;

    /**
     * True between a forwarded hover move and endHover; the last hover position is reused for the
     * exit event.
     */
    private boolean hovering;
    private float hoverX, hoverY;

    /** Down time of the last touch-down event. */
    private long lastDownTime;

    /**
     * Frame drawn last, compared by identity to detect a new frame and to check that a delayed
     * static-layer callback still applies.
     */
    private WidgetSandboxSession.Frame shownFrame;

    private final Runnable staticLayer = this::onStaticFrame;

    /** Scratch objects for drawing animated layers. */
    private final Matrix layerMatrix = new Matrix();
    /**
     * A 3x3 matrix in Matrix.setValues row-major order.
     */
    private final float[] layerValues = new float[9];
    /**
     * Seven values interpolated by sample: six matrix entries and an alpha.
     */
    private final float[] layerKey = new float[7];
    private final Path layerClip = new Path();
    private final RectF layerRect = new RectF();
    /**
     * Corner radii as x,y pairs for four corners, already in pixels.
     */
    private final float[] layerRadii = new float[8];

    /**
     * pressOpen lasts from down to up, cancel or unbind; claimX and claimHold stay false when the
     * arbiter turned the claimed drag or hold into an edge result; widgetCancelled means no more
     * events of this press go to the widget.
     */
    private boolean pressOpen, claimed, pressMouse, claimX, claimHold, downPending, widgetCancelled;
    /**
     * pressButton is 2 for a secondary mouse button and 0 otherwise; pressModifiers uses the bits
     * from modifiers().
     */
    private int pressButton, pressModifiers;
    /**
     * Press start and latest position in widget units, not mirrored; leading() mirrors x before it
     * reaches the arbiter.
     */
    private float pressX, pressY, lastX, lastY;
    /** Uptime at which the current press started. */
    private long pressAt;
    /**
     * Per-press flags: parentsHeld means intercept was disallowed, and parentsFree means the
     * parents were released, after which nothing re-holds them until the next down. holdTold
     * limits onBubbleHold to one call per press.
     */
    private boolean parentsHeld, parentsFree, holdTold;

    private final Runnable claimTimeout;
    private final WidgetGestureArbiter arbiter = new WidgetGestureArbiter();
    private final Runnable holdTick = this::onHoldTick;
    /**
     * Last non-NONE arbiter result for this press, or -1 before any.
     */
    private int verdict = -1;


    /**
     * Callbacks into whatever hosts the player.
     */
    public interface Host {
        /**
         * Called at most once per press, when the bubble owns the press with the menu action.
         */
        default void onBubbleHold() {}
        /**
         * Receives names from onCursor, and "auto" when a hover ends.
         */
        default void setCursor(String name) {}

        void invalidateWidget();
        void onWidgetResized();
        /**
         * Called with true while the widget holds a drag, a hold or a mouse press, and with false
         * only after true was sent through holdParents.
         */
        void disallowParentIntercept(boolean disallow);
    }

    public WidgetSandboxPlayer(Host host, float density) {
        this.host = host;
        this.density = density;
        claimTimeout = () -> onClaim(false, false, false);
        // Placeholder text is 14 dp, for example 28 px at density 2.
        placeholderPaint.setTextSize(14 * density);
        placeholderPaint.setColor(0xFF808080);
    }

    public void bind(WidgetSandboxMessage message) {
        // Binding the already bound message again does nothing and does not resend visibility.
        if (this.message == message && !previewing) return;
        unbind();
        this.message = message;
        if (message == null) return;
        // Bind before sending visibility, so the message already knows its player.
        message.bind(this);
        message.setVisible(visible);
    }

    /** Shows a message without binding to it or forwarding input to it. */
    public void preview(WidgetSandboxMessage message) {
        // Fully releases any bound message first, so a preview never keeps a press or hover alive.
        unbind();
        this.message = message;
        // preview(null) leaves the player empty rather than previewing.
        this.previewing = message != null;
    }

    public void unbind() {
        if (message == null) return;
        // A preview was never bound, so dropping the reference is all there is to undo.
        if (previewing) {
            previewing = false;
            message = null;
            return;
        }
        // Cancel the widget press and end the hover while the message is still bound, before it is
        // hidden and unbound.
        endWidgetPress();
        endHover();
        message.setVisible(false);
        message.unbind(this);
        message = null;
        main.removeCallbacks(staticLayer);
        shownFrame = null;
        endPress();
        arbiter.release();
    }

    /**
     * Returns -1 before the first fresh down; lastDownAt survives unbind.
     */
    long msSinceTouch() { return lastDownAt == 0 ? -1 : SystemClock.uptimeMillis() - lastDownAt; }

    public WidgetSandboxMessage message() { return message; }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        // Only changes are forwarded; a previewed message never gets visibility.
        if (message != null && !previewing) message.setVisible(visible);
    }

    public boolean isVisible() { return visible; }

    /** The message's height, or a default while it reports none. */
    public int heightPx() {
        // Falls back to 160 dp, for example 320 px at density 2, when there is no message or it
        // reports no height.
        return message != null && message.heightPx() > 0
                ? message.heightPx() : Math.round(density * 160);
    }

    /**
     * Draws the latest frame, or a placeholder while there is none. Returns whether a layer
     * animation of a visible widget is still running.
     */
    public boolean draw(Canvas canvas, int viewWidth) {
        // Saved for leading(), so touch mirroring uses the width of the last draw.
        drawnWidth = viewWidth;
        WidgetSandboxSession.Frame frame = message == null ? null : message.frame();
        // Placeholder case: no frame, a zero width, or a node that cannot draw on this canvas. A
        // preview draws nothing instead.
        if (frame == null || frame.width <= 0 || !frame.node.canDraw(canvas)) {
            if (previewing) return false;
            if (message != null) message.ensureDisplayList();
            String failure = message == null ? null : message.failure();
            // Drawn at (12, 28) dp; the failure string is chosen whenever the message reports a
            // failure.
            canvas.drawText(LocaleController.getString(
                            failure == null ? R.string.WidgetLoading : R.string.WidgetLoadFailed),
                    12 * density, 28 * density, placeholderPaint);
            return false;
        }
        // An unrecorded node asks the message to rebuild its display list, but the frame is still
        // drawn now.
        if (!frame.recorded()) {
            message.ensureDisplayList();
        }
        if (frame != shownFrame) onNewFrame(frame);

        // Scale a frame laid out at another width to the view width.
        boolean scaled = Math.abs(frame.width - viewWidth) > 1;
        if (scaled) {
            canvas.save();
            float factor = (float) viewWidth / frame.width;
            canvas.scale(factor, factor);
        }
        frame.node.draw(canvas, 1.0f);
        boolean animating = false;
        // A hidden player reports false even while its layers are still running.
        if (frame.layers.length > 0 && drawLayers(canvas, frame) && visible) {
            animating = true;
        }
        if (scaled) canvas.restore();
        return animating;
    }

    private boolean drawLayers(Canvas canvas, WidgetSandboxSession.Frame frame) {
        boolean animating = false;
        // Seconds on the frame's clock, compared against each layer's start.
        double now = System.nanoTime() / 1e9 + frame.clockOffset;
        for (WidgetSandboxSession.Layer layer : frame.layers) {
            // Each key is 8 floats, a time followed by seven values, so a trailing partial key is
            // ignored; layers with no key or an unrecorded node are skipped.
            int count = layer.keys.length / 8;
            if (count == 0 || !layer.node.recorded()) continue;

            // Clamped so a layer that starts in the future shows its first phase.
            double elapsed = Math.max(0, now - layer.start);
            double t;
            // A non-positive duration jumps to t = 1. A repeating layer wraps, for example
            // duration 2 and elapsed 5 give t = 0.5, and it always animates. Otherwise t stops at
            // 1.
            if (layer.duration <= 0) t = 1;
            else if (layer.repeat) {
                t = (elapsed % layer.duration) / layer.duration;
                animating = true;
            } else {
                t = Math.min(1, elapsed / layer.duration);
                animating |= t < 1;
            }
            sample(layer.keys, count, (float) t);

            canvas.save();
            // The clip is x, y, width, height in widget units, scaled to pixels.
            if (layer.clip != null) {
                layerRect.set(layer.clip[0] * density, layer.clip[1] * density,
                        (layer.clip[0] + layer.clip[2]) * density, (layer.clip[1] + layer.clip[3]) * density);
                if (layer.clipRadii == null) canvas.clipRect(layerRect);
                else {
                    for (int i = 0; i < 8; i++) layerRadii[i] = layer.clipRadii[i] * density;
                    layerClip.rewind();
                    layerClip.addRoundRect(layerRect, layerRadii, Path.Direction.CW);
                    canvas.clipPath(layerClip);
                }
            }
            // Keys hold an affine matrix (a, b, c, d, tx, ty) followed by an alpha.
            layerValues[0] = layerKey[0]; layerValues[1] = layerKey[2]; layerValues[2] = layerKey[4] * density;
            layerValues[3] = layerKey[1]; layerValues[4] = layerKey[3]; layerValues[5] = layerKey[5] * density;
            layerValues[6] = 0; layerValues[7] = 0; layerValues[8] = 1;
            layerMatrix.setValues(layerValues);
            canvas.concat(layerMatrix);
            // Alpha is clamped to [0, 1].
            layer.node.draw(canvas, Math.max(0, Math.min(1, layerKey[6])));
            // Undoes this layer's clip and matrix before the next layer.
            canvas.restore();
        }
        return animating;
    }

    /** Linearly interpolates the key frames around phase t into layerKey. */
    private void sample(float[] keys, int count, float t) {
        // Finds the last key whose time is at most t, starting from key 0. With times 0, 0.5, 1
        // and t = 0.75 this gives a = 1, b = 2 and f = 0.5.
        int a = 0;
        while (a + 1 < count && keys[(a + 1) * 8] <= t) a++;
        int b = Math.min(a + 1, count - 1);
        float t0 = keys[a * 8], t1 = keys[b * 8];
        // A last key, or times that do not increase, hold key a's values.
        float f = b == a || t1 <= t0 ? 0 : (t - t0) / (t1 - t0);
        // The clamp holds the first key's values when t lies before its time.
        f = Math.max(0, Math.min(1, f));
        for (int i = 0; i < 7; i++) {
            float v0 = keys[a * 8 + 1 + i], v1 = keys[b * 8 + 1 + i];
            layerKey[i] = v0 + (v1 - v0) * f;
        }
    }

    private void onNewFrame(WidgetSandboxSession.Frame frame) {
        boolean firstFrame = shownFrame == null;
        shownFrame = frame;
        // A pending static layer for the previous frame no longer applies.
        main.removeCallbacks(staticLayer);
        if (!SharedConfig.widgetStaticLayers) {
            return;
        }
        // The first frame is layered at once; later frames wait STATIC_LAYER_MS, so frames
        // replaced sooner never get layered.
        if (firstFrame) {
            frame.node.setLayered(true);
        } else {
            main.postDelayed(staticLayer, STATIC_LAYER_MS);
        }
    }

    private void onStaticFrame() {
        // Skips when the frame was replaced or the message unbound during the delay.
        if (shownFrame == null || message == null || message.frame() != shownFrame) return;
        shownFrame.node.setLayered(true);
        host.invalidateWidget();
    }

    /**
     * A new frame arrived; a height change also asks the host to re-measure.
     */
    public void onMessageFrame(boolean heightChanged) {
        // The height change is reported before the redraw, so the host can re-measure first.
        if (heightChanged) host.onWidgetResized();
        host.invalidateWidget();
    }

    public void onMessageFailure() {
        // The redraw shows the failure placeholder once the frame is missing.
        host.invalidateWidget();
    }

    public void onGesture(boolean isDrag, boolean needsUnbounded, boolean isHold) {
        // Only the first of a reported gesture or the timeout claims the press.
        if (!pressOpen || claimed) return;
        onClaim(isDrag, needsUnbounded, isHold);
    }

    private void onClaim(boolean isDrag, boolean needsUnbounded, boolean isHold) {
        if (!pressOpen || claimed) return;
        main.removeCallbacks(claimTimeout);
        claimed = true;
        // The arbiter gets the press start time and a mirrored x.
        int started = arbiter.down(pressAt, leading(pressX), pressY,
                isDrag, needsUnbounded, isHold, pressMouse, pressButton);
        claimX = isDrag && !WidgetGestureArbiter.edge(started);
        claimHold = isHold && !WidgetGestureArbiter.edge(started);
        apply(started);
        // Moves before the claim are replayed as a single move to the latest position at the
        // current time.
        if (lastX != pressX || lastY != pressY) {
            apply(arbiter.move(SystemClock.uptimeMillis(), leading(lastX), lastY));
        }

        // Plain touch presses free the parents. A drag, hold or mouse press holds them, and drag
        // or mouse also re-sends the disallow, since holdParents does nothing if parents were
        // already held.
        if (!claimX && !claimHold && !pressMouse) {
            freeParents();
        } else {
            holdParents();
            if ((claimX || pressMouse) && !parentsFree) host.disallowParentIntercept(true);
        }
        // Starts hold ticks if the arbiter now reports a deadline.
        scheduleHold();
    }

    private void apply(int result) {
        // NONE leaves the previous verdict in place.
        if (result == WidgetGestureArbiter.NONE) return;
        verdict = result;
        // ACTION_CANCEL is 3, the protocol's cancel code; it is sent once, and widgetCancelled
        // then stops further events of this press.
        if (WidgetGestureArbiter.cancel(result) && !widgetCancelled) {
            widgetCancelled = true;
            message.touch(MotionEvent.ACTION_CANCEL, lastX, lastY, 0, true,
                    pressMouse, pressModifiers, pressButton);
        }
        int owner = WidgetGestureArbiter.owner(result);
        if (owner == WidgetGestureArbiter.OWNER_BUBBLE) {
            freeParents();
            // The menu action of a bubble-owned press is reported once per press.
            if (WidgetGestureArbiter.action(result) == WidgetGestureArbiter.ACTION_MENU
                    && !holdTold) {
                holdTold = true;
                host.onBubbleHold();
            }
        } else if (owner == WidgetGestureArbiter.OWNER_WIDGET
                && ownsDragOrHold() && !parentsFree) {
            // A widget-owned drag or hold keeps parents from intercepting unless this press
            // already freed them.
            if (parentsHeld) host.disallowParentIntercept(true);
            else holdParents();
        }
    }

    private boolean ownsDragOrHold() {
        int kind = WidgetGestureArbiter.gesture(verdict);
        return WidgetGestureArbiter.owner(verdict) == WidgetGestureArbiter.OWNER_WIDGET
                && (kind == WidgetGestureArbiter.DRAG_X
                || kind == WidgetGestureArbiter.DRAG_Y
                || kind == WidgetGestureArbiter.HOLD);
    }

    private void scheduleHold() {
        main.removeCallbacks(holdTick);
        double deadline = arbiter.holdDeadline();
        if (pressOpen && deadline >= 0) {
            // The deadline is in uptime milliseconds; a passed deadline posts the tick with no
            // delay, and a negative one posts nothing.
            long wait = Math.max(0, (long) Math.ceil(deadline) - SystemClock.uptimeMillis());
            main.postDelayed(holdTick, wait);
        }
    }

    private void onHoldTick() {
        if (!pressOpen || !claimed) return;
        // Rescheduling keeps ticks running for as long as the arbiter reports a deadline.
        apply(arbiter.tick(SystemClock.uptimeMillis()));
        scheduleHold();
    }

    private void holdParents() {
        // Holds at most once per press, and never after the parents were freed.
        if (parentsHeld || parentsFree) return;
        parentsHeld = true;
        host.disallowParentIntercept(true);
    }

    private void freeParents() {
        if (parentsFree) return;
        // Freeing lasts until the next down, and false is sent only if true was sent.
        parentsFree = true;
        if (parentsHeld) host.disallowParentIntercept(false);
    }

    private void endWidgetPress() {
        if (downPending) {
            // Nothing was sent to the session, so there is nothing behind it to cancel.
            downPending = false;
            widgetCancelled = true;
        }
        // Nothing to cancel without an open press or a message, or when a cancel already went out.
        if (!pressOpen || widgetCancelled || message == null) return;
        widgetCancelled = true;
        message.touch(MotionEvent.ACTION_CANCEL, lastX, lastY, 0, true,
                pressMouse, pressModifiers, pressButton);
    }

    private void endPress() {
        // Verdict, parent flags and widgetCancelled stay as they are until the next down.
        main.removeCallbacks(claimTimeout);
        main.removeCallbacks(holdTick);
        pressOpen = false;
        claimed = false;
    }

    /** Sends the down that {@link #onTouchEvent} held back. */
    private void flushDown() {
        if (!downPending) return;
        downPending = false;
        // ACTION_DOWN is 0, the protocol's down code; the press's own position and flags are used.
        if (message != null) message.touch(MotionEvent.ACTION_DOWN, pressX, pressY, 0, true,
                pressMouse, pressModifiers, pressButton);
    }

    /** Mirrors x in RTL layouts so it is measured from the leading edge. */
    private float leading(float x) {
        // drawnWidth is in pixels, so it is converted first: width 720 at density 2 is 360 units,
        // and x = 100 becomes 260. Before the first draw, x is not mirrored.
        return LocaleController.isRTL && drawnWidth > 0 ? drawnWidth / density - x : x;
    }

    public boolean blocksMessageMenu() {
        // True during an open press that the bubble does not own, when the widget claimed a hold
        // or the verdict gives it a drag or hold.
        return pressOpen && WidgetGestureArbiter.owner(verdict)
                != WidgetGestureArbiter.OWNER_BUBBLE && (claimHold || ownsDragOrHold());
    }

    public boolean mayGiveSwipe() {
        // Only touch presses qualify: before the claim, or once claimed without a horizontal drag
        // and not owned by the widget.
        return pressOpen && !pressMouse && (!claimed
                || (!claimX && WidgetGestureArbiter.owner(verdict)
                != WidgetGestureArbiter.OWNER_WIDGET));
    }

    /**
     * The event down time of the last down, including duplicate downs that carry a non-zero time.
     */
    public long lastDownTime() { return lastDownTime; }

    /**
     * Uptime and raw pixel position of the last fresh down, used to detect duplicates.
     */
    private long lastDownAt;
    private float lastDownX, lastDownY;

    public boolean onTouchEvent(MotionEvent event) {
        int masked = event.getActionMasked();
        boolean up = pressOpen && (masked == MotionEvent.ACTION_UP
                || masked == MotionEvent.ACTION_CANCEL);
        // With scripts stopped, only the up or cancel of an open press still passes, so that the
        // press can close.
        if (message == null || previewing || (!message.scriptsRunning() && !up)) return false;
        if (masked == MotionEvent.ACTION_CANCEL && !pressOpen) return false;

        // Widget protocol codes: 0 down, 1 move, 2 up, 3 cancel.
        int action;
        // Unhandled actions return before any state changes.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                action = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                action = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                action = 1;
                break;
            case MotionEvent.ACTION_CANCEL:
                action = 3;
                break;
            default:
                return false;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            long now = SystemClock.uptimeMillis();
            // A duplicate arrives within 100 ms and within 1 px of the last fresh down.
            boolean samePress = now - lastDownAt < DUPLICATE_DOWN_MS
                    && Math.abs(event.getX() - lastDownX) < 1
                    && Math.abs(event.getY() - lastDownY) < 1;
            if (samePress) {
                // The same press delivered again: only update it, don't start a new one.
                if (event.getDownTime() != 0) lastDownTime = event.getDownTime();
                // A duplicate only upgrades a touch press to a mouse press when it is the first
                // mouse-typed down and the press is not yet claimed.
                if (pressMouse || event.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE || claimed) {
                    flushDown();
                    return true;
                }
                pressMouse = true;
                pressButton = (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0
                        ? 2 : 0;
                pressModifiers = modifiers(event);
                endHover();
                flushDown();
                return true;
            }
            // The previous unfinished press is cancelled toward the widget before its state is
            // replaced.
            endWidgetPress();
            lastDownAt = now;
            lastDownTime = event.getDownTime();
            lastDownX = event.getX();
            lastDownY = event.getY();
            endPress();
            pressOpen = true;
            pressMouse = event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
            pressButton = pressMouse && (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0
                    ? 2 : 0;
            pressModifiers = modifiers(event);
            if (pressMouse) endHover();
            // A down without down time or tool type is held back until the next event.
            downPending = event.getDownTime() == 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN;
            widgetCancelled = false;
            holdTold = false;
            parentsHeld = false;
            parentsFree = false;
            verdict = -1;
            pressAt = now;
            // Stored in widget units.
            pressX = lastX = event.getX() / density;
            pressY = lastY = event.getY() / density;
            // Claim without a gesture if the widget reports none in time.
            main.postDelayed(claimTimeout, CLAIM_WAIT_MS);
        } else if (pressOpen && event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN
                && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
            lastX = event.getX() / density;
            lastY = event.getY() / density;
        }

        // Any later event sends a held-back down first, so the message sees the down before it.
        if (masked != MotionEvent.ACTION_DOWN) flushDown();
        // Nothing goes out while a down is held back or after this press was cancelled.
        if (!downPending && (!widgetCancelled || masked == MotionEvent.ACTION_DOWN)) {
            // Moves and cancels go out for every pointer, downs and ups for the acting one.
            int startPointer = action == 1
                    || action == 3 ? 0 : event.getActionIndex();
            int endPointer = action == 1
                    || action == 3
                    ? event.getPointerCount() : startPointer + 1;
            for (int pointer = startPointer; pointer < endPointer; pointer++) {
                // Pointer 0 of an open press reuses the press's mouse flag and button; other
                // pointers take their own tool type and button 0.
                boolean primary = pointer == 0 && pressOpen;
                boolean mouse = primary ? pressMouse
                        : event.getToolType(pointer) == MotionEvent.TOOL_TYPE_MOUSE;
                message.touch(action, event.getX(pointer) / density, event.getY(pointer) / density,
                        event.getPointerId(pointer), pointer == 0, mouse, modifiers(event),
                        mouse && primary ? pressButton : 0);
            }
        }

        if (pressOpen) {
            long clock = SystemClock.uptimeMillis();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // A move before the claim holds the parents, so they cannot take the gesture
                    // while it waits.
                    if (claimed) apply(arbiter.move(clock, leading(lastX), lastY));
                    else holdParents();
                    break;
                case MotionEvent.ACTION_UP:
                    // An up before any claim first claims with no gesture, so the arbiter always
                    // sees a down before the up.
                    if (!claimed) onClaim(false, false, false);
                    apply(arbiter.up(clock, leading(lastX), lastY));
                    endPress();
                    freeParents();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    arbiter.cancel();
                    endPress();
                    freeParents();
                    break;
            }
        }
        return true;
    }

    /**
     * Forwards hover moves while the pointer is inside and scripts run; anything else ends
     * the hover.
     */
    public void onHoverEvent(MotionEvent event, boolean inside) {
        int action = event.getActionMasked();
        // Hover needs the pointer inside, no exit, a bound non-preview message and running
        // scripts.
        boolean active = inside && action != MotionEvent.ACTION_HOVER_EXIT
                && message != null && !previewing && message.scriptsRunning();
        if (!active) {
            endHover();
            return;
        }
        hovering = true;
        hoverX = event.getX() / density;
        hoverY = event.getY() / density;
        // Code 0 is a hover move; endHover sends code 1 with the last position and no modifiers.
        message.hover(0, hoverX, hoverY, modifiers(event));
    }

    private void endHover() {
        if (!hovering) return;
        hovering = false;
        if (message != null && !previewing) message.hover(1, hoverX, hoverY, 0);
        // The cursor is reset even if the message is gone.
        host.setCursor("auto");
    }

    /** Passes a cursor request on while the pointer hovers or a mouse press is open. */
    public void onCursor(String name) {
        // Cursor requests are dropped unless the pointer hovers or a mouse press is open.
        if (hovering || (pressOpen && pressMouse)) host.setCursor(name);
    }

    private static int modifiers(MotionEvent event) {
        int mask = event.getMetaState();
        // Bits are alt 1, ctrl 2, meta 4 and shift 8, so ctrl with shift gives 10.
        return ((mask & KeyEvent.META_ALT_ON) != 0 ? 1 : 0)
                | ((mask & KeyEvent.META_CTRL_ON) != 0 ? 2 : 0)
                | ((mask & KeyEvent.META_META_ON) != 0 ? 4 : 0)
                | ((mask & KeyEvent.META_SHIFT_ON) != 0 ? 8 : 0);
    }

}
