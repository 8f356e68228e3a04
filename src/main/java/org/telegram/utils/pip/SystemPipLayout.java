/*
 * Holds the one view moved into the system window and places it at the source rect while the
 * window is at full size, or over the whole layout on a black background once the window is
 * measured smaller in PiP.
 */
package org.telegram.utils.pip;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.telegram.messenger.AndroidUtilities;

/**
 * Lays out a single child at the source rect, or over the whole layout while the window is in PiP.
 */
final class SystemPipLayout extends ViewGroup {

    private final Activity activity;
    private final Rect sourceRect = new Rect();
    /**
     * Size from the last measure outside PiP, used to tell whether the window has really shrunk.
     */
    private int originalWidth;
    private int originalHeight;
    private boolean isViewInPip;
    private View target;

    SystemPipLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
    }

    /**
     * Replaces any earlier child, takes the view from another parent if needed, and treats a null
     * rect as empty.
     */
    void setTarget(View view, Rect sourceRect) {
        if (target != null && target != view) {
            removeView(target);
        }
        target = view;
        if (sourceRect != null) {
            this.sourceRect.set(sourceRect);
        } else {
            this.sourceRect.setEmpty();
        }
        if (view != null && view.getParent() != this) {
            AndroidUtilities.removeFromParent(view);
            addView(view);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean isInPip = AndroidUtilities.isInPictureInPictureMode(activity);
        if (!isInPip) {
            originalWidth = width;
            originalHeight = height;
        }
        // Being in PiP alone is not enough: a PiP measure still at the full 1080x2400 keeps the
        // child at the source rect until a smaller size arrives.
        isViewInPip = isInPip && (width < originalWidth || height < originalHeight);
        setMeasuredDimension(width, height);
        View view = target;
        if (view == null) {
            return;
        }
        // An empty source rect or a shrunk window makes the child fill the layout.
        boolean scale = !isViewInPip && !sourceRect.isEmpty();
        int childWidth = scale ? sourceRect.width() : width;
        int childHeight = scale ? sourceRect.height() : height;
        view.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View view = target;
        if (view == null) {
            return;
        }
        if (isViewInPip || sourceRect.isEmpty()) {
            view.layout(0, 0, right - left, bottom - top);
        } else {
            view.layout(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The black fill shows only behind a target while the window is shrunk.
        if (target != null && isViewInPip) {
            canvas.drawColor(Color.BLACK);
        }
    }
}
