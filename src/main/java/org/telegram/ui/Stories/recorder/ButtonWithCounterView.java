/*
 * A wide button that shows one line of centred, ellipsized text, or a spinner in its place while
 * loading. The filled flag, fixed at construction, selects either a solid rounded background in
 * color with a pressed shade, or a ripple in a faint tint of color with the text drawn in color.
 * updateBackground() rebuilds the background from radius and color and tints the spinner to the
 * text colour, and every setter that changes either of these calls it.
 */
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A wide button with a centred text. While loading it shows a spinner instead of the text.
 */
public class ButtonWithCounterView extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * true: solid background with its own text colour; false: translucent background with the text
     * in color.
     */
    private final boolean filled;
    private final TextView textView;
    private final ProgressBar progressView;
    /**
     * Corner radius in dp: 8 by default, 22 after setRound().
     */
    private int radius = 8;
    private int color;
    /**
     * Read by setText so a fade never brings the text back above the spinner.
     */
    private boolean loading;

    public ButtonWithCounterView(Context context, Theme.ResourcesProvider resourcesProvider) {
        this(context, true, resourcesProvider);
    }

    public ButtonWithCounterView(Context context, boolean filled, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.filled = filled;
        this.resourcesProvider = resourcesProvider;
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 12, 0, 12, 0));
        progressView = new ProgressBar(context);
        progressView.setVisibility(GONE);
        addView(progressView, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        color = Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider);
        textView.setTextColor(filled ? Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider) : color);
        updateBackground();
    }

    private void updateBackground() {
        if (filled) {
            setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(radius), color, Theme.blendOver(color, 0x20ffffff)));
        } else {
            setBackground(Theme.createRadSelectorDrawable(Theme.multAlpha(color, .1f), AndroidUtilities.dp(radius), AndroidUtilities.dp(radius)));
        }
        // The spinner takes the current text colour, so text-colour changes must come before this
        // call.
        progressView.setIndeterminateTintList(ColorStateList.valueOf(textView.getCurrentTextColor()));
    }

    public ButtonWithCounterView setRound() {
        radius = 22;
        updateBackground();
        return this;
    }

    /** A muted button for a secondary action (cancel, decline). */
    public ButtonWithCounterView setNeutral() {
        // The background takes the accent at 12% alpha and the text the full accent.
        color = Theme.multAlpha(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider), .12f);
        textView.setTextColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
        updateBackground();
        return this;
    }

    public void setColor(int color) {
        this.color = color;
        // A filled button keeps its text colour; only the background changes.
        if (!filled) textView.setTextColor(color);
        updateBackground();
    }

    public void setTextColorKey(int key) {
        textView.setTextColor(Theme.getColor(key, resourcesProvider));
        // Re-tints the spinner here because this path skips updateBackground().
        progressView.setIndeterminateTintList(ColorStateList.valueOf(textView.getCurrentTextColor()));
    }

    public void setText(CharSequence text) {
        setText(text, true);
    }

    public void setText(CharSequence text, boolean animated) {
        // Fades only when the text changes and the old text was not empty, so a first setText
        // appears at once.
        if (animated && !TextUtils.equals(textView.getText(), text) && textView.getText().length() > 0) {
            textView.setAlpha(0f);
            textView.animate().alpha(loading ? 0f : 1f).setDuration(200).start();
        }
        textView.setText(text);
        setContentDescription(text);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        // A pending fade is cancelled, or it could show the text again under the spinner.
        textView.animate().cancel();
        textView.setAlpha(loading ? 0f : 1f);
        progressView.setVisibility(loading ? VISIBLE : GONE);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : .5f);
    }
}
