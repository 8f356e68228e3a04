/*
 * Draws a full-screen live dictation overlay: a blurred, tinted copy of the sibling views beneath
 * it, the recognised text in a centred column with per-word fade-in and accent tint, a three-bar
 * level indicator, a language pill at the top and a row of glass pills (edit, style menu, revert,
 * send) under the text. Callers drive it with show(), repeated setText() calls, setLevel(),
 * rebuildTo() for restyled text and finally hide() or flyTo(). onDraw advances every animation
 * from SystemClock time and invalidates itself again until the hide or fly timeline ends and
 * Delegate.onHidden() runs. Touches scroll the text and turn pill taps into Delegate callbacks.
 * Static tint fields and the frame clock are shared with the text spans, which read them while the
 * layout is drawn.
 */
package org.telegram.ui.VoiceLive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RecordingCanvas;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Dictation.DictationOverlay;
import org.telegram.ui.Dictation.FitHintText;

public class VoiceLiveOverlay extends View {

    /**
     * Host callbacks. getInputTop() and getPauseCenterY() are read on every frame in the parent's
     * coordinates and converted by subtracting getTop(); a pause centre of zero or less is treated
     * as unknown. Click callbacks are posted from ACTION_UP and skipped if the overlay has stopped
     * showing by then. onHidden() runs once the hide or fly-out timeline ends, or at once when
     * hide() finds the view already not visible.
     */
    public interface Delegate {
        float getInputTop();
        default float getPauseCenterY() { return -1; }
        void onEditClick();
        void onSendClick();
        default void onRevertClick() {}
        void onEditMenuClick(RectF pillRectInView);
        default void onLanguageClick() {}
        default void onSettingsClick() {}
        void onHidden();
    }

    /**
     * Backdrop render nodes are recorded at a quarter of the view size and drawn back scaled by
     * 1/SCALE, so blur radii in pixels are multiplied by SCALE as well.
     */
    private static final float SCALE = 0.25f;
    private static final float BLUR_DP = 30f;

    /**
     * FADE_MS is both the per-word alpha fade and the backdrop fade-in; STAGGER_MS spaces the
     * starts of successive new words, capped at five steps; TINT_MS is how long a word takes to
     * settle from accent to text colour in FadeSpan.
     */
    private static final long FADE_MS = 360;
    private static final long STAGGER_MS = 45;
    private static final long TINT_MS = 1900;
    private static final CubicBezierInterpolator QUINT = CubicBezierInterpolator.EASE_OUT_QUINT;
    private static final CubicBezierInterpolator BACK_CURVE = new CubicBezierInterpolator(0.4, 0.0, 0.2, 1);
    private static final CubicBezierInterpolator OUT_CURVE = new CubicBezierInterpolator(0.4, 0.0, 1, 1);
    /**
     * Durations of the fly-to-field animation and of the left-to-right sweep that erases the old
     * text during rebuildTo().
     */
    private static final long FLY_MS = 620;
    private static final long REBUILD_SWEEP = 520;

    private static final Interpolator PILLS_IN = new OvershootInterpolator(1.3f);
    private static final CubicBezierInterpolator FLY_CURVE = new CubicBezierInterpolator(0.30, 0.00, 0.10, 1.00);

    /**
     * Frame clock set at the start of onDraw and read by FadeSpan, which has no other source of
     * time; being static, every instance shares it.
     */
    private static long frameNow;

    /**
     * Tint colours and glow radius computed in updateColors() and read by the static span classes;
     * also static and shared across instances.
     */
    private static int tintText, tintAccent;
    private static float tintGlow;

    private final Delegate delegate;
    private final Theme.ResourcesProvider rp;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint placeholderPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scrimPaint = new Paint();
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fillColor, shadowColor;
    private int shadowAlphaSet = -1;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Vertical edge fade in unit space from 0 to 1; drawFade() stretches it over the fade
     * rectangle through fadeMatrix and draws it with DST_OUT, so it erases text, most strongly at
     * the 0 end.
     */
    private final LinearGradient fadeShader = new LinearGradient(0, 0, 0, 1,
            new int[] {0xdc000000, 0xc0000000, 0x80000000, 0x38000000, 0x0c000000, 0},
            new float[] {0, 0.18f, 0.42f, 0.66f, 0.86f, 1}, Shader.TileMode.CLAMP);
    private final Matrix fadeMatrix = new Matrix();

    private final String LISTENING = LocaleController.getString(R.string.SpeechToTextListening);
    private String placeholder = LISTENING;

    /**
     * Null means the default listening hint. The early return compares the raw argument with the
     * stored custom placeholder, so repeating a value, including null twice, does nothing. The
     * first call creates the FitHintText without animation; later calls animate the change.
     */
    public void setPlaceholder(String s) {
        String p = s != null ? s : LISTENING;
        if (Objects.equals(s, customPlaceholder)) return;
        customPlaceholder = s;
        if (fitHint == null) {
            fitHint = new FitHintText(this, placeholderPaint.getTextSize());
            fitHint.setText(p, false);
        } else {
            fitHint.setText(p, true);
        }
        invalidate();
    }

    private final String DETECTING = LocaleController.getString(R.string.SpeechToTextDetecting);
    private final RectF langRect = new RectF(), langMainRect = new RectF(), gearRect = new RectF();
    private Drawable globeIcon, gearIcon;

    public void setStyleLabel(String s) { styleLabel = s; invalidate(); }
    private String pillLabel() { return editLabel; }
    /**
     * Moves the AnimatedEmojiDrawable view registration from the old icon to the new one, so only
     * the current icon keeps invalidating this view. A non-null icon replaces the chevron in the
     * edit pill and brings in the revert pill while not busy.
     */
    public void setStyleIcon(Drawable d) {
        if (styleIcon instanceof AnimatedEmojiDrawable) ((AnimatedEmojiDrawable) styleIcon).removeView(this);
        styleIcon = d;
        if (styleIcon instanceof AnimatedEmojiDrawable) ((AnimatedEmojiDrawable) styleIcon).addView(this);
        invalidate();
    }
    private String styleLabel;
    private Drawable styleIcon, revertIcon;
    private final RectF flyField = new RectF();
    private float flyScale = 1, hideIsland0;
    private boolean flying;
    private long flyStart;
    /**
     * Live particles spawned by rebuildTo(); each float array uses the field layout described
     * there and is removed by drawDust() once its lifetime has passed.
     */
    private final ArrayList<float[]> dust = new ArrayList<>();
    private final Paint dustPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean busy;
    private long busyStart;
    /**
     * Fling speed in pixels per millisecond, positive when moving toward the end of the text.
     */
    private float flingV;
    private boolean review, snapText;
    private String pendingText;
    private final Paint eraser = new Paint();
    private final Path chevronPath = new Path();
    private final Paint chevronStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String[] detected;
    private String languageName;

    /**
     * The array is stored by reference and handed to DictationOverlay.drawDetectedPill on every
     * frame.
     */
    public void setDetected(String[] d) { detected = d; invalidate(); }

    /**
     * While the text is still invisible (vText near zero) the known-language blend and the label
     * width jump to their values instead of animating; a langLabelW of zero makes drawLanguagePill
     * take the measured width directly.
     */
    public void setLanguage(CharSequence lang) {
        languageName = lang != null ? lang.toString() : null;
        if (vText < 0.01f) {
            languageKnownT = languageName != null ? 1f : 0f;
            langLabelW = 0;
        }
        invalidate();
    }
    /**
     * languageKnownT eases to 1 once a language name is set and dims the label to half while
     * detecting; langLabelW is the animated label width.
     */
    private float languageKnownT, langLabelW;
    private boolean langHidden;
    private Object listenNodeObj;
    private LinearGradient listenGrad;
    private int listenGradAccent;
    private boolean listenGradDark;
    private final Matrix listenMatrix = new Matrix();

    /**
     * Wraps the backdrop node in a second node with a strong, mostly horizontal blur (90dp by
     * 24dp, scaled by SCALE) used only behind the placeholder hint. It is re-recorded on every
     * call so it always holds the current backdrop, and takes the source node's size, which is
     * already in scaled pixels.
     */
    private RenderNode listenNode(RenderNode src) {
        RenderNode n = (RenderNode) listenNodeObj;
        if (n == null) {
            listenNodeObj = n = new RenderNode("VoiceLiveListen");
            n.setRenderEffect(RenderEffect.createBlurEffect(
                    AndroidUtilities.dp(90) * SCALE, AndroidUtilities.dp(24) * SCALE, Shader.TileMode.CLAMP));
        }
        n.setPosition(0, 0, src.getWidth(), src.getHeight());
        RecordingCanvas rc = n.beginRecording(src.getWidth(), src.getHeight());
        try { rc.drawRenderNode(src); } finally { n.endRecording(); }
        return n;
    }
    private boolean holdForRestyle;

    /**
     * Only sets holdForRestyle; review itself turns on in rebuildTo() while this hold is set. The
     * hold keeps the pills at their last top and makes setEditPillHidden(false) discard pending
     * text.
     */
    public void setReview(boolean r) {
        holdForRestyle = r;
        invalidate();
    }

    /**
     * Scroll target while following the end; shortly after a text change it may stay up to one
     * line past the overflow the text needs.
     */
    private float followMax;
    private float islandDy;

    /**
     * Backdrop RenderNode held as Object and cast where used; created on the first blurred draw
     * and freed by releaseBackdrop().
     */
    private Object backdrop;
    private boolean blurOk, dark;
    private boolean barsInMask;
    private float lastBlur = -1;
    private long lastRecord;

    private int accent = 0xFF3A8FE5;
    private int textColor;

    private String shownText = "";
    /**
     * One entry per word of shownText with its fade start time and starting alpha; rebuildText()
     * turns each into a FadeSpan.
     */
    private final ArrayList<Fade> fades = new ArrayList<>();
    private boolean rebuildWave;
    /**
     * When true the next frame jumps positions and scroll straight to their targets instead of
     * easing; set by show() and restartText() and cleared at the end of every frame.
     */
    private boolean snap = true;

    private int layoutWidth;
    private StaticLayout layout;
    /**
     * topGoal only moves up, as the minimum of each frame's wanted top, until a reset; topCur
     * eases toward it. Negative means unset.
     */
    private float topGoal = -1, topCur = -1;
    private boolean follow = true;

    private boolean listening = true;
    private float listeningT = 1, level, levelTarget;
    private float hasTextT, indX, indY;

    private float downX, downY, lastY;
    private boolean dragging, scrolling;
    private VelocityTracker velocity;
    /**
     * scroll is how far the text is moved up inside the viewport; viewport is the visible text
     * height, easing toward viewportMax, which only grows until a reset.
     */
    private float scroll, viewport, viewportMax;
    private final RectF textRect = new RectF();

    private final RectF island = new RectF();
    private final RectF editRect = new RectF(), sendRect = new RectF(), editMainRect = new RectF(), menuRect = new RectF();
    /**
     * vBack, vText and vIsland are 0-to-1 visibilities of backdrop, text and pills, recomputed
     * every frame from the show, hide or fly timeline.
     */
    private float islandScale = 1, pillsT, vBack, vText, vIsland;
    private boolean pillsDocked, showing;
    private float lastLineTop = -1;
    /**
     * Times of the last show(), of the first frame with text (which starts the pill pop-in), and
     * of the last text change (which keeps the follow lag alive for 900ms).
     */
    private long shownAt, pillsAt, lastTextChange;
    private long hiddenAt;
    private float hideBack0, hideText0;
    private long lastFrame;
    /**
     * Window y of this view, read lazily in onDraw and cleared on size change; used to find how
     * much of the status bar overlaps the view.
     */
    private int topInWindow = -1;
    private String customPlaceholder;
    private FitHintText fitHint;

