/*
 * Draws a dark tooltip bubble with an arrow, computing everything in onDraw. The text is laid out
 * lazily into a StaticLayout, and setting text or max width, or a size change, clears it for a
 * rebuild. Each frame places the arrow at joint across the padded width, clamps it away from the
 * corners, and centres the bubble on it within the padding, at the bottom or top by direction. The
 * bubble bounds are saved for onTouchEvent's hit test. show() and hide() animate alpha, and show()
 * schedules an automatic hide.
 */
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.CubicBezierInterpolator;

/**
 * A dark tooltip bubble with an arrow. The view spans its parent's width; the bubble sits at the
 * view's bottom with the arrow pointing down (DIRECTION_BOTTOM), or at its top pointing up
 * (DIRECTION_TOP), and follows the arrow's x. It fades in on show() and out on hide() or after
 * its duration; a close button hides it too.
 */
public class HintView2 extends View {

    public static final int DIRECTION_TOP = 1;
    public static final int DIRECTION_BOTTOM = 3;

    /**
     * Only DIRECTION_BOTTOM puts the bubble at the bottom; any other value draws it at the top.
     */
    private int direction;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint closePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private CharSequence text;
    /**
     * null means onDraw must rebuild it before drawing.
     */
    private StaticLayout textLayout;
    /**
     * When false, the text is held to one line no wider than the text itself.
     */
    private boolean multiline;
    private Layout.Alignment textAlign = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Pixel gaps between the bubble's edge and its text.
     */
    private int innerLeft, innerTop, innerRight, innerBottom;
    private boolean closeButton;
    /**
     * Corner radius in px; also keeps the arrow off the rounded corners.
     */
    private float rounding = AndroidUtilities.dp(8);
    /**
     * Auto-hide delay in ms after show(); zero or less never auto-hides.
     */
    private int duration = 3500;
    /**
     * A value of -1, or any value of zero or less, means no cap beyond the available width.
     */
    private int maxWidthPx = -1;
    private float joint, jointTranslate;
    /**
     * True from show() until hide(); hide's end action checks it, so a show() during fade-out
     * keeps the view visible.
     */
    private boolean shown;
    private final Runnable hideRunnable = this::hide;
    private final float arrowHeight = AndroidUtilities.dp(7);
    /**
     * Bubble bounds from the last onDraw, in view coordinates.
     */
    private float bubbleLeft, bubbleTop, bubbleRight, bubbleBottom;

    public HintView2(Context context, int direction) {
        super(context);
        this.direction = direction;
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(AndroidUtilities.dp(14));
        backgroundPaint.setColor(0xe6282828);
        closePaint.setColor(0xb3ffffff);
        closePaint.setStrokeWidth(AndroidUtilities.dp(1.5f));
        closePaint.setStrokeCap(Paint.Cap.ROUND);
        setInnerPadding(11, 6, 11, 7);
        // Starts transparent and gone; show() makes it visible and fades it in.
        setAlpha(0f);
        setVisibility(GONE);
    }

