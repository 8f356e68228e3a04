/*
 * Builds and immediately shows a themed alert dialog from a vertical stack: an optional animated
 * waiting icon, a bold title, an optional boxed phone number, a gray message and up to two
 * full-width buttons. The static show factory is the only way to create one. The returned object
 * keeps the message view and the dialog, so callers can later change the text, check visibility,
 * dismiss it or react to dismissal. The primary button dismisses before running its callback, and
 * the secondary button only dismisses.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

public final class PawgramPanel {
    private static final int VIOLET = 0xff7c17be;
    private static final int LAVENDER = 0xffd0a6f1;

    /**
     * Kept so setMessage can change the body text after the dialog is showing.
     */
    private final TextView message;
    private final AlertDialog dialog;

    /**
     * number, primary and secondary may each be null, which omits that row; confirmed may be null
     * even when primary is set.
     */
    private PawgramPanel(Activity activity, CharSequence title, CharSequence number, CharSequence body,
        boolean waiting, CharSequence primary, Runnable confirmed, CharSequence secondary) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(28), dp(24), dp(20));
        if (waiting) {
            LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(dp(96), dp(96));
            icon.bottomMargin = dp(15);
            root.addView(new WaitingIcon(activity), icon);
        }
        TextView heading = text(activity, title, 23, Theme.key_dialogTextBlack);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(heading, row(0));
        if (number != null) {
            TextView phone = text(activity, number, 20, Theme.key_dialogTextBlack);
            phone.setTypeface(Typeface.DEFAULT_BOLD);
            phone.setPadding(dp(12), dp(13), dp(12), dp(13));
            phone.setBackground(round(18, Theme.getColor(Theme.key_windowBackgroundGray)));
            root.addView(phone, row(16));
        }
        message = text(activity, body, 15, Theme.key_dialogTextGray2);
        message.setLineSpacing(dp(2), 1);
        // A polite live region makes accessibility services announce text changes made later
        // through setMessage.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(message, row(10));
        // The dialog must be assigned before the button listeners below are created, because they
        // refer to it; views added to root afterwards still appear, since root is the same view
        // object passed to setView.
        dialog = new AlertDialog.Builder(activity).setView(root).create();
        if (primary != null) {
            TextView action = button(activity, primary, true);
            // Dismisses first and only then runs the callback, so the callback sees a closed
            // dialog.
            action.setOnClickListener(v -> { dialog.dismiss(); if (confirmed != null) confirmed.run(); });
            root.addView(action, row(21));
        }
        if (secondary != null) {
            TextView action = button(activity, secondary, false);
            action.setOnClickListener(v -> dialog.dismiss());
            // The secondary button gets the larger 21dp gap when it is the only button and 8dp
            // when it sits under the primary one.
            root.addView(action, row(primary == null ? 21 : 8));
        }
        // Shown only after every row is added, so the first layout already contains the whole
        // stack.
        dialog.show();
    }

    public static PawgramPanel show(Activity activity, CharSequence title, CharSequence number,
        CharSequence body, boolean waiting, CharSequence primary, Runnable confirmed, CharSequence secondary) {
        return new PawgramPanel(activity, title, number, body, waiting, primary, confirmed, secondary);
    }

    /**
     * Skips the update when the text is unchanged, which avoids a new layout and a repeated
     * live-region announcement.
     */
    public void setMessage(CharSequence value) { if (!TextUtils.equals(message.getText(), value)) message.setText(value); }

    public boolean isShowing() { return dialog.isShowing(); }

    public void dismiss() { dialog.dismiss(); }

    /**
     * Replaces any earlier dismiss listener; it fires for button presses and for any other way the
     * dialog closes.
     */
    public void onDismiss(Runnable action) { dialog.setOnDismissListener(item -> action.run()); }

    private static TextView text(Context context, CharSequence value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Theme.getColor(color));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private static TextView button(Context context, CharSequence value, boolean primary) {
        TextView view = text(context, value, 15, Theme.key_dialogTextBlack);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setMinHeight(dp(48));
        view.setTextColor(primary ? 0xffffffff : Theme.getColor(Theme.key_dialogTextBlue));
        view.setFocusable(true);
        // The secondary ripple is VIOLET with its alpha masked to 0x20, giving 0x207c17be; the
        // primary one is translucent white over violet.
        ColorStateList color = ColorStateList.valueOf(primary ? 0x33ffffff : (VIOLET & 0x20ffffff));
        // The third argument, an opaque rounded mask, keeps the ripple inside the same 15dp
        // rounded shape as the background.
        view.setBackground(new RippleDrawable(color, round(15, primary ? VIOLET : Theme.getColor(Theme.key_windowBackgroundGray)), round(15, 0xffffffff)));
        return view;
    }

    private static LinearLayout.LayoutParams row(int top) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the dialog width and
        // sizes to its content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        return params;
    }

    private static GradientDrawable round(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private static int dp(float value) { return AndroidUtilities.dp(value); }

    /**
     * Decorative spinner hidden from accessibility: filled circles, a faint ring and a 73°
     * lavender arc that rotates around that ring.
     */
    private static final class WaitingIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private ValueAnimator animator;
        /**
         * Starting value used for the still frame when animation is off: the arc then starts at
         * 36°.
         */
        private float phase = .1f;

        private WaitingIcon(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // When the system has animators turned off (API 26+), no animator is made and the arc
            // stays at its starting angle.
            if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) return;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(2700);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // phase runs 0 to 1 every 2700 ms, and onDraw turns it into a start angle of 0° to
            // 360°, so the arc makes one turn per cycle.
            animator.addUpdateListener(item -> { phase = (Float) item.getAnimatedValue(); invalidate(); });
            animator.start();
        }

        @Override protected void onDetachedFromWindow() {
            // Cancelled and dropped on detach so updates stop; a fresh animator is made on the
            // next attach.
            if (animator != null) { animator.cancel(); animator = null; }
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Every radius below is a fraction of r, half the smaller side; in the 96dp slot r is
            // 48dp, so the arc ring radius is about 41dp.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x247c17be); canvas.drawCircle(cx, cy, r * .98f, paint);
            paint.setColor(0xff4a206a); canvas.drawCircle(cx, cy, r * .61f, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.7f)); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0x467c17be); canvas.drawCircle(cx, cy, r * .86f, paint);
            arc.set(cx - r * .86f, cy - r * .86f, cx + r * .86f, cy + r * .86f);
            paint.setColor(LAVENDER); canvas.drawArc(arc, phase * 360f, 73f, false, paint);
            // A thicker ring at 0.31r and two short strokes from the centre are drawn last, over
            // the filled inner circle.
            paint.setStrokeWidth(dp(2.4f)); canvas.drawCircle(cx, cy, r * .31f, paint);
            canvas.drawLine(cx, cy, cx, cy - r * .15f, paint); canvas.drawLine(cx, cy, cx + r * .13f, cy + r * .08f, paint);
        }
    }
}