    private Paint pillVibrant, pillVibrantDay;

    private boolean hideDone;

    private boolean editHidden;
    private float editMainWAnim, editMenuK;

    private Paint vibrantPaint;
    private boolean vibrantDark;

    /**
     * Index of the pressed target: 0 edit label, 1 send, 2 style menu, 3 revert, 4 language, 5
     * language settings, -1 none. pressT holds an eased press amount for each index.
     */
    private int pressed = -1;
    private final float[] pressT = new float[6];

    private final RectF revertRect = new RectF();
    private float revertK;

    /**
     * Characters from stableLen to the end are drawn as not yet final through InProgressSpan; -1
     * means the whole text is final.
     */
    private int stableLen = -1;

    /**
     * Line metrics measured with real StaticLayouts: probeLine1 is the height of a one-line
     * layout, probeStep the distance between two line tops. Zero means not measured; both are
     * cleared whenever layoutWidth changes.
     */
    private float probeLine1, probeStep;

    private final Path clipPill = new Path();
    private final Paint sideRim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float spinnerW;

    /**
     * Scale applied to the pill island on the current frame; drawGlassPill divides by it so the
     * backdrop lines up with the screen, and getEditPillRect maps through it.
     */
    private float curPillScale = 1;

    /**
     * The view starts GONE and show() makes it visible. Icons are mutated so that setting their
     * colour filter and alpha here leaves other users of the same drawables unchanged.
     */
    public VoiceLiveOverlay(Context context, Theme.ResourcesProvider provider, Delegate delegate) {
        super(context);
        rp = provider;
        this.delegate = delegate;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextSize(AndroidUtilities.dp(21));
        placeholderPaint.setTextSize(AndroidUtilities.dp(21));
        labelPaint.setTextSize(AndroidUtilities.dp(14));
        labelPaint.setTypeface(AndroidUtilities.bold());
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(AndroidUtilities.dpf2(0.66f));
        fadePaint.setShader(fadeShader);
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        editIcon = context.getResources().getDrawable(R.drawable.msg_edit).mutate();
        sendIcon = context.getResources().getDrawable(R.drawable.send_plane_24).mutate();
        editLabel = LocaleController.getString(R.string.Edit);
        sendLabel = LocaleController.getString(R.string.SpeechToTextSendAsText);
        setVisibility(GONE);
    }

    private final Drawable editIcon, sendIcon;
    private final String editLabel, sendLabel;
    private final int touchSlop;

    /**
     * Alpha is forced to opaque. The backdrop glow uses the accent directly, but tintAccent is
     * only derived from it in updateColors(), which show() calls.
     */
    public void setAccent(int color) {
        accent = 0xff000000 | color;
    }

    /**
     * Resets all text, scroll, pill, press and language state, recomputes the theme colours and
     * starts the fade-in timeline from now; calling it again while shown restarts the entrance.
     */
    public void show() {
        updateColors();
        shownText = "";
        stableLen = -1;
        layout = null;
        fades.clear();
        follow = true;
        flingV = 0;
        scroll = 0;
        viewportMax = 0;
        followMax = 0;
        topCur = -1;
        topGoal = -1;
        pillsY = -1;
        pillsDocked = false;
        styleLabel = null;
        setStyleIcon(null);
        review = false;
        holdForRestyle = false;
        pendingText = null;
        editHidden = false;
        busy = false;
        oldLayout = null;
        dust.clear();
        textPaint.setShader(null);
        pillsAt = 0;
        pillsT = 0;
        snap = true;
        levelTarget = 0;
        level = 0;
        listening = true;
        listeningT = 1;
        hasTextT = 0f;
        pressed = -1;
        Arrays.fill(pressT, 0);
        languageName = null;
        languageKnownT = 0;
        langLabelW = 0;
        langHidden = false;
        langRect.setEmpty();
        customPlaceholder = null;
        if (fitHint == null) fitHint = new FitHintText(this, placeholderPaint.getTextSize());
        fitHint.setText(LISTENING, false);
        showing = true;
        flying = false;
        shownAt = SystemClock.uptimeMillis();
        lastFrame = 0;
        lastRecord = 0;
        setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * Clears text and scroll state for a new utterance without touching the show timeline, colours
     * or language pill. Text parked while the edit pill is hidden is dropped.
     */
    public void restartText() {
        if (editHidden) pendingText = null;
        shownText = "";
        stableLen = -1;
        layout = null;
        fades.clear();
        follow = true;
        flingV = 0;
        scroll = 0;
        viewportMax = 0;
        followMax = 0;
        topCur = -1;
        topGoal = -1;
        pillsY = -1;
        pillsDocked = false;
        pillsAt = 0;
        pillsT = 0;
        snap = true;
        listening = true;
        invalidate();
    }

    /**
     * Ignored while flying, since that timeline ends with its own onHidden(). If a hide is already
     * running nothing restarts; if the view is not visible at all, onHidden() is called at once.
     * Otherwise the current visibilities are captured so the fade-out starts from wherever the
     * fade-in had reached.
     */
    public void hide() {
        if (flying) return;
        if (!showing) {
            if (getVisibility() != VISIBLE) delegate.onHidden();
            return;
        }
        showing = false;
        hideDone = false;
        hiddenAt = SystemClock.uptimeMillis();
        hideBack0 = vBack;
        hideText0 = vText;
        hideIsland0 = vIsland;
        pressed = -1;
        invalidate();
    }

    private static final long FADE_OUT_MIN = 200;
    /**
     * The target is clamped to 0..1; drawIndicator eases toward it with a 60ms time constant when
     * rising and 220ms when falling.
     */
    public void setLevel(float l) {
        levelTarget = Math.max(0, Math.min(1, l));
    }

    /**
     * The indicator bars ease out when false and back in when true; they are drawn only while
     * there is text.
     */
    public void setListening(boolean value) {
        listening = value;
        invalidate();
    }

    public void setText(String full) {
        setText(full, -1);
    }

    /**
     * stable is the length of the final prefix; values outside 0..length-1 mean everything is
     * final. A change of the cut alone rebuilds the spans when the text is otherwise the same.
     * While the edit pill is hidden the text is parked in pendingText and applied by
     * setEditPillHidden(false).
     */
    public void setText(String full, int stable) {
        if (full == null) full = "";
        int cut = stable >= 0 && stable < full.length() ? stable : -1;
        if (cut != stableLen) {
            stableLen = cut;
            if (full.equals(shownText) && !editHidden) {
                rebuildText();
                invalidate();
            }
        }
        if (editHidden) {
            pendingText = full;
            return;
        }
        if (full.equals(shownText)) return;

        // keep is the length of the common prefix of the old and new text; everything from there
        // on is handled as new or changed words. Example: "hello wor" to "hello world" gives keep
        // 9 and a single new fade covering "ld".
        long now = SystemClock.uptimeMillis();
        String old = shownText;
        int keep = 0, lim = Math.min(old.length(), full.length());
        while (keep < lim && old.charAt(keep) == full.charAt(keep)) keep++;

        // Snapshot taken before pruning, so unchanged words can still inherit the start time of a
        // fade that is removed below.
        ArrayList<Fade> prevFades = new ArrayList<>(fades);
        // Drops fades that begin at or after keep and any older than 1950ms, past TINT_MS so their
        // words have fully settled; a fade crossing keep is cut back to end there.
        for (int i = fades.size() - 1; i >= 0; i--) {
            Fade f = fades.get(i);
            if (f.start >= keep || now - f.startTime > 1950L) fades.remove(i);
            else if (f.end > keep) f.end = keep;
        }

        // Splits the changed tail into words; each fade covers the leading whitespace plus the
        // word, and w counts words for staggering.
        int i = keep, w = 0;
        boolean tailChanged = false;
        while (i < full.length()) {
            int s = i;
            while (i < full.length() && Character.isWhitespace(full.charAt(i))) i++;
            while (i < full.length() && !Character.isWhitespace(full.charAt(i))) i++;
            Fade f = new Fade();
            f.start = s;
            f.end = i;
            // Normal updates start new words at now, now+45, now+90 and so on, capped at now+225ms
            // from the sixth word; during rebuildTo() the wave starts 200ms out with 28ms per
            // word, and rebuildTo() later overrides these times.
            f.startTime = rebuildWave ? now + 200 + w * 28L : now + Math.min(w, 5) * STAGGER_MS;
            f.from = 0f;
            // A word starting inside the old text rewrites an already shown word, so it begins
            // fully opaque. Until the first word that really differs after normalising, words take
            // the start time of the old fade covering their first character, or a time old enough
            // to be fully settled; from the first differing word on, the tint restarts at now.
            if (!rebuildWave && s < old.length()) {
                f.from = 1f;
                if (!tailChanged && !sameWord(old, full, s, i)) tailChanged = true;
                if (!tailChanged) {
                    // unchanged words keep their running fade so they don't restart
                    long born = now - TINT_MS - 100;
                    for (Fade p : prevFades) {
                        if (p.start <= s && s < Math.max(p.end, p.start + 1)) { born = p.startTime; break; }
                    }
                    f.startTime = born;
                } else f.startTime = now;
            }
            fades.add(f);
            w++;
        }
        shownText = full;
        lastTextChange = now;
        rebuildText();
        invalidate();
    }

    /**
     * Compares the word at s..end in the new text with the word at the same offset in the old
     * text, skipping leading whitespace there, after norm(). Example: old "Hello, wor" and new
     * "hello wor" at offset 0 compare "hello" with "hello" and match.
     */
    private static boolean sameWord(String old, String full, int s, int end) {
        int os = s; while (os < old.length() && Character.isWhitespace(old.charAt(os))) os++;
        int oe = os; while (oe < old.length() && !Character.isWhitespace(old.charAt(oe))) oe++;
        String a = norm(old.substring(os, oe)), b = norm(full.substring(s, end));
        return a.equals(b);
    }

    /**
     * Keeps only letters and digits, lower-cased, so changes of punctuation or case do not count
     * as a different word.
     */
    private static String norm(String w) {
        StringBuilder b = new StringBuilder(w.length());
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (Character.isLetterOrDigit(c)) b.append(Character.toLowerCase(c));
        }
        return b.toString();
    }

