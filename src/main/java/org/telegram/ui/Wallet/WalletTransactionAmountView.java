/*
 * Shows a transfer amount with a small flat diamond icon to its right and morphs it into a larger
 * pending state as progress goes from 0 to 1. Along the way the text scales up by about three
 * sevenths, the icon slot widens from 16dp to 23dp and the gap from 2dp to 7dp. The vertical
 * center moves from 19dp to the middle of the view, and the flat icon fades out while an animated
 * WalletDiamondView fades in. That diamond exists only while progress is above 0. Children are
 * laid out at the origin, and applyMotion positions everything with translations and scales after
 * each layout or state change.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

class WalletTransactionAmountView extends FrameLayout {
    final TextView amount;
    private final ImageView flatDiamond;
    private WalletDiamondView diamond;
    private float progress;
    private float press;
    private boolean flying;

    WalletTransactionAmountView(Context context) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);

        amount = new TextView(context);
        amount.setSingleLine(true);
        amount.setIncludeFontPadding(false);
        amount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        amount.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        addView(amount);

        flatDiamond = new ImageView(context);
        flatDiamond.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flatDiamond.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(flatDiamond, LayoutHelper.createFrame(16, 16));
    }

    void setAmount(CharSequence text, Drawable icon) {
        amount.setText(text);
        // Compound drawables are cleared because the icon is shown by the separate flatDiamond
        // view, which the motion code can move and fade on its own.
        amount.setCompoundDrawablesRelative(null, null, null, null);
        flatDiamond.setImageDrawable(icon);
    }

    void setColor(int color) {
        amount.setTextColor(color);
    }

    /**
     * Progress is used as an interpolation factor, with 0 for the resting look and 1 for fully
     * pending. The diamond view is added on the first positive value and removed once progress
     * returns to exactly 0. A layout pass is requested because the measured width depends on the
     * slot and gap.
     */
    void setPendingProgress(float pendingProgress) {
        progress = pendingProgress;
        if (pendingProgress > 0 && diamond == null) {
            diamond = new WalletDiamondView(getContext(), 40, true);
            diamond.setContinuousRotation(300);
            addView(diamond, LayoutHelper.createFrame(40, 40));
        }
        if (diamond != null && pendingProgress == 0) {
            diamond.setPaused(true);
            removeView(diamond);
            diamond = null;
        }
        applyMotion();
        requestLayout();
    }

    void setLandingPress(float value) {
        press = value;
        applyMotion();
    }

    private float textScale() {
        // At progress 1 the scale is 1 + 3/7, which is about 1.4286, so the 14dp text looks
        // roughly 20dp. At 0.5 the scale is about 1.214.
        return 1f + progress * 0.42857146f;
    }

    private float slotWidth() {
        // This interpolates linearly from 16dp to 23dp; for example, progress 0.5 gives 19.5dp.
        return dp(16) + (dp(23) - dp(16)) * progress;
    }

    private float gap() {
        return dp(2) + (dp(7) - dp(2)) * progress;
    }

    private void applyMotion() {
        final float centerX = getWidth() - slotWidth() * 0.5f;
        // The center sits at 19dp when resting and at half the height when pending. With the 40dp
        // height requested in onMeasure, that is 20dp.
        final float centerY = dp(19) + (getHeight() * 0.5f - dp(19)) * progress;
        // The pivot sits on the text's right edge, so scaling grows the text leftward and its
        // right side stays beside the icon slot.
        amount.setPivotX(amount.getWidth());
        amount.setPivotY(amount.getHeight() * 0.5f);
        amount.setScaleX(textScale());
        amount.setScaleY(textScale());
        // The translation puts the text's right edge at the view width minus the slot and gap.
        amount.setTranslationX(getWidth() - slotWidth() - gap() - amount.getWidth());
        amount.setTranslationY(centerY - amount.getHeight() * 0.5f);
        // Subtracting half the icon size, 8dp here and 20dp for the 40dp diamond, centers each
        // icon on the same point.
        flatDiamond.setTranslationX(centerX - dp(8));
        flatDiamond.setTranslationY(centerY - dp(8));
        flatDiamond.setAlpha(1f - progress);
        if (diamond != null) {
            diamond.setTranslationX(centerX - dp(20));
            diamond.setTranslationY(centerY - dp(20));
            diamond.setPivotX(dp(20));
            diamond.setPivotY(dp(20));
            // Press squashes the diamond, making it up to 12% wider and 18% shorter. Progress
            // grows its base size from 60% to full.
            diamond.setScaleX((1f + press * 0.12f) * (0.6f + progress * 0.4f));
            diamond.setScaleY((1f - press * 0.18f) * (0.6f + progress * 0.4f));
            // While flying the diamond stays attached but is fully transparent.
            diamond.setAlpha(flying ? 0f : progress);
        }
    }

    WalletDiamondView getDiamond() {
        return diamond;
    }

    void setFlying(boolean value) {
        flying = value;
        applyMotion();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Space left for the text is the width minus slot and gap, clamped at 0. It is divided by
        // the text scale because scaling is applied after measuring. For example, 300px available
        // with slot plus gap at 30px and scale 10/7 lets the text measure at most 189px.
        final int amountWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - Math.round(slotWidth() + gap()));
        amount.measure(
            MeasureSpec.makeMeasureSpec((int) (amountWidth / textScale()), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(dp(16), MeasureSpec.EXACTLY));
        flatDiamond.measure(
            MeasureSpec.makeMeasureSpec(dp(16), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dp(16), MeasureSpec.EXACTLY));
        if (diamond != null) {
            diamond.measure(
                MeasureSpec.makeMeasureSpec(dp(40), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(40), MeasureSpec.EXACTLY));
        }
        // The reported width uses the scaled text width so the enlarged text is not clipped. The
        // height asks for 40dp, which leaves room for the diamond.
        final int width = (int) Math.ceil(amount.getMeasuredWidth() * textScale() + gap() + slotWidth());
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(dp(40), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child is laid out at the origin because applyMotion places them by translation. It
        // runs after layout since it needs the final widths and heights.
        amount.layout(0, 0, amount.getMeasuredWidth(), amount.getMeasuredHeight());
        flatDiamond.layout(0, 0, dp(16), dp(16));
        if (diamond != null) {
            diamond.layout(0, 0, dp(40), dp(40));
        }
        applyMotion();
    }

    /** The turning diamond of a pending transfer, or null. */
    public WalletDiamondView getPendingDiamond() {
        return diamond;
    }
}
