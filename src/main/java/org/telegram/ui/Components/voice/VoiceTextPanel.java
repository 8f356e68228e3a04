/*
 * Draws the panel's audio tag, the pending-transcript label and its shimmer bar itself in
 * dispatchDraw, and keeps a single edit box as its only child view. The ready flag, switched by
 * setTranscribing and setTranscript, drives the readyT animation, and that animation blends the
 * tag position, the label fade and the edit box alpha on each frame. A vertical anchor, taken from
 * the delegate or from visibleHeight, offsets the drawn content and the edit box by the same
 * amount. onMeasure keeps the panel at the 44dp bar height until a transcript is ready, and again
 * while collapsing. Touches near the tag are taken from the edit box and reported as onTagClick
 * when the finger lifts.
 */
package org.telegram.ui.Components.voice;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.lerp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PlayPauseDrawable;

// Panel for a recorded voice message's transcript: a rounded audio tag with a
// play/pause icon and duration, a "Transcribing…" status line with a shimmer
// while the transcript is pending, and an editable text field once it is ready.
// The host drives the overall look via setModeProgress(0..1) and setCollapsing().
public class VoiceTextPanel extends FrameLayout {

    public interface Delegate {
        // Vertical offset of the panel's content from its top; NaN falls back
        // to the visible height set via setVisibleHeight().
        float getVisibleTop(View v);

        // Called whenever the transcript text changes.
        void onTextChanged();

        // The tag was tapped.
        void onTagClick();

        /**
         * Read on every frame in dispatchDraw to choose the pause or the play shape of the tag
         * icon.
         */
        boolean isAudioPlaying();
    }

    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * May be null; each use below checks it first.
     */
    private final Delegate delegate;

    /**
     * Stays GONE and fully transparent until setTranscript shows it; after that, dispatchDraw
     * recomputes its alpha on every frame.
     */
    public final EditTextBoldCursor editText;
    private final PlayPauseDrawable tagPlay;
    private final AnimatedTextView.AnimatedTextDrawable tagText;
    private final Paint tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Measures and draws the duration label; only setDuration gives it a text size and typeface.
     */
    private final TextPaint tagTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shimmerMatrix = new Matrix();
    /**
     * Built lazily from the current text colour in dispatchDraw; updateColors nulls it so that the
     * next frame rebuilds it in the new theme colour.
     */
    private LinearGradient shimmerGradient;

    /**
     * Shown until the host calls setDuration.
     */
    private String tagString = "0:01";
    private final String transcribingText = "Transcribing…";
    /**
     * tagPressed holds from an ACTION_DOWN on the tag until ACTION_UP or ACTION_CANCEL.
     */
    private boolean ready, collapsing, tagPressed;
    /**
     * dispatchDraw reads it with set(ready), which returns the 0..1 progress of the 420ms ready
     * transition.
     */
    private final AnimatedFloat readyT = new AnimatedFloat(this, 0, 420, CubicBezierInterpolator.EASE_OUT_QUINT);
    private final AnimatedFloat tagPressT = new AnimatedFloat(this, 0, 200, CubicBezierInterpolator.EASE_OUT_QUINT);
    // height of the visible part of the panel, or <= 0 when unset
    private float visibleHeight = -1;
    /**
     * 1 is the full look; 0 shrinks the tag to 0.7 scale and fades out the label and the edit box.
     */
    private float modeProgress = 1f;
    private final RectF tagRect = new RectF();

    public VoiceTextPanel(Context context, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        this.delegate = delegate;
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);

        tagText = new AnimatedTextView.AnimatedTextDrawable();
        tagText.setAnimationProperties(.35f, 0, 260, CubicBezierInterpolator.EASE_OUT_QUINT);
        tagText.setCallback(this);
        tagText.setTextSize(dp(14));
        tagText.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        tagText.setOverrideFullWidth(AndroidUtilities.displaySize.x);
        tagPlay = new PlayPauseDrawable(10);
        tagPlay.setParent(this);
        // With the panel as callback, the icon's own transition can redraw this view;
        // verifyDrawable accepts the drawable.
        tagPlay.setCallback(this);
        tagPlay.setDuration(260);

