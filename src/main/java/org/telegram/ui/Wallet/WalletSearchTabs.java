/*
 * Shows a header row that swaps a tab strip for a search field, driven by one round button at the
 * right edge. Tapping the button calls setOpen, which reports the new state through onOpen and
 * then animates progress toward 0 or 1. On each frame the tabs fade and shrink, the field slides
 * in from the right, progress goes to onProgress, and the button redraws as it morphs from a
 * magnifier into a cross. Every text change is passed to onQuery. Detaching snaps all views to the
 * end state of the current open flag.
 */
package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;

class WalletSearchTabs extends FrameLayout {

    /**
     * Shared by the button's fill and its stroked icon; drawButton resets its alpha to 255 at the
     * end because the icon pass changes it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used only in onMeasure to measure the two tab labels.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final View tabs;
    private final View button;
    private final EditTextBoldCursor field;
    private final Theme.ResourcesProvider resourcesProvider;
    private final Utilities.Callback<Boolean> onOpen;
    private final Utilities.Callback<Float> onProgress;

    /**
     * Optional; when null, drawButton fills a plain rounded rect instead.
     */
    private BlurredBackgroundDrawable buttonGlass;
    /**
     * The running open or close animation; its end listener checks identity so a superseded
     * animator cannot apply its final state.
     */
    private ValueAnimator animator;
    private boolean open;
    /**
     * Set by dismissKeyboard so a still-running opening animation does not re-show the keyboard
     * when it ends; setOpen clears it.
     */
    private boolean keyboardDismissed;
    /**
     * Runs from 0 when closed to 1 when open, and may sit in between when a direction is reversed
     * mid-animation.
     */
    private float progress;
    /**
     * External fade for the button; onDraw uses the larger of this and progress, so an open row
     * always shows the button.
     */
    private float buttonVisibility = 1f;

    WalletSearchTabs(
        Context context,
        View tabs,
        Theme.ResourcesProvider resourcesProvider,
        Utilities.Callback<Boolean> onOpen,
        Utilities.Callback<String> onQuery,
        Utilities.Callback<Float> onProgress
    ) {
        super(context);
        this.tabs = tabs;
        this.resourcesProvider = resourcesProvider;
        this.onOpen = onOpen;
        this.onProgress = onProgress;
        setWillNotDraw(false);

        // Width and left margin are rewritten on every onMeasure.
        addView(tabs, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 40, Gravity.LEFT | Gravity.TOP));

