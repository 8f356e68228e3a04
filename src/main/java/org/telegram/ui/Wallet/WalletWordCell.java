/*
 * Renders one numbered entry field for a mnemonic word list: a label showing index + 1, a
 * single-line EditText, and a right-side slot with either a paste button (manual mode only) or a
 * clear button. Text edits run through a TextWatcher that recolours the label, toggles the action
 * buttons and refreshes a popup of up to three words from WalletEngine2.getMnemonicWordlist() that
 * start with the typed text. Losing focus checks the word against that list and sets the shared
 * error flag. The next action, or tapping a suggestion, can complete the word before the
 * next-listener is posted. The popup is positioned in screen coordinates and follows layout and
 * scroll changes only while it is showing.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.LayoutHelper;

public class WalletWordCell extends FrameLayout {

    /**
     * Zero-based position; it only sets the label, which shows index + 1 (index 0 shows "1.").
     */
    private final int index;

    private final TextView numberView;
    private final EditText editText;
    private final FrameLayout actionView;
    private final TextView pasteButton;
    private final ImageView overflowButton;
    /**
     * Error state shared by the label colour, background and text colours; it changes only through
     * setError, so its side effects run once per transition.
     */
    private boolean error;
    private final Theme.ResourcesProvider resourcesProvider;
    private Runnable onErrorClearListener;
    private Runnable onTextChangedListener;
    private Runnable onPasteListener;
    private Runnable onNextListener;

    private android.widget.PopupWindow tooltip;
    private ImageView tooltipArrow;
    private LinearLayout tooltipRow;
    /**
     * Geometry of the popup as last shown or updated; positionTooltip compares against these to
     * skip redundant PopupWindow.update calls.
     */
    private int tooltipX;
    private int tooltipY;
    private int tooltipWidth;
    private int tooltipHeight;
    /**
     * Reused rects and location arrays, so the frequent layout and scroll callbacks do not
     * allocate.
     */
    private final Rect tooltipVisibleFrame = new Rect();
    private final Rect tooltipVisibleCell = new Rect();
    private final int[] tooltipScreenLocation = new int[2];
    private final int[] tooltipWindowLocation = new int[2];
    /**
     * Both listeners are registered when the popup is shown and removed in its dismiss listener,
     * so they are attached only while it is visible.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener tooltipLayoutListener = this::updateTooltipPosition;
    private final ViewTreeObserver.OnScrollChangedListener tooltipScrollListener = this::updateTooltipPosition;
    /**
     * Three slots, matching the three-match cap in updateTooltip; they are filled once when the
     * popup is first built.
     */
    private TextView[] tooltipItems = new TextView[3];

    public WalletWordCell(Context context, int index, boolean manual, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.index = index;
        this.resourcesProvider = resourcesProvider;

        ThemeBind.fillBackground(this, Theme.createRoundRectDrawable(
                        AndroidUtilities.dp(16),
                        Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider), 0.5f)),
                ThemeBind.multAlpha(Theme.key_windowBackgroundGray, 0.5f),
                resourcesProvider
        );
        setPadding(AndroidUtilities.dp(20), 0, AndroidUtilities.dp(11), 0);

        this.numberView = new TextView(context);
        this.numberView.setTextSize(15);
        this.numberView.setGravity(Gravity.CENTER);
        this.numberView.setIncludeFontPadding(false);
        this.numberView.setText((index + 1) + ".");
        ThemeBind.textColor(this.numberView, Theme.key_windowBackgroundWhiteGrayText3, resourcesProvider);
        // Fixed 22dp label width with an 8dp gap; together they match the 30dp left margin given
        // to the EditText below.
        addView(this.numberView, LayoutHelper.createFrame(22, -2, Gravity.CENTER_VERTICAL, 0, 0, 8, 0));

        setClipChildren(false);
        this.editText = new EditText(context);
        this.editText.setTextSize(16);
        this.editText.setGravity(Gravity.CENTER_VERTICAL);
        this.editText.setBackground(null);
        this.editText.setPadding(0, AndroidUtilities.dp(15), 0, AndroidUtilities.dp(15));
        this.editText.setIncludeFontPadding(false);
        this.editText.setSingleLine(true);
        this.editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        this.editText.setTypeface(Typeface.DEFAULT);
        ThemeBind.hintTextColor(this.editText, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        ThemeBind.textColor(this.editText, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        this.editText.setHint("");
        // Gaining focus clears any error so the user can retype without red styling; losing focus
        // closes the suggestions and validates, which may set the error.
        this.editText.setOnFocusChangeListener((v, onFocus) -> {
            if (onFocus) {
                clearError();
                updateNumberColor();
                showTooltipIfNeeded();
            } else {
                hideTooltip();
                validate();
            }
            updateActionView();
        });
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A red state clears while typing only if the trimmed text has no inner whitespace
                // (e.g. "ab cd" stays red) and is empty or a full list word.
                if (error && !s.toString().trim().toLowerCase().matches(".*\\s+.*") && isWordValid()) {
                    clearError();
                }
                updateNumberColor();
                updateActionView();
                // Suggestions refresh only for the focused field, so programmatic setText on an
                // unfocused cell does not open a popup.
                if (editText.hasFocus()) updateTooltip(s.toString().trim().toLowerCase());
                if (onTextChangedListener != null) {
                    onTextChangedListener.run();
                }
            }
        });
        addView(this.editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT,
                Gravity.CENTER_VERTICAL, 30, 0, manual ? 64 : 8, 0));
        this.editText.setOnEditorActionListener((v, actionId, event) -> {
            // Soft-keyboard "next" arrives with a null event; hardware Enter arrives as key events
            // and fires only on an uncancelled ACTION_UP. Returning true for both consumes the
            // action, so the default focus move does not run alongside onNextPressed.
            boolean enter = event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER);
            if (actionId == EditorInfo.IME_ACTION_NEXT || enter) {
                if (event == null || event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    onNextPressed();
                }
                return true;
            }
            return false;
        });

        this.actionView = new FrameLayout(context);
        addView(this.actionView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));

        if (manual) {
            this.pasteButton = new TextView(context);
            this.pasteButton.setTextSize(14);
            this.pasteButton.setTypeface(AndroidUtilities.bold());
            this.pasteButton.setGravity(Gravity.CENTER);
            ThemeBind.textColor(this.pasteButton, Theme.key_windowBackgroundWhiteBlueText4, resourcesProvider);
            this.pasteButton.setText(LocaleController.getString(R.string.WalletPaste));
            this.pasteButton.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(6),
                    AndroidUtilities.dp(12), AndroidUtilities.dp(6));
            ThemeBind.fillBackground(this.pasteButton, 
                Theme.createRoundRectDrawable(AndroidUtilities.dp(28), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)), 
                ThemeBind.of(Theme.key_windowBackgroundWhite),
                resourcesProvider);
            this.pasteButton.setOnClickListener(v -> pasteFromClipboard());
            this.actionView.addView(this.pasteButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        } else {
            this.pasteButton = null;
        }

        this.overflowButton = new ImageView(context);
        this.overflowButton.setScaleType(ImageView.ScaleType.CENTER);
        ThemeBind.colorFilter(this.overflowButton, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        this.overflowButton.setImageResource(R.drawable.ic_ab_close);
        // The clear button is not focusable, so tapping it does not steal focus from the EditText
        // and it stays visible while text remains.
        ThemeBind.selectorBackground(this.overflowButton, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 3), null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        this.overflowButton.setVisibility(View.GONE);
        this.overflowButton.setFocusable(false);
        this.overflowButton.setOnClickListener(v -> {
            this.editText.setText("");
            this.editText.setSelection(0);
        });
        this.actionView.addView(this.overflowButton, LayoutHelper.createFrame(28, 28, Gravity.CENTER));

        updateNumberColor();
        updateActionView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps the width at 256dp while keeping the parent's measure mode; a 400dp-wide EXACTLY
        // spec becomes 256dp EXACTLY.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(AndroidUtilities.dp(256), MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.getMode(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Three label states: red while in error, dark once any text is present, grey when empty.
     */
    private void updateNumberColor() {
        final boolean filled = error || editText.getText().length() > 0;
        ThemeBind.textColor(numberView, error ? Theme.key_text_RedBold : filled ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_windowBackgroundWhiteGrayText3, resourcesProvider);
    }

    /**
     * The paste button shows only for an empty field when the clipboard holds text. The clear
     * button shows only when there is text and the field has focus, so it disappears on blur
     * through the focus listener.
     */
    private void updateActionView() {
        final boolean hasText = this.editText.getText().length() > 0;
        final boolean canPaste = hasClipboard();
        if (this.pasteButton != null) this.pasteButton.setVisibility(!hasText && canPaste ? VISIBLE : GONE);
        if (this.overflowButton != null) this.overflowButton.setVisibility(hasText && editText.hasFocus() ? VISIBLE : GONE);
    }

    /**
     * Any exception from the clipboard service is treated as nothing to paste, so the button stays
     * hidden.
     */
    private boolean hasClipboard() {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            return clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0 && !TextUtils.isEmpty(clipboard.getPrimaryClip().getItemAt(0).getText());
        } catch (Exception e) { return false; }
    }

    /**
     * Empty text counts as valid, so a blank field is never flagged on blur. Otherwise the
     * trimmed, lower-cased text must equal a list entry exactly, found by linear scan.
     */
    private boolean isWordValid() {
        final String w = editText.getText().toString().trim().toLowerCase();
        if (w.isEmpty()) return true;
        for (String word : WalletEngine2.getMnemonicWordlist()) {
            if (word.equals(w)) return true;
        }
        return false;
    }

    /**
     * Only ever sets the error; clearing happens through focus, typing, next or setText.
     */
    private void validate() {
        if (error) return;
        if (!isWordValid()) {
            setError(true);
        }
    }

    /**
     * isWordValid accepts empty text, hence the explicit non-empty check. A complete word advances
     * as is. Otherwise the text is treated as a prefix and replaced by the first list entry that
     * starts with it, in list order; empty text or no prefix match sets the error and stays put.
     */
    private void onNextPressed() {
        final String current = editText.getText().toString().trim().toLowerCase();
        if (!current.isEmpty() && isWordValid()) {
            clearError();
            goNext();
            return;
        }
        String match = firstMatch(current);
        if (match != null) {
            // Replacing the text re-runs the TextWatcher; clearError afterwards makes sure the
            // completed word is not left red.
            editText.setText(match);
            editText.setSelection(match.length());
            clearError();
            goNext();
        } else {
            setError(true);
        }
    }

    /**
     * Returns null for an empty prefix, so empty input always falls through to the error branch in
     * onNextPressed.
     */
    private String firstMatch(String prefix) {
        if (prefix.isEmpty()) return null;
        for (String w : WalletEngine2.getMnemonicWordlist()) {
            if (w.startsWith(prefix)) return w;
        }
        return null;
    }

    /**
     * The listener is posted to the EditText's queue, not run directly, so it executes after the
     * current key or click handling and the text update in progress have finished.
     */
    private void goNext() {
        hideTooltip();
        if (onNextListener != null) {
            Runnable r = onNextListener;
            editText.post(r);
        }
    }

    /**
     * Calls with an unchanged value do nothing. Setting the error tints background, label, text
     * and clear icon red and shakes the cell. Clearing restores the default colours, then
     * recomputes the label and buttons from the current text. The onErrorClearListener runs on
     * every real change in either direction.
     */
    public void setError(boolean error) {
        if (this.error == error) return;
        this.error = error;
        if (error) {
            ThemeBind.fillBackground(this, Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.multAlpha(Theme.getColor(Theme.key_fill_RedNormal, resourcesProvider), 0.24f)), ThemeBind.multAlpha(Theme.key_fill_RedNormal, 0.24f), resourcesProvider);
            ThemeBind.textColor(numberView, Theme.key_text_RedBold, resourcesProvider);
            ThemeBind.textColor(editText, Theme.key_text_RedBold, resourcesProvider);
            if (overflowButton != null) {
                ThemeBind.colorFilter(overflowButton, Theme.key_text_RedBold, resourcesProvider, PorterDuff.Mode.SRC_IN);
            }
            AndroidUtilities.shakeViewSpring(this);
        } else {
            ThemeBind.fillBackground(this, Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider), 0.5f)), ThemeBind.multAlpha(Theme.key_windowBackgroundGray, 0.5f), resourcesProvider);
            ThemeBind.textColor(editText, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            if (overflowButton != null) {
                ThemeBind.colorFilter(overflowButton, Theme.key_windowBackgroundWhiteGrayText, resourcesProvider, PorterDuff.Mode.SRC_IN);
            }
            updateNumberColor();
            updateActionView();
        }
        if (onErrorClearListener != null) {
            onErrorClearListener.run();
        }
    }

    private void clearError() {
        setError(false);
    }

    /**
     * Runs on focus gain; an empty field has nothing to suggest.
     */
    private void showTooltipIfNeeded() {
        String text = editText.getText().toString().trim().toLowerCase();
        if (text.isEmpty()) { hideTooltip(); return; }
        updateTooltip(text);
    }

    /**
     * Collects at most three list entries that start with the prefix but are not equal to it, in
     * list order. An exact word with no longer relatives therefore hides the popup. The popup view
     * tree is built lazily on first use and reused afterwards.
     */
    private void updateTooltip(String prefix) {
        if (!editText.hasFocus() || TextUtils.isEmpty(prefix) || prefix.length() < 1 || WalletEngine2.getMnemonicWordlist().length == 0) {
            hideTooltip();
            return;
        }

        ArrayList<String> matches = new ArrayList<>();
        for (String w : WalletEngine2.getMnemonicWordlist()) {
            if (w.startsWith(prefix) && !w.equals(prefix)) {
                matches.add(w);
                if (matches.size() >= 3) break;
            }
        }

        if (matches.isEmpty()) { hideTooltip(); return; }

        Context ctx = getContext();
        if (tooltip == null) {
            tooltip = new android.widget.PopupWindow(ctx);
            // Not focusable, so the EditText keeps focus and the keyboard stays up while
            // suggestions show.
            tooltip.setOutsideTouchable(false);
            tooltip.setFocusable(false);
            tooltip.setInputMethodMode(android.widget.PopupWindow.INPUT_METHOD_NEEDED);
            tooltip.setBackgroundDrawable(null);
            tooltip.setElevation(AndroidUtilities.dp(8));

            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setClipToPadding(false);

            tooltipArrow = new ImageView(ctx);
            tooltipArrow.setScaleType(ImageView.ScaleType.FIT_XY);
            // The arrow gets the same tint as the row background, so the two read as one shape.
            tooltipArrow.setColorFilter(new PorterDuffColorFilter(0xCC000000, PorterDuff.Mode.SRC_IN));
            tooltipArrow.setImageResource(R.drawable.wallet_tooltip_arrow);
            root.addView(tooltipArrow, LayoutHelper.createLinear(18, 9, Gravity.CENTER_HORIZONTAL));

            tooltipRow = new LinearLayout(ctx);
            tooltipRow.setOrientation(LinearLayout.HORIZONTAL);
            tooltipRow.setGravity(Gravity.CENTER_VERTICAL);
            tooltipRow.setPadding(AndroidUtilities.dp(3), AndroidUtilities.dp(3), AndroidUtilities.dp(3), AndroidUtilities.dp(3));
            tooltipRow.setClipToPadding(false);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xCC000000);
            background.setCornerRadius(AndroidUtilities.dp(8));
            tooltipRow.setBackground(background);

            for (int i = 0; i < 3; i++) {
                TextView item = new TextView(ctx);
                item.setTextSize(14);
                item.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
                item.setGravity(Gravity.CENTER);
                item.setIncludeFontPadding(false);
                item.setSingleLine(true);
                item.setEllipsize(TextUtils.TruncateAt.END);
                item.setMaxWidth(AndroidUtilities.dp(140));
                item.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(9), AndroidUtilities.dp(14), AndroidUtilities.dp(9));
                item.setVisibility(View.GONE);
                final int slot = i;
                // Each click reads the slot's current text, so it picks whatever the last refresh
                // put there. setText re-triggers the watcher, and the following hideTooltip closes
                // any popup that the watcher reopened.
                item.setOnClickListener(v -> {
                    if (tooltipItems[slot] != null && !TextUtils.isEmpty(tooltipItems[slot].getText())) {
                        String word = tooltipItems[slot].getText().toString();
                        editText.setText(word);
                        editText.setSelection(word.length());
                        hideTooltip();
                        goNext();
                    }
                });
                tooltipItems[i] = item;
                tooltipRow.addView(item, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, i == 0 ? 0 : 12, 0, 0, 0));
            }
            root.addView(tooltipRow, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            tooltip.setContentView(root);
            tooltip.setWidth(LayoutHelper.WRAP_CONTENT);
            tooltip.setHeight(LayoutHelper.WRAP_CONTENT);
            // Unregisters the follow listeners on any dismissal, including ones the system
            // triggers, so they are never left on the view tree.
            tooltip.setOnDismissListener(() -> {
                getViewTreeObserver().removeOnGlobalLayoutListener(tooltipLayoutListener);
                getViewTreeObserver().removeOnScrollChangedListener(tooltipScrollListener);
            });
        }

        for (int i = 0; i < 3; i++) {
            TextView item = tooltipItems[i];
            if (i < matches.size()) {
                String full = matches.get(i);
                SpannableString ss = new SpannableString(full);
                // Splits each suggestion into the typed part and the remainder with different
                // colours; for prefix "ab" and word "about", characters 0–2 get the first span and
                // 2–5 the second. The min guard keeps the span inside the word.
                int prefixLen = Math.min(prefix.length(), full.length());
                ss.setSpan(new ForegroundColorSpan(0xFFBABABA), 0, prefixLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(0xFFFFFFFF), prefixLen, full.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setText(ss);
                // Only the first slot gets a highlight background, marking it as the entry that
                // onNextPressed's prefix completion would pick.
                item.setBackground(i == 0 ? Theme.createRoundRectDrawable(AndroidUtilities.dp(5), 0x1AFFFFFF) : null);
                item.setVisibility(View.VISIBLE);
            } else {
                item.setText("");
                item.setBackground(null);
                item.setVisibility(View.GONE);
            }
        }

        // The popup is shown or moved here; when it becomes visible, positionTooltip registers the
        // layout and scroll listeners.
        positionTooltip();
    }

    private void updateTooltipPosition() {
        if (tooltip != null && tooltip.isShowing()) {
            positionTooltip();
        }
    }

    /**
     * Measures the content up to 260dp or the visible frame width. It places the popup below the
     * cell, or above it when the bottom would overflow the visible frame, and hides it when the
     * cell is off screen or neither side fits. Example: cell top 500px, height 150, offset 27,
     * popup height 120, frame bottom 700 gives 797 > 700, so above; 500 - 27 - 120 = 353 is not
     * less than the frame top, so the top is 353.
     */
    private void positionTooltip() {
        getWindowVisibleDisplayFrame(tooltipVisibleFrame);
        getLocationOnScreen(tooltipScreenLocation);
        getLocationInWindow(tooltipWindowLocation);
        // getLocalVisibleRect returns false when no part of the cell is visible, for example when
        // it is scrolled out of its parent.
        if (!getLocalVisibleRect(tooltipVisibleCell)) {
            hideTooltip();
            return;
        }
        // Converts the visible part of the cell to screen coordinates so it can be compared with
        // the window's visible frame, which excludes areas such as the keyboard.
        tooltipVisibleCell.offset(tooltipScreenLocation[0], tooltipScreenLocation[1]);
        if (!Rect.intersects(tooltipVisibleCell, tooltipVisibleFrame)) {
            hideTooltip();
            return;
        }

        LinearLayout content = (LinearLayout) tooltip.getContentView();
        content.measure(
                MeasureSpec.makeMeasureSpec(Math.min(AndroidUtilities.dp(260), tooltipVisibleFrame.width()), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int offset = AndroidUtilities.dp(9);
        boolean above = tooltipScreenLocation[1] + getHeight() + offset + height > tooltipVisibleFrame.bottom;
        if (above && tooltipScreenLocation[1] - offset - height < tooltipVisibleFrame.top) {
            hideTooltip();
            return;
        }

        // The arrow sits before the row when the popup is below the cell, and after it, rotated
        // 180 degrees, when above, so it always points at the cell; the view is moved only when
        // its index actually changes.
        int arrowPosition = above ? 1 : 0;
        if (content.indexOfChild(tooltipArrow) != arrowPosition) {
            content.removeView(tooltipArrow);
            content.addView(tooltipArrow, arrowPosition);
            tooltipArrow.setRotation(above ? 180 : 0);
        }

        // Centres the popup on the cell, then clamps it to the visible frame: the right edge is
        // pulled in first and the left bound wins if the popup is wider than the frame.
        int left = Math.max(tooltipVisibleFrame.left, Math.min(
                tooltipScreenLocation[0] + (getWidth() - width) / 2,
                tooltipVisibleFrame.right - width
        ));
        int top = above
                ? tooltipScreenLocation[1] - offset - height
                : tooltipScreenLocation[1] + getHeight() + offset;
        // showAtLocation and update take window coordinates, so the screen-based position is
        // shifted by the difference between the cell's window and screen locations.
        int x = tooltipWindowLocation[0] + left - tooltipScreenLocation[0];
        int y = tooltipWindowLocation[1] + top - tooltipScreenLocation[1];

        if (tooltip.isShowing()) {
            // Skips update when nothing moved, since scroll and layout callbacks fire far more
            // often than the geometry changes.
            if (tooltipX != x || tooltipY != y || tooltipWidth != width || tooltipHeight != height) {
                tooltip.update(x, y, width, height);
            }
        } else {
            tooltip.setWidth(width);
            tooltip.setHeight(height);
            tooltip.showAtLocation(this, Gravity.TOP | Gravity.LEFT, x, y);
            getViewTreeObserver().addOnGlobalLayoutListener(tooltipLayoutListener);
            getViewTreeObserver().addOnScrollChangedListener(tooltipScrollListener);
        }

        tooltipX = x;
        tooltipY = y;
        tooltipWidth = width;
        tooltipHeight = height;
    }

    private void hideTooltip() {
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes the popup so it does not stay on screen after the cell leaves its window;
        // dismissal also removes the follow listeners.
        hideTooltip();
    }

    /**
     * Pastes the first clip item trimmed. The TextWatcher fires for the new text before
     * onPasteListener runs, and failures from the clipboard service are swallowed, leaving the
     * field unchanged.
     */
    private void pasteFromClipboard() {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
                CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (text != null) {
                    editText.setText(text.toString().trim());
                    editText.setSelection(editText.getText().length());
                    if (onPasteListener != null) onPasteListener.run();
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * Trimmed but not lower-cased, unlike the text used for validation and matching.
     */
    public String getWord() {
        return editText.getText().toString().trim();
    }

    /**
     * Clears the error even when the given word is not in the list. The tooltip is hidden last so
     * that any popup opened by the TextWatcher during setText is closed.
     */
    public void setText(String s) {
        editText.setText(s);
        editText.setSelection(s.length());
        clearError();
        updateNumberColor();
        updateActionView();
        hideTooltip();
    }

    public boolean hasError() { return error; }
    public void setOnErrorClearListener(Runnable r) { this.onErrorClearListener = r; }
    public boolean isEmpty() { return getWord().isEmpty(); }
    public void setOnTextChangedListener(Runnable r) { this.onTextChangedListener = r; }
    public void setOnPasteListener(Runnable r) { this.onPasteListener = r; }
    public void setOnNextListener(Runnable r) { this.onNextListener = r; }
    public void requestFieldFocus() { editText.requestFocus(); }
}
