/*
 * Draws a row of glass controls just above a composer bubble and turns taps on them into delegate
 * callbacks. The row holds a main pill, an optional revert button and an optional
 * gear-plus-language row. On each frame, dispatchDraw asks the delegate for the bubble's window
 * rect, converts it to local coordinates, moves every AnimatedFloat toward the state set by the
 * public setters, and rebuilds the pill, revert, settings and gear rects while drawing. Touch
 * handling hit-tests against those same rects, so a control only responds after it has been drawn
 * at least once. A menu added with addMenu becomes a child view that is anchored to anchorView and
 * captures touches until it is removed.
 */
package org.telegram.ui.Dictation;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AiButtonDrawable;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Gifts.GiftMarketMorphMenu;

/**
 * AI enhancement island — a glass pill drawn above the composer bubble while dictating.
 * Layout (left → right, all rows same height, aligned):
 * [gear] · [globe | language ⌃] · [sparkle | label … | ⌃] · [revert ↺]
 *
 * Main control transforms:
 * - AI mode   (default): sparkle + label (with bouncing dots while busy) + chevron.
 * - Stop mode:           the sparkle shrinks into a stop square; the divider and chevron fade out.
 */
public class DictationOverlay extends FrameLayout {

    /**
     * Drawing depends on getBubbleRectInWindow returning true; when it returns false, nothing is
     * drawn and all hit rects are emptied, so taps fall through. onIslandMenu receives anchorView
     * and onIslandLanguage receives languageAnchorView, which the menu can morph from.
     * onIslandReset is called for the revert control.
     */
    public interface Delegate {
        boolean getBubbleRectInWindow(RectF out);
        void onIslandMain();
        void onIslandMenu(View anchor);
        void onIslandReset();
        void onIslandSettings();
        void onIslandLanguage(View anchor);
    }

    private final Delegate delegate;
    private final Theme.ResourcesProvider rp;
    /** anchor placed exactly on the island's main capsule for the menu to morph from */
    public final View anchorView;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final AiButtonDrawable aiIcon;
    private final Drawable chevron;
    private final Paint iconStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chevronPath = new Path();
    private final AnimatedTextView.AnimatedTextDrawable label;

    /**
     * Bubble rect in this view's coordinates, refreshed by updateBubble on every frame that has
     * something visible; every other rect is laid out relative to it.
     */
    private final RectF bubble = new RectF();
    /** island pill rect, relative to this view; empty when not shown */
    private final RectF pill = new RectF();
    /** revert rect, relative to this view; empty when not shown */
    private final RectF revert = new RectF();
    /** language section rect, relative to this view; empty when not shown */
    private final RectF settings = new RectF();
    /**
     * Tap area of the chevron section. It is rebuilt each frame while the island content is
     * visible and emptied in stop mode, so only the main action remains.
     */
    private final RectF menuHit = new RectF();

    /**
     * Scratch buffer for getLocationInWindow, reused so no array is allocated per frame.
     */
    private final int[] loc = new int[2];

    /**
     * The second control point's y of 1.32 lies above 1, so values driven by this curve overshoot
     * their target before settling; callers clamp where an overshoot would matter.
     */
    private static final CubicBezierInterpolator SPRINGY = new CubicBezierInterpolator(0.34, 1.32, 0.5, 1.0);

