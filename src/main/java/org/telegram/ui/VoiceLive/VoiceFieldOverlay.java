/*
 * Draws the live text of a voice recording over the chat's message field and handles taps on it.
 * The host supplies everything through Delegate: the field's frame at each draw, the text size,
 * the editor's height, colours and which controls exist. It gets back the text area and every tap.
 * Setters store the recording state and invalidate. onDraw lays out send, styles, text, language
 * and level bar in that order and fills the hit rectangles that onTouchEvent tests, so touches
 * follow the last draw. show and hide fade the alpha, and hide reports onHidden only if the view
 * was not shown again in the meantime.
 */
package org.telegram.ui.VoiceLive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;

import java.util.List;

/**
 * Live text inside the message field while a voice message is recorded: the recognised words
 * (cut ones struck through while paused), a placeholder until the first word, the language and
 * a level bar. Paused, a tap on the text edits it, and the send-as-text area on the right sends;
 * left of it Enhance restyles the words, its chevron opens the AI styles and undo reverts them;
 * a tap on the language opens the language menu.
 */
public class VoiceFieldOverlay extends View {

    /**
     * Implemented by the host: getFieldFrame fills the field's bounds in this view's coordinates,
     * and returning false skips the whole draw; onTextArea and onTextDim receive values computed
     * during each draw.
     */
    public interface Delegate {
        boolean getFieldFrame(RectF out, boolean paused);
        BlurredBackgroundDrawable createGlass(View owner);
        boolean isCovered();
        float getTextSize();
        float getEditContentHeight();
        void onTextArea(float l, float t, float r, float b);
        float getScrimDim();
        void onTextDim(float dim);
        void onMicFade(float fade);
        void onMicLine(float yInOverlay, float fade);
        void onRevert();
        int getIconColor();
        boolean hasLanguagePill();
        boolean hasEnhance();
        void onLanguageClick();
        void onSpeechSettingsClick();
        boolean isIconPlus();
        void onStylesMenu();
        void onSendText();
        void onSendLongPress();
        Drawable getEffectEmoji();
        void onEnhance();
        void onFieldTap();
        void onHidden();
    }

    private final Theme.ResourcesProvider resourcesProvider;
    private final Delegate delegate;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final RectF languageRect = new RectF();
    /**
     * Hit areas recomputed by drawStyles on every draw; they stay empty while their controls are
     * not drawn, so touches cannot reach them.
     */
    private final RectF enhanceRect = new RectF(), menuRect = new RectF(), revertRect = new RectF();
    private Drawable chevron, revertIcon, sendIcon;
    /**
     * Holds the spanned text built by setWords; when it is empty, the placeholder is drawn in the
     * hint colour instead.
     */
    private CharSequence words = "";
    private String placeholder = "";
    private String language;
    /**
     * editArea is the text-area height last handed to the editor, and 0 while no editor is active.
     */
    private float level, editArea;
    private boolean paused, listening, busy, revertShown, rebuildNext, shown;
    private int textColor, hintColor;

    public VoiceFieldOverlay(Context context, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        this.delegate = delegate;
        // 12dp is the language label's size; drawStyles switches to 14dp for the Enhance title and
        // restores this value afterwards.
        smallPaint.setTextSize(AndroidUtilities.dp(12));
        updateColors();
    }