    /** The width that breaks the text into two lines of about the same length. */
    public static int cutInFancyHalf(CharSequence text, TextPaint paint) {
        // Starts at half the one-line width and widens by 2dp until at most two lines remain.
        // Example: text of 300.4px → full 301, start 150; the loop stops at the first width giving
        // ≤2 lines, or at 301, and the result adds 1.
        int full = (int) Math.ceil(paint.measureText(text, 0, text.length()));
        int width = full / 2;
        // Math.max keeps the width at 1 when half of a 1px text rounds to 0; for empty text full
        // is 0, the loop never runs, and 1 is returned.
        while (width < full && StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width)).build().getLineCount() > 2) {
            width += AndroidUtilities.dp(2);
        }
        return Math.min(full, width) + 1;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public HintView2 setMultilineText(boolean multiline) {
        this.multiline = multiline;
        return this;
    }

    public HintView2 setInnerPadding(int left, int top, int right, int bottom) {
        innerLeft = AndroidUtilities.dp(left);
        innerTop = AndroidUtilities.dp(top);
        innerRight = AndroidUtilities.dp(right);
        innerBottom = AndroidUtilities.dp(bottom);
        return this;
    }

    public HintView2 setCloseButton(boolean closeButton) {
        this.closeButton = closeButton;
        return this;
    }

    public HintView2 setTextAlign(Layout.Alignment align) {
        textAlign = align;
        return this;
    }

    public HintView2 setRounding(float roundingDp) {
        rounding = AndroidUtilities.dp(roundingDp);
        return this;
    }

    /** Below zero the hint stays until hide(). */
    public HintView2 setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public HintView2 setMaxWidthPx(int maxWidthPx) {
        this.maxWidthPx = maxWidthPx;
        // A new cap changes line breaks, so the layout is dropped.
        textLayout = null;
        return this;
    }

    public HintView2 setText(CharSequence text) {
        this.text = text;
        textLayout = null;
        invalidate();
        return this;
    }

    public HintView2 setDirection(int direction) {
        this.direction = direction;
        invalidate();
        return this;
    }

    /** The arrow sits at joint (0..1) of the inner width plus px. */
    public HintView2 setJointPx(float joint, float px) {
        this.joint = joint;
        this.jointTranslate = px;
        invalidate();
        return this;
    }

    public boolean shown() {
        return shown;
    }

    public void show() {
        shown = true;
        setVisibility(VISIBLE);
        animate().cancel();
        // Clears any listener left on the shared animator from earlier animations.
        animate().alpha(1f).setDuration(300).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT).setListener(null).start();
        // A pending hide from an earlier show() is cancelled, so the timer restarts for this one.
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        if (duration > 0) {
            AndroidUtilities.runOnUIThread(hideRunnable, duration);
        }
    }

    public void hide() {
        shown = false;
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        animate().cancel();
        animate().alpha(0f).setDuration(200).withEndAction(() -> {
            // Skipped if show() ran during the fade.
            if (!shown) setVisibility(GONE);
        }).start();
    }

    private void makeLayout() {
        // The padded width minus the inner padding, and minus 20dp more when there is a close
        // button.
        int available = getWidth() - getPaddingLeft() - getPaddingRight() - innerLeft - innerRight - (closeButton ? AndroidUtilities.dp(20) : 0);
        int width = maxWidthPx > 0 ? Math.min(maxWidthPx, available) : available;
        if (!multiline) {
            // Narrows to the text's measured width so short text gets a small bubble; longer text
            // is cut to one line by setMaxLines.
            width = Math.min(width, (int) Math.ceil(textPaint.measureText(text, 0, text.length())));
        }
        textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, Math.max(1, width))
            .setAlignment(textAlign).setMaxLines(multiline ? Integer.MAX_VALUE : 1).build();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width-dependent line breaks must be recomputed for the new size.
        textLayout = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until text is set and the view has a width.
        if (text == null || getWidth() <= 0) return;
        if (textLayout == null) makeLayout();
        float textWidth = 0, textLeft = Float.MAX_VALUE;
        // Finds the widest line and the leftmost line start; centred or right-aligned lines start
        // after 0, and the translate below subtracts textLeft so the bubble hugs the real text.
        for (int i = 0; i < textLayout.getLineCount(); i++) {
            textWidth = Math.max(textWidth, textLayout.getLineWidth(i));
            textLeft = Math.min(textLeft, textLayout.getLineLeft(i));
        }
        float bubbleWidth = innerLeft + textWidth + innerRight + (closeButton ? AndroidUtilities.dp(20) : 0);
        float bubbleHeight = innerTop + textLayout.getHeight() + innerBottom;
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        // Example: left 0, right 1000, joint 0.5, jointTranslate 20 → arrow at 520.
        float arrowX = left + joint * (right - left) + jointTranslate;
        // Keeps the arrow at least rounding + arrowHeight from each edge, so it never lands on a
        // rounded corner.
        arrowX = Math.max(left + rounding + arrowHeight, Math.min(right - rounding - arrowHeight, arrowX));
        // Centres the bubble on the arrow, then shifts it inside left..right. Example: width 300,
        // arrow 900, right 1000 → 750 is clamped to 700, giving a bubble from 700 to 1000.
        bubbleLeft = Math.max(left, Math.min(right - bubbleWidth, arrowX - bubbleWidth / 2f));
        bubbleRight = bubbleLeft + bubbleWidth;
        if (direction == DIRECTION_BOTTOM) {
            // Leaves arrowHeight below the bubble for the arrow's tip.
            bubbleBottom = getHeight() - arrowHeight;
            bubbleTop = bubbleBottom - bubbleHeight;
        } else {
            bubbleTop = arrowHeight;
            bubbleBottom = bubbleTop + bubbleHeight;
        }
        path.rewind();
        AndroidUtilities.rectTmp.set(bubbleLeft, bubbleTop, bubbleRight, bubbleBottom);
        path.addRoundRect(AndroidUtilities.rectTmp, rounding, rounding, Path.Direction.CW);
        // The triangle's base sits 1px inside the bubble, so the two shapes overlap.
        float baseY = direction == DIRECTION_BOTTOM ? bubbleBottom - 1 : bubbleTop + 1;
        float tipY = direction == DIRECTION_BOTTOM ? bubbleBottom + arrowHeight : bubbleTop - arrowHeight;
        path.moveTo(arrowX - arrowHeight, baseY);
        path.lineTo(arrowX, tipY);
        path.lineTo(arrowX + arrowHeight, baseY);
        path.close();
        canvas.drawPath(path, backgroundPaint);
        canvas.save();
        canvas.translate(bubbleLeft + innerLeft - textLeft, bubbleTop + innerTop);
        textLayout.draw(canvas);
        canvas.restore();
        if (closeButton) {
            // The cross is centred 6dp inside the right padding, halfway down the bubble, with
            // arms 4dp long.
            float cx = bubbleRight - innerRight - AndroidUtilities.dp(6), cy = (bubbleTop + bubbleBottom) / 2f, r = AndroidUtilities.dp(4);
            canvas.drawLine(cx - r, cy - r, cx + r, cy + r, closePaint);
            canvas.drawLine(cx - r, cy + r, cx + r, cy - r, closePaint);
        }
    }

    /** Touches on the bubble are taken (a tap on it hides a hint with a close button); others pass through. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches outside the bubble, or any touch while hidden, reach the
        // views below.
        if (!shown || event.getX() < bubbleLeft || event.getX() > bubbleRight || event.getY() < bubbleTop || event.getY() > bubbleBottom) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && closeButton) {
            hide();
        }
        return true;
    }
}