    /**
     * Entrance progress is linear because drawIsland applies its own drop envelope on top of it.
     */
    private final AnimatedFloat islandT = new AnimatedFloat(this, 0, 280, new CubicBezierInterpolator(0f, 0f, 1f, 1f));
    private final AnimatedFloat revertT = new AnimatedFloat(this, 0, 460, SPRINGY);
    private final AnimatedFloat widthT = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT);
    private final AnimatedFloat pressMainT = new AnimatedFloat(this, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
    private final AnimatedFloat pressRevertT = new AnimatedFloat(this, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
    private final AnimatedFloat pressSettingsT = new AnimatedFloat(this, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
    /**
     * Drives the chevron's 1dp lift while a menu is open and not closing.
     */
    private final AnimatedFloat menuOpenT = new AnimatedFloat(this, 0, 300, CubicBezierInterpolator.EASE_OUT_QUINT);
    /** -1 none, 0 main, 1 menu chevron, 2 revert, 3 settings, 4 language */
    private int pressed = -1;

    private boolean dark;
    private int textColor;

    /**
     * Field initializers such as DETECTING run before this body, so the language label can use it.
     * updateColors must come last because it touches every icon and both labels; the glass fields
     * are still null here, so their branches are skipped.
     */
    public DictationOverlay(Context context, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(context);
        this.delegate = delegate;
        this.rp = resourcesProvider;
        setWillNotDraw(false);
        setClipChildren(false); // menu scale-in overflows our bounds

        // Both anchors start at 10dp and are re-laid out on every frame in drawIsland and
        // drawSettings; they are added first so that a later menu child draws above them.
        anchorView = new View(context);
        addView(anchorView, new FrameLayout.LayoutParams(dp(10), dp(10)));

        languageAnchorView = new View(context);
        addView(languageAnchorView, new FrameLayout.LayoutParams(dp(10), dp(10)));

        // Setting the callback to this view routes invalidateDrawable here; verifyDrawable accepts
        // these drawables so their animations actually redraw.
        aiIcon = new AiButtonDrawable(context);
        aiIcon.setCallback(this);
        // mutate() gives each drawable its own state, so the color filters and alphas set later do
        // not leak into other users of the same resource.
        chevron = context.getResources().getDrawable(R.drawable.arrow_more).mutate();
        revertIcon = context.getResources().getDrawable(R.drawable.chats_undo).mutate();
        settingsIcon = context.getResources().getDrawable(R.drawable.msg_settings).mutate();
        globeIcon = context.getResources().getDrawable(R.drawable.msg_language).mutate();

        label = new AnimatedTextView.AnimatedTextDrawable(false, false, false);
        label.setAnimationProperties(0.33f, 0, 260, CubicBezierInterpolator.EASE_OUT);
        label.sequentialFade = true;
        label.setTextSize(dp(15));
        label.setTypeface(AndroidUtilities.bold());
        label.setCallback(this);
        label.setText(DictationAi.ENHANCE.title(), false);

        iconStroke.setStyle(Paint.Style.STROKE);
        iconStroke.setStrokeWidth(dpf2(1.75f));
        iconStroke.setStrokeCap(Paint.Cap.ROUND);
        iconStroke.setStrokeJoin(Paint.Join.ROUND);
        // An upward caret with its apex at the origin and arms 3.8dp down-left and down-right;
        // both chevrons reuse it by translating the canvas to their center.
        chevronPath.moveTo(-dpf2(3.8f), dpf2(3.8f));
        chevronPath.lineTo(0, 0);
        chevronPath.lineTo(dpf2(3.8f), dpf2(3.8f));

        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(dpf2(0.66f));
        languageLabel = new AnimatedTextView.AnimatedTextDrawable(false, false, false);
        languageLabel.setAnimationProperties(0.33f, 0, 260, CubicBezierInterpolator.EASE_OUT);
        languageLabel.setTextSize(dp(15));
        languageLabel.setTypeface(AndroidUtilities.bold());
        languageLabel.setCallback(this);
        languageLabel.setText(DETECTING, false);

        updateColors();
    }

    /**
     * 18dp is half the 36dp row height, which gives fully round ends. Any argument may be null, in
     * which case drawGlass paints the fallback surface instead. The pill's radius is adjusted
     * again while the entrance drop changes height.
     */
    public void setGlass(BlurredBackgroundDrawable pillGlass, BlurredBackgroundDrawable revertGlass, BlurredBackgroundDrawable settingsGlass) {
        this.pillGlass = pillGlass;
        this.revertGlass = revertGlass;
        this.settingsGlass = settingsGlass;
        if (pillGlass != null) pillGlass.setRadius(dp(18));
        if (revertGlass != null) revertGlass.setRadius(dp(18));
        if (settingsGlass != null) settingsGlass.setRadius(dp(18));
    }

    public void setGearGlass(BlurredBackgroundDrawable gearGlass) {
        this.gearGlass = gearGlass;
        if (gearGlass != null) gearGlass.setRadius(dp(18));
    }

    /**
     * Call after a theme change: it recomputes dark mode and every tint, then redraws.
     */
    public void updateColors() {
        final int bg = Theme.getColor(Theme.key_windowBackgroundWhite, rp);
        // Backgrounds with perceived brightness under 0.5 count as dark, which switches fill, rim
        // and shadow colors.
        dark = AndroidUtilities.computePerceivedBrightness(bg) < 0.5f;
        textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, rp);
        iconColor = textColor;
        label.setTextColor(textColor);
        languageLabel.setTextColor(textColor);
        aiIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        chevron.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        iconStroke.setColor(iconColor);
        revertIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        settingsIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        globeIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        // fallback surface, used when no glass drawable is set
        fillPaint.setColor(dark ? 0xD9262A31 : 0xEBFFFFFF);
        rimPaint.setColor(dark ? 0x26FFFFFF : 0x14000000);
        dividerPaint.setColor(Theme.multAlpha(textColor, 0.14f));
        // The fill alpha is only 1/255, so the rect itself is practically invisible and only its
        // shadow layer shows; drawGlass rescales that shadow color by alpha on every call.
        shadowPaint.setColor(0x01000000);
        shadowPaint.setShadowLayer(dp(8), 0, dp(2), dark ? 0x55000000 : 0x22000000);
        if (pillGlass != null) pillGlass.updateColors();
        if (revertGlass != null) revertGlass.updateColors();
        if (settingsGlass != null) settingsGlass.updateColors();
        if (gearGlass != null) gearGlass.updateColors();
        invalidate();
    }

    /**
     * Showing resets both the in and out timelines to 0, so the entrance drop always plays from
     * the start, even if a dismiss was still running. Hiding only flips the flag; dispatchDraw
     * then runs the dismiss.
     */
    public void setIsland(boolean show) {
        if (islandShown == show) return;
        islandShown = show;
        if (show) {
            islandOutT.force(0f);
            islandT.force(0f);
            snapWidth = true; // snap to the fresh target width instead of animating to it
            AndroidUtilities.runOnUIThread(aiIcon::animate, 160);
        }
        invalidate();
    }

    /**
     * Dismiss progress; dispatchDraw forces islandT to 0 once this reaches 1.
     */
    private final AnimatedFloat islandOutT = new AnimatedFloat(this, 0, 240, CubicBezierInterpolator.EASE_OUT_QUINT);

    public boolean isIslandShown() {
        return islandShown;
    }

    /**
     * While the island is hidden, the transition jumps straight to its end state, so the next show
     * does not replay the sparkle-to-stop crossfade.
     */
    public void setStopMode(boolean on) {
        if (stopMode == on) return;
        stopMode = on;
        if (!islandShown) stopModeT.force(on ? 1f : 0f);
        if (!on) AndroidUtilities.runOnUIThread(aiIcon::animate, 120);
        invalidate();
    }

    /**
     * The revert button's spring runs in drawIsland and is also multiplied by the island's
     * visibility.
     */
    public void setRevert(boolean show) {
        if (revertShown == show) return;
        revertShown = show;
        invalidate();
    }

    /**
     * busySince is the phase origin for the bouncing dots; it is only reset when busy goes from
     * false to true, so repeated detecting updates keep the bounce continuous.
     */
    private boolean busy;
    private long busySince;

    /**
     * Null becomes an empty label. A single trailing "…" or "..." is removed because drawIsland
     * draws animated dots after the text while busy; for example, "Thinking..." is shown as
     * "Thinking" plus dots.
     */
    public void setLabel(CharSequence text, boolean detecting) {
        if (detecting && !busy) busySince = SystemClock.uptimeMillis();
        this.busy = detecting;
        String s = text == null ? "" : text.toString();
        if (s.endsWith("…")) s = s.substring(0, s.length() - 1);
        else if (s.endsWith("...")) s = s.substring(0, s.length() - 3);
        label.setText(s, true);
        invalidate();
    }

    /**
     * Without this override, invalidations from these three drawables would be ignored and their
     * text or icon animations would not redraw.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == aiIcon || who == label || who == languageLabel || super.verifyDrawable(who);
    }

    /**
     * Converts window coordinates to local ones; for example, a bubble left of 300px with this
     * view at window x 40 gives 260px.
     */
    private boolean updateBubble() {
        if (!delegate.getBubbleRectInWindow(bubble)) return false;
        getLocationInWindow(loc);
        bubble.offset(-loc[0], -loc[1]);
        return true;
    }

    /**
     * While shown, visibility equals the entrance progress. While hidden, it is the fading
     * entrance value times (1 − dismiss progress), so both curves pull it down together. Forcing
     * islandT to 0 at the end lets tick() and hit() treat the island as fully gone.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        float in = islandT.set(islandShown);
        float out = islandOutT.set(!islandShown);
        float vis = islandShown ? in : Math.min(1f, in) * (1f - out);
        if (!islandShown && out >= 1f) { islandT.force(0f); vis = 0f; }
        float sv = settingsT.set(settingsShown);
        // Target width of the language section: 12 pad + 18 globe + 6 gap + label + 8 + 8 + 13.
        // For example, a 60dp label gives 125dp. settingsW must be updated before drawIsland,
        // which uses it to offset the pill.
        float lw = dp(12) + dp(18) + dp(6) + languageLabel.getAnimateToWidth() + dp(8) + dp(8) + dp(13);
        if (snapSettingsWidth) { snapSettingsWidth = false; settingsWidthT.force(lw); }
        settingsW = settingsWidthT.set(lw);
        // The short-circuit skips the delegate query entirely when nothing is visible.
        boolean bubbleKnown = (vis > 0f || sv > 0f) && updateBubble();
        if (vis > 0f && bubbleKnown) drawIsland(canvas, vis);
        else { pill.setEmpty(); revert.setEmpty(); }
        if (sv > 0f && bubbleKnown) {
            drawSettings(canvas, sv);
            // The detected box reaches full opacity at sv ≈ 0.67, and the clamp absorbs the
            // spring's overshoot above 1.
            drawDetected(canvas, Math.max(0f, Math.min(1f, sv * 1.5f)));
        } else {
            settings.setEmpty();
        }
        // child views (anchors and the menu) draw on top of the islands
        super.dispatchDraw(canvas);
    }

    private boolean snapWidth;

    private boolean islandShown;
    private boolean revertShown;
    private boolean stopMode;

    private final AnimatedFloat stopModeT = new AnimatedFloat(this, 0, 300, CubicBezierInterpolator.EASE_OUT_QUINT);
    private final Paint stopIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final AnimatedFloat dotsT = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT);
    /**
     * Resolved once per instance when the view is constructed.
     */
    private final String DETECTING = LocaleController.getString(R.string.SpeechToTextDetecting);

    private int iconColor;

    private BlurredBackgroundDrawable pillGlass, revertGlass, settingsGlass;

    /**
     * The dp conversion runs once, when the class is initialized.
     */
    private static final float GEAR_W = dp(36);
    private BlurredBackgroundDrawable gearGlass;
    private final RectF gearHit = new RectF();

    /**
     * Passed to GlassLight.drawReflection for every surface; reflectK is multiplied by each
     * surface's current alpha.
     */
    public float reflectBoost;
    public float reflectK;

    private void drawIsland(Canvas canvas, float vis) {
        final float h = dp(36);
        float dots = dotsT.set(busy);
        // 16dp of extra room while busy covers the dots: they start 3dp after the text and are
        // spaced 4.5dp apart.
        float actW = label.getAnimateToWidth() + dp(16) * (busy ? 1f : 0f);
        float stopV = stopModeT.set(stopMode);
        // Pill width = 12 pad + 24 icon + 6 gap + label + 12, plus 33dp for the divider and
        // chevron in AI mode, or 4dp in stop mode. For example, an 80dp label gives 167dp in AI
        // mode and 138dp in stop mode. The boolean, not stopV, picks the target; widthT animates
        // the jump.
        float targetW = dp(12) + dp(24) + dp(6) + actW + dp(12) + (1f - (stopMode ? 1f : 0f)) * (dp(1) + dp(8) + dp(14) + dp(10)) + (stopMode ? dp(4) : 0);
        if (snapWidth) { snapWidth = false; widthT.force(targetW); }
        float w = widthT.set(targetW);
        // shifts right so the settings row (gear + language) sits to its left
        float left = bubble.left + dp(2) + (settingsShown ? GEAR_W + ROW_GAP + settingsW + ROW_GAP : 0);
        float bottom = bubble.top - dp(8);
        pill.set(left, bottom - h, left + w, bottom);
        // keeps the menu's anchor glued to the capsule while it morphs
        if (Math.abs(anchorView.getLeft() - pill.left) > 1 || Math.abs(anchorView.getTop() - pill.top) > 1
                || Math.abs(anchorView.getWidth() - pill.width()) > 1 || anchorView.getHeight() != (int) h) {
            anchorView.layout((int) pill.left, (int) pill.top, (int) pill.right, (int) pill.bottom);
        }

        // Closing counts as closed, so the chevron starts dropping as soon as the close animation
        // begins.
        float menuT = menuOpenT.set(currentMenu != null && !currentMenu.isClosing());
        float press = pressMainT.set(pressed == 0 || pressed == 1);
        float s, glassA, alpha;
        // while entering, a drop of glass forms at the pill's bottom-left, then flows out to fill it;
        // the content fades in only once the drop has taken shape
        boolean drop = islandShown && vis < 1f;
        if (drop) {
            // Worked example at t = 0.5: fill = 0.875 and hf ≈ 0.91; the height is about 1.03h
            // because the wobble briefly overshoots; glass is fully opaque (opacity peaks at t =
            // 1/3); content alpha stays 0 until t passes 0.62.
            float t = Math.max(0, vis);
            float fill = 1f - (float) Math.pow(1f - t, 3);
            float hf = Math.min(1f, t / 0.55f);
            // height grows 0.62h→h with a tiny forming wobble
            float hh = h * (0.62f + 0.38f * (1f - (1f - hf) * (1f - hf)) + 0.07f * (float) Math.sin(Math.min(1f, t / 0.8f) * Math.PI) * (1f - t));
            // The width never drops below the height, so the drop stays at least a circle while it
            // forms.
            float w2 = Math.max(hh, AndroidUtilities.lerp(h * 0.62f, pill.width(), fill));
            dropRect.set(pill.left, pill.bottom - hh, pill.left + w2, pill.bottom);
            glassA = Math.min(1f, t * 3f);
            alpha = Math.max(0f, Math.min(1f, (t - 0.62f) / 0.38f));
            s = 1f;
        } else {
            dropRect.set(pill);
            // entering has its own envelope; dismiss shrinks
            s = islandShown ? 1f : AndroidUtilities.lerp(0.85f, 1f, vis);
            glassA = alpha = Math.min(1f, vis);
        }
        // A press shrinks the pill by 4% around a pivot 18dp in from its bottom-left corner, under
        // the sparkle.
        float f2 = (1f - press * 0.04f) * s, ox = pill.left + dp(18), oy = pill.bottom;
        canvas.save();
        canvas.scale(f2, f2, ox, oy);
        // The clip set here lasts until the matching restore after the chevron, so all content
        // stays inside the drop.
        if (drop && dropRect.width() > 0) {
            drawGlass(canvas, pillGlass, dropRect, glassA);
            // reflection follows the drop, and the content is clipped to it
            GlassLight.drawReflection(canvas, dropRect.left, dropRect.top, dropRect.right, dropRect.bottom, dropRect.height() / 2f, dark, reflectK * glassA, reflectBoost);
            dropClip.rewind();
            dropClip.addRoundRect(dropRect, dropRect.height() / 2f, dropRect.height() / 2f, Path.Direction.CW);
            canvas.clipPath(dropClip);
        } else {
            drawGlass(canvas, pillGlass, pill, glassA);
            GlassLight.drawReflection(canvas, pill.left, pill.top, pill.right, pill.bottom, pill.height() / 2f, dark, reflectK * glassA, reflectBoost);
        }
        if (alpha > 0) {
            int a = (int) (alpha * 255);
            float x = pill.left + dp(12), cy = pill.centerY();
            // crossfade sparkle → stop square in place
            if (stopV < 1f) {
                aiIcon.setAlpha((int) (a * (1f - stopV)));
                canvas.save();
                // The sparkle shrinks to 60% as it fades, while the stop square grows from a 3dp
                // to a 5dp half-size at the same center (x + 12dp).
                float is = AndroidUtilities.lerp(1f, 0.6f, stopV);
                canvas.scale(is, is, x + dp(12), cy);
                aiIcon.setBounds((int) x, (int) (cy - dp(12)), (int) (x + dp(24)), (int) (cy + dp(12)));
                aiIcon.draw(canvas);
                canvas.restore();
            }
            if (stopV > 0f) {
                stopIconPaint.setColor(textColor);
                stopIconPaint.setAlpha((int) (a * stopV));
                float hs = dpf2(5) * AndroidUtilities.lerp(0.6f, 1f, stopV);
                AndroidUtilities.rectTmp.set(x + dp(12) - hs, cy - hs, x + dp(12) + hs, cy + hs);
                canvas.drawRoundRect(AndroidUtilities.rectTmp, dpf2(2.2f), dpf2(2.2f), stopIconPaint);
            }
            float labelX = x + (dp(24) + dp(6));
            label.setAlpha(a);
            // The 240dp bounds are wider than needed; the clip below sets the visible width.
            label.setBounds((int) labelX, (int) (cy - dp(12)), (int) (labelX + dp(240)), (int) (cy + dp(12)));
            // clear any shader left on the label's paint
            if (label.getPaint().getShader() != null) label.getPaint().setShader(null);
            canvas.save();
            // clip the label before the divider (or the pill's edge in stop mode)
            canvas.clipRect(labelX - dp(2), pill.top, stopMode ? pill.right - dp(6) : pill.right - dp(10) - dp(14) - dp(8) - dp(1) - dp(4), pill.bottom);
            label.draw(canvas);
            if (dots > 0.01f) {
                // bouncing dots after the label anchor to the label's current glyph edge
                float bx = labelX + label.getCurrentWidth() + dp(3);
                long now = SystemClock.uptimeMillis();
                dotPaint.setColor(textColor);
                for (int i = 0; i < 3; i++) {
                    // Each dot pulses on a 1200ms cycle and lags the previous one by 0.18 of a
                    // cycle. Its alpha runs from a 0.35 floor up to 1 on the positive half of the
                    // sine.
                    float ph = (float) Math.sin(((now - busySince) / 1200f - i * 0.18f) * Math.PI * 2.0);
                    float da = 0.35f + 0.65f * Math.max(0, ph);
                    dotPaint.setAlpha((int) (a * dots * da));
                    canvas.drawCircle(bx + i * dp(4.5f), cy + dp(4.5f), dpf2(1.4f), dotPaint);
                }
                // Redraws continuously while the dots are visible, because nothing else drives
                // their animation.
                invalidate();
            }
            canvas.restore();
            // vertical divider between label and chevron, fades out in stop mode
            float dividerX = pill.right - dp(10) - dp(14) - dp(8) - dp(1);
            // The base alpha is re-read from the theme each frame, scaled for fades, then
            // restored, so scaling never compounds across frames.
            dividerPaint.setAlpha(Theme.multAlpha(textColor, 0.14f) >>> 24 & 0xff);
            int da = dividerPaint.getAlpha();
            dividerPaint.setAlpha((int) (da * alpha * (1f - stopV)));
            canvas.drawRect(dividerX, cy - dp(9), dividerX + dpf2(1), cy + dp(9), dividerPaint);
            dividerPaint.setAlpha(da);
            // the menu's tap target is the chevron section after the divider
            if (stopMode) menuHit.setEmpty(); else menuHit.set(dividerX - dp(4), pill.top, pill.right, pill.bottom);
            float chx = pill.right - dp(10) - dp(7);
            iconStroke.setAlpha((int) (a * (1f - stopV)));
            canvas.save();
            // The caret sits about 2.3dp above the center and lifts a further 1dp as the menu
            // opens.
            canvas.translate(chx, cy - dpf2(1.9f) - dpf2(0.4f) - dpf2(1f) * menuT);
            canvas.drawPath(chevronPath, iconStroke);
            canvas.restore();
        }
        canvas.restore();

        // Multiplying by vis makes the revert button fade out together with the island.
        float rv = revertT.set(revertShown) * vis;
        if (rv > 0.01f) {
            float pr = pressRevertT.set(pressed == 2);
            // A square of the row height, 6dp right of the pill, drawn outside the pill's scale so
            // pill presses do not move it.
            revert.set(pill.right + dp(6), pill.top, pill.right + dp(6) + h, pill.bottom);
            // The scale grows from 0.4 and may overshoot 1 under SPRINGY; a press shrinks it by a
            // further 8%.
            float rs = AndroidUtilities.lerp(0.4f, 1f, rv) * (1f - pr * 0.08f);
            canvas.save();
            canvas.scale(rs, rs, revert.centerX(), revert.centerY());
            // its own surface with its own alpha; the rs scale above carries its spring and press
            float ra = Math.min(1f, rv * 1.5f) * 1f;
            drawGlass(canvas, revertGlass, revert, ra);
            GlassLight.drawReflection(canvas, revert.left, revert.top, revert.right, revert.bottom, revert.height() / 2f, dark, reflectK * ra, reflectBoost);
            int cx = (int) revert.centerX(), cy = (int) revert.centerY();
            revertIcon.setBounds(cx - dp(12), cy - dp(12), cx + dp(12), cy + dp(12));
            revertIcon.setAlpha((int) (255 * ra));
            revertIcon.draw(canvas);
            canvas.restore();
        } else revert.setEmpty();
    }

    // --- settings island (gear + language) ---

    private static final float ROW_GAP = dp(8); // gap between gear and language sections
    private boolean settingsShown;
    /**
     * While false, the label shows the detecting text at half alpha.
     */
    private boolean languageKnown;
    private final AnimatedFloat languageKnownT = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT);

    /**
     * Width snaps only when the row is fully hidden, so a fresh show does not animate from a stale
     * width; re-showing during a fade-out animates instead.
     */
    public void setSettings(boolean show) { if (settingsShown != show) { settingsShown = show; if (show && settingsT.get() <= 0f) snapSettingsWidth = true; invalidate(); } }
    private String[] detected;

    /**
     * Only the array reference is stored; null or empty draws nothing.
     */
    public void setDetected(String[] texts) { detected = texts; invalidate(); }

    /**
     * Created lazily and shared by all callers of drawDetectedPill, which reconfigures them on
     * every call.
     */
    private static TextPaint detectedText;
    private static Paint detectedFill;
    private static final RectF detectedBox = new RectF();

    /** Draws the given lines in a small monospace box whose bottom-left corner is at (left, bottom). */
    public static void drawDetectedPill(Canvas canvas, String[] detected, float left, float bottom, int text, boolean dark, float alpha) {
        if (detected == null || detected.length == 0 || alpha <= 0) return;
        if (detectedText == null) { detectedText = new TextPaint(Paint.ANTI_ALIAS_FLAG); detectedText.setTypeface(Typeface.MONOSPACE); detectedFill = new Paint(Paint.ANTI_ALIAS_FLAG); }
        detectedText.setTextSize(dp(12));
        detectedText.setColor(text);
        detectedText.setAlpha((int) (255 * alpha));
        float w = 0;
        for (String s : detected) w = Math.max(w, detectedText.measureText(s));
        float lineH = dp(16), padH = dp(12), padV = dp(8), rad = dp(14);
        detectedBox.set(left, bottom - padV * 2 - detected.length * lineH, left + padH * 2 + w, bottom);
        detectedFill.setStyle(Paint.Style.FILL);
        detectedFill.setColor(dark ? 0xF0262A31 : 0xF5FFFFFF);
        detectedFill.setAlpha((int) (detectedFill.getAlpha() * alpha));
        canvas.drawRoundRect(detectedBox, rad, rad, detectedFill);
        detectedFill.setStyle(Paint.Style.STROKE);
        detectedFill.setStrokeWidth(dpf2(0.66f));
        detectedFill.setColor(dark ? 0x26FFFFFF : 0x14000000);
        detectedFill.setAlpha((int) (detectedFill.getAlpha() * alpha));
        canvas.drawRoundRect(detectedBox, rad, rad, detectedFill);
        for (int i = 0; i < detected.length; i++) {
            canvas.drawText(detected[i], detectedBox.left + padH, detectedBox.top + padV + i * lineH + dp(12), detectedText);
        }
    }

    /**
     * The bottom is bubble.top − 52dp, which is 8dp above the 36dp settings row.
     */
    private void drawDetected(Canvas canvas, float alpha) {
        // box above the settings row
        drawDetectedPill(canvas, detected, bubble.left + dp(2), bubble.top - dp(8) - dp(36) - dp(8), textColor, dark, alpha);
    }

    /**
     * Null means the language is still being detected. If the row is visible, the text animates;
     * otherwise the text and its known/unknown alpha are set instantly and the width snaps on the
     * next frame, so the row appears at its final size.
     */
    public void setLanguage(CharSequence text) { boolean show = text != null; if (settingsShown && settingsT.get() > 0f) { languageKnown = show; languageLabel.setText(show ? text : DETECTING, true); } else { languageKnownT.force(show ? 1f : 0f); snapSettingsWidth = true; languageKnown = show; languageLabel.setText(show ? text : DETECTING, false); } invalidate(); }
    /**
     * SPRINGY overshoots above 1 here; drawSettings and dispatchDraw clamp it before using it as
     * an alpha.
     */
    private final AnimatedFloat settingsT = new AnimatedFloat(this, 0, 380, SPRINGY);
    private final AnimatedFloat settingsWidthT = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT);
    /**
     * The current animated width, written in dispatchDraw before drawIsland and drawSettings read
     * it.
     */
    private float settingsW;
    private boolean snapSettingsWidth = true; // first show snaps to its target width

    /**
     * The gear sits at the bubble's left edge plus 2dp, and the language section follows after
     * ROW_GAP. Both share the pill's 36dp height and its 8dp gap above the bubble.
     */
    private void drawSettings(Canvas canvas, float sv) {
        final float h = dp(36);
        float bottom = bubble.top - dp(8), top = bottom - h;
        gearHit.set(bubble.left + dp(2), top, bubble.left + dp(2) + GEAR_W, bottom);
        settings.set(gearHit.right + ROW_GAP, top, gearHit.right + ROW_GAP + settingsW, bottom);
        // Same 1px tolerance as the main anchor, so the language menu opens from the current
        // section bounds.
        if (Math.abs(languageAnchorView.getLeft() - settings.left) > 1 || Math.abs(languageAnchorView.getTop() - settings.top) > 1
                || Math.abs(languageAnchorView.getRight() - settings.right) > 1 || languageAnchorView.getHeight() != (int) h) {
            languageAnchorView.layout((int) settings.left, (int) settings.top, (int) settings.right, (int) settings.bottom);
        }
        float e = Math.max(0f, Math.min(1f, sv));
        // Smoothstep of the clamped progress; for example, e = 0.25 gives about 0.16 and e = 0.5
        // gives 0.5. It drives a 6dp slide down to 0 and a scale from 0.9 to 1.
        float ee = e * e * (3 - 2 * e);
        float sa = Math.max(0f, Math.min(1f, sv * 1.5f)); // shared mask for icon alphas
        float pg = pressSettingsT.set(pressed == 3);
        // gear slides down and scales in
        canvas.save();
        canvas.translate(0, dp(6) * (1f - ee));
        float sc = (ee * 0.1f + 0.9f) * (1f - pg * 0.06f);
        canvas.scale(sc, sc, gearHit.centerX(), gearHit.centerY());
        drawGlass(canvas, gearGlass, gearHit, sa);
        GlassLight.drawReflection(canvas, gearHit.left, gearHit.top, gearHit.right, gearHit.bottom, h / 2f, dark, reflectK * sa, reflectBoost);
        int gx = (int) gearHit.centerX(), gy = (int) gearHit.centerY(), gs = dp(18.5f);
        // The 18.5dp icon is centered with rounding, so its size stays exactly gs pixels.
        settingsIcon.setBounds(Math.round(gx - gs / 2f), Math.round(gy - gs / 2f), Math.round(gx - gs / 2f) + gs, Math.round(gy - gs / 2f) + gs);
        settingsIcon.setAlpha((int) (255 * sa));
        settingsIcon.draw(canvas);
        canvas.restore();
        // language section: globe, name and chevron
        float pl = pressLanguageT.set(pressed == 4);
        canvas.save();
        canvas.translate(0, dp(6) * (1f - ee));
        float languageScale = (1f - pl * 0.04f) * (0.1f * ee + 0.9f);
        // The pivot is 18dp in from the bottom-left corner, as for the main pill.
        canvas.scale(languageScale, languageScale, settings.left + dp(18), settings.bottom);
        drawGlass(canvas, settingsGlass, settings, sa);
        GlassLight.drawReflection(canvas, settings.left, settings.top, settings.right, settings.bottom, h / 2f, dark, reflectK * sa, reflectBoost);
        float cy = settings.centerY();
        int gl = (int) (settings.left + dp(12)), gt = (int) (cy - dp(9));
        globeIcon.setBounds(gl, gt, gl + dp(18), gt + dp(18));
        globeIcon.setAlpha((int) (255 * sa));
        globeIcon.draw(canvas);
        // The chevron center is 17dp from the right edge, inside the 13 + 8 + 8 trailing dp
        // reserved in the width formula.
        float chevCx = settings.right - dp(13) - dp(4);
        float x = settings.left + dp(12) + dp(18) + dp(6);
        languageLabel.setAlpha((int) (sa * 255 * AndroidUtilities.lerp(0.5f, 1f, languageKnownT.set(languageKnown))));
        float ty = cy - dpf2(1);
        languageLabel.setBounds((int) x, (int) (ty - dp(12)), (int) (x + dp(240)), (int) (ty + dp(12)));
        canvas.save();
        // The label is clipped 8dp before the chevron center, so long names never overlap it.
        canvas.clipRect(settings.left, settings.top, chevCx - dp(8), settings.bottom);
        languageLabel.draw(canvas);
        canvas.restore();
        // The stroke alpha is saved and restored because drawIsland sets its own alpha on the same
        // shared paint.
        int ia = iconStroke.getAlpha();
        iconStroke.setAlpha((int) ((iconColor >>> 24) * sa));
        canvas.save();
        canvas.translate(chevCx, cy - dpf2(1.9f));
        canvas.drawPath(chevronPath, iconStroke);
        canvas.restore();
        iconStroke.setAlpha(ia);
        canvas.restore();
    }

    /**
     * The last radius given to pillGlass; -1 forces the first update. setRadius is only called
     * when the drop's height changes the radius by more than 0.5px.
     */
    private float pillGlassRad = -1;

    private final RectF dropRect = new RectF();
    /**
     * The radius is half the height, so every surface has fully round ends. Without glass, a
     * shadow, fill and rim are drawn, and each paint's base alpha is restored afterwards so fades
     * never compound.
     */
    private void drawGlass(Canvas canvas, BlurredBackgroundDrawable g, RectF r, float alpha) {
        if (alpha <= 0) return;
        float rad = r.height() / 2f;
        if (g != null) {
            if (g == pillGlass && Math.abs(pillGlassRad - rad) > 0.5f) { pillGlassRad = rad; g.setRadius(rad); }
            g.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
            g.setAlpha((int) (255 * alpha));
            g.draw(canvas);
        } else {
            shadowPaint.setShadowLayer(dp(8), 0, dp(2), Theme.multAlpha(dark ? 0x55000000 : 0x22000000, alpha));
            canvas.drawRoundRect(r, rad, rad, shadowPaint); // proxy shadow elevates it off the backdrop
            int fa = fillPaint.getAlpha(); fillPaint.setAlpha((int) (fa * alpha)); canvas.drawRoundRect(r, rad, rad, fillPaint); fillPaint.setAlpha(fa);
            int ra = rimPaint.getAlpha();
            rimPaint.setAlpha((int) (ra * alpha));
            canvas.drawRoundRect(r, rad, rad, rimPaint);
            rimPaint.setAlpha(ra);
        }
    }

    // --- touch handling (island, revert, gear and language; this view is transparent outside them) ---

    private int hit(float x, float y) {
        // Codes match pressed. The settings row is checked first and the gap between gear and
        // language is split at its midpoint. Controls only accept taps once past 0.7 of their
        // entrance. Revert is tested before the pill. Slop expands each area by 4dp.
        float slop = dp(4);
        if (settingsShown && settingsT.get() > 0.7f && !settings.isEmpty() && y >= settings.top - slop && y <= settings.bottom + slop) {
            if (x >= gearHit.left - slop && x < gearHit.right + ROW_GAP / 2f) return 3;
            if (x >= settings.left - ROW_GAP / 2f && x <= settings.right + slop) return 4;
        }
        if (!islandShown || islandT.get() < 0.7f) return -1;
        if (!revert.isEmpty() && x >= revert.left - slop && x <= revert.right + slop && y >= revert.top - slop && y <= revert.bottom + slop) return 2;
        if (pill.isEmpty() || y < pill.top - slop || y > pill.bottom + slop) return -1;
        // only the chevron section opens the menu; the rest of the pill is the main action
        if (x < pill.left - slop || x > pill.right + slop) return -1;
        // Clamping y into the pill lets taps in the vertical slop still match the chevron area;
        // for example, y = pill.top − 3 is tested as pill.top.
        if (!menuHit.isEmpty() && menuHit.contains(x, Math.max(pill.top, Math.min(pill.bottom - 1, y)))) return 1;
        return 0;
    }

    /**
     * While a menu is attached, a gesture that starts within 4dp of the pill is consumed and
     * closes the menu on release. Otherwise, returning false on a missed ACTION_DOWN passes the
     * whole gesture to views underneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // while a menu is open, a tap on the island closes it; other touches go to the menu
        if (currentMenu != null) {
            int am = ev.getActionMasked();
            if (am == MotionEvent.ACTION_DOWN && !pill.isEmpty()) {
                AndroidUtilities.rectTmp.set(pill);
                AndroidUtilities.rectTmp.inset(-dp(4), -dp(4));
                // Recomputed only on ACTION_DOWN, so the rest of the gesture keeps the decision
                // made at touch-down.
                islandTapWhileMenu = AndroidUtilities.rectTmp.contains(ev.getX(), ev.getY());
            }
            if (islandTapWhileMenu) {
                if (am == MotionEvent.ACTION_UP) { islandTapWhileMenu = false; closeMenu(); }
                else if (am == MotionEvent.ACTION_CANCEL) islandTapWhileMenu = false;
                return true;
            }
            return super.dispatchTouchEvent(ev); // menu tree handles its own cards
        }
        int a = ev.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            pressed = hit(ev.getX(), ev.getY());
            invalidate();
            return pressed >= 0;
        }
        if (pressed < 0) return false; // the gesture didn't start on one of our controls
        if (a == MotionEvent.ACTION_UP) {
            int p = pressed;
            pressed = -1;
            invalidate();
            // A callback fires only if the finger lifts over the same control it pressed; sliding
            // off and releasing cancels silently.
            if (hit(ev.getX(), ev.getY()) == p) {
                // Haptic failures are swallowed so the callback still runs.
                try { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING); } catch (Exception ignored) {}
                // Any remaining code, which can only be 2, maps to onIslandReset.
                if (p == 0) delegate.onIslandMain(); else if (p == 1) delegate.onIslandMenu(anchorView); else if (p == 3) delegate.onIslandSettings(); else if (p == 4) delegate.onIslandLanguage(languageAnchorView); else delegate.onIslandReset();
            }
        } else if (a == MotionEvent.ACTION_CANCEL) {
            pressed = -1;
            invalidate();
        }
        return true;
    }

    /** Invalidates while the island or the settings row is shown or still animating. */
    public void tick() {
        // Once a dismiss ends, islandT is forced to 0, so this stops invalidating.
        if (islandShown || islandT.get() > 0 || settingsShown || settingsT.get() > 0) invalidate();
    }

    // --- layout ---

    private final Drawable revertIcon, settingsIcon, globeIcon;
    private final AnimatedTextView.AnimatedTextDrawable languageLabel;
    public final View languageAnchorView;
    private final Path dropClip = new Path();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Non-anchor children, such as the menu, fill the whole view. If the anchors were laid out
     * here too, each layout pass would move them away from the capsules until the next draw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c == anchorView || c == languageAnchorView) continue; // anchors are manually positioned
            c.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // --- menu, shown as a child view and anchored to the island ---

    private GiftMarketMorphMenu currentMenu;
    private boolean islandTapWhileMenu;

    // press scale amounts: main 0.04, revert 0.08, settings 0.06, language 0.04
    private final AnimatedFloat pressLanguageT = new AnimatedFloat(this, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);

    /**
     * Added after the anchors so it draws above them, and at full size so its scale-in can use the
     * whole view; dispatchTouchEvent then routes gestures to it.
     */
    public void addMenu(GiftMarketMorphMenu menu) {
        currentMenu = menu;
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        invalidate();
    }

    /**
     * Clears the reference when the menu removes itself, which re-enables control taps and lets
     * the chevron drop back.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == currentMenu) {
            currentMenu = null;
            invalidate();
        }
    }

    /**
     * Returns false when there is no menu or it is already closing. The reference stays set until
     * the view is actually removed.
     */
    public boolean closeMenu() {
        if (currentMenu == null || currentMenu.isClosing()) return false;
        currentMenu.close(null);
        invalidate();
        return true;
    }
}
