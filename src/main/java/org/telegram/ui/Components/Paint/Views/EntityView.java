/*
 * Places a view centred on a stored point and lets a single finger drag it or tap it. onLayout and
 * every drag step recompute the view's x and y from that centre and its measured size. Touches are
 * tracked in raw screen coordinates, and the drag begins only after the finger passes the touch
 * slop. An up event that never passed the slop goes to onTap, which subclasses can replace.
 */
package org.telegram.ui.Components.Paint.Views;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Something placed on a photo or video in the editor, centred at its position: a finger drags it,
 * and a tap without dragging goes to {@link #onTap}.
 */
public class EntityView extends FrameLayout {

    /**
     * Centre in the parent's coordinates, copied so moving this view never changes the caller's
     * point.
     */
    private final PointF position;
    protected boolean touching;
    private float downX, downY;
    private boolean moved;

    public EntityView(Context context, PointF position) {
        super(context);
        this.position = new PointF(position.x, position.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-centres after every layout, because the measured size is only known then.
        updatePosition();
    }

    protected void updatePosition() {
        // E.g. centre (200, 300) with a 100x40 size puts the view at x 150, y 280.
        setX(position.x - getMeasuredWidth() / 2f);
        setY(position.y - getMeasuredHeight() / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                moved = false;
                // Raw coordinates are used because the view moves under the finger, so its local
                // coordinates would shift with every drag step.
                downX = event.getRawX();
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                // Once past the slop the drag stays active; its first step applies the whole
                // distance so far, so the view catches up to the finger.
                if (moved || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                    position.offset(dx, dy);
                    downX = event.getRawX();
                    // Resetting the reference point makes each later delta incremental.
                    downY = event.getRawY();
                    updatePosition();
                }
                return true;
            case MotionEvent.ACTION_UP:
                touching = false;
                if (!moved) {
                    // Only a gesture that never passed the slop counts as a tap.
                    onTap();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the touch without a tap.
                touching = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    protected void onTap() {
        performClick();
    }
}