        labelPaint.setTextSize(dp(15));

        editText = new EditTextBoldCursor(context) {
            @Override
            protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
                // Also fires for the programmatic setText in setTranscript, so the delegate hears
                // about the first transcript as well as later edits.
                if (delegate != null) delegate.onTextChanged();
            }
        };
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SharedConfig.fontSize);
        editText.setMaxLines(6);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setCursorSize(dp(20));
        editText.setCursorWidth(1.5f);
        editText.setHint("Nothing recognised — type here");
        editText.setVisibility(GONE);
        editText.setAlpha(0f);
        // The 40dp top margin leaves room for the tag row above the text, and the 11dp bottom
        // margin matches the dp(11) that dispatchDraw adds when it works out the full content
        // height.
        addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 10, 40, 6, 11));

        updateColors();

        // 44dp is the single bar height used again in onMeasure and dispatchDraw.
        setMinimumHeight(dp(44));
    }

    public void updateColors() {
        final int accent = Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider);
        editText.setTextColor(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider));
        editText.setHintTextColor(Theme.getColor(Theme.key_chat_messagePanelHint, resourcesProvider));
        editText.setCursorColor(accent);
        editText.setHandlesColor(accent);
        editText.setHighlightColor(Theme.multAlpha(accent, .25f));
        labelPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider), .5f));
        shimmerGradient = null;
        invalidate();
    }

    public void setDuration(int duration, boolean animated) {
        // Durations below one, zero included, are clamped, so they show as one second.
        tagString = AndroidUtilities.formatDuration(Math.max(1, duration), false);
        tagTextPaint.setTextSize(dp(14));
        tagTextPaint.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        invalidate();
    }

    /**
     * The panel goes back to the bar height on the next measure, and readyT eases back toward 0 on
     * the next frames, which brings the label back.
     */
    public void setTranscribing() {
        ready = false;
        editText.setVisibility(GONE);
        editText.setAlpha(0f);
        requestLayout();
        invalidate();
    }

    public void setTranscript(String text, boolean animated) {
        ready = true;
        editText.setText(text);
        // Puts the cursor after the transcript so that typing continues it; an exception from
        // setSelection is swallowed.
        try {
            editText.setSelection(editText.length());
        } catch (Exception ignore) {}
        editText.setVisibility(VISIBLE);
        // Without animation, readyT jumps straight to 1; otherwise dispatchDraw eases it over
        // 420ms.
        if (!animated) readyT.set(1f, true);
        requestLayout();
        invalidate();
    }

    public boolean isReady() {
        return ready;
    }

    public String getText() {
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    // While collapsing, the panel is measured one bar tall even though the
    // edit box is still attached.
    public void setCollapsing(boolean collapsing) {
        // Relayout is requested only on a real change.
        if (this.collapsing != collapsing) {
            this.collapsing = collapsing;
            requestLayout();
        }
    }

    // Driven by the host; scales the tag and fades the panel's content.
    public void setModeProgress(float progress) {
        modeProgress = progress;
        invalidate();
    }

    // Offsets the content so that it sits within the bottom visible part of
    // the panel, unless the delegate provides a top.
    public void setVisibleHeight(float height) {
        if (visibleHeight != height) {
            visibleHeight = height;
            updateAnchor();
            invalidate();
        }
    }

    /**
     * Precedence: a non-NaN delegate top wins, then height minus visibleHeight, then 0. Example:
     * height 120dp and visibleHeight 44dp give 76dp, so the content starts 76dp down.
     */
    private float anchorOffset() {
        if (delegate != null) {
            final float top = delegate.getVisibleTop(this);
            if (!Float.isNaN(top)) return top;
        }
        if (visibleHeight <= 0) return 0;
        return getHeight() - visibleHeight;
    }

    /**
     * Also called after layout, because the fallback offset depends on getHeight().
     */
    private void updateAnchor() {
        editText.setTranslationY(anchorOffset());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // One bar tall while collapsing or while the transcript is pending.
        if (collapsing || !ready) {
            // Overrides the height after super, so children keep their full measured size while
            // the panel reports only the bar.
            setMeasuredDimension(getMeasuredWidth(), dp(44));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateAnchor();
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        // Lets invalidateDrawable calls from the tag drawables reach this view.
        return who == tagText || who == tagPlay || super.verifyDrawable(who);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        final int accent = Theme.getColor(Theme.key_chat_messagePanelSend, resourcesProvider);
        final float r = readyT.set(ready);
        final float anchor = anchorOffset();
        final float pressT = tagPressT.set(tagPressed);

        editText.setTranslationY(anchor);
        // fade the edit box out as the panel shrinks below its content
        final float full = editText.getVisibility() == VISIBLE ? editText.getBottom() + dp(11) : dp(44);
        float fade = 1f;
        if (full > dp(44) + 1) {
            // Fraction of the extra height above 44dp that fits below the anchor. Example: full
            // 140dp, height 120dp, anchor 0 gives 76/96 ≈ 0.79, and squared ≈ 0.63 below.
            fade = Math.max(0f, Math.min(1f, (getHeight() - anchor - dp(44)) / (full - dp(44))));
        }
        // Final alpha is the smaller of r and fade squared, times modeProgress, which is cubed
        // while collapsing. For example, 0.5 becomes 0.125.
        editText.setAlpha(Math.min(r, fade * fade) * (collapsing ? modeProgress * modeProgress * modeProgress : modeProgress));

        // ── tag: moves from the status line up to its place above the text
        // once the transcript is ready ──
        final float tagH = dp(26);
        // 36dp covers the 10dp inset, the 10dp icon, the gap before the text at 26dp, and 10dp of
        // right padding.
        final float tagW = dp(36) + tagTextPaint.measureText(tagString);
        final float left = dp(8);
        final float captionCy = dp(8) + tagH / 2f;
        // The centre moves from 22dp (the middle of the 44dp bar) at r=0 to captionCy, 21dp, at
        // r=1, and both positions are shifted by the anchor.
        final float centerY = lerp(dp(22), captionCy, r) + anchor;
        tagRect.set(left, centerY - tagH / 2f, left + tagW, centerY + tagH / 2f);

        // modeProgress maps 0..1 to scale 0.7..1, and a full press takes off another 6%, so the
        // scale is 0.94 at modeProgress 1.
        final float s = lerp(0.7f, 1f, modeProgress) * (1f - .06f * pressT);
        canvas.save();
        // The pivot is the tag's left edge at mid height, so it shrinks toward the left.
        canvas.scale(s, s, tagRect.left, tagRect.centerY());
        // the tag fades out faster while collapsing
        final float tagFade = collapsing ? modeProgress * modeProgress : modeProgress;
        tagPaint.setColor(Theme.multAlpha(accent, .12f * tagFade));
        canvas.drawRoundRect(tagRect, tagH / 2f, tagH / 2f, tagPaint);

        final int icon = dp(10);
        tagPlay.setPause(delegate != null && delegate.isAudioPlaying());
        tagPlay.setColor(accent);
        tagPlay.setAlpha((int) (255 * tagFade));
        // A 10dp square placed 10dp inside the tag and centred vertically.
        tagPlay.setBounds((int) (tagRect.left + dp(10)), (int) (centerY - icon / 2f), (int) (tagRect.left + dp(10)) + icon, (int) (centerY + icon / 2f));
        tagPlay.draw(canvas);

        tagTextPaint.setColor(Theme.multAlpha(accent, tagFade));
        // ascent is negative, so subtracting half of descent plus ascent from centerY places the
        // text's vertical middle on the tag centre.
        canvas.drawText(tagString, tagRect.left + dp(26), centerY - (tagTextPaint.descent() + tagTextPaint.ascent()) / 2f, tagTextPaint);
        canvas.restore();

        // ── "Transcribing…" status line + shimmer, fading as the transcript
        // arrives: a dim bar with a gradient sweeping along it.
        final float labelT = (1f - r) * modeProgress;
        // Skipped once the ready transition is complete or modeProgress is 0.
        if (labelT > 0) {
            // The label starts 12dp right of the tag and the bar ends 12dp before the right edge.
            final float lx = left + tagW + dp(12);
            final float rx = getWidth() - dp(12);
            // As r grows, the label and bar lift by up to 6dp while they fade.
            final float drop = -dp(6) * r;
            labelPaint.setAlpha((int) (255 * .5f * labelT));
            labelPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider), .5f * labelT));
            canvas.drawText(transcribingText, lx, anchor + dp(19) + drop, labelPaint);

            // A 6dp-high bar whose top is 28dp below the anchor.
            final float sy = anchor + dp(28) + drop;
            final int text = Theme.getColor(Theme.key_chat_messagePanelText, resourcesProvider);
            shimmerPaint.setColor(Theme.multAlpha(text, .08f * labelT));
            AndroidUtilities.rectTmp.set(lx, sy, rx, sy + dp(6));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(3), dp(3), shimmerPaint);

            final float lw = rx - lx;
            if (lw > 0) {
                if (shimmerGradient == null) {
                    // A 90dp band that goes transparent, then 14% text colour, then transparent;
                    // CLAMP stretches the transparent ends, so only the band shows.
                    shimmerGradient = new LinearGradient(0, 0, dp(90), 0, new int[]{0, Theme.multAlpha(text, .14f), 0}, null, Shader.TileMode.CLAMP);
                    shimmerHighlightPaint.setShader(shimmerGradient);
                }
                // Repeats every 1300ms, with the phase eased at both ends.
                final float phase = (SystemClock.elapsedRealtime() % 1300) / 1300f;
                // The band's left edge travels from lx-90dp, fully before the bar, to lx+lw, which
                // is rx, so it has just left the bar at phase 1.
                shimmerMatrix.setTranslate(lx - dp(90) + CubicBezierInterpolator.EASE_BOTH.getInterpolation(phase) * (lw + dp(90)), 0);
                shimmerGradient.setLocalMatrix(shimmerMatrix);
                shimmerHighlightPaint.setAlpha((int) (255 * labelT));
                // Drawn into the same rounded rect, so the highlight stays inside the bar's shape.
                canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(3), dp(3), shimmerHighlightPaint);
                // Keeps frames coming for as long as the status line is visible.
                invalidate();
            }
        }

        // Runs after the custom drawing, so the edit box paints over the tag and the label.
        super.dispatchDraw(canvas);
    }

    // ── tag hit-testing ──
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking the DOWN here keeps the edit box from claiming the tap, and the gesture continues
        // in onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN && hitTag(event)) return true;
        return super.onInterceptTouchEvent(event);
    }

    private boolean hitTag(MotionEvent event) {
        AndroidUtilities.rectTmp.set(tagRect);
        // The hit area is 6dp wider on each side and 8dp taller than the unscaled tag rect from
        // the last frame.
        AndroidUtilities.rectTmp.inset(-dp(6), -dp(8));
        return AndroidUtilities.rectTmp.contains(event.getX(), event.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (hitTag(event)) {
                tagPressed = true;
                invalidate();
                return true;
            }
            // Declining the DOWN means the rest of that gesture is not delivered here.
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (tagPressed) {
                tagPressed = false;
                // Only a release counts as a click; a cancel just clears the press.
                if (action == MotionEvent.ACTION_UP && delegate != null) delegate.onTagClick();
                invalidate();
                return true;
            }
        }
        // Moves during a press are consumed; all others are left for other handlers.
        return tagPressed;
    }

}