    /**
     * Builds the StaticLayout from shownText with one FadeSpan per fade and one InProgressSpan
     * over the unstable tail. Does nothing before the first size is known; empty text clears the
     * layout so the placeholder shows. The spans read the static frame clock while drawing, so the
     * layout stays valid during the animations and is rebuilt only when text, fades or the stable
     * cut change.
     */
    private void rebuildText() {
        if (layoutWidth <= 0) return;
        if (shownText.isEmpty()) {
            layout = null;
            return;
        }
        SpannableString sp = new SpannableString(shownText);
        for (Fade f : fades) {
            if (f.end > f.start && f.end <= sp.length())
                sp.setSpan(new FadeSpan(f), f.start, f.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE | (1 << Spanned.SPAN_PRIORITY_SHIFT));
        }
        if (stableLen >= 0 && stableLen < sp.length())
            sp.setSpan(new InProgressSpan(), stableLen, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        layout = buildLayout(sp, textPaint);
    }

    /**
     * All text here is left-aligned with 4dp extra line spacing and no font padding, so the probe
     * layouts measured in onDraw match the real ones.
     */
    private StaticLayout buildLayout(CharSequence text, TextPaint p) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), p, layoutWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(AndroidUtilities.dp(4), 1f)
                .setIncludePad(false)
                .build();
    }

    /**
     * Derives dark mode from the perceived brightness of the window background and fills the
     * shared tint fields: in dark themes the accent is lightened 12% toward white, in light themes
     * mixed 32% toward the text colour. Blur needs API 31 and a device outside the low performance
     * class. Zeroing glowKey forces the backdrop glow gradient to be rebuilt.
     */
    private void updateColors() {
        dark = AndroidUtilities.computePerceivedBrightness(Theme.getColor(Theme.key_windowBackgroundWhite, rp)) < 0.5f;
        textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, rp) | 0xff000000;
        textPaint.setColor(textColor);
        tintText = textColor;
        tintAccent = dark ? ColorUtils.blendARGB(accent, 0xffffffff, 0.12f) : ColorUtils.blendARGB(accent, textColor, 0.32f);
        tintGlow = AndroidUtilities.dp(7);
        placeholderPaint.setColor(Theme.multAlpha(textColor, dark ? 0.42f : 0.36f));
        blurOk = Build.VERSION.SDK_INT >= 31 && SharedConfig.getDevicePerformanceClass() != SharedConfig.PERFORMANCE_CLASS_LOW;
        fillColor = dark ? 0xE6262A31 : 0xE0E9ECF0;
        shadowColor = dark ? 0x66000000 : 0x24000000;
        shadowAlphaSet = -1;
        glowKey = 0;
        rimPaint.setColor(dark ? 0 : 0x14000000);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int lw = (int) (columnWidth(w) - AndroidUtilities.dp(28));
        if (lw != layoutWidth && lw > 0) {
            layoutWidth = lw;
            probeLine1 = 0;
            probeStep = 0;
            placeholderLayout = buildLayout(placeholder, placeholderPaint);
            rebuildText();
        }
        // The window position may have moved with the size, so it is read again on the next frame.
        topInWindow = -1;
        // Logs whether the view's bounds match the parent's; when they do not, the part of the
        // parent outside the view gets no blurred backdrop.
        if (getParent() instanceof View) {
            View p = (View) getParent();
            FileLog.d("VoiceLive: overlay bounds top=" + getTop() + " h=" + h + " parent h=" + p.getHeight()
                    + (getTop() == 0 && h == p.getHeight() ? " (full-screen ok)" : "  ← NOT full-screen: a strip stays unblurred"));
        }
    }

    private static float columnLeft(int w) { return Math.max(AndroidUtilities.dp(28), (w - AndroidUtilities.dp(560)) / 2f); }

    private static float columnWidth(int w) {
        return w - columnLeft(w) * 2f;
    }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    private StaticLayout placeholderLayout;
    private float pillsY = -1;

    /**
     * Frame-rate independent exponential approach: after dt ms the gap to the target shrinks by
     * the factor exp(-dt/tau). Example: with tau 160ms a 16ms frame closes about 9.5% of the gap.
     */
    private static float ease(float cur, float dt, float target, float tauMs) {
        return cur + (target - cur) * (1f - (float) Math.exp(-dt / tauMs));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        float dt = lastFrame == 0 ? 16f : Math.max(1, Math.min(48, now - lastFrame));
        lastFrame = now;
        frameNow = now;
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        boolean lifecycleAnim;
        float contentDy = 0;
        // Flying: the backdrop is gone at 87% of FLY_MS, the pills fade and drop 8dp within the
        // first 29%, and vText stays at 1 because drawFlight fades the text itself.
        if (flying) {
            float ft2 = clamp01((now - flyStart) / (float) FLY_MS);
            vBack = hideBack0 * (1f - BACK_CURVE.getInterpolation(clamp01(ft2 * 1.15f)));
            vIsland = hideIsland0 * (1f - OUT_CURVE.getInterpolation(clamp01(ft2 * 3.5f)));
            vText = 1f;
            lifecycleAnim = true;
            islandDy = AndroidUtilities.dp(8) * clamp01(ft2 * 3.5f);
            if (ft2 >= 1f) {
                vIsland = vText = vBack = 0f;
                // When the timeline ends the view is hidden on a later UI-thread pass; if show()
                // ran in between, showing is true again and the hide is skipped.
                if (!hideDone) {
                    hideDone = true;
                    AndroidUtilities.runOnUIThread(() -> {
                        if (showing) return;
                        flying = false;
                        setVisibility(GONE);
                        releaseBackdrop();
                        delegate.onHidden();
                    });
                }
                return;
            }
        } else if (showing) {
            long t = now - shownAt;
            lifecycleAnim = t < 700;
            vBack = BACK_CURVE.getInterpolation(clamp01(t / (float) FADE_MS));
            vText = QUINT.getInterpolation(clamp01((t - 60) / 460f));
            vIsland = QUINT.getInterpolation(clamp01((t - 120) / 520f));
            contentDy = AndroidUtilities.dp(14) * (1f - vText);
            islandDy = (1f - vIsland) * AndroidUtilities.dp(18);
        } else {
            // Fade-out from the captured values: text and pills over 200ms with a 6dp drift,
            // backdrop 40ms later over 300ms; everything reaches zero and ends at 340ms.
            long t = now - hiddenAt;
            lifecycleAnim = true;
            float txt = OUT_CURVE.getInterpolation(clamp01(t / 200f));
            float bk = BACK_CURVE.getInterpolation(clamp01((t - 40) / 300f));
            vBack = hideBack0 * (1f - bk);
            vText = hideText0 * (1f - txt);
            vIsland = hideIsland0 * (1f - txt);
            contentDy = -AndroidUtilities.dp(6) * txt;
            islandDy = AndroidUtilities.dp(6) * txt;
            if (t >= FADE_OUT_MIN + 140) {
                vIsland = vText = vBack = 0;
                if (!hideDone) {
                    hideDone = true;
                    AndroidUtilities.runOnUIThread(() -> {
                        if (showing) return;
                        setVisibility(GONE);
                        releaseBackdrop();
                        delegate.onHidden();
                    });
                }
                return;
            }
        }

        // Pills scale from 92% to full size with their visibility.
        islandScale = AndroidUtilities.lerp(0.92f, 1f, vIsland);

        if (vBack > 0.001f) drawBackdrop(canvas, vBack, lifecycleAnim, now);

        if (topInWindow < 0) {
            int[] sl = new int[2];
            getLocationInWindow(sl);
            topInWindow = sl[1];
        }
        float cl = columnLeft(w);
        float pillH = AndroidUtilities.dp(36);
        float slot = AndroidUtilities.dp(16);
        // Positions are in this view's coordinates: bottom is 18dp above the input top, or above
        // the view bottom if that is higher.
        float bottom = Math.min(h, delegate.getInputTop() - getTop()) - AndroidUtilities.dp(18);
        boolean hasText = layout != null && !shownText.trim().isEmpty();
        hasTextT = ease(hasTextT, dt, hasText ? 1f : 0f, 60f);
        Layout body = hasText ? layout : placeholderLayout;

        Layout L = body;
        float naturalH = L != null ? L.getHeight() : AndroidUtilities.dp(30);
        float statusBarPx = AndroidUtilities.statusBarHeight;
        // clearTop skips whatever part of the status bar overlaps the view plus 8dp; islandBottom
        // leaves room for the 36dp language pill and a 12dp gap below it.
        int stH = Math.max(0, (int) (statusBarPx - topInWindow));
        float clearTop = stH + AndroidUtilities.dp(8);
        float pillsReserve = AndroidUtilities.dp(36);
        float islandBottom = clearTop + pillsReserve + AndroidUtilities.dp(12);
        // Resting top for short text: 30% of the free height between the language pill and the
        // pills' slot, moved 36dp up, never above islandBottom. Example in px: islandBottom 80,
        // bottom 700, pill 36 and slot 16 leave 568 free, so topRest = 80 + 170.4 - 36, about 214.
        float topRest = Math.max(islandBottom, islandBottom + 0.3f * Math.max(0, bottom - pillH - slot - islandBottom) - AndroidUtilities.dp(36));
        float pauseY = delegate.getPauseCenterY() - getTop();
        // In review mode the pills centre on the host's pause button when it reports one;
        // otherwise they centre 42dp above the input top.
        if (!review || !(pauseY > 0)) pauseY = Math.min(h, delegate.getInputTop() - getTop()) - AndroidUtilities.dp(42);
        float pillsTop = pauseY - pillH / 2f;
        // While held for a restyle outside review, the pills stay at last frame's top.
        if (holdForRestyle && !review && lastLineTop > 0) pillsTop = lastLineTop;
        lastLineTop = pillsTop;
        float textBottom = Math.min(bottom - pillH - slot, pillsTop - slot);
        float lineStep, padTight;
        // Line metrics are measured once per layout width with real layouts; the fallbacks use the
        // font's line spacing before any width is known.
        if (probeStep <= 0 && layoutWidth > 0) {
            StaticLayout two = buildLayout("A\nA", textPaint), one = buildLayout("A", textPaint);
            probeStep = two.getLineTop(1) - two.getLineTop(0);
            probeLine1 = one.getHeight();
        }
        lineStep = probeStep > 0 ? probeStep : textPaint.getFontMetrics(null) + AndroidUtilities.dp(4);
        padTight = probeLine1 > 0 ? probeLine1 : textPaint.getFontMetrics(null);
        // align the text's last line to the line grid ending at the bottom cap
        float snapped = topRest;
        // Example: with textBottom - padTight - topRest = 100 and a 30px line step, rows is 3 and
        // snapped = topRest + 10, so a four-line text starting there ends exactly at textBottom.
        if (lineStep > 0 && textBottom - padTight > topRest) {
            int rows = (int) Math.floor((textBottom - padTight - topRest) / lineStep);
            snapped = textBottom - padTight - rows * lineStep;
        }
        float topWant;
        // Once the pills are docked the text is bottom-anchored at textBottom; before that, short
        // text sits at the grid-snapped rest top and only rises once it is taller than the room
        // below it. Either way it never goes above islandBottom.
        if (pillsDocked) topWant = Math.max(islandBottom, textBottom - naturalH);
        else topWant = Math.max(islandBottom, Math.min(snapped, textBottom - naturalH));
        // topGoal keeps the smallest top seen, so text that shrinks does not drop back down until
        // a reset.
        topGoal = topGoal < 0 ? topWant : Math.min(topGoal, topWant);
        topCur = (snap || snapText || topCur < 0) ? topGoal : ease(topCur, dt, topGoal, 160f);

        // The viewport never shrinks: it grows to the text height, capped by the room down to
        // textBottom but never below 64dp.
        float maxVp = Math.max(AndroidUtilities.dp(64), textBottom - topGoal);
        viewportMax = Math.max(viewportMax, Math.min(naturalH, maxVp));
        float vpTarget = viewportMax;
        viewport = (snap || snapText) ? vpTarget : ease(viewport, dt, vpTarget, 140f);

        float overflow = Math.max(0, naturalH - viewport);
        final float lineH = 1.35f * textPaint.getTextSize();
        float targetOver = Math.max(0, naturalH - vpTarget);
        boolean recent = now - lastTextChange < 900;
        // While following and within 900ms of a text change, the scroll target may stay up to one
        // line (1.35 text sizes) above the needed overflow. Example: lineH 28, followMax 60; if
        // the overflow drops to 40 it stays 60, if it drops to 20 it becomes 48. Afterwards it
        // equals the overflow.
        followMax = follow && recent ? Math.max(targetOver, Math.min(followMax, targetOver + lineH)) : targetOver;
        float scrollMax = Math.max(overflow, followMax);
        // Following eases scroll to followMax. Otherwise a fling moves scroll by speed times dt
        // and decays with a 325ms time constant; coming within 6dp of the end while not moving
        // back up turns following on again.
        if (follow) scroll = (snap || snapText) ? followMax : ease(scroll, dt, followMax, 160f);
        else if (!scrolling) {
            if (Math.abs(flingV) > 0.01f) {
                scroll += flingV * dt;
                flingV *= (float) Math.exp(-dt / 325f);
                if (Math.abs(flingV) <= 0.01f) flingV = 0;
            }
            if (scroll >= overflow - AndroidUtilities.dp(6) && flingV >= 0) {
                follow = true;
                flingV = 0;
            }
        }
        scroll = Math.max(0, Math.min(scrollMax, scroll));

        textRect.set(cl - AndroidUtilities.dp(12), topCur - AndroidUtilities.dp(8), cl + columnWidth(w) + AndroidUtilities.dp(12), topCur + viewport + AndroidUtilities.dp(8));

        // While flying only the text is drawn, by drawFlight.
        if (flying && layout != null) {
            drawFlight(canvas, cl, topCur, now);
        } else if (vText > 0.001f && body != null) {
            // Old text and dust from rebuildTo() are drawn at the origin captured there, outside
            // the new text's alpha layer.
            if (oldLayout != null || !dust.isEmpty()) {
                canvas.save();
                canvas.translate(cl, oldOriginY);
                if (oldLayout != null) drawOldText(canvas, now);
                drawDust(canvas, now);
                canvas.restore();
            }
            // When scrolled, the clip reaches the top of the window so text scrolled above the
            // column stays visible under the top fade; otherwise it starts 4dp above the text.
            float vClipTop = scroll > 0.5f ? -getTop() : topCur - AndroidUtilities.dp(4);
            int txAlpha = (int) (255 * vText);
            // A single alpha layer for the whole text block applies vText and gives drawFade's
            // DST_OUT something to erase.
            int tl = canvas.saveLayerAlpha(textRect.left, Math.min(textRect.top, vClipTop) + contentDy, textRect.right, textRect.bottom + contentDy, txAlpha);
            canvas.translate(0, contentDy);
            canvas.save();
            canvas.clipRect(textRect.left, vClipTop, textRect.right, topCur + Math.max(viewport, viewportMax) + AndroidUtilities.dp(6));
            canvas.translate(cl, topCur - scroll);

            // The placeholder fades out as hasTextT rises with its 60ms time constant.
            if (hasTextT < 0.999f && placeholderLayout != null) {
                float phA = (dark ? 0.90f : 0.85f) * (1f - hasTextT);
                if (fitHint == null) {
                    fitHint = new FitHintText(this, placeholderPaint.getTextSize());
                    fitHint.setText(customPlaceholder != null ? customPlaceholder : LISTENING, false);
                }
                fitHint.shown();
                if (backdrop != null && Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated()) {
                    // the hint is a mask; the blurred backdrop is drawn into it
                    int mk = canvas.saveLayer(-cl, scroll - topCur - contentDy, getWidth() - cl, scroll - topCur - contentDy + getHeight(), null);
                    placeholderPaint.setShader(null);
                    fitHint.draw(canvas, 0, layoutWidth, placeholderLayout.getHeight() / 2f, placeholderPaint.getTextSize(), 0xffffffff, null, (int) (phA * 255));

                    // The colour matrix raises saturation 2.2x, then scales each channel and adds
                    // an offset that brightens in dark themes and slightly darkens in light ones;
                    // rebuilt only when the theme darkness changes.
                    if (vibrantPaint == null || vibrantDark != dark) {
                        vibrantDark = dark;
                        ColorMatrix cm = new ColorMatrix();
                        cm.setSaturation(2.2f);
                        final float tint = dark ? 1.45f : 0.50f, lift = dark ? 72f : -4f;
                        cm.postConcat(new ColorMatrix(new float[] {
                                tint, 0, 0, 0, lift, 0, tint, 0, 0, lift,
                                0, 0, tint, 0, lift, 0, 0, 0, 1, 0
                        }));
                        vibrantPaint = new Paint();
                        vibrantPaint.setColorFilter(new ColorMatrixColorFilter(cm));
                        vibrantPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    }
                    int lk = canvas.saveLayer(-cl, scroll - topCur - contentDy, getWidth() - cl, scroll - topCur - contentDy + getHeight(), vibrantPaint);
                    canvas.save();
                    canvas.translate(-cl, scroll - topCur - contentDy);
                    canvas.scale(1f / SCALE, 1f / SCALE);
                    canvas.drawRenderNode(listenNode((RenderNode) backdrop));
                    canvas.restore();
                    canvas.restoreToCount(lk);
                    canvas.restoreToCount(mk);
                } else {
                    placeholderPaint.setShader(null);
                    float phA2 = (dark ? 0.42f : 0.36f) * (1f - hasTextT);
                    fitHint.draw(canvas, 0, layoutWidth, placeholderLayout.getHeight() / 2f, placeholderPaint.getTextSize(), 0xff000000 | textColor, null, (int) (phA2 * 255));
                }
            }
            // The shimmer shader is set only around the layout draw and cleared right after, since
            // textPaint is also used by the probes and the flight.
            if (busy) applyShimmer(now);
            if (layout != null) layout.draw(canvas);
            if (busy) textPaint.setShader(null);

            if (hasText) drawIndicator(canvas, layout, dt, now);

            canvas.restore();

            // The top fade appears once scrolled and reaches full strength at 40dp of scroll; the
            // bottom fade shows only when not following and text remains below, full at 28dp.
            if (scroll > 0.5f) drawFade(canvas, textRect.left, vClipTop, textRect.right, topCur + AndroidUtilities.dp(30), false, Math.min(1f, scroll / AndroidUtilities.dp(40)));
            if (!follow && overflow - scroll > 0.5f) drawFade(canvas, textRect.left, topCur + viewport - AndroidUtilities.dp(28), textRect.right, topCur + viewport + AndroidUtilities.dp(6), true, Math.min(1f, (overflow - scroll) / AndroidUtilities.dp(28)));

            canvas.restoreToCount(tl);
        }

        // Pills follow 16dp under the visible text until they reach their slot; once within 1dp
        // they dock there until a reset. They ease only while a rebuild animation runs and jump
        // otherwise.
        float pillsMax = pillsTop;
        float pillsWant = Math.min(topCur + viewport + AndroidUtilities.dp(16), pillsMax);
        boolean pinned = pillsWant >= pillsMax - AndroidUtilities.dp(1);
        if (pinned) pillsDocked = true;
        if (pillsDocked) pillsWant = pillsMax;
        boolean animatingLayout = (oldLayout != null || now - rebuildStart < 600) && !snap;
        pillsY = pillsY < 0 || snap || !animatingLayout ? pillsWant : ease(pillsY, dt, pillsWant, 90f);
        // snapText lasts exactly one frame after rebuildTo().
        if (snapText) snapText = false;

        drawIsland(canvas, w, pillsY, pillH, dt, hasText);
        // The language pill sits 48dp above the text top, but never above clearTop.
        drawLanguagePill(canvas, cl - AndroidUtilities.dp(2),
                Math.max(clearTop, topCur - AndroidUtilities.dp(12) - AndroidUtilities.dp(36)), dt);

        // Clearing snap after each frame lets later frames ease; the unconditional invalidate
        // keeps the animation loop running while the view is drawn.
        snap = false;
        invalidate();
    }

    /**
     * Flies the text from the overlay into the host's input field: field is read in this view's
     * drawing coordinates and textSize sets the final scale relative to the overlay text. With no
     * text it falls back to hide() and returns 0. Otherwise touches stop (showing is false),
     * scrolling halts, and onDraw runs the fly timeline that ends with onHidden().
     */
    public long flyTo(RectF field, float textSize) {
        if (!showing || layout == null || shownText.trim().isEmpty()) {
            hide();
            return 0;
        }
        showing = false;
        flying = true;
        hideDone = false;
        flyStart = SystemClock.uptimeMillis();
        flyField.set(field);
        flyScale = textSize / textPaint.getTextSize();
        hideBack0 = vBack;
        hideIsland0 = vIsland;
        pressed = -1;
        follow = false;
        flingV = 0;
        try { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); } catch (Throwable ignore) {}
        invalidate();
        return 458;
    }

    /**
     * Lets another view draw this overlay's backdrop into its own canvas, offset by this view's
     * position in the shared parent; alpha is kept above zero so it draws even before the fade-in,
     * and the backdrop is re-recorded at most every 100ms.
     */
    public void drawMenuBackdrop(Canvas canvas) {
        if (getVisibility() != VISIBLE) return;
        canvas.save();
        canvas.translate(getLeft(), getTop());
        drawBackdrop(canvas, Math.max(vBack, 0.001f), false, SystemClock.uptimeMillis());
        canvas.restore();
    }

    /**
     * Moves the text block so its viewport's bottom-left corner travels from the column to the
     * field's bottom-left, scaling from 1 to flyScale and arcing up to 26dp above the straight
     * path at mid-flight. Opacity stays full until 74% of FLY_MS, then falls linearly (0.5 at
     * 87%). The accent glow follows a sine over the first 87%, peaking near 43%.
     */
    private void drawFlight(Canvas canvas, float cl, float topCur, long now) {
        float f = clamp01((now - flyStart) / (float) FLY_MS);
        float k = FLY_CURVE.getInterpolation(f);
        float s = AndroidUtilities.lerp(1f, flyScale, k);
        float dx = AndroidUtilities.lerp(cl, flyField.left, k);
        float farY = AndroidUtilities.lerp(topCur + viewport, flyField.bottom, k);
        float cy = farY - AndroidUtilities.dp(26) * (float) Math.sin(k * Math.PI);
        float alpha = f < 0.74f ? 1f : 1f - (f - 0.74f) / 0.26f;
        alpha = clamp01(alpha);
        float glow = (float) Math.sin(clamp01(f * 1.15f) * Math.PI);

        int ft = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (255 * alpha));
        canvas.translate(dx, cy);
        canvas.scale(s, s);
        // Anchors at the viewport bottom, then clips to the visible viewport and applies the
        // current scroll so the flying text matches what was on screen.
        canvas.translate(0, -viewport);
        canvas.clipRect(-AndroidUtilities.dp(8), -AndroidUtilities.dp(6), layoutWidth + AndroidUtilities.dp(24), viewport + AndroidUtilities.dp(8));
        canvas.translate(0, -scroll);

        // Colour and shadow are restored afterwards because the normal text draw reuses the same
        // paint.
        int keep = textPaint.getColor();
        textPaint.setColor(ColorUtils.blendARGB(textColor, tintAccent, 0.6f * glow));
        textPaint.setShadowLayer(AndroidUtilities.dp(10), 0, 0, Theme.multAlpha(tintAccent, 0.75f * glow));
        layout.draw(canvas);
        textPaint.clearShadowLayer();
        textPaint.setColor(keep);
        canvas.restoreToCount(ft);
    }

    /**
     * While busy the text shimmers, the edit pill shows a spinner and the revert pill eases out;
     * busyStart restarts the shimmer sweep.
     */
    public void setBusy(boolean b) {
        if (busy == b) return;
        busy = b;
        busyStart = SystemClock.uptimeMillis();
        if (!b) textPaint.setShader(null);
        invalidate();
    }

    private static final long REVEAL_SWEEP = 1300L;
    /**
     * A gradient band at least 140dp or 45% of the layout width moves from -band to width + band
     * every 1300ms, lighting text with the accent at its centre. Example: a 300px layout and 140px
     * band travel 580px per cycle, so 650ms in, x = -140 + 290 = 150.
     */
    private void applyShimmer(long now) {
        float band = Math.max(AndroidUtilities.dp(140), layoutWidth * 0.45f);
        float x = -band + ((now - busyStart) % REVEAL_SWEEP) / (float) REVEAL_SWEEP * (layoutWidth + 2f * band);
        int edge = textColor, mid = Theme.multAlpha(tintAccent, 1f);
        textPaint.setShader(new LinearGradient(x, 0, x + band, 0,
                new int[] {edge, mid, edge}, new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
    }

    private long rebuildStart;
    private StaticLayout oldLayout;

    /**
     * Replaces the shown text with a restyled version: the old layout is kept for a 520ms
     * left-to-right erase sweep, dust is scattered along its lines and the new words fade in in a
     * matching wave. Layout and scroll targets reset and snapText makes the next frame jump to
     * them. Null is ignored.
     */
    public void rebuildTo(String newText) {
        if (newText == null) return;
        final long now = SystemClock.uptimeMillis();
        oldLayout = layout;
        rebuildStart = now;
        // Review mode only starts when setReview(true) set the hold.
        if (holdForRestyle) review = true;
        // The old text keeps drawing where it was on screen, including its scroll offset.
        oldOriginY = (topCur < 0 ? 0 : topCur) - scroll;
        topCur = -1;
        topGoal = -1;
        viewportMax = 0;
        followMax = 0;
        follow = true;
        flingV = 0;
        snapText = true;

        if (oldLayout != null) {
            // old text dissolves into dust particles swept left to right
            Random r = new Random();
            int[] pal = { tintAccent, ColorUtils.blendARGB(tintAccent, 0xffffffff, 0.45f),
                    ColorUtils.blendARGB(tintAccent, 0xff5fe0ff, 0.50f), 0xffffffff };
            for (int i = 0; i < oldLayout.getLineCount(); i++) {
                float ll = oldLayout.getLineLeft(i), lr = oldLayout.getLineRight(i);
                float lt = oldLayout.getLineTop(i),   lb = oldLayout.getLineBottom(i);
                // About one particle per 2.6dp of line width, at most 140 per line; a 260dp line
                // gets 100.
                int n = (int) Math.min(140, (lr - ll) / AndroidUtilities.dp(2.6f));
                for (int k = 0; k < n; k++) {
                    float x = ll + r.nextFloat() * (lr - ll);
                    float y = lt + (lb - lt) * (0.20f + 0.60f * r.nextFloat());
                    // Each particle appears when the sweep reaches its x, so the leftmost start at
                    // once and the rightmost up to 520ms later.
                    float born = now + (x / Math.max(1, layoutWidth)) * REBUILD_SWEEP;
                    // Particle fields: x, y, x and y speed in px per ms (y always upward, 10 to
                    // 44dp per second), birth time, lifetime of 480 to 860ms, colour, radius.
                    dust.add(new float[] {
                            x, y,
                            AndroidUtilities.dp(36) * (r.nextFloat() - 0.5f) / 1000f,
                            -(AndroidUtilities.dp(10) + AndroidUtilities.dp(34) * r.nextFloat()) / 1000f,
                            born, 480f + 380f * r.nextFloat(),
                            pal[r.nextInt(pal.length)],
                            AndroidUtilities.dpf2(0.45f) + AndroidUtilities.dpf2(0.75f) * r.nextFloat()
                    });
                }
            }
        }

        // Clearing shownText and fades first makes every word of the new text a fresh fade
        // starting from zero alpha.
        shownText = "";
        fades.clear();
        rebuildWave = true;
        setText(newText);
        rebuildWave = false;
        // Retimes each word to start when the erase sweep, widened by 60dp, passes its last
        // character. Example with dp = 1: last character at 150px in a 300px layout gives (150 +
        // 60) / 420 = 0.5, so it starts 260 + 60 = 320ms from now.
        if (layout != null) {
            for (Fade f : fades) {
                if (f.start >= shownText.length()) continue;
                int id = Math.max(f.start, Math.min(f.end, shownText.length()) - 1);
                float xe = layout.getPrimaryHorizontal(id) + AndroidUtilities.dp(60);
                float kk = clamp01(xe / Math.max(1, layoutWidth + AndroidUtilities.dp(120)));
                f.startTime = now + (long) (kk * REBUILD_SWEEP) + 60;
                f.from = 0f;
            }
        }
        invalidate();
    }

    private float oldOriginY;
    /**
     * Draws the old layout in its own layer and erases it with a DST_OUT gradient, opaque at x -
     * band and clear at x + band and clamped beyond, so everything left of the band is gone. x
     * runs from -60dp to width + 60dp over REBUILD_SWEEP, after which the old layout is dropped.
     */
    private void drawOldText(Canvas canvas, long now) {
        float k = clamp01((now - rebuildStart) / (float) REBUILD_SWEEP);
        if (k >= 1) { oldLayout = null; return; }
        float band = AndroidUtilities.dp(60);
        float x = -band + k * (layoutWidth + band * 2);
        int cb = canvas.saveLayer(-AndroidUtilities.dp(10), -AndroidUtilities.dp(10),
                layoutWidth + AndroidUtilities.dp(30), oldLayout.getHeight() + AndroidUtilities.dp(10), null);
        oldLayout.draw(canvas);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        eraser.setShader(new LinearGradient(x - band, 0, x + band, 0, 0xff000000, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawRect(-AndroidUtilities.dp(10), -AndroidUtilities.dp(10), layoutWidth + AndroidUtilities.dp(30), oldLayout.getHeight() + AndroidUtilities.dp(10), eraser);
        canvas.restoreToCount(cb);
    }

    /**
     * Walks backwards so removing finished particles does not shift entries still to visit; unborn
     * ones are skipped. Alpha rises over the first 15% of life and falls over the rest, and the
     * radius shrinks to 60%.
     */
    private void drawDust(Canvas canvas, long now) {
        for (int i = dust.size() - 1; i >= 0; i--) {
            float[] p = dust.get(i);
            float t = now - p[4];
            if (t < 0) continue;
            if (t > p[5]) { dust.remove(i); continue; }
            float q = t / p[5];
            float a = q < 0.15f ? q / 0.15f : 1f - (q - 0.15f) / 0.85f;
            dustPaint.setColor((int) p[6]);
            dustPaint.setAlpha((int) (255 * clamp01(a)));
            canvas.drawCircle(p[0] + p[2] * t, p[1] + p[3] * t, p[7] * (1f - 0.4f * q), dustPaint);
        }
    }

    /**
     * Stretches the unit gradient over t..b; with up set it is flipped so the strong end sits at
     * b. a scales how much is erased.
     */
    private void drawFade(Canvas canvas, float l, float t, float r, float b, boolean up, float a) {
        fadeMatrix.reset();
        if (up) {
            fadeMatrix.setScale(1, -(b - t));
            fadeMatrix.postTranslate(0, b);
        } else {
            fadeMatrix.setScale(1, b - t);
            fadeMatrix.postTranslate(0, t);
        }
        fadeShader.setLocalMatrix(fadeMatrix);
        fadePaint.setAlpha((int) (255 * a));
        canvas.drawRect(l, t, r, b, fadePaint);
    }

    private void drawIndicator(Canvas canvas, Layout lyt, float dt, long now) {
        drawIndicator(canvas, lyt, dt, now, tintAccent, 1f);
    }

    /**
     * Places three 2.2dp bars 10dp right of the last line's end, centred 0.34 text sizes above its
     * baseline, and stores that point. Each bar mixes an idle wobble with a faster oscillation
     * scaled by the eased level, so heights run from 2.5 to 10.5dp, shrinking to 40% as listening
     * fades out.
     */
    private void drawIndicator(Canvas canvas, Layout lyt, float dt, long now, int color, float alphaK) {
        listeningT = ease(listeningT, dt, listening ? 1f : 0f, 80f);
        if (lyt == null || listeningT < 0.01f) return;
        int last = lyt.getLineCount() - 1;
        float cx = lyt.getLineRight(last) + AndroidUtilities.dp(10);
        float cy = lyt.getLineBaseline(last) - textPaint.getTextSize() * 0.34f;
        indX = cx; indY = cy;
        level = ease(level, dt, levelTarget, levelTarget > level ? 60f : 220f);
        float bw = AndroidUtilities.dpf2(2.2f), gap = AndroidUtilities.dpf2(2.0f);
        float s = now / 1000f;
        barPaint.setColor(color);
        barPaint.setAlpha((int) (Color.alpha(color) * listeningT * alphaK));
        for (int id = 0; id < 3; id++) {
            float osc = 0.5f + 0.5f * (float) Math.sin(s * 2.0 * Math.PI * 1.6 + id * 1.9);
            float idle = 0.16f + 0.10f * (float) Math.sin(s * 2.0 * Math.PI * 0.7 + id * 1.3);
            float e = clamp01((idle + (0.45f + 0.55f * osc) * level));
            float h = AndroidUtilities.lerp(AndroidUtilities.dp(2.5f), AndroidUtilities.dp(10.5f), e) * AndroidUtilities.lerp(0.4f, 1f, listeningT);
            float x = cx + id * (bw + gap);
            AndroidUtilities.rectTmp.set(x, cy - h / 2f, x + bw, cy + h / 2f);
            canvas.drawRoundRect(AndroidUtilities.rectTmp, bw / 2f, bw / 2f, barPaint);
        }
    }

    /**
     * Computes every pill rectangle first, even when nothing is drawn, because hit(),
     * getEditPillRect() and the menu click read them. The row from the column's left holds the
     * edit label part, the style menu part, a revert slot whose width grows with revertK, and
     * send.
     */
    private void drawIsland(Canvas canvas, int w, float y, float h, float dt, boolean hasText) {
        for (int i = 0; i < pressT.length; i++) pressT[i] = ease(pressT[i], dt, pressed == i ? 1f : 0f, pressed == i ? 40f : 70f);
        final float PRESS_SCALE = 0.05f;
        final long FADE_IN = 460;
        boolean wantRevert = styleIcon != null && !busy;
        revertK = ease(revertK, dt, wantRevert ? 1f : 0f, 90f);
        float editTW = labelPaint.measureText(pillLabel());
        float sendTW = labelPaint.measureText(sendLabel);
        float left = columnLeft(w) - AndroidUtilities.dp(2);
        // Menu part: 1dp divider, 8dp gap, 14dp icon slot and 10dp end padding, plus 4dp when a
        // style icon is shown.
        float divW = AndroidUtilities.dp(1), menuW = divW + AndroidUtilities.dp(8) + AndroidUtilities.dp(14) + AndroidUtilities.dp(10) + (styleIcon != null ? AndroidUtilities.dp(4) : 0);
        float editMainW = AndroidUtilities.dp(14) + editTW + AndroidUtilities.dp(12);
        editMainWAnim = editMainWAnim <= 0 ? editMainW : ease(editMainWAnim, dt, editMainW, 110f);
        editMainRect.set(left, y, left + editMainWAnim, y + h);
        menuRect.set(editMainRect.right, y, editMainRect.right + menuW, y + h);
        editRect.set(editMainRect.left, y, menuRect.right, y + h);
        float revertW = h * revertK;
        // revertRect is always full size; only the send pill's offset animates, by 8dp plus the
        // pill height, both scaled by revertK.
        revertRect.set(editRect.right + AndroidUtilities.dp(8), y, editRect.right + AndroidUtilities.dp(8) + h, y + h);
        float sendL = editRect.right + AndroidUtilities.dp(8) + (AndroidUtilities.dp(8) + revertW) * revertK;
        sendRect.set(sendL, y, sendL + sendTW + AndroidUtilities.dp(32), y + h);
        island.set(editRect.left, y, sendRect.right, y + h);

        if (vIsland <= 0.001f) return;
        // pillsAt marks the first frame with text; the pills then pop in over 460ms with an
        // overshoot. pillsT is frozen while hiding or flying so they do not re-animate.
        if (hasText && pillsAt == 0) pillsAt = SystemClock.uptimeMillis();
        float pillsK = pillsAt == 0 ? 0 : clamp01((SystemClock.uptimeMillis() - pillsAt) / (float) FADE_IN);
        pillsT = !flying && showing ? PILLS_IN.getInterpolation(pillsK) : pillsT;
        if (pillsT <= 0.001f) return;
        // While showing, the pills reach full opacity at 62.5% of vIsland; their content stays at
        // 60% until there is text.
        final float pillFloat = showing ? clamp01(vIsland * 1.6f) : vIsland;
        float a = clamp01(pillsT * 1.8f) * pillFloat;
        float contentA = AndroidUtilities.lerp(0.6f, 1f, hasTextT) * a;

        canvas.save();
        canvas.translate(0, islandDy);
        // Island scale combines the lifecycle scale with the pop-in from 60% to 100%, and is
        // stored for drawGlassPill and getEditPillRect.
        float sc = islandScale * AndroidUtilities.lerp(0.6f, 1f, pillsT);
        canvas.scale(sc, sc, island.left, island.centerY());
        curPillScale = sc;
        int fg = dark ? 0xffffffff : textColor;
        // The edit pill shrinks when either its label part (0) or menu part (2) is pressed.
        float eP = Math.max(pressT[0], pressT[2]);
        // With the edit pill hidden only its content is drawn, without glass, fading out as
        // editMenuK goes from 0 to 0.35.
        if (editHidden) {
            float k = clamp01(1f - editMenuK / 0.35f);
            if (k > 0.01f) drawEditContent(canvas, editRect, fg, contentA * k);
        } else {
            canvas.save();
            float sE = 1f - eP * PRESS_SCALE;
            canvas.scale(sE, sE, editRect.centerX(), editRect.centerY());
            drawGlassPill(canvas, editRect, eP, a, sE);
            drawEditContent(canvas, editRect, fg, contentA);
            canvas.restore();
        }
        if (revertK > 0.01f) {
            canvas.save();
            float sR = 1f - pressT[3] * PRESS_SCALE;
            float rs = AndroidUtilities.lerp(0.6f, 1f, revertK) * sR;
            canvas.scale(rs, rs, revertRect.centerX(), revertRect.centerY());
            drawGlassPill(canvas, revertRect, pressT[3], a * revertK, rs);
            if (revertIcon == null) revertIcon = getContext().getResources().getDrawable(R.drawable.chats_undo).mutate();
            revertIcon.setColorFilter(new PorterDuffColorFilter(fg, PorterDuff.Mode.SRC_IN));
            revertIcon.setAlpha((int) (255 * contentA * revertK));
            int rsz = AndroidUtilities.dp(22);
            revertIcon.setBounds((int) (revertRect.centerX() - rsz / 2f), (int) (revertRect.centerY() - rsz / 2f), (int) (revertRect.centerX() + rsz / 2f), (int) (revertRect.centerY() + rsz / 2f));
            revertIcon.draw(canvas);
            canvas.restore();
        }
        canvas.save();
        float sS = 1f - pressT[1] * PRESS_SCALE;
        canvas.scale(sS, sS, sendRect.centerX(), sendRect.centerY());
        drawGlassPill(canvas, sendRect, pressT[1], a * 1f, sS);
        drawLabel(canvas, sendLabel, sendRect.left + AndroidUtilities.dp(16), sendRect.centerY(), fg, contentA * 1f);
        canvas.restore();
        canvas.restore();
    }

    private final RectF langRect0 = new RectF();
    /**
     * Lays out globe slot, label (width easing at 110ms), divider and gear part, and stores
     * langRect, langMainRect and gearRect for hit testing before the visibility check.
     */
    private void drawLanguagePill(Canvas canvas, float left, float y, float dt) {
        languageKnownT = ease(languageKnownT, dt, languageName != null ? 1f : 0f, 90f);
        String label = languageName != null ? languageName : DETECTING;
        float labelW = labelPaint.measureText(label);
        langLabelW = langLabelW <= 0f ? labelW : ease(langLabelW, dt, labelW, 110f);
        float globeSlot = AndroidUtilities.dp(10) + AndroidUtilities.dp(20) + AndroidUtilities.dp(6);
        float divW = AndroidUtilities.dp(1), divM = AndroidUtilities.dp(8);
        float gearW = AndroidUtilities.dp(20) + AndroidUtilities.dp(9);
        float h = AndroidUtilities.dp(36);
        float mainR = left + globeSlot + langLabelW + AndroidUtilities.dp(12);
        langRect.set(left, y, mainR + divW + divM + gearW, y + h);
        langMainRect.set(left, y, mainR, y + h);
        gearRect.set(mainR, y, langRect.right, y + h);

        float a = vText;
        if (a <= 0.001f) return;
        int fg = dark ? 0xffffffff : textColor;
        DictationOverlay.drawDetectedPill(canvas, detected, left, y - AndroidUtilities.dp(8), fg, dark, a);

        float pk = Math.max(pressT[4], pressT[5]);
        canvas.save();
        canvas.translate(0, -AndroidUtilities.dp(6) * (1f - vText));
        // When hidden, only the content is drawn, with no glass or press scaling.
        if (langHidden) drawLanguageContent(canvas, langRect, fg, a);
        else {
            float s = 1f - 0.04f * pk;
            canvas.scale(s, s, langRect.centerX(), langRect.centerY());
            // drawGlassPill maps the backdrop through the island transform; use the pill's own frame here
            float sk0 = curPillScale, dy0 = islandDy;
            // The swapped island fields are restored right after the glass is drawn, since hit()
            // and getEditPillRect() read them too.
            langRect0.set(island);
            curPillScale = 1f;
            islandDy = 0;
            island.set(langRect);
            drawGlassPill(canvas, langRect, pk, a, s);
            curPillScale = sk0;
            islandDy = dy0;
            island.set(langRect0);
            drawLanguageContent(canvas, langRect, fg, a);
        }
        canvas.restore();
    }

    /**
     * Shared by the pill here and the detached view from createLanguagePillContent(); icons load
     * on first use. The label is clipped 4dp short of the divider so a long language name does not
     * run into the gear, and it is dimmed to half until a language is known.
     */
    private void drawLanguageContent(Canvas canvas, RectF r, int fg, float a) {
        if (globeIcon == null) {
            globeIcon = getContext().getResources().getDrawable(R.drawable.msg_language).mutate();
            gearIcon = getContext().getResources().getDrawable(R.drawable.msg_settings).mutate();
        }
        final float RIGHT_PAD = 9f;
        float cy = r.centerY();
        globeIcon.setColorFilter(new PorterDuffColorFilter(fg, PorterDuff.Mode.SRC_IN));
        globeIcon.setAlpha((int) (255 * a));
        int gi0 = (int) (r.left + AndroidUtilities.dp(10));
        globeIcon.setBounds(gi0, (int) (cy - AndroidUtilities.dp(10)), gi0 + AndroidUtilities.dp(20), (int) (cy + AndroidUtilities.dp(10)));
        globeIcon.draw(canvas);
        float divX = r.right - AndroidUtilities.dp(RIGHT_PAD) - AndroidUtilities.dp(20) - AndroidUtilities.dp(8) - AndroidUtilities.dp(1);
        canvas.save();
        canvas.clipRect(r.left, r.top, divX - AndroidUtilities.dp(4), r.bottom);
        drawLabel(canvas, languageName != null ? languageName : DETECTING, r.left + AndroidUtilities.dp(10) + AndroidUtilities.dp(20) + AndroidUtilities.dp(6), cy, fg, a * AndroidUtilities.lerp(0.5f, 1f, languageKnownT));
        canvas.restore();
        pillPaint.setColor(fg);
        pillPaint.setAlpha((int) (255 * 0.14f * a));
        canvas.drawRect(divX, cy - AndroidUtilities.dp(9), divX + AndroidUtilities.dpf2(1), cy + AndroidUtilities.dp(9), pillPaint);
        gearIcon.setColorFilter(new PorterDuffColorFilter(fg, PorterDuff.Mode.SRC_IN));
        gearIcon.setAlpha((int) (255 * a));
        int gx = (int) (r.right - AndroidUtilities.dp(RIGHT_PAD) - AndroidUtilities.dp(10));
        gearIcon.setBounds(gx - AndroidUtilities.dp(10), (int) cy - AndroidUtilities.dp(10), gx + AndroidUtilities.dp(10), (int) cy + AndroidUtilities.dp(10));
        gearIcon.draw(canvas);
    }

    public void getLanguagePillRect(RectF out) { out.set(langRect); }
    public void setLanguagePillHidden(boolean hidden) {
        langHidden = hidden;
        invalidate();
    }
    /**
     * The returned view draws the same content at full opacity within its own bounds, reusing this
     * overlay's icons and colours.
     */
    public View createLanguagePillContent() {
        return new View(getContext()) {
            @Override protected void onDraw(Canvas canvas) {
                AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
                drawLanguageContent(canvas, AndroidUtilities.rectTmp, dark ? 0xffffffff : textColor, 1f);
            }
        };
    }

    /**
     * Accepts touches only while the text is mostly visible, with 4dp slop on all sides. Points
     * from 4dp left of the gear part rightward map to 5 (settings), the rest to 4 (language).
     */
    private int hitLanguage(float x, float y) {
        if (vText < 0.7f || langRect.isEmpty() || langHidden) return -1;
        float slop = AndroidUtilities.dp(4);
        if (y < langRect.top - slop || y > langRect.bottom + slop || x < langRect.left - slop || x > langRect.right + slop) return -1;
        return x >= gearRect.left - AndroidUtilities.dp(4) ? 5 : 4;
    }

    /**
     * Draws a frosted pill: on hardware canvases with a backdrop, the blurred backdrop clipped to
     * the pill through a saturating colour filter, then a translucent fill and rim strokes.
     * placeScale, curPillScale and islandDy are the transforms already applied around the pill;
     * they are undone inside the clip so the backdrop lands at its screen position.
     */
    private void drawGlassPill(Canvas canvas, RectF r, float press, float a, float placeScale) {
        canvas.save();
        float rr = r.height() / 2f;
        if (dark) {
            fillPaint.clearShadowLayer();
            if (backdrop != null && Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated()) {
                if (pillVibrant == null) {
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(1.7f);
                    // Dark: saturation 1.7, then every colour channel dimmed to 95%.
                    cm.postConcat(new ColorMatrix(new float[] {
                            0.95f, 0, 0, 0, 0,
                            0, 0.95f, 0, 0, 0,
                            0, 0, 0.95f, 0, 0,
                            0, 0, 0, 1, 0
                    }));
                    pillVibrant = new Paint();
                    pillVibrant.setColorFilter(new ColorMatrixColorFilter(cm));
                }
                pillVibrant.setAlpha((int) (255 * a));
                canvas.save();
                clipPill.rewind();
                clipPill.addRoundRect(r, rr, rr, Path.Direction.CW);
                canvas.clipPath(clipPill);
                // undo the pill and island transforms so the backdrop lines up with the screen
                canvas.scale(1f / placeScale, 1f / placeScale, r.centerX(), r.centerY());
                canvas.scale(1f / curPillScale, 1f / curPillScale, island.left, island.centerY());
                canvas.translate(0, -islandDy);
                int pk = canvas.saveLayer(0, 0, getWidth(), getHeight(), pillVibrant);
                canvas.scale(1f / SCALE, 1f / SCALE);
                canvas.drawRenderNode((RenderNode) backdrop);
                canvas.restoreToCount(pk);
                canvas.restore();
            }
            fillPaint.setColor(Theme.multAlpha(0xFF262A31, a * 0.55f));
            canvas.drawRoundRect(r, rr, rr, fillPaint);

            glassLight.setShader(null);
            glassLight.setStyle(Paint.Style.STROKE);
            glassLight.setStrokeWidth(AndroidUtilities.dpf2(0.66f));
            glassLight.setColor(Theme.multAlpha(0xffffffff, 0.12f * a));
            AndroidUtilities.rectTmp.set(r);
            AndroidUtilities.rectTmp.inset(AndroidUtilities.dpf2(0.33f), AndroidUtilities.dpf2(0.33f));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, rr, rr, glassLight);

            sideRim.setStyle(Paint.Style.STROKE);
            sideRim.setStrokeWidth(AndroidUtilities.dpf2(1f));
            int side = Theme.multAlpha(0xff000000, 0.19f * a);
            // Dark side rim: darker at the rounded ends, transparent across the middle. Example: a
            // 36px tall, 120px wide pill puts the inner stops at 0.165 and 0.835.
            sideRim.setShader(new LinearGradient(r.left, 0, r.right, 0,
                    new int[] {side, side & 0xffffff, side & 0xffffff, side},
                    new float[] {0f, Math.min(0.45f, rr / r.width() * 1.1f), Math.max(0.55f, 1f - rr / r.width() * 1.1f), 1f},
                    Shader.TileMode.CLAMP));
            AndroidUtilities.rectTmp.set(r);
            AndroidUtilities.rectTmp.inset(-AndroidUtilities.dpf2(0.5f), -AndroidUtilities.dpf2(0.5f) );
            canvas.drawRoundRect(AndroidUtilities.rectTmp, rr + AndroidUtilities.dpf2(0.5f), rr + AndroidUtilities.dpf2(0.5f), sideRim);
        } else {
            fillPaint.clearShadowLayer();
            if (backdrop != null && Build.VERSION.SDK_INT >= 31 && canvas.isHardwareAccelerated()) {
                if (pillVibrantDay == null) {
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(1.3f);
                    // Light: saturation 1.3, then channels raised 4% plus 14 out of 255.
                    cm.postConcat(new ColorMatrix(new float[] {
                            1.04f, 0, 0, 0, 14,
                            0, 1.04f, 0, 0, 14,
                            0, 0, 1.04f, 0, 14,
                            0, 0, 0, 1, 0
                    }));
                    pillVibrantDay = new Paint();
                    pillVibrantDay.setColorFilter(new ColorMatrixColorFilter(cm));
                }
                pillVibrantDay.setAlpha((int) (255 * a));
                canvas.save();
                clipPill.rewind();
                clipPill.addRoundRect(r, rr, rr, Path.Direction.CW);
                canvas.clipPath(clipPill);
                canvas.scale(1f / placeScale, 1f / placeScale, r.centerX(), r.centerY());
                canvas.scale(1f / curPillScale, 1f / curPillScale, island.left, island.centerY());
                canvas.translate(0, -islandDy);
                int pk = canvas.saveLayer(0, 0, getWidth(), getHeight(), pillVibrantDay);
                canvas.scale(1f / SCALE, 1f / SCALE);
                canvas.drawRenderNode((RenderNode) backdrop);
                canvas.restoreToCount(pk);
                canvas.restore();
            }
            fillPaint.setColor(Theme.multAlpha(0xffffffff, 0.62f * a));
            canvas.drawRoundRect(r, rr, rr, fillPaint);

            glassLight.setStyle(Paint.Style.STROKE);
            glassLight.setStrokeWidth(AndroidUtilities.dpf2(1));
            // Light highlight: strong white at the top, fainter in the middle, medium at the
            // bottom, followed by a faint dark outline 0.33dp outside the pill.
            glassLight.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                    new int[] { Theme.multAlpha(0xffffffff, 0.95f * a), Theme.multAlpha(0xffffffff, 0.25f * a), Theme.multAlpha(0xffffffff, 0.55f * a) },
                    new float[] {0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            AndroidUtilities.rectTmp.set(r);
            AndroidUtilities.rectTmp.inset(AndroidUtilities.dpf2(0.5f), AndroidUtilities.dpf2(0.5f));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, rr, rr, glassLight);

            glassLight.setShader(null);
            glassLight.setStrokeWidth(AndroidUtilities.dpf2(0.66f));
            glassLight.setColor(Theme.multAlpha(0xff000000, 0.07f * a));
            AndroidUtilities.rectTmp.set(r);
            AndroidUtilities.rectTmp.inset(-AndroidUtilities.dpf2(0.33f), -AndroidUtilities.dpf2(0.33f));
            canvas.drawRoundRect(AndroidUtilities.rectTmp, rr + AndroidUtilities.dpf2(0.33f), rr + AndroidUtilities.dpf2(0.33f), glassLight);
        }
        // Pressed pills get a light (dark theme) or dark (light theme) overlay at up to 8%
        // opacity.
        if (press > 0.01f) {
            pillPaint.setColor(dark ? 0xffffffff : 0xff000000);
            pillPaint.setAlpha((int) (255 * 0.08f * press * a));
            canvas.drawRoundRect(r, rr, rr, pillPaint);
        }
        canvas.restore();
    }

    /**
     * Draws the edit label, a divider and the menu slot; divider and slot are placed from the
     * right edge, so they follow the animated width. The slot shows a spinner while busy,
     * otherwise the style icon if set, otherwise a chevron.
     */
    private void drawEditContent(Canvas canvas, RectF r, int fg, float a) {
        drawLabel(canvas, pillLabel(), r.left + AndroidUtilities.dp(14), r.centerY(), fg, a);
        float cy = r.centerY();
        float divW = AndroidUtilities.dp(1), divM = AndroidUtilities.dp(8), divSlot = AndroidUtilities.dp(14);
        float divX = r.right - (divW + divM + divSlot + AndroidUtilities.dp(10));
        pillPaint.setColor(fg);
        pillPaint.setAlpha((int) (255 * 0.14f * a));
        canvas.drawRect(divX, cy - AndroidUtilities.dp(9), divX + AndroidUtilities.dpf2(1), cy + AndroidUtilities.dp(9), pillPaint);
        final float ARM = 3.8f, AH = 1.9f;
        // Upward chevron built once around its tip at the origin.
        if (chevronPath.isEmpty()) {
            chevronPath.moveTo(-AndroidUtilities.dpf2(ARM), AndroidUtilities.dpf2(ARM));
            chevronPath.lineTo(0, 0);
            chevronPath.lineTo(AndroidUtilities.dpf2(ARM), AndroidUtilities.dpf2(ARM));
        }
        chevronStroke.setStyle(Paint.Style.STROKE);
        chevronStroke.setStrokeWidth(AndroidUtilities.dpf2(1.75f));
        chevronStroke.setStrokeCap(Paint.Cap.ROUND);
        chevronStroke.setStrokeJoin(Paint.Join.ROUND);
        chevronStroke.setColor(fg);
        chevronStroke.setAlpha((int) (255 * a));
        float cx = divX + divW + divM + AndroidUtilities.dp(7);
        if (busy) {
            float rs = AndroidUtilities.dp(6.5f);
            spinnerPaint.setStyle(Paint.Style.STROKE);
            spinnerPaint.setStrokeWidth(AndroidUtilities.dpf2(1.75f));
            spinnerPaint.setStrokeCap(Paint.Cap.ROUND);
            spinnerPaint.setColor(fg);
            spinnerPaint.setAlpha((int) (255 * a * 0.9f));
            // Spinner: a 270-degree arc turning once every 900ms.
            float sw = (float) (360.0 * ((SystemClock.uptimeMillis() % 900) / 900f));
            AndroidUtilities.rectTmp.set(cx - rs, cy - rs, cx + rs, cy + rs);
            canvas.drawArc(AndroidUtilities.rectTmp, sw, 270, false, spinnerPaint);
        } else if (styleIcon != null) {
            int sz = AndroidUtilities.dp(20);
            styleIcon.setBounds((int) (cx - sz / 2f), (int) (cy - sz / 2f), (int) (cx + sz / 2f), (int) (cy + sz / 2f));
            styleIcon.setAlpha((int) (255 * a));
            styleIcon.draw(canvas);
        } else {
            canvas.save();
            canvas.translate(cx, cy - AndroidUtilities.dpf2(AH) - AndroidUtilities.dpf2(0.4f));
            canvas.drawPath(chevronPath, chevronStroke);
            canvas.restore();
        }
    }

    /**
     * Maps editRect through the island scale, taken around island.left and its vertical centre,
     * plus the island's vertical offset, giving where the edit pill appears in this view.
     */
    public void getEditPillRect(RectF into) {
        float cy = island.centerY(), s = curPillScale;
        into.set(
                island.left + (editRect.left - island.left) * s,
                cy + (editRect.top - cy) * s + islandDy,
                island.left + (editRect.right - island.left) * s,
                cy + (editRect.bottom - cy) * s + islandDy);
    }
    /**
     * Showing the pill again rebuilds the layout and applies text that arrived while it was
     * hidden, unless a restyle hold is active, which discards it.
     */
    public void setEditPillHidden(boolean hidden) {
        editHidden = hidden;
        if (!hidden) {
            editMenuK = 0;
            rebuildText();
            if (holdForRestyle) pendingText = null;
            if (pendingText != null) {
                String t = pendingText;
                pendingText = null;
                setText(t);
            }
        }
        invalidate();
    }
    /**
     * Progress from the host's menu animation; the hidden pill's content is gone by 0.35.
     */
    public void setEditMenuProgress(float k) {
        editMenuK = k;
        invalidate();
    }
    public View createEditPillContent() {
        return new View(getContext()) {
            @Override protected void onDraw(Canvas canvas) {
                AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
                drawEditContent(canvas, AndroidUtilities.rectTmp, dark ? 0xffffffff : textColor, 1f);
            }
        };
    }

    /**
     * Centres text vertically on cy using the midpoint of ascent and descent.
     */
    private void drawLabel(Canvas canvas, String s, float x, float cy, int color, float alpha) {
        labelPaint.setColor(color);
        labelPaint.setAlpha((int) (255 * alpha));
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        canvas.drawText(s, x, cy - (fm.ascent + fm.descent) / 2f, labelPaint);
    }

    private void drawPill(Canvas canvas, RectF r, float press, int fill, int fg, Drawable icon, String label, float labelW, float a, float fc) {
        canvas.save();
        final float PRESS_SCALE = 0.05f;
        float s = 1f - PRESS_SCALE * press;
        canvas.scale(s, s, r.centerX(), r.centerY());
        pillPaint.setColor(fill);
        pillPaint.setAlpha((int) (Color.alpha(fill) * a));
        float rr = r.height() / 2f;
        canvas.drawRoundRect(r, rr, rr, pillPaint);
        if (press > 0.01f) {
            pillPaint.setColor(dark ? 0xffffffff : 0xff000000);
            pillPaint.setAlpha((int) (255 * 0.08f * press * a));
            canvas.drawRoundRect(r, rr, rr, pillPaint);
        }
        float cx = r.centerX();
        float x = cx - labelW / 2f;
        float cy = r.centerY();
        int alpha = (int) (255 * fc);
        if (icon != null) {
            icon.setColorFilter(new PorterDuffColorFilter(fg, PorterDuff.Mode.SRC_IN));
            icon.setAlpha(alpha);
            int i0 = (int) x;
            icon.setBounds(i0, (int) (cy - AndroidUtilities.dp(10)), i0 + AndroidUtilities.dp(20), (int) (cy + AndroidUtilities.dp(10)));
            icon.draw(canvas);
            x += AndroidUtilities.dp(20) + AndroidUtilities.dp(6);
        }
        labelPaint.setColor(fg);
        labelPaint.setAlpha(alpha);
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        canvas.drawText(label, x, cy - (fm.ascent + fm.descent) / 2f, labelPaint);
        canvas.restore();
    }

    private int glowKey;

    private final Paint glassLight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glassReflect = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Draws the blurred copy of the views below when allowed, then a scrim that is lighter with
     * blur and nearly opaque without, then a radial accent glow centred 80dp below the status bar
     * with a radius of 95% of the width, at least 200dp.
     */
    private void drawBackdrop(Canvas canvas, float a, boolean transition, long now) {
        int w = getWidth(), h = getHeight();
        boolean blur = blurOk && canvas.isHardwareAccelerated() && Build.VERSION.SDK_INT >= 31;
        if (blur) drawBlurred(canvas, a, transition, now);
        int scrim = dark ? (blur ? 0x8A101216 : 0xEE101216) : (blur ? 0x6BF7F8FA : 0xEEF7F8FA);
        scrimPaint.setColor(scrim);
        scrimPaint.setAlpha((int) (Color.alpha(scrim) * a));
        canvas.drawRect(0, 0, w, h, scrimPaint);

        float cx = w / 2f, cy = AndroidUtilities.statusBarHeight + AndroidUtilities.dp(80), radius = Math.max(w, AndroidUtilities.dp(200)) * 0.95f;
        // the gradient is rebuilt only when its inputs change
        int key = ((int) (64 * a) * 31 + w) * 31 + accent + (dark ? 1 : 0);
        // The key mixes alpha in 1/64 steps, width, accent and darkness, so during a fade the
        // gradient is rebuilt only when alpha crosses a step.
        if (key != glowKey) {
            glowKey = key;
            glowPaint.setShader(new RadialGradient(cx, cy, radius, Theme.multAlpha(accent, a * (dark ? 0.16f : 0.10f)), 0, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(0, 0, w, Math.min(h, cy + radius), glowPaint);
    }

    /**
     * Keeps one RenderNode holding the sibling views drawn at SCALE and shows it blurred and
     * scaled back up, at the given alpha.
     */
    private void drawBlurred(Canvas canvas, float a, boolean transition, long now) {
        int w = getWidth(), h = getHeight();
        RenderNode node = (RenderNode) backdrop;
        if (node == null) {
            node = new RenderNode("VoiceLiveBackdrop");
            backdrop = node;
            lastBlur = -1;
            lastRecord = 0;
        }
        // views below are recorded at SCALE and drawn scaled back up
        int bw = Math.max(1, (int) Math.ceil(w * SCALE)), bh = Math.max(1, (int) Math.ceil(h * SCALE));
        // The content is re-recorded on first use, after a size change, on every frame of a show,
        // hide or fly transition, and otherwise at most every 100ms.
        boolean recreated = node.getWidth() != bw || node.getHeight() != bh;
        boolean due = transition || lastRecord == 0 || now - lastRecord >= 100 || recreated;
        if (due) {
            lastRecord = now;
            node.setPosition(0, 0, bw, bh);
            RecordingCanvas rc = node.beginRecording(bw, bh);
            try {
                rc.scale(SCALE, SCALE);
                drawBelow(rc);
            } finally {
                node.endRecording();
            }
        }
        // Blur radius grows from 35% to 100% of 30dp, in scaled pixels, with the backdrop alpha,
        // and the effect is replaced only when it moves by more than 0.25px. Example: at density 3
        // and full alpha, 90 * 0.25 = 22.5px in the quarter-size node.
        float radius = AndroidUtilities.dp(BLUR_DP) * SCALE * (0.35f + 0.65f * a);
        if (Math.abs(radius - lastBlur) > 0.25f) {
            lastBlur = radius;
            node.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP));
        }
        node.setAlpha(a);
        canvas.save();
        canvas.scale(1f / SCALE, 1f / SCALE);
        canvas.drawRenderNode(node);
        canvas.restore();
    }

    /**
     * Draws the parent's children that come before this view into c, in this view's coordinates.
     * Hidden, nearly transparent, empty and SurfaceView children are skipped; each child's
     * position, transform matrix and alpha are applied here around its draw() call. A child that
     * throws is logged and skipped.
     */
    private void drawBelow(Canvas c) {
        if (!(getParent() instanceof ViewGroup)) return;
        ViewGroup p = (ViewGroup) getParent();
        int ic = p.indexOfChild(this);
        c.save();
        c.translate(-getLeft(), -getTop());
        for (int i = 0; i < ic; i++) {
            View ch = p.getChildAt(i);
            if (ch == null || ch.getVisibility() != VISIBLE || ch.getAlpha() <= 0.01f) continue;
            if (ch.getWidth() <= 0 || ch.getHeight() <= 0) continue;
            if (ch instanceof SurfaceView) continue;
            int sc = c.save();
            c.translate(ch.getLeft(), ch.getTop());
            Matrix m = ch.getMatrix();
            if (!m.isIdentity()) c.concat(m);
            if (ch.getAlpha() < 0.99f) {
                c.saveLayerAlpha(0, 0, ch.getWidth(), ch.getHeight(), (int) (255 * ch.getAlpha()));
            }
            try { ch.draw(c); } catch (Throwable e) { FileLog.e(e); }
            c.restoreToCount(sc);
        }
        c.restore();
    }

    /**
     * discardDisplayList is called only from API 29; the node is dropped either way and lastBlur
     * reset so a new node gets its blur effect.
     */
    private void releaseBackdrop() {
        if (Build.VERSION.SDK_INT >= 29 && backdrop != null) {
            ((RenderNode) backdrop).discardDisplayList();
        }
        backdrop = null;
        lastBlur = -1;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBackdrop();
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    /**
     * Pill hit test in view coordinates: each rectangle is scaled by islandScale around
     * island.left and its centre and shifted by islandDy. Returns 0 edit, 1 send, 2 menu, 3
     * revert, or -1; nothing hits until island and pills are 70% visible, and revert only once 70%
     * shown. The 4dp slop is left off edit's right and menu's left so their shared edge does not
     * overlap.
     */
    private int hit(float x, float y) {
        if (vIsland < 0.7f || pillsT < 0.7f) return -1;
        float slop = AndroidUtilities.dp(4);
        y -= islandDy;
        RectF[] rs = { editMainRect, sendRect, menuRect, revertRect };
        for (int i = 0; i < rs.length; i++) {
            if (i == 3 && revertK < 0.7f) continue;
            RectF sr = rs[i];
            float sl = island.left + (sr.left - island.left) * islandScale, sr_ = island.left + (sr.right - island.left) * islandScale;
            float st = island.centerY() + (sr.top - island.centerY()) * islandScale, sb = island.centerY() + (sr.bottom - island.centerY()) * islandScale;
            if (x >= sl - (i == 2 ? 0 : slop) && x <= sr_ + (i == 0 ? 0 : slop) && y >= st - slop && y <= sb + slop) return i;
        }
        return -1;
    }

    private int hitAny(float x, float y) { int l = hitLanguage(x, y); return l >= 0 ? l : hit(x, y); }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!showing) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastY = y;
                scrolling = false;
                boolean editableSt = !shownText.trim().isEmpty();
                // Language targets win over pills, and pills respond only when there is non-blank
                // text. A touch inside the text area that misses every target starts a possible
                // drag.
                pressed = hitLanguage(x, y);
                if (pressed < 0) pressed = editableSt ? hit(x, y) : -1;
                dragging = pressed < 0 && textRect.contains(x, y);
                if (dragging) {
                    if (velocity == null) velocity = VelocityTracker.obtain();
                    velocity.clear();
                    velocity.addMovement(e);
                    flingV = 0;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A press is dropped only when the finger is off its target and has also moved
                // beyond the touch slop.
                if (pressed >= 0 && hitAny(x, y) != pressed && Math.hypot(x - downX, y - downY) > touchSlop) pressed = -1;
                if (dragging) {
                    velocity.addMovement(e);
                    // Scrolling starts past the touch slop and turns off auto-follow; lastY is
                    // reset there so the slop distance itself is not applied as scroll.
                    if (!scrolling && Math.abs(y - downY) > touchSlop) {
                        scrolling = true;
                        follow = false;
                        lastY = y;
                    }
                    if (scrolling) {
                        scroll -= y - lastY;
                        lastY = y;
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP: {
                int p = pressed;
                pressed = -1;
                // The click fires only when released over the same target; it is posted, and
                // dropped if the overlay stopped showing by then. Index 2, the menu part, opens
                // the edit menu anchored at the whole edit pill shifted by islandDy.
                if (p >= 0 && hitAny(x, y) == p) {
                    try { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING); } catch (Exception ignore) {}
                    post(() -> {
                        if (!showing) return;
                        if (p == 0) delegate.onEditClick();
                        else if (p == 1) delegate.onSendClick();
                        else if (p == 3) delegate.onRevertClick();
                        else if (p == 4) delegate.onLanguageClick();
                        else if (p == 5) delegate.onSettingsClick();
                        else delegate.onEditMenuClick(new RectF(editRect.left, editRect.top + islandDy, editRect.right, editRect.bottom + islandDy));
                    });
                }
                if (dragging && scrolling && velocity != null) {
                    velocity.addMovement(e);
                    // Velocity in pixels per millisecond, negated because dragging up increases
                    // scroll; onDraw applies and decays it.
                    velocity.computeCurrentVelocity(1);
                    flingV = -velocity.getYVelocity();
                }
                scrolling = false;
                dragging = false;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                scrolling = false;
                dragging = false;
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * Per-word appearance applied on every draw: alpha eases cubic-out from from to 1 over FADE_MS
     * after startTime, and colour blends from tintAccent to tintText with a smoothstep running
     * from 380ms to 1900ms, with an accent glow shadow until then. Example: 180ms after start with
     * from 0, k is 0.5 and alpha is 87.5%.
     */
    private static final class FadeSpan extends CharacterStyle implements UpdateAppearance {
        final Fade f;

        FadeSpan(Fade f) { this.f = f; }

        @Override
        public void updateDrawState(TextPaint tp) {
            float k = (frameNow - f.startTime) / (float) FADE_MS;
            float a = k <= 0 ? f.from : k >= 1 ? 1 : f.from + (1 - f.from) * (1 - (float) Math.pow(1 - k, 3));
            float tk = clamp01(((frameNow - f.startTime) / (float) TINT_MS - 0.2f) / 0.8f);
            final float t = tk * tk * (3f - 2f * tk);
            int alpha = tp.getAlpha();
            tp.setColor(ColorUtils.blendARGB(tintAccent, tintText, t));
            tp.setAlpha((int) (alpha * a));
            if (t < 1) {
                tp.setShadowLayer(tintGlow, 0, 0, Theme.multAlpha(tintAccent, 0.55f * (1 - t) * a));
            }
        }
    }

    /**
     * Unfinished tail: plain text colour at half the paint's alpha and no glow.
     */
    private static final class InProgressSpan extends CharacterStyle implements UpdateAppearance {
        @Override
        public void updateDrawState(TextPaint tp) {
            int alpha = tp.getAlpha();
            tp.setColor(tintText);
            tp.setAlpha(alpha / 2);
            tp.clearShadowLayer();
        }
    }

    /**
     * Word range [start, end) in shownText, the time its fade starts (in the future for staggered
     * words, in the past for inherited ones) and the alpha it starts from.
     */
    private static final class Fade {
        int start, end;
        long startTime;
        float from;
    }

}