        field = new EditTextBoldCursor(context);
        field.setSingleLine(true);
        field.setTextSize(15);
        ThemeBind.textColor(field, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        ThemeBind.hintTextColor(field, Theme.key_windowBackgroundWhiteHintText, resourcesProvider);
        ThemeBind.cursorColor(field, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        field.setHint(LocaleController.getString(R.string.WalletSearchGifts));
        field.setBackground(null);
        field.setPadding(0, 0, 0, 0);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setVisibility(INVISIBLE);
        field.setEnabled(false);
        // The search action only hides the keyboard; the field stays open and keeps its text.
        field.setOnEditorActionListener((v, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            AndroidUtilities.hideKeyboard(field);
            return true;
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change, including the setText("") in setOpen on close, which
                // sends an empty query.
                onQuery.run(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The 40 left and 44 right margins leave room for the inner magnifier and the button.
        addView(field, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.TOP, 40, 0, 44, 0));

        button = new View(context);
        button.setContentDescription(LocaleController.getString(R.string.Search));
        ThemeBind.selectorBackground(
            button,
            Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 1),
            null,
            ThemeBind.of(Theme.key_listSelector),
            resourcesProvider
        );
        button.setOnClickListener(v -> setOpen(!open));
        addView(button, LayoutHelper.createFrame(40, 40, Gravity.RIGHT | Gravity.TOP));
    }

    boolean isOpen() {
        return open;
    }

    void setButtonGlass(BlurredBackgroundDrawable drawable) {
        buttonGlass = drawable;
        invalidate();
    }

    /**
     * Accepting buttonGlass here lets invalidation and scheduling requests from that drawable
     * reach this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == buttonGlass || super.verifyDrawable(who);
    }

    void setButtonVisibility(float value) {
        if (buttonVisibility == value) return;
        buttonVisibility = value;
        // Hidden when at zero and closed so the button no longer takes clicks.
        button.setVisibility(value > 0f || open ? View.VISIBLE : View.GONE);
        invalidate();
    }

    void dismissKeyboard() {
        // Closing already hides the keyboard, so this is needed only while open.
        if (!open) return;
        // Stays set until the next setOpen call, so an opening animation that ends later skips
        // requesting focus.
        keyboardDismissed = true;
        AndroidUtilities.hideKeyboard(field);
        field.clearFocus();
    }

    void setOpen(boolean value) {
        if (open == value) return;
        open = value;
        keyboardDismissed = false;
        // The field is cleared before cancel because cancel fires onAnimationEnd, and the identity
        // check there then returns early.
        if (animator != null) {
            ValueAnimator oldAnimator = animator;
            animator = null;
            oldAnimator.cancel();
        }

        field.setEnabled(value);
        // Visible in both directions so the field can fade during the animation; the end listener
        // hides it after closing.
        field.setVisibility(View.VISIBLE);
        button.setContentDescription(LocaleController.getString(value ? R.string.Close : R.string.Search));
        // Opening forces the button visible even when buttonVisibility is 0; after closing, the
        // end listener decides.
        if (value) button.setVisibility(View.VISIBLE);
        if (!value) {
            AndroidUtilities.hideKeyboard(field);
            field.clearFocus();
            field.setText("");
        }
        onOpen.run(open);

        // Starting from the current progress lets a reversal continue from where it was; opening
        // takes 380 ms and closing 300 ms.
        animator = ValueAnimator.ofFloat(progress, value ? 1f : 0f);
        animator.setDuration(value ? 380 : 300);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tabs.setVisibility(View.VISIBLE);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            onProgress.run(progress);
            // The tabs fade out early, e.g. progress 0.25 gives x = 0.5 in smooth, so alpha is
            // 0.5; the scale drops to 0.94 when fully open.
            tabs.setAlpha(1f - smooth(.05f, .45f, progress));
            tabs.setScaleX(1f - progress * .06f);
            field.setAlpha(smooth(.3f, .9f, progress));
            // The offset falls from width − 80dp to 0; with 360dp of width and progress 0.5 it is
            // 140dp.
            field.setTranslationX((1f - progress) * Math.max(0, getWidth() - AndroidUtilities.dp(80)));
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // Ignores the ends of canceled, superseded animators.
                if (animator != a) return;
                animator = null;
                tabs.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
                field.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
                button.setVisibility(buttonVisibility > 0f || open ? View.VISIBLE : View.GONE);
                if (open && !keyboardDismissed) {
                    field.requestFocus();
                    AndroidUtilities.showKeyboard(field);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The needed width is 62dp plus the bold 14dp widths of both labels, capped at width −
        // 48dp so the tabs stay clear of the 40dp button.
        textPaint.setTextSize(AndroidUtilities.dp(14));
        textPaint.setTypeface(AndroidUtilities.bold());
        int neededWidth = AndroidUtilities.dp(62);
        neededWidth += (int) Math.ceil(textPaint.measureText(LocaleController.getString(R.string.WalletTransactions)));
        neededWidth += (int) Math.ceil(textPaint.measureText(LocaleController.getString(R.string.WalletCollectibles)));
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int tabsWidth = Math.min(neededWidth, Math.max(0, width - AndroidUtilities.dp(48)));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabs.getLayoutParams();
        params.width = tabsWidth;
        // Centers the tabs, but shifts them left when centering would reach the button zone. With
        // a width of 400 and tabsWidth 340, the centered margin of 30 exceeds the limit 400 − 48 −
        // 340 = 12, so 12 is used.
        params.leftMargin = Math.max(0, Math.min((width - tabsWidth) / 2, width - AndroidUtilities.dp(48) - tabsWidth));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An open search keeps the button fully drawn even when buttonVisibility is 0.
        float visibility = Math.max(buttonVisibility, progress);
        if (visibility <= 0f) return;
        if (visibility < 1f) {
            // Below full visibility, the button is drawn into an alpha layer and scaled around its
            // center, e.g. 0.5 gives alpha 128 and a scale of 0.9.
            canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), Math.round(255f * visibility));
            float scale = .8f + .2f * visibility;
            float size = AndroidUtilities.dp(40);
            canvas.scale(scale, scale, getWidth() - size / 2f, size / 2f);
        }
        drawButton(canvas);
        if (visibility < 1f) {
            canvas.restore();
        }
    }

    private void drawButton(Canvas canvas) {
        float size = AndroidUtilities.dp(40);
        float cx = getWidth() - size / 2f;
        float cy = size / 2f;
        // The background grows leftward from the 40dp square at progress 0 to the full width at
        // progress 1.
        rect.set((getWidth() - size) * (1f - progress), 0, getWidth(), size);
        if (buttonGlass != null) {
            buttonGlass.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            buttonGlass.draw(canvas);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
            canvas.drawRoundRect(rect, size / 2f, size / 2f, paint);
        }

        paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AndroidUtilities.dp(1.9f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        float closeProgress = smooth(.08f, .85f, progress);
        float radius = AndroidUtilities.dp(6) * (1f - closeProgress);
        // Skips the lens once it has shrunk below 0.3 px.
        if (radius > .3f) {
            canvas.drawCircle(
                cx - AndroidUtilities.dp(1.5f) * (1f - closeProgress),
                cy - AndroidUtilities.dp(1.5f) * (1f - closeProgress),
                radius,
                paint
            );
        }

        // The handle ends move from 2.6dp and 6.5dp down-right of center to −5dp and +5dp, so at
        // closeProgress 1 the handle becomes one full diagonal of the cross.
        float closeHandleStart = AndroidUtilities.dp(2.6f) * (1f - closeProgress) - AndroidUtilities.dp(5) * closeProgress;
        float closeHandleEnd = AndroidUtilities.dp(6.5f) * (1f - closeProgress) + AndroidUtilities.dp(5) * closeProgress;
        canvas.drawLine(cx + closeHandleStart, cy + closeHandleStart, cx + closeHandleEnd, cy + closeHandleEnd, paint);
        // The second diagonal grows from nothing as closeProgress rises.
        float crossSize = AndroidUtilities.dp(5) * closeProgress;
        if (crossSize > .3f) {
            canvas.drawLine(cx + crossSize, cy - crossSize, cx - crossSize, cy + crossSize, paint);
        }

        // A second magnifier fades in on the field's alpha curve and slides by the same offset as
        // the field, so it moves with the text.
        paint.setAlpha(Math.round(255f * smooth(.3f, .9f, progress)));
        float magnifierCx = AndroidUtilities.dp(22) + (1f - progress) * Math.max(0, getWidth() - AndroidUtilities.dp(80));
        canvas.drawCircle(magnifierCx - AndroidUtilities.dp(1), cy - AndroidUtilities.dp(1), AndroidUtilities.dp(5), paint);
        canvas.drawLine(
            magnifierCx + AndroidUtilities.dp(3),
            cy + AndroidUtilities.dp(3),
            magnifierCx + AndroidUtilities.dp(7),
            cy + AndroidUtilities.dp(7),
            paint
        );
        // Restored because the shared paint is reused on the next draw.
        paint.setAlpha(255);
    }

    private static float smooth(float min, float max, float value) {
        // Clamps the position of value within min..max to 0..1, then eases it with 3x² − 2x³; with
        // min .3, max .9 and value .6, x is 0.5 and so is the result.
        float x = Math.max(0, Math.min(1, (value - min) / (max - min)));
        return x * x * (3 - 2 * x);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animator is nulled before cancel so its end listener returns early, and the state is
        // applied directly below.
        if (animator != null) {
            ValueAnimator oldAnimator = animator;
            animator = null;
            oldAnimator.cancel();
        }
        // Snaps to the end state of the current flag, so a reattached view never shows a
        // half-animated row.
        progress = open ? 1f : 0f;
        onProgress.run(progress);
        tabs.setAlpha(open ? 0f : 1f);
        tabs.setScaleX(open ? .94f : 1f);
        tabs.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        field.setAlpha(open ? 1f : 0f);
        field.setTranslationX(0);
        field.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        button.setVisibility(buttonVisibility > 0f || open ? View.VISIBLE : View.GONE);
        super.onDetachedFromWindow();
    }
}