    public void updateColors() {
        textColor = Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider);
        hintColor = Theme.getColor(Theme.key_chat_messagePanelHint, resourcesProvider);
        levelPaint.setColor(Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider));
        invalidate();
    }

    public void setPaused(boolean paused) { this.paused = paused; invalidate(); }
    public void setListening(boolean listening) { this.listening = listening; invalidate(); }
    public void setBusy(boolean busy) { this.busy = busy; invalidate(); }
    public void setRevertShown(boolean shown) { revertShown = shown; invalidate(); }
    public void setRebuildNext(boolean next) { rebuildNext = next; }
    public void setLevel(float level) { this.level = level; invalidate(); }
    public void setLanguage(String language) { this.language = language; invalidate(); }
    public void setDetected(String[] detected) { invalidate(); }

    public void setPlaceholder(String placeholder) {
        // A null placeholder becomes empty, so onDraw can always take the length of the chosen
        // text.
        this.placeholder = placeholder == null ? "" : placeholder;
        invalidate();
    }

    /** The words in order; cut[i] marks a word that a trim will drop. */
    public void setWords(List<String> list, boolean[] cut, boolean dragging) {
        // Words are joined with single spaces. For ["a","b","c"] with cut {false,true}, "a b c" is
        // built with "b" struck through and hint-coloured, and "c" stays plain because cut is
        // shorter than the list.
        SpannableStringBuilder b = new SpannableStringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (b.length() > 0) b.append(' ');
            int start = b.length();
            b.append(list.get(i));
            if (cut != null && i < cut.length && cut[i]) {
                b.setSpan(new StrikethroughSpan(), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The hint colour is taken when the span is made, so updateColors affects these
                // spans only at the next setWords.
                b.setSpan(new ForegroundColorSpan(hintColor), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        words = b;
        invalidate();
    }

    public void show() {
        shown = true;
        setVisibility(VISIBLE);
        // Cancelling first makes the new fade start from the current alpha, even in the middle of
        // a hide.
        animate().cancel();
        animate().alpha(1f).setDuration(180).start();
    }

    public void showNow() {
        shown = true;
        animate().cancel();
        setVisibility(VISIBLE);
        setAlpha(1f);
    }

    public void hide() {
        shown = false;
        animate().cancel();
        animate().alpha(0f).setDuration(180).withEndAction(() -> {
            // A show() after hide() sets shown back to true, so this late end action then reports
            // nothing.
            if (!shown) delegate.onHidden();
        }).start();
    }

    public boolean isShown2() {
        return shown;
    }

    /** The most the text may take: a third of the screen. */
    public float getMaxTextHeight() {
        // For example, a display 2400px tall allows at most 800px of text.
        return AndroidUtilities.displaySize.y / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!delegate.getFieldFrame(frame, paused)) return;
        // A size of zero or less from the delegate falls back to 16dp.
        textPaint.setTextSize(delegate.getTextSize() > 0 ? delegate.getTextSize() : AndroidUtilities.dp(16));
        float pad = AndroidUtilities.dp(12);
        float sendW = AndroidUtilities.dp(paused ? 48 : 0);
        // While paused, 48dp on the right is kept for the send control. For example, a frame from
        // 0 to 1000px at 3x density gives pad 36 and sendW 144, so r = 820.
        float l = frame.left + pad, r = frame.right - pad - sendW;
        if (paused) {
            drawSend(canvas);
        }
        // drawStyles moves r further left past Enhance, its chevron and undo, so the text never
        // runs under them.
        r = drawStyles(canvas, r);
        boolean empty = words.length() == 0;
        textPaint.setColor(empty ? hintColor : textColor);
        CharSequence text = empty ? placeholder : words;
        // Clamped to at least 1px so the layout always gets a positive width.
        int w = (int) Math.max(1, r - l);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, w).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).build();
        // while the words are edited the editor draws them: the area, first the words', then follows its text, dimmed as the overlay's would be
        float edit = delegate.getEditContentHeight();
        if (edit < 0) {
            editArea = 0;
        }
        // With an active editor whose area is already known, the height follows the editor's
        // content but is never below the first line. Otherwise it is the layout's height, and both
        // are capped at a third of the screen. On the editor's first frame editArea is still 0, so
        // the layout's height is used.
        float h = Math.min(edit >= 0 && editArea > 0 ? Math.max(edit, layout.getLineBottom(0)) : layout.getHeight(), getMaxTextHeight());
        // The text is anchored to the frame's bottom and grows upward as lines are added.
        float t = frame.bottom - pad - h;
        delegate.onTextArea(l, t, r, t + h);
        if (edit >= 0) {
            delegate.onTextDim(delegate.getScrimDim());
            // the editor takes the new size at its next layout: drawn again until its text fits the area
            if (h != editArea) {
                editArea = h;
                // The loop ends once two frames in a row produce the same h.
                postInvalidateOnAnimation();
            }
        } else {
            canvas.save();
            canvas.clipRect(l, t, r, t + h);
            // Shifting by h minus the layout's height puts the last line at the bottom, so when
            // the text is taller than h the clip hides the oldest lines.
            canvas.translate(l, t + h - layout.getHeight());
            layout.draw(canvas);
            canvas.restore();
        }
        if (language != null) {
            smallPaint.setColor(hintColor);
            canvas.drawText(language, l, t - AndroidUtilities.dp(6), smallPaint);
            // The label's baseline sits 6dp above the text; its tap area is 24dp tall, ending at
            // the text's top, and as wide as the label plus 8dp.
            languageRect.set(l, t - AndroidUtilities.dp(24), l + smallPaint.measureText(language) + AndroidUtilities.dp(8), t);
        } else {
            // Cleared so a tap where a removed label used to be does nothing.
            languageRect.setEmpty();
        }
        if (listening) {
            // Width scales with the level, with a floor of 5% so the bar stays visible in silence;
            // for example, (1000 − 72) × 0.5 gives 464px.
            float lw = (frame.width() - 2 * pad) * Math.max(0.05f, level);
            canvas.drawRect(frame.left + pad, frame.bottom - AndroidUtilities.dp(3), frame.left + pad + lw, frame.bottom - AndroidUtilities.dp(1), levelPaint);
        }
    }

    /** The send-as-text control at the field's right end. */
    private void drawSend(Canvas canvas) {
        if (sendIcon == null) {
            // mutate() lets the tint below change only this instance of the drawable.
            sendIcon = getResources().getDrawable(R.drawable.send_plane_24).mutate();
        }
        // An icon colour of 0 from the delegate means the send colour is used; while busy the icon
        // is drawn in the hint colour.
        int color = delegate.getIconColor() != 0 ? delegate.getIconColor() : levelPaint.getColor();
        sendIcon.setColorFilter(new android.graphics.PorterDuffColorFilter(busy ? hintColor : color, android.graphics.PorterDuff.Mode.SRC_IN));
        // Centred 24dp from the frame's right edge, in the middle of the 48dp kept for sending.
        float cx = frame.right - AndroidUtilities.dp(24), cy = frame.centerY(), size = AndroidUtilities.dp(24);
        sendIcon.setBounds((int) (cx - size / 2), (int) (cy - size / 2), (int) (cx + size / 2), (int) (cy + size / 2));
        sendIcon.draw(canvas);
    }

    /** Enhance, the styles' chevron and (after a style) undo, right to left from r; returns the text's right. */
    private float drawStyles(Canvas canvas, float r) {
        enhanceRect.setEmpty();
        menuRect.setEmpty();
        revertRect.setEmpty();
        // The styles are drawn only while paused and when the delegate offers Enhance; otherwise r
        // is returned unchanged.
        if (!paused || !delegate.hasEnhance()) return r;
        if (chevron == null) {
            // Both icons are loaded together, so a non-null chevron means revertIcon is loaded
            // too.
            chevron = getResources().getDrawable(R.drawable.arrow_more).mutate();
            revertIcon = getResources().getDrawable(R.drawable.chats_undo).mutate();
        }
        int color = busy ? hintColor : levelPaint.getColor();
        float cy = frame.centerY(), size = AndroidUtilities.dp(20);
        // Worked from r = 820 at 3x density: the chevron takes 748 to 820.
        menuRect.set(r - AndroidUtilities.dp(24), frame.top, r, frame.bottom);
        chevron.setColorFilter(new android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN));
        chevron.setBounds((int) (menuRect.centerX() - size / 2), (int) (cy - size / 2), (int) (menuRect.centerX() + size / 2), (int) (cy + size / 2));
        chevron.draw(canvas);
        String title = LocaleController.getString(R.string.SpeechToTextStyleEnhance);
        smallPaint.setTextSize(AndroidUtilities.dp(14));
        smallPaint.setColor(color);
        float tw = smallPaint.measureText(title);
        // With the title 200px wide, Enhance takes 536 to 748, leaving 12px for the 4dp gap.
        enhanceRect.set(menuRect.left - tw - AndroidUtilities.dp(4), frame.top, menuRect.left, frame.bottom);
        canvas.drawText(title, enhanceRect.left, cy + AndroidUtilities.dp(5), smallPaint);
        // Restored before the language label is drawn later in onDraw.
        smallPaint.setTextSize(AndroidUtilities.dp(12));
        // After an 8dp gap r becomes 512, and undo (28dp) would take 428 to 512, so 428 is
        // returned.
        r = enhanceRect.left - AndroidUtilities.dp(8);
        if (revertShown && !busy) {
            revertRect.set(r - AndroidUtilities.dp(28), frame.top, r, frame.bottom);
            revertIcon.setColorFilter(new android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN));
            revertIcon.setBounds((int) (revertRect.centerX() - size / 2), (int) (cy - size / 2), (int) (revertRect.centerX() + size / 2), (int) (cy + size / 2));
            revertIcon.draw(canvas);
            r = revertRect.left;
        }
        return r;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // the language above the words picks the language (with the speech settings)
        if (!busy && languageRect.contains(e.getX(), e.getY())) {
            // Every event inside the label is consumed so the gesture keeps arriving here, but
            // only ACTION_UP acts; this works while recording too, not only when paused.
            if (e.getAction() == MotionEvent.ACTION_UP) delegate.onLanguageClick();
            return true;
        }
        // When not paused, while busy, or outside the frame, false lets the touch reach the views
        // below.
        if (!paused || busy || !frame.contains(e.getX(), e.getY())) return false;
        if (e.getAction() == MotionEvent.ACTION_UP) {
            if (revertRect.contains(e.getX(), e.getY())) {
                delegate.onRevert();
            } else if (enhanceRect.contains(e.getX(), e.getY())) {
                delegate.onEnhance();
            } else if (menuRect.contains(e.getX(), e.getY())) {
                delegate.onStylesMenu();
            } else if (e.getX() > frame.right - AndroidUtilities.dp(48)) {
                delegate.onSendText();
            } else {
                // Any other point in the frame, the text included, goes to editing.
                delegate.onFieldTap();
            }
        }
        return true;
    }
}
