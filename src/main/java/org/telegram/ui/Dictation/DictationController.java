/*
 * Runs one chat's dictation session as a small state machine (IDLE, LISTENING, FINISHING, READY,
 * BUSY), creating the controls view, overlay, text animator, rebuild effect and AI client on
 * demand in ensureViews. Recognizer callbacks (onLevel, onText, onStopped) write into a region of
 * the host's EditText that begins at regionStart, and a TextWatcher turns manual edits into a new
 * base so dictation keeps appending after them. When listening stops with text, the state becomes
 * READY and the overlay offers styles; apply sends the saved original text to DictationAi, stays
 * BUSY for at least MIN_THINK, then rebuildTo swaps the result in with an animated sweep or a
 * word-by-word fallback. The input container calls drawGlow through its dictationDrawer hook to
 * paint the border, and delayed UI-thread runnables sequence exit, hand-off and send-button
 * timing. selfEdit brackets this class's own edits so the watcher skips them.
 */
package org.telegram.ui.Dictation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.TranslateController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AiButtonDrawable;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import org.telegram.ui.Components.TranslateAlert2;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.chat.ChatInputViewsContainer;
import org.telegram.ui.Gifts.GiftMarketMorphMenu;

/**
 * Drives dictation in one chat: the glow around the input bubble, the dictation controls,
 * streaming recognition into the input field and AI restyling of the result.
 */
public class DictationController implements DictationRecognizer.Listener, DictationControlsView.Delegate, DictationOverlay.Delegate {

    /**
     * IDLE means no session; LISTENING means the recognizer is running; FINISHING means stop was
     * requested and onStopped is awaited; READY means the text is in place and styling is offered;
     * BUSY means an AI request is in flight. isListening treats LISTENING and FINISHING alike.
     */
    private static final int IDLE = 0;
    private static final int LISTENING = 1;
    private static final int FINISHING = 2;
    private static final int READY = 3;
    private static final int BUSY = 4;

    // Eased settle fade for the border after an apply.
    private static final CubicBezierInterpolator APPLY_FADE_CURVE =
            new CubicBezierInterpolator(0.3, 0, 0.2, 1);
    /**
     * Length of the post-apply border fade in drawGlow; rebuildTo schedules it to begin at 87% of
     * the rebuild's duration, so the fade overlaps the end of the sweep.
     */
    private static final long APPLY_FADE_MS = 580;

    /**
     * Length of one voice pulse; drawGlow maps elapsed time to 0..1 for glow.setPulse and to a
     * sine boost for the reflections, so the boost peaks 600 ms after a pulse starts.
     */
    private static final long PULSE_MS = 1200;
    // A new pulse starts when the voice changes enough, at most once per cooldown.
    private static final long PULSE_COOLDOWN = 1000;
    // Minimum time the busy state is shown before an AI result is applied.
    private static final long MIN_THINK = 1200;
    /**
     * Height cap passed to both island menus, the language menu and the style menu.
     */
    private static final int MENU_MAX_HEIGHT = 316;
    /**
     * Row height for language rows that carry a variant subtitle, taller than the 44 used for
     * single-line rows.
     */
    public static final int SUBTITLE_ROW_DP = 54;
    /**
     * Detection text shown when listening starts with detection display on, and returned by
     * detectedLines for null or mismatched input; it is one shared array, so writing into it would
     * change what every caller shows.
     */
    public static final String[] NO_VERDICT = {"tinylid: no verdict yet"};

    private final Context context;
    private final Host host;
    /**
     * Read once from the host in the constructor and used for every theme color lookup in this
     * class.
     */
    private final Theme.ResourcesProvider rp;

    /**
     * Changed only through setState, so the cursor smoothing always follows isListening.
     */
    private int state = IDLE;
    /**
     * When true the host shows its own controls and this class skips its controls, hidden native
     * buttons and quiet checker; it is set on each start and never cleared, which is why
     * isEmbedded also checks state.
     */
    private boolean embedded;

    // Bubble border and the backdrop it paints.
    private final DictationGlow glow = new DictationGlow();
    /**
     * Whether the live glow is requested; drawGlow still keeps the border lit while busy, forming,
     * rebuilding or fading even when this is false.
     */
    private boolean glowOn;
    // After a rebuild the border keeps the finished sweep until it fades out.
    private boolean glowTail;
    /**
     * The input container whose dictationDrawer points at drawGlow; replaced in ensureViews when
     * the host returns a different container.
     */
    private ChatInputViewsContainer container;
    /**
     * Border strength 0..1 animated over 380 ms; null until a container exists, which turns
     * drawGlow into a no-op.
     */
    private AnimatedFloat glowT;
    private AnimatedFloat glowMulT; // reach multiplier: full during listening, a touch softer otherwise
    /**
     * Guards the single registration of glowConfigListener in updateColors.
     */
    private boolean glowConfigListening;
    // Average color of the last wallpaper sampling.
    private int wallpaperAvg = 0xFF9DB88A;
    /**
     * Latest raw voice level from the recognizer; zeroed when listening ends so the smoothed level
     * decays toward zero.
     */
    private float level;
    /**
     * levelSmooth is the exponentially smoothed level that drives the glow and particle strength;
     * setReflectionPending carries the current pulse boost into setReflection.
     */
    private float levelSmooth, setReflectionPending;
    /**
     * Time of the previous smoothing step; 0 makes the first frame use a 16 ms step.
     */
    private long lastLevelMs;
    private float pulseAng; // each strong change in voice has its own direction
    /**
     * Far in the past, so at the first frame no pulse is running and the 1 s cooldown is already
     * met.
     */
    private long pulseStart = -100000;

    private DictationControlsView controls;
    private DictationOverlay overlay;
    private DictationRecognizer recognizer;
    private DictationAi ai;
    private DictationTextAnimator textAnimator;
    /**
     * Created together with textAnimator and also handed to the field when it is an
     * EditTextBoldCursor.
     */
    private DictationRebuild rebuild;

    // Start of the dictated region in the input field.
    private int regionStart;
    // How much of the recognizer's full text has already been taken over by a manual edit.
    private String lastFull = "";
    /**
     * Length of lastFull at the user's last manual edit; regionPart drops that many leading
     * characters from each new full text.
     */
    private int fullConsumed;
    // A space is needed at the junction between the user's edit and the next dictated part.
    private boolean needSpace;
    /**
     * Set around this class's own edits to the field so the watcher does not treat them as manual
     * edits; it must be cleared right after, because the watcher ignores every change while it is
     * true.
     */
    private boolean selfEdit;

    /**
     * Region text from before the first style; every style starts from it and onIslandReset
     * restores it. null means no style is applied.
     */
    private String original;
    /**
     * Set by adoptTyped so enhance requests use ENHANCE_TEXT instead of ENHANCE; only finishAll
     * clears it.
     */
    private boolean typedSource;
    /**
     * Last translation target picked in the menu, listed first the next time the translate page
     * opens.
     */
    private String translateLang;
    /**
     * Style named on the island's main button and reapplied by onIslandMain.
     */
    private DictationAi.Style lastStyle = DictationAi.ENHANCE;

    private ValueAnimator reserveAnimator, emojiAnimator;
    /**
     * reserve is the extra space in pixels under the newest chat message; hiddenT is how hidden
     * the host's native buttons are, 0 shown to 1 hidden.
     */
    private float reserve, hiddenT;
    private ValueAnimator hideAnimator;
    /**
     * List that currently carries reserveDecoration, null once the reserve has animated back to
     * zero.
     */
    private RecyclerView reserveList;

    /**
     * Start of BUSY; used for the MIN_THINK wait and as the time base of the organic shimmer.
     */
    private long busyStart;
    /**
     * Uptime at which the post-apply border fade begins, 0 when none is pending.
     */
    private long applyFadeStart;
    /**
     * Keeps the border lit until the word-by-word forming in replaceRegion has finished.
     */
    private long formingGlowUntil;
    /**
     * lastLoudTime and lastTextTime feed quietChecker's pause test; modeSince is when the right
     * button last changed mode.
     */
    private long lastLoudTime, lastTextTime, modeSince;
    /**
     * Start of the current loud stretch, 0 while the level is below the speech threshold.
     */
    private long loudSince;

    /**
     * fadingEdgeSet mirrors the last value passed to host.setTopFade so repeated calls are
     * skipped.
     */
    private boolean fadingEdgeWas, fadingEdgeSet;
    private boolean hintGradDark;
    /**
     * Together with hintGradDark this is the cache key for hintGrad: the gradient is rebuilt when
     * either changes or when resolveDayPalette sets it to null.
     */
    private float hintGradHue;
    private LinearGradient hintGrad;
    /**
     * Last download counter text; lets updateListeningHint skip the host call when nothing
     * changed.
     */
    private String lastCounter;

    /**
     * One-shot morph sources for the controls' entrance; start hands them over and then clears
     * them.
     */
    private float[] morphDot, morphCircle;
    private int morphColor, morphCircleColor;

    /**
     * Scratch objects reused by drawGlow, the border color source and layout math so no allocation
     * happens while drawing.
     */
    private final RectF borderRectTmp = new RectF();
    private final int[] bubbleLoc = new int[2];
    private final RectF bubble = new RectF();
    private final Rect tmp = new Rect();
    private final Matrix hintMatrix = new Matrix();
    private final int[] locA = new int[2];
    private final int[] locB = new int[2];
    private final float[] off = new float[2];

    /**
     * Kept in a field so the same listener instance is registered once; a glow config change
     * re-derives the day palette.
     */
    private final DictationGlowConfig.Listener glowConfigListener = this::resolveDayPalette;

    private final TextWatcher watcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
            // Only the user's typing gets past this check.
            if (selfEdit) return;
            if (state == LISTENING) {
                // The user edited the text by hand: their edit becomes the new base, dictation appends right after it.
                fullConsumed = lastFull.length();
                // The region now starts at the end of the field, so the next onText rewrites only
                // text after the user's edit.
                regionStart = s.length();
                // Example: a field ending in 'ok' sets needSpace, so the next part becomes ' and
                // more'; a field ending in 'ok ' needs no extra space.
                needSpace = s.length() > 0 && !Character.isWhitespace(s.charAt(s.length() - 1));
            } else if (state == READY && TextUtils.isEmpty(s)) {
                // Nothing left in the field to style.
                finishAll();
            }
        }
    };

    /**
     * Refreshes the listening hint with force, doing nothing once listening has ended.
     */
    private final Runnable listeningHint = () -> {
        if (state == LISTENING) updateListeningHint(true);
    };

    /**
     * Registered with DictationAsr in start; re-renders the hint only when the download counter
     * text changed, since force is false.
     */
    private final Runnable downloadsChanged = () -> {
        if (state == LISTENING) updateListeningHint(false);
    };

    /**
     * Loop that runs every 50 ms while listening outside embedded mode and flips the right button
     * between mode 0 and send mode 2.
     */
    private final Runnable quietChecker = new Runnable() {
        @Override public void run() {
            // Removes any other queued copy first, so only one loop runs even if start posts it
            // again.
            AndroidUtilities.cancelRunOnUIThread(this);
            if (state != LISTENING || controls == null) return;
            Editable e = host.getEditText().getText();
            boolean hasText = e != null && e.toString().trim().length() > 0;
            long now = SystemClock.uptimeMillis();
            boolean isSend = controls.getRightMode() == 2;
            // A mode holds for at least 300 ms before it may flip again, which prevents flicker at
            // the thresholds.
            if (now - modeSince < 300) { AndroidUtilities.runOnUIThread(this, 50); return; }
            if (!isSend) {
                // Send appears only after a pause in both voice and text.
                if (hasText && now - lastLoudTime > 1200 && now - lastTextTime > 1200) {
                    // Example: with text present, last loud at 1000 ms and last text at 1100 ms,
                    // the check at 2301 ms sees both gaps above 1200 ms and shows send.
                    controls.setRightMode(2);
                    modeSince = now;
                }
            } else if (!hasText || lastLoudTime > modeSince) {
                controls.setRightMode(0);
                modeSince = now;
            }
            AndroidUtilities.runOnUIThread(this, 50);
        }
    };

    /**
     * Posted 460 ms after onStopped reaches READY: brings the native buttons back, then 360 ms
     * later hides the controls at once unless a new session started listening.
     */
    private final Runnable handOff = () -> {
        animateHidden(0f);
        AndroidUtilities.runOnUIThread(() -> {
            if (!isListening() && controls != null) controls.hideInstantly();
        }, 360);
    };

    /**
     * First exit step, posted 30 ms after endListening: removes the hint and shows the native
     * buttons over 240 ms.
     */
    private final Runnable exitStep2 = () -> {
        if (isListening()) return; // the user is already speaking again
        host().setListeningHint(null);
        animateHidden(0f, 240, CubicBezierInterpolator.EASE_OUT);
    };

    /**
     * Final exit step at 310 ms: slides the controls away unless a new session started.
     */
    private final Runnable exitStep3 = () -> {
        if (isListening()) return;
        if (controls != null) controls.setShown(false);
    };

    /**
     * Adds reserve pixels under adapter position 0 while the island is shown.
     */
    private final RecyclerView.ItemDecoration reserveDecoration = new RecyclerView.ItemDecoration() {
        @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                             RecyclerView.State state) {
            if (reserve <= 0 || parent.getChildAdapterPosition(view) != 0) return;
            outRect.bottom += (int) reserve; // below the newest message
        }
    };

    /**
     * Only stores references; views and helpers are created later by ensureViews.
     */
    public DictationController(Context context, Host host) {
        this.context = context;
        this.host = host;
        rp = host.getResourcesProvider();
    }

    /**
     * Lays the text out with the field's paint, inner width and spacing to predict its line count
     * after a rebuild; returns 1 while the field has no width yet.
     */
    private static int measureLines(EditText et, CharSequence text) {
        int w = et.getWidth() - et.getTotalPaddingLeft() - et.getTotalPaddingRight();
        if (w <= 0) return 1;
        StaticLayout sl = StaticLayout.Builder.obtain(text, 0, text.length(), et.getPaint(), w)
                .setLineSpacing(et.getLineSpacingExtra(), et.getLineSpacingMultiplier())
                .setIncludePad(et.getIncludeFontPadding())
                .build();
        return sl.getLineCount();
    }

    /**
     * Pushes the glow strength k and pulse boost into both the controls and the overlay,
     * invalidating only a view whose values changed.
     */
    private void setReflection(float k, float boost) {
        if (controls != null && (controls.reflectK != k || controls.reflectBoost != boost)) {
            controls.reflectK = k;
            controls.reflectBoost = boost;
            controls.invalidate();
        }
        if (overlay != null && (overlay.reflectK != k || overlay.reflectBoost != boost)) {
            overlay.reflectK = k;
            overlay.reflectBoost = boost;
            overlay.invalidate();
        }
    }

    public DictationRebuild getRebuild() { return rebuild; }

    // Only the part of the recognizer's full text past what was already consumed counts.
    private String regionPart(String fullText) {
        // Example: fullConsumed 11 and full 'hello world how' give tail ' how', trimmed to 'how',
        // then ' how' when needSpace; a full text of 11 characters or fewer yields an empty part.
        String full = fullText == null ? "" : fullText;
        // Recorded even when nothing is consumed, so a later manual edit knows how much of the
        // recognizer's text to skip.
        lastFull = full;
        // With no manual edit the whole text is the region, untrimmed.
        if (fullConsumed <= 0) return full;
        String tail = full.length() > fullConsumed ? full.substring(fullConsumed) : "";
        int lead = 0;
        while (lead < tail.length() && Character.isWhitespace(tail.charAt(lead))) lead++;
        tail = tail.substring(lead);
        return tail.isEmpty() ? "" : (needSpace ? " " : "") + tail;
    }

    private Host host() { return host; }

    public boolean isActive() { return state != IDLE; }
    public boolean isListening() { return state == LISTENING || state == FINISHING; }

    /**
     * Every state change passes here, so the EditTextBoldCursor's smooth cursor is on exactly
     * while LISTENING or FINISHING.
     */
    private void setState(int newState) {
        state = newState;
        EditText et = host.getEditText();
        if (et instanceof EditTextBoldCursor) {
            ((EditTextBoldCursor) et).smoothCursorEnabled = isListening();
        }
    }

    /**
     * Repeatable setup called before any work: creates missing views and helpers, attaches
     * controls and overlay to the host root above other children, rebinds the glow hook to the
     * current container and refreshes colors.
     */
    private void ensureViews() {
        ViewGroup root = host.getRoot();
        if (controls == null) {
            controls = new DictationControlsView(context, this);
            // Controls ask for the border color at a window point; 0 when the bubble has no bounds
            // yet.
            controls.setBorderColorSource((x, y) -> getBubbleRectInWindow(borderRectTmp)
                    ? glow.borderColorAt(x, y, borderRectTmp) : 0);
            controls.setVisibility(View.GONE);
        }
        // Views attached elsewhere move to the current root; already attached ones are raised
        // above children added since.
        if (controls.getParent() != root) {
            AndroidUtilities.removeFromParent(controls);
            root.addView(controls, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.BOTTOM));
        } else {
            controls.bringToFront();
        }
        // Anchors and the bubble provider are set again on every call, so they follow the host's
        // current views.
        controls.setAnchors(host.getCancelAnchor(), host.getRightAnchor());
        controls.setBubbleProvider(new DictationControlsView.BubbleProvider() {
            @Override public boolean getBubbleRectInWindow(RectF out) {
                return DictationController.this.getBubbleRectInWindow(out);
            }
            @Override public boolean getSendRestInWindow(float[] out) {
                return host.getSendRestInWindow(out);
            }
        });
        if (overlay == null) {
            overlay = new DictationOverlay(context, rp, this);
        }
        if (overlay.getParent() != root) {
            AndroidUtilities.removeFromParent(overlay);
            root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.BOTTOM));
        } else {
            overlay.bringToFront();
        }
        ChatInputViewsContainer c = host.getInputContainer();
        if (c != container) {
            // The previous container stops calling into drawGlow.
            if (container != null) container.dictationDrawer = null;
            container = c;
            // New animated floats are tied to the new container; the old ones are dropped with it.
            glowT = c != null ? new AnimatedFloat(c, 0L, 380L, new CubicBezierInterpolator(0.22, 0.61, 0.36, 1)) : null;
            glowMulT = c != null ? new AnimatedFloat(c, 1L, 300L, CubicBezierInterpolator.EASE_OUT) : null;
        }
        if (container != null) {
            container.dictationDrawer = this::drawGlow;
            BlurredBackgroundDrawableViewFactory f = host.getGlassFactory();
            // Glass is created only when the factory and the container's color provider exist;
            // each drawable is created separately from the same provider.
            if (f != null && container.blurredBackgroundDrawable != null
                    && container.blurredBackgroundDrawable.getColorProvider() != null) {
                BlurredBackgroundDrawable glassA = f.create(overlay, container.blurredBackgroundDrawable.getColorProvider());
                BlurredBackgroundDrawable glassB = f.create(overlay, container.blurredBackgroundDrawable.getColorProvider());
                overlay.setGlass(glassA, glassB, f.create(overlay, container.blurredBackgroundDrawable.getColorProvider()));
                overlay.setGearGlass(f.create(overlay, container.blurredBackgroundDrawable.getColorProvider()));
                if (controls != null) {
                    // The stop button's glass gets no shadow, fill or stroke of its own.
                    controls.setStopGlass(f.create(controls, new BlurredBackgroundColorProvider() {
                        @Override public int getShadowColor() { return 0; }
                        @Override public int getBackgroundColor() { return 0; }
                        @Override public int getStrokeColorTop() { return 0; }
                        @Override public int getStrokeColorBottom() { return 0; }
                    }));
                }
            }
        }
        EditText et = host.getEditText();
        // Text animator, rebuild and watcher are set up once, against the field present at that
        // time.
        if (textAnimator == null) {
            textAnimator = new DictationTextAnimator(et);
            textAnimator.setWordListener(this::onWordBorn);
            rebuild = new DictationRebuild(et);
            if (et instanceof EditTextBoldCursor) ((EditTextBoldCursor) et).dictationRebuild = rebuild;
            et.addTextChangedListener(watcher);
        }
        if (ai == null) {
            ai = new DictationAi(host.getCurrentAccount());
        }
        updateColors();
    }

    /**
     * Re-reads the theme: samples the wallpaper, sets dark or light glow, derives the day palette
     * from the wallpaper and pushes colors to controls, text animator and overlay.
     */
    public void updateColors() {
        if (!glowConfigListening) {
            glowConfigListening = true;
            DictationGlowConfig.addListener(glowConfigListener);
        }
        measureWallpaper();
        int wall = Theme.getColor(Theme.key_windowBackgroundWhite, rp);
        // Darkness is judged from the window background color, not from the wallpaper.
        boolean dark = DictationGlow.isDark(wall);
        glow.setDark(dark);
        DictationGlow.setNightAccent(Theme.getColor(Theme.key_chat_messagePanelSend, rp));
        resolveDayPalette(); // day tones come from the wallpaper, not from the theme
        if (controls != null) {
            controls.setColors(Theme.getColor(Theme.key_glass_defaultIcon, rp),
                    Theme.getColor(Theme.key_chat_messagePanelSend, rp));
            controls.setPalette(dark, Theme.getColor(Theme.key_glass_defaultIcon, rp));
            controls.setSendIconColor(Theme.getColor(Theme.key_chat_messagePanelVoicePressed, rp));
        }
        // Dictated text uses the send accent pushed to 4.5:1 contrast against the window
        // background.
        if (textAnimator != null) textAnimator.setColors(
                readableTone(Theme.getColor(Theme.key_chat_messagePanelSend, rp), wall, dark),
                Theme.getColor(Theme.key_chat_messagePanelText, rp), dark);
        if (overlay != null) overlay.updateColors();
    }

    // Average wallpaper color under the chat that contains the given view, sampled at 8x8.
    public static int measureWallpaperAverage(View any) {
        // Walks up the parents to the first SizeNotifierFrameLayout and averages its background
        // drawn into 8x8 pixels; returns 0 when there is none, no image, or drawing throws.
        View p = any;
        while (p != null && !(p instanceof SizeNotifierFrameLayout)) {
            p = p.getParent() instanceof View ? (View) p.getParent() : null;
        }
        if (p == null) return 0;
        Drawable bg = ((SizeNotifierFrameLayout) p).getBackgroundImage();
        if (bg == null) return 0;
        try {
            Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Rect old = new Rect(bg.getBounds());
            // The image is drawn into the 8x8 bitmap by shrinking its bounds, which are put back
            // right after drawing.
            bg.setBounds(0, 0, 8, 8);
            bg.draw(c);
            bg.setBounds(old);
            long r = 0, g = 0, bl = 0;
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++) {
                    int px = b.getPixel(x, y);
                    r += Color.red(px);
                    g += Color.green(px);
                    bl += Color.blue(px);
                }
            b.recycle();
            // 64 is the 8x8 sample count; each averaged channel stays within 0..255 and alpha is
            // opaque.
            return Color.rgb((int) (r / 64), (int) (g / 64), (int) (bl / 64));
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Same sampling for the host root; wallpaperAvg keeps its previous value when the root is not
     * a SizeNotifierFrameLayout, has no image or drawing throws.
     */
    private void measureWallpaper() {
        try {
            ViewGroup root = host.getRoot();
            if (!(root instanceof SizeNotifierFrameLayout)) return;
            Drawable bg = ((SizeNotifierFrameLayout) root).getBackgroundImage();
            if (bg == null) return;
            Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Rect old = new Rect(bg.getBounds());
            bg.setBounds(0, 0, 8, 8);
            bg.draw(c);
            bg.setBounds(old);
            long r = 0, g = 0, bl = 0;
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++) {
                    int p = b.getPixel(x, y);
                    r += Color.red(p);
                    g += Color.green(p);
                    bl += Color.blue(p);
                }
            b.recycle();
            wallpaperAvg = Color.rgb((int) (r / 64), (int) (g / 64), (int) (bl / 64));
        } catch (Throwable ignored) {}
    }

    /**
     * Rebuilds the glow's day palette from the wallpaper average and the send color, then passes
     * palette entries to GlassLight and the controls; the indexes follow DictationGlow's palette
     * layout.
     */
    private void resolveDayPalette() {
        glow.setDayPalette(wallpaperAvg, Theme.getColor(Theme.key_chat_messagePanelSend, rp));
        int[] pal = glow.getDayPalette();
        GlassLight.setLightColors(pal[0], pal[1]);
        if (controls != null) {
            // Forced opaque; the controls get the stock color, a 10% blend of it toward one
            // palette entry, and another entry.
            int stock = Theme.getColor(Theme.key_chat_messagePanelSend, rp) | 0xFF000000;
            controls.setDayColors(stock,
                    ColorUtils.blendARGB(stock, pal[6], 0.10f), pal[4]);
            controls.setDayIconBase(Theme.getColor(Theme.key_glass_defaultIcon, rp));
        }
        hintGrad = null; // the hint gradient depends on the palette
        if (container != null) container.invalidate();
    }

    public int getWallpaperAverage() { return wallpaperAvg; }

    /**
     * Kept until the next start, which hands it to the controls and then clears it.
     */
    public void setMorphCircle(float[] c, int color) {
        morphCircle = c;
        morphCircleColor = color;
    }

    /**
     * Shows the listening text or, while a model downloads, the downloading text plus a megabyte
     * counter; without force it skips the host call when the counter text is unchanged.
     */
    private void updateListeningHint(boolean force) {
        long[] progress = new long[2];
        String counter = null;
        if (DictationAsr.missingProgress(progress)) {
            // Model download progress in megabytes.
            counter = " " + LocaleController.formatString(R.string.SpeechToTextDownloadProgress,
                    Math.round(progress[0] / (1024.0 * 1024.0)),
                    Math.max(1L, Math.round(progress[1] / (1024.0 * 1024.0))));
        }
        if (!force && TextUtils.equals(counter, lastCounter)) return;
        lastCounter = counter;
        if (counter == null) {
            host().setListeningHint(LocaleController.getString(R.string.SpeechToTextListening));
        } else {
            host().setListeningHint(LocaleController.getString(R.string.SpeechToTextDownloadingModel), counter);
        }
    }

    /** Call before {@link #start} to morph the controls from the given dot. */
    public void setMorphFrom(float[] loc, int color) {
        morphDot = loc;
        morphColor = color;
    }

    public void start() { start(false); }

    /** Listening without the dictation controls: the host shows its own. */
    public void startEmbedded() { start(true); }

    /**
     * True only during a session started embedded.
     */
    public boolean isEmbedded() { return embedded && state != IDLE; }

    public boolean isFinishing() { return state == FINISHING; }

    /**
     * Acts only in LISTENING, so a second call while FINISHING is ignored.
     */
    public void stopEmbedded() {
        if (embedded && state == LISTENING) onStop();
    }

    /**
     * Deletes the dictated region and returns to IDLE through onCancel.
     */
    public void cancelEmbedded() {
        if (embedded && isListening()) onCancel();
    }

    /**
     * Sends when the field has non-blank text, otherwise cancels and deletes the dictated region.
     */
    public void sendEmbedded() {
        if (embedded && isListening()) {
            Editable e = host.getEditText().getText();
            if (e != null && e.toString().trim().length() > 0) sendNow();
            else onCancel();
        }
    }

    /**
     * Begins a session from IDLE, READY or BUSY: cancels any AI request, closes the styling UI,
     * pins regionStart after the existing text, resets region bookkeeping, shows controls and
     * glow, then creates a recognizer that starts after a short delay.
     */
    private void start(boolean embedded) {
        // A start during a listening or finishing session is ignored.
        if (state == LISTENING || state == FINISHING) return;
        this.embedded = embedded;
        if (state == BUSY && ai != null) ai.cancel();
        ensureViews();
        resetEmoji();
        EditText et = host.getEditText();
        Editable e = et.getText();
        if (state == READY || state == BUSY) {
            // Coming back from styling: close the AI island and the menu.
            overlay.closeMenu();
            overlay.setIsland(false);
            overlay.setRevert(false);
            overlay.setSettings(false);
            setListReserve(false);
            if (textAnimator != null) textAnimator.setShimmer(false);
        }
        // Starting over drops styling history, so Reset can no longer restore an earlier original.
        original = null;
        lastStyle = DictationAi.ENHANCE;
        int len = e == null ? 0 : e.length();
        // Without a space at the border the first dictated word would merge with the typed text.
        if (len > 0 && !Character.isWhitespace(e.charAt(len - 1))) {
            selfEdit = true;
            e.append(' ');
            selfEdit = false;
            len++;
        }
        // Example: field 'hi' becomes 'hi ' and regionStart is 3, so dictated text is written from
        // index 3.
        regionStart = len;
        lastFull = "";
        fullConsumed = 0;
        needSpace = false;
        setState(LISTENING);
        host.onActiveChanged();
        lastLoudTime = SystemClock.uptimeMillis();
        AndroidUtilities.cancelRunOnUIThread(listeningHint);
        // Removed before adding so repeated starts leave one registration.
        DictationAsr.removeListener(downloadsChanged);
        DictationAsr.addListener(downloadsChanged);
        updateListeningHint(true);
        // Hides the host's native buttons over 220 ms, except in embedded mode.
        if (!embedded) animateHidden(1f);
        AndroidUtilities.cancelRunOnUIThread(handOff);
        controls.setMorphFrom(morphDot, morphColor);
        controls.setCircleMorph(morphCircle, morphCircleColor);
        FileLog.d("Dictation: commit morph from circle " +
                (morphCircle == null ? "null" : (int) morphCircle[0] + "," + (int) morphCircle[1] + " r" + (int) morphCircle[2]));
        // The morph source is used once.
        morphCircle = null;
        morphDot = null;
        if (!embedded) {
            controls.setShown(true);
            controls.setRightMode(0);
        }
        glow.resetParticles();
        setGlow(true);
        setFadingEdge(true);
        if (!embedded) controls.setStopIsland(true);
        String oneLang = DictationAsr.singleLanguage();
        overlay.setLanguage(oneLang != null ? shownName(oneLang) : null);
        // Shows the placeholder until onDetected reports languages, only when detection display is
        // on.
        overlay.setDetected(DictationAsr.isShowDetected() ? NO_VERDICT : null);
        overlay.setSettings(true);
        long now = SystemClock.uptimeMillis();
        modeSince = now;
        lastTextTime = now;
        lastLoudTime = now;
        loudSince = 0;
        // First quiet check after 300 ms, then it reschedules itself.
        if (!embedded) AndroidUtilities.runOnUIThread(quietChecker, 300);
        boolean sim = Dictation.isSimulated();
        recognizer = new DictationRecognizer(context, host.getCurrentAccount(),
                host.getDialogId(),
                sim, DictationController.this);
        recognizer.setForceDownload(true);
        FileLog.d("Dictation: start simulated=" + sim);
        // Captured locally so the delayed start is skipped if this recognizer was replaced or the
        // session left LISTENING.
        DictationRecognizer rec = recognizer;
        // Warm the capture up while the controls animate in.
        rec.prepareCapture();
        // Delay is 120 ms when simulated or embedded and 420 ms otherwise, while the controls
        // animate in.
        AndroidUtilities.runOnUIThread(() -> {
            if (recognizer == rec && state == LISTENING) rec.start();
        }, sim || embedded ? 120 : 420);
    }

    // Darkens (or lightens at night) the accent until it reaches a 4.5:1 contrast with the background.
    public static int readableTone(int accent, int wall, boolean dark) {
        int a = accent | 0xFF000000;
        int bg = wall | 0xFF000000;
        int c = a;
        // At most 20 steps of 4%, so at most an 80% blend toward black or white; the loop stops at
        // the first step that reaches 4.5:1 and returns the accent unchanged if it already does.
        for (int i = 1; i <= 20 && ColorUtils.calculateContrast(c, bg) < 4.5; i++) {
            c = ColorUtils.blendARGB(a, dark ? 0xFFFFFFFF : 0xFF000000, i * 0.04f);
        }
        return c;
    }

    /**
     * Characters from the clamped region start to the end of the field; 0 when regionStart lies
     * past the end.
     */
    private int regionLength() {
        Editable e = host.getEditText().getText();
        if (e == null) return 0;
        int start = Math.min(regionStart, e.length());
        return Math.max(0, e.length() - start);
    }

    @Override public void onLevel(float level) {
        this.level = level;
        long now = SystemClock.uptimeMillis();
        // Only a voice that stays loud for a while counts as speech.
        if (level > 0.38f) {
            if (loudSince == 0) loudSince = now;
            if (now - loudSince >= 150) lastLoudTime = now;
        } else {
            loudSince = 0;
        }
        if (controls != null) controls.setLevel(level);
        // Embedded hosts draw their own level indicator from this value.
        if (embedded) host.onEmbeddedLevel(level);
    }

    @Override public void onText(String fullText) { onText(fullText, -1); }

    /**
     * Takes the recognizer's full transcript and its stable prefix length, keeps only the part
     * after any manual edit and hands it to the animator as the region text.
     */
    @Override public void onText(String fullText, int stable) {
        if (!isListening()) return;
        lastTextTime = SystemClock.uptimeMillis();
        String text = fullText == null ? "" : fullText;
        String region = regionPart(text);
        int regionStable;
        if (stable < 0) {
            regionStable = -1;
        } else {
            // The stable count refers to the full text, so it is shifted by the length difference
            // and clamped; example: full 20, region 8, stable 15 gives 15 - 12 = 3.
            regionStable = Math.max(0, Math.min(region.length(), stable - (text.length() - region.length())));
        }
        selfEdit = true;
        textAnimator.setRegionText(regionStart, region, regionStable);
        selfEdit = false;
    }

    /**
     * Final callback after a stop: adopts the final text, settles the animated draft and restarts
     * input so the keyboard sees committed text, then returns to IDLE when nothing was dictated or
     * moves to READY and offers styling.
     */
    @Override public void onStopped(String full, String error) {
        if (!isListening()) return; // stopped by cancel/send, there is nothing to adopt
        if (!TextUtils.isEmpty(full)) {
            String region = regionPart(full);
            // After a manual edit an empty remaining part is skipped; without one even an empty
            // region is written.
            if (fullConsumed <= 0 || !region.isEmpty()) {
                selfEdit = true;
                textAnimator.setRegionText(regionStart, region);
                selfEdit = false;
            }
        }
        textAnimator.settleDraft();
        EditText etR = host.getEditText();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && etR != null) imm.restartInput(etR);
        recognizer = null;
        if (error != null) FileLog.d("Dictation: stopped with error: " + error);
        // An empty region with either no manual edit or a blank field counts as nothing
        // recognized.
        if (regionLength() <= 0 && (fullConsumed <= 0 || host.getEditText().getText().toString().trim().length() <= 0)) {
            endListening();
            trimTrailingSpace();
            // Nothing was recognized: back to normal, as if there was no dictation.
            overlay.setIsland(false);
            overlay.setSettings(false);
            overlay.setStopMode(false);
            setListReserve(false);
            setState(IDLE);
            host.onActiveChanged();
        } else {
            setState(READY);
            host.onActiveChanged();
            // From now on the region covers the whole text, including what the user typed by hand.
            regionStart = 0;
            controls.setCancelShown(false);
            if (!embedded) emojiIn();
            // Hand-off mode with send in mode 2 keeps the controls on screen as READY begins,
            // until handOff hides them.
            controls.setHandOff(true);
            controls.setRightMode(2);
            host.setListeningHint(null);
            setGlow(false);
            level = 0f;
            // handOff runs 460 ms later, giving the controls time for their hand-off before the
            // native buttons return.
            AndroidUtilities.runOnUIThread(handOff, 460);
            overlay.setStopMode(false);
            overlay.setLabel(DictationAi.ENHANCE.title(), false);
            EditText et = host.getEditText();
            et.setSelection(et.length());
            if (!embedded) {
                et.requestFocus();
                AndroidUtilities.runOnUIThread(() -> AndroidUtilities.showKeyboard(et), 120);
            }
            // The island appears 90 ms later, only if the session is still styling and AI is
            // allowed in this dialog.
            AndroidUtilities.runOnUIThread(() -> {
                if ((state == READY || state == BUSY) && aiAllowed()) overlay.setIsland(true);
            }, 90);
        }
    }

    /**
     * Shared exit of the listening UI for an empty stop, a cancel and finishAll: stops the quiet
     * loop, cancels pending UI steps, starts the controls' exit and turns the glow off; requires
     * controls created by ensureViews.
     */
    private void endListening() {
        AndroidUtilities.cancelRunOnUIThread(quietChecker);
        if (controls != null) controls.setStopIsland(false);
        AndroidUtilities.cancelRunOnUIThread(handOff);
        AndroidUtilities.cancelRunOnUIThread(listeningHint);
        // Pending exit steps are cancelled before new ones are posted, so two exits never
        // interleave.
        AndroidUtilities.cancelRunOnUIThread(exitStep2);
        AndroidUtilities.cancelRunOnUIThread(exitStep3);
        controls.beginExit();
        if (!embedded) emojiIn();
        setGlow(false);
        level = 0f;
        // The hint and the native buttons come back first, then the controls hide.
        AndroidUtilities.runOnUIThread(exitStep2, 30);
        AndroidUtilities.runOnUIThread(exitStep3, 310);
    }

    /**
     * Discards everything dictated this session: the region is deleted, the added separating space
     * trimmed, and the state returns to IDLE.
     */
    @Override public void onCancel() {
        if (!isListening()) return;
        if (recognizer != null) recognizer.cancel();
        recognizer = null;
        Editable e = host.getEditText().getText();
        // A regionStart past the end of the field leaves the text untouched.
        if (e != null && regionStart <= e.length()) {
            selfEdit = true;
            textAnimator.clear();
            e.delete(regionStart, e.length());
            selfEdit = false;
        }
        trimTrailingSpace();
        endListening();
        setFadingEdge(false);
        overlay.setIsland(false);
        overlay.setSettings(false);
        overlay.setStopMode(false);
        setListReserve(false);
        setState(IDLE);
        host.onActiveChanged();
    }

    /** Removes the space added at start if no recognized text followed it. */
    private void trimTrailingSpace() {
        Editable e = host.getEditText().getText();
        // Acts only when no dictated text follows regionStart and the last character is
        // whitespace; e.g. 'hi ' with regionStart 3 becomes 'hi'.
        if (e == null || e.length() <= 0 || e.length() != regionStart ||
                !Character.isWhitespace(e.charAt(e.length() - 1))) return;
        selfEdit = true;
        e.delete(e.length() - 1, e.length());
        selfEdit = false;
    }

    /**
     * Moves to FINISHING and asks the recognizer to stop; the session continues in onStopped, with
     * right mode 1 set and cancel hidden meanwhile.
     */
    @Override public void onStop() {
        if (state != LISTENING) return;
        AndroidUtilities.cancelRunOnUIThread(quietChecker);
        setState(FINISHING);
        controls.setStopIsland(false);
        controls.setRightMode(1);
        controls.setCancelShown(false);
        if (recognizer != null) recognizer.stop();
    }

    /**
     * While listening it sends only when send mode is showing or dictated or consumed text makes
     * the field non-blank; in READY it sends through the host; other states ignore it.
     */
    @Override public void onRightButton() {
        if (state == LISTENING) {
            Editable e = host.getEditText().getText();
            if (controls.getRightMode() == 2 ||
                    (e != null && (regionLength() > 0 || fullConsumed > 0) && e.toString().trim().length() > 0)) {
                sendNow();
            }
        } else if (state == READY) {
            host.send();
        }
    }

    /** Sends right away while listening, without stopping first. */
    private void sendNow() {
        FileLog.d("Dictation: send from listening (" + regionLength() + " chars)");
        // Tears down without the exit animation: the recognizer is cancelled, all dictation UI
        // reset to IDLE and the controls hidden at once, and only then host.send runs, so the host
        // sees an inactive controller.
        if (recognizer != null) recognizer.cancel();
        recognizer = null;
        AndroidUtilities.cancelRunOnUIThread(quietChecker);
        textAnimator.clear();
        controls.setStopIsland(false);
        host.setListeningHint(null);
        setGlow(false);
        level = 0f;
        overlay.setIsland(false);
        overlay.setSettings(false);
        overlay.setStopMode(false);
        setListReserve(false);
        setFadingEdge(false);
        setState(IDLE);
        // Reset so a later animateHidden starts from the shown position.
        hiddenT = 0f;
        if (hideAnimator != null) hideAnimator.cancel();
        host.setNativeButtonsHidden(0f);
        controls.hideInstantly();
        host.onActiveChanged();
        host.send();
    }

    /**
     * Two flood error codes get a premium limit bulletin, other errors the generic error bulletin,
     * and a null error is only logged; nothing shows without a global bulletin factory.
     */
    private void showAiError(TLRPC.TL_error error) {
        BulletinFactory f = BulletinFactory.global();
        if (f == null) return;
        if (error != null && ("AICOMPOSE_FLOOD_PREMIUM".equalsIgnoreCase(error.text)
                || "SUMMARY_FLOOD_PREMIUM".equalsIgnoreCase(error.text))) {
            f.createSimpleBulletin(R.raw.star_premium_2,
                    LocaleController.getString(R.string.AIEditorLimitTitle),
                    AndroidUtilities.replaceTags(LocaleController.getString(R.string.AIEditorLimitText)))
                    .show();
        } else if (error != null) f.showForError(error);
        else FileLog.d("Dictation: style request failed (no error from the server)");
    }

    private void setGlow(boolean on) {
        // Turning the glow on also drops a pending post-apply fade.
        if (on) applyFadeStart = 0; // a fresh glow cancels a pending fade
        glowOn = on;
        if (container != null) container.invalidate();
    }

    /**
     * Per-frame border painter called by the container with the island rect: computes strength t,
     * smooths the level, starts pulses, draws the glow, then updates reflections, emoji tint and
     * hint gradient and asks for the next frame.
     */
    private void drawGlow(Canvas canvas, Rect island) {
        if (overlay != null) overlay.tick();
        if (glowT == null) return;
        boolean busy = state == BUSY;
        boolean rebuilding = rebuild != null && rebuild.isActive();
        boolean forming = SystemClock.uptimeMillis() < formingGlowUntil;
        long nowF = SystemClock.uptimeMillis();
        float t;
        // Post-apply fade: strength follows 1 minus the curve over 580 ms (at 290 ms k is 0.5);
        // glowT is forced so its own animation does not compete.
        if (applyFadeStart > 0 && nowF >= applyFadeStart && !glowOn && !busy) {
            float k = Math.min(1f, (nowF - applyFadeStart) / (float) APPLY_FADE_MS);
            if (k >= 1f) {
                applyFadeStart = 0;
                glowT.force(0f);
                t = 0f;
            } else {
                glowT.force(1f);
                t = 1f - APPLY_FADE_CURVE.getInterpolation(k);
            }
        } else {
            // Otherwise the border stays on while glowOn, busy, forming, rebuilding or a pending
            // fade holds.
            t = glowT.set(glowOn || busy || forming || rebuilding || applyFadeStart > 0);
        }
        // Fully faded: clears tail, reflections and tint and returns without requesting another
        // frame, which ends the redraw loop.
        if (t <= 0f) {
            glowTail = false;
            setReflection(0f, 0f);
            host.setEmojiTint(0, 0f);
            return;
        }
        long nowL = SystemClock.uptimeMillis();
        // Step in seconds, capped at 50 ms so a long gap between frames does not jump the
        // smoothing.
        float dtL = lastLevelMs == 0 ? 0.016f : Math.min(0.05f, (nowL - lastLevelMs) / 1000f);
        lastLevelMs = nowL;
        float targetL = busy ? 0.55f : level;
        // Rises fast, falls slowly.
        float tau = targetL > levelSmooth ? 0.12f : 0.4f;
        // Exponential approach: rising with a 16 ms step closes about 12.5% of the gap per frame;
        // falling uses tau 0.4.
        levelSmooth += (targetL - levelSmooth) * (1f - (float) Math.exp(-dtL / tau));
        // Example: with levelSmooth 0.2 a pulse needs a level above 0.38 (0.2 * 1.5 + 0.08) and
        // above 0.3, and more than 1 s since the last pulse.
        if (glowOn && !busy && level > 0.3f && level > levelSmooth * 1.5f + 0.08f && nowL - pulseStart > PULSE_COOLDOWN) {
            pulseStart = nowL;
            pulseAng = (float) (Math.random() * Math.PI * 2 - Math.PI);
        }
        float pp = (nowL - pulseStart) / (float) PULSE_MS;
        glow.setPulse(pp >= 0 && pp < 1 && !busy ? CubicBezierInterpolator.EASE_OUT.getInterpolation(pp) : -1f,
                pulseAng);
        // Sine of the pulse progress, 0 at both ends and 1 at the middle.
        float boost = pp >= 0 && pp < 1 ? (float) Math.sin(pp * Math.PI) : 0f;
        setReflectionPending = boost;
        bubble.set(island);
        float sweep = -1f;
        if (busy) {
            // While busy the text animator gets the seconds since BUSY began for its organic
            // motion.
            textAnimator.setOrganic((SystemClock.uptimeMillis() - busyStart) / 1000f);
        } else if (rebuilding) {
            sweep = rebuild.sweep();
            glowTail = true;
        } else if (glowTail) {
            sweep = 1f;
        }
        // Reach multiplier: 1 while glowOn, 0.7 when idle without rebuild or tail, 0.85 while
        // busy, rebuilding or in the tail.
        float mul = glowMulT.set(glowOn ? 1f : !busy && !rebuilding && !glowTail ? 0.7f : 0.85f);
        // Corner radius is 22 dp or half the bubble height, whichever is smaller.
        glow.draw(canvas, bubble, Math.min(AndroidUtilities.dp(22), bubble.height() / 2f), t * mul, sweep,
                levelSmooth);
        setReflection(t * mul, setReflectionPending);
        // The emoji button takes the border color under its center.
        View em = host.getEmojiButton();
        if (em != null && em.getVisibility() == View.VISIBLE && em.getAlpha() > 0.01f && getBubbleRectInWindow(borderRectTmp)) {
            em.getLocationInWindow(bubbleLoc);
            int color = glow.borderColorAt(bubbleLoc[0] + em.getWidth() / 2f,
                    bubbleLoc[1] + em.getHeight() / 2f, borderRectTmp);
            boolean dark = DictationGlow.isDark(Theme.getColor(Theme.key_windowBackgroundWhite, rp));
            // Night tint is lightened 40% toward white; day tint blends halfway toward a palette
            // entry, with its strength scaled by a glow config value.
            host.setEmojiTint(dark
                            ? ColorUtils.blendARGB(color, 0xFFFFFFFF, 0.4f)
                            : ColorUtils.blendARGB(color, glow.getDayPalette()[4], 0.5f),
                    t * mul * (dark ? 1f : DictationGlowConfig.get(11)));
        } else {
            host.setEmojiTint(0, 0f);
        }
        updateListeningHint();
        // Keeps frames coming while the border is visible.
        container.postInvalidateOnAnimation();
    }

    // Animated gradient over the "listening" hint.
    private void updateListeningHint() {
        EditText et = host.getEditText();
        if (!(et instanceof EditTextBoldCursor)) return;
        EditTextBoldCursor e = (EditTextBoldCursor) et;
        // Outside LISTENING the override is dropped once, invalidating only if one was set.
        if (state != LISTENING) {
            if (e.hintShaderOverride != null) {
                e.hintShaderOverride = null;
                e.invalidate();
            }
            return;
        }
        boolean dark = DictationGlow.isDark(Theme.getColor(Theme.key_windowBackgroundWhite, rp));
        if (hintGrad == null || hintGradDark != dark || hintGradHue != DictationGlow.nightHueKey()) {
            hintGradDark = dark;
            hintGradHue = DictationGlow.nightHueKey();
            int baseHint = Theme.getColor(Theme.key_chat_messagePanelHint, rp);
            int hint = (dark ? DictationGlow.nightHued(baseHint) : baseHint) | 0xFF000000;
            int[] pal = glow.getDayPalette();
            // Night stops are fixed tints passed through nightTint; day stops pull palette entries
            // 55% toward another palette entry.
            int c1 = dark ? DictationGlow.nightTint(0xFF8FB4FF) : ColorUtils.blendARGB(pal[0], pal[4], 0.55f);
            int c2 = dark ? DictationGlow.nightTint(0xFF8EE6F2) : ColorUtils.blendARGB(pal[1], pal[4], 0.55f);
            int c3 = dark ? DictationGlow.nightTint(0xFFB49CFF) : ColorUtils.blendARGB(pal[2], pal[4], 0.55f);
            float k = dark ? 0.92f : 0.9f;
            if (dark) {
                hintGrad = new LinearGradient(0, 0, 1, 0,
                        new int[]{
                                ColorUtils.blendARGB(hint, c1, k),
                                ColorUtils.blendARGB(hint, c2, k),
                                ColorUtils.blendARGB(hint, c3, k),
                                ColorUtils.blendARGB(hint, c1, k)},
                        null, Shader.TileMode.MIRROR);
            } else {
                // By day only a light tint over the hint color, keeping its alpha.
                int hintAlpha = Theme.getColor(Theme.key_chat_messagePanelHint, rp) >>> 24;
                int[] cols = new int[]{c1, c2, c3, c1};
                for (int i = 0; i < cols.length; i++) {
                    int blended = ColorUtils.blendARGB(hint, cols[i], 0.12f);
                    cols[i] = Color.argb(hintAlpha,
                            Color.red(blended), Color.green(blended),
                            Color.blue(blended));
                }
                hintGrad = new LinearGradient(0, 0, 1, 0, cols,
                        null, Shader.TileMode.MIRROR);
            }
        }
        // Gradient spans 160 dp and is mirrored; the phase shifts it up to 320 dp, one full
        // mirrored period, every 6 s, so the loop is seamless.
        float w = AndroidUtilities.dp(160);
        hintMatrix.setScale(w, 1f);
        float phase = (SystemClock.uptimeMillis() % 6000) / 6000f;
        hintMatrix.postTranslate(phase * w * 2f, 0);
        hintGrad.setLocalMatrix(hintMatrix);
        e.hintShaderOverride = hintGrad;
        e.invalidate();
    }

    /**
     * Fades the host's emoji button in over 220 ms, replacing any running fade.
     */
    private void emojiIn() {
        if (emojiAnimator != null) emojiAnimator.cancel();
        emojiAnimator = ValueAnimator.ofFloat(0f, 1f);
        emojiAnimator.addUpdateListener(a -> host.setEmojiShown((Float) a.getAnimatedValue()));
        emojiAnimator.setDuration(220);
        emojiAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT);
        emojiAnimator.start();
    }

    /**
     * Hides the emoji button at once and forgets any running fade.
     */
    private void resetEmoji() {
        if (emojiAnimator != null) emojiAnimator.cancel();
        emojiAnimator = null;
        host.setEmojiShown(0f);
    }

    /**
     * Hiding takes 220 ms, showing 320 ms.
     */
    private void animateHidden(float to) {
        animateHidden(to, to > 0 ? 220 : 320, CubicBezierInterpolator.EASE_OUT_QUINT);
    }

    /**
     * Starts from the current hiddenT so an interrupted animation continues from where it stopped.
     */
    private void animateHidden(float to, long duration, TimeInterpolator interpolator) {
        if (hideAnimator != null) hideAnimator.cancel();
        hideAnimator = ValueAnimator.ofFloat(hiddenT, to);
        hideAnimator.addUpdateListener(a -> {
            hiddenT = (Float) a.getAnimatedValue();
            host.setNativeButtonsHidden(hiddenT);
        });
        hideAnimator.setDuration(duration);
        hideAnimator.setInterpolator(interpolator);
        hideAnimator.start();
    }

    @Override public void onIslandSettings() {
        // Listening is stopped before the settings screen opens.
        if (state == LISTENING) onStop();
        host.presentFragment(new SpeechSettingsActivity());
    }

    /**
     * Builds the language menu: an auto-detect row, then one row per language; a language with two
     * or more variants opens a sub-page listing them.
     */
    @Override public void onIslandLanguage(View anchor) {
        overlay.closeMenu();
        // The host backdrop is drawn in root coordinates shifted by the root's offset from the
        // overlay, so it lines up with what is behind the menu.
        GiftMarketMorphMenu menu = new GiftMarketMorphMenu(context, anchor, rp, canvas -> {
            int[] rootLoc = new int[2];
            int[] overlayLoc = new int[2];
            host.getRoot().getLocationInWindow(rootLoc);
            overlay.getLocationInWindow(overlayLoc);
            canvas.save();
            canvas.translate(rootLoc[0] - overlayLoc[0], rootLoc[1] - overlayLoc[1]);
            host.drawBackdrop(canvas);
            canvas.restore();
        });
        menu.setGrowUp(true).setMaxHeight(MENU_MAX_HEIGHT).setMinWidth(200).setKeepAnchorBackground(true).setAnchorFill(0);
        int textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, rp);
        boolean auto = DictationAsr.isAutoDetect();
        menu.addRow(new CheckRow(context, LocaleController.getString(R.string.SpeechToTextAutoDetect), textColor, auto),
                44, () -> DictationAsr.setAutoDetect(true));
        for (String lang : DictationAsr.languages()) {
            // A language is checked only when auto-detect is off and it is enabled.
            boolean on = !auto && DictationAsr.isLanguageEnabled(lang);
            DictationAsr.Model m = DictationAsr.modelOf(lang);
            String[] variants = m != null ? m.variants(lang) : new String[0];
            if (variants.length < 2) {
                menu.addRow(new CheckRow(context, languageName(lang), textColor, on), 44, () -> selectLanguage(lang));
            } else {
                // A language with variants opens a page to pick one.
                CheckRow row = new CheckRow(context, languageName(lang), variantName(DictationAsr.variant(m, lang)),
                        textColor, on);
                menu.addRow(row, SUBTITLE_ROW_DP, null);
                row.setOnClickListener(v -> {
                    ArrayList<View> rows = new ArrayList<>();
                    ArrayList<Runnable> actions = new ArrayList<>();
                    String current = DictationAsr.variant(m, lang);
                    for (String tag : variants) {
                        // Only the current variant of a checked language is checked.
                        rows.add(new CheckRow(context, variantFullName(tag), textColor, on && tag.equals(current)));
                        actions.add(() -> {
                            DictationAsr.setVariant(lang, tag);
                            selectLanguage(lang);
                        });
                    }
                    menu.openPage(rows, actions, 44);
                });
            }
        }
        overlay.addMenu(menu);
        menu.setFocusableInTouchMode(true);
        menu.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            // Back first pops a sub-page and closes the menu only when none is open; the key is
            // consumed on both down and up.
            if (event.getAction() == KeyEvent.ACTION_UP && !menu.closePage()) menu.close(null);
            return true;
        });
        menu.requestFocus();
        // Focus returns to the field after the menu closes.
        menu.setOnClosed(() -> {
            EditText et = host.getEditText();
            if (et != null) et.requestFocus();
        });
        menu.open();
    }

    /**
     * Selects the language, starts its model download, updates the label, and switches the live
     * recognizer only while listening.
     */
    private void selectLanguage(String lang) {
        DictationAsr.selectLanguage(lang);
        DictationAsr.download(DictationAsr.modelOf(lang), lang);
        overlay.setLanguage(shownName(lang));
        if (state == LISTENING && recognizer != null) recognizer.setLanguage(lang);
    }

    /**
     * Name of the tag's language in the app locale, first letter capitalized; falls back to
     * TranslateAlert2's capitalized name, then to the raw code when the system returns nothing or
     * only the code.
     */
    public static String languageName(String tag) {
        // Underscores become hyphens so underscore tags parse as language tags.
        Locale loc = Locale.forLanguageTag(tag.replace('_', '-'));
        String lang = loc.getLanguage();
        Locale ui = LocaleController.getInstance().getCurrentLocale();
        String ours = ui != null ? new Locale(lang).getDisplayLanguage(ui) : null;
        if (ours != null && !ours.isEmpty() && !ours.equalsIgnoreCase(lang)) {
            return ours.substring(0, 1).toUpperCase(ui) + ours.substring(1);
        }
        String capital = TranslateAlert2.languageNameCapital(lang);
        return capital != null ? capital : lang;
    }

    /** Name of a tag's script/region parts, e.g. "United States" for en-US; null for a plain language. */
    public static String variantName(String tag) {
        String[] p = tag.split("-");
        if (p.length < 2) return null;
        // A server string for the whole tag wins over the system names.
        StringBuilder key = new StringBuilder("Language");
        for (String part : p) key.append(capital(part));
        String ours = LocaleController.getServerString(key.toString());
        if (!TextUtils.isEmpty(ours)) return ours;
        Locale ui = LocaleController.getInstance().getCurrentLocale();
        StringBuilder sys = new StringBuilder(), raw = new StringBuilder();
        boolean translated = true;
        for (int i = 1; i < p.length; i++) {
            String name = null;
            try {
                // Four letters is a script, two letters or three digits a region; any other part
                // gets no name.
                if (p[i].matches("[A-Za-z]{4}")) name = scriptName(p[0], p[i], ui);
                else if (p[i].matches("[A-Za-z]{2}|[0-9]{3}"))
                    name = new Locale.Builder().setRegion(p[i]).build().getDisplayCountry(ui);
            } catch (Exception ignore) {}
            // A missing name or one equal to the code marks the whole result as untranslated.
            if (TextUtils.isEmpty(name) || name.equalsIgnoreCase(p[i])) translated = false;
            if (i > 1) { sys.append(", "); raw.append(", "); }
            if (name != null && !name.isEmpty())
                sys.append(name.substring(0, 1).toUpperCase(ui)).append(name.substring(1));
            raw.append(capital(p[i]));
        }
        // If any part has no system name, the raw codes are shown instead.
        return translated ? sys.toString() : raw.toString();
    }

    // System name for a script: ICU puts it in parentheses after the language name.
    private static String scriptName(String lang, String script, Locale ui) {
        // Builds a locale with only language and script, so the display name holds just those two.
        Locale tag = new Locale.Builder().setLanguage(lang).setScript(script).build();
        String display = null;
        // ICU's ULocale exists from API 24; older systems go straight to getDisplayScript.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                display = ULocale.forLocale(tag)
                        .getDisplayName(ULocale.forLocale(ui));
            } catch (Exception ignore) {}
        }
        if (display != null) {
            // Both ASCII and full-width parentheses count, and the last pair wins; e.g. 'X (Y)'
            // yields 'Y'.
            int open = Math.max(display.lastIndexOf('('), display.lastIndexOf('\uFF08'));
            int close = Math.max(display.lastIndexOf(')'), display.lastIndexOf('\uFF09'));
            if (open >= 0 && close > open + 1) {
                String inner = display.substring(open + 1, close).trim();
                if (!inner.isEmpty()) return inner;
            }
        }
        return tag.getDisplayScript(ui);
    }

    /** Name of the language as shown in the menu, with its variant if the model has several. */
    public static String shownName(String tag) {
        // Looks up the model by the bare language code; a model with two or more variants shows
        // the selected variant's full name, otherwise the plain language name.
        String lang = Locale.forLanguageTag(tag.replace('_', '-')).getLanguage();
        DictationAsr.Model m = DictationAsr.modelOf(lang);
        if (m != null && m.variants(lang).length >= 2)
            return variantFullName(DictationAsr.variant(m, lang));
        return languageName(tag);
    }

    public static String variantFullName(String tag) {
        String v = variantName(tag);
        // Example: en-US gives 'English (United States)'; a tag without a script or region gives
        // just the language name.
        return v == null ? languageName(tag) : languageName(tag) + " (" + v + ")";
    }

    private static String capital(String s) {
        // Locale.ROOT keeps case mapping independent of the device language.
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    @Override public void onDetected(String[] langs, float[] probs, int speechMs) {
        if (overlay != null) overlay.setDetected(detectedLines(langs, probs, speechMs));
    }

    /**
     * Orders indices by probability and returns a header with the speech length followed by up to
     * five nonzero entries.
     */
    public static String[] detectedLines(String[] langs, float[] probs, int speechMs) {
        if (langs == null || probs == null || langs.length != probs.length) return NO_VERDICT;
        Integer[] order = new Integer[probs.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Most likely first.
        Arrays.sort(order, (x, y) -> Float.compare(probs[y], probs[x]));
        int shown = 0;
        while (shown < 5 && shown < order.length && probs[order[shown]] > 0) shown++; // zeroes omitted
        String[] lines = new String[1 + shown];
        // Example: 850 gives '850 ms' and 2340 gives '2.3 s'.
        lines[0] = "tinylid: " + (speechMs < 1000 ? speechMs + " ms" : String.format(Locale.US, "%.1f s", speechMs / 1000f)) + " of speech";
        for (int i = 0; i < shown; i++)
            lines[i + 1] = String.format(Locale.US, "%-6s %5.1f%%",
                    langs[order[i]], probs[order[i]] * 100);
        return lines;
    }

    @Override public void onLanguage(String lang) {
        if (overlay != null) overlay.setLanguage(lang == null ? null : shownName(lang));
    }

    /**
     * Acts as stop while listening and reapplies lastStyle in READY; ignored while finishing or
     * busy.
     */
    @Override public void onIslandMain() {
        if (state == LISTENING) { onStop(); return; }
        if (state != READY) return;
        apply(lastStyle);
    }

    /**
     * Style menu for READY or BUSY: an all-styles row that opens the AI editor, the translate row,
     * the AI's styles and enhance; the last style is checked only while an original can be
     * restored.
     */
    @Override public void onIslandMenu(View anchor) {
        if (state != READY && state != BUSY) return;
        GiftMarketMorphMenu menu = new GiftMarketMorphMenu(context, anchor, rp, canvas -> {
            int[] rootLoc = new int[2];
            int[] overlayLoc = new int[2];
            host.getRoot().getLocationInWindow(rootLoc);
            overlay.getLocationInWindow(overlayLoc);
            canvas.save();
            canvas.translate(rootLoc[0] - overlayLoc[0], rootLoc[1] - overlayLoc[1]);
            host.drawBackdrop(canvas);
            canvas.restore();
        });
        menu.setGrowUp(true).setMaxHeight(MENU_MAX_HEIGHT).setMinWidth(220).setKeepAnchorBackground(true).setAnchorFill(0);
        int textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, rp);
        menu.addRow(new AllStylesRow(context, textColor, Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, rp)),
                44, () -> host.openAiEditor(regionText(), this::applyExternal));
        addTranslateRow(menu, textColor);
        ArrayList<DictationAi.Style> list = ai.styles();
        // Here ENHANCE comes after the AI's styles; styleList puts it first.
        list.add(DictationAi.ENHANCE);
        for (DictationAi.Style st : list) {
            menu.addRow(new StyleRow(context, st, textColor, host.getCurrentAccount(),
                    st == lastStyle && original != null), 44, () -> apply(st));
        }
        overlay.addMenu(menu);
        menu.setFocusableInTouchMode(true);
        menu.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !menu.closePage()) menu.close(null);
            return true;
        });
        menu.requestFocus();
        menu.setOnClosed(() -> {
            EditText et = host.getEditText();
            if (et != null) et.requestFocus();
        });
        menu.open();
    }

    private void addTranslateRow(GiftMarketMorphMenu menu, int text) {
        // The last target language comes first, then the suggestions, then all languages.
        String current = translateLang;
        // Fallbacks: last chosen target, then TranslateAlert2's target, then TranslateController's
        // current language.
        if (current == null) current = TranslateAlert2.getToLanguage();
        if (current == null) current = TranslateController.currentLanguage();
        String last = current;
        DictationAi.Style row = DictationAi.Style.translate(last);
        StyleRow r = new StyleRow(context, row, text, host.getCurrentAccount(), false);
        r.setTitle(LocaleController.getString(R.string.AIEditorTabTranslate), row.title());
        menu.addRow(r, 44, null);
        r.setOnClickListener(v -> {
            ArrayList<View> rows = new ArrayList<>();
            ArrayList<Runnable> actions = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            ArrayList<String> codes = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            // The seen set removes duplicate codes across the three sources; the first source's
            // name is kept.
            if (!TextUtils.isEmpty(last)) {
                seen.add(last); codes.add(last); names.add(row.title());
            }
            for (TranslateController.Language l : TranslateController.getSuggestedLanguages(null)) {
                if (l != null && seen.add(l.code)) { codes.add(l.code); names.add(l.displayName); }
            }
            for (TranslateController.Language l : TranslateController.getLanguages()) {
                if (l != null && seen.add(l.code)) { codes.add(l.code); names.add(l.displayName); }
            }
            // A target is checked only when a translation is the applied style and the original
            // can still be restored.
            boolean applied = lastStyle != null && lastStyle.translateLang != null && original != null;
            for (int i = 0; i < codes.size(); i++) {
                String code = codes.get(i);
                rows.add(new CheckRow(context, names.get(i), text, applied && code.equals(lastStyle.translateLang)));
                actions.add(() -> {
                    // Remembered so the next translate page lists this target first.
                    translateLang = code;
                    apply(DictationAi.Style.translate(code));
                });
            }
            menu.openPage(rows, actions, 44);
        });
    }

    /**
     * ENHANCE first, then the AI's styles; ensureViews guarantees the AI client exists.
     */
    public ArrayList<DictationAi.Style> styleList() {
        ensureViews();
        ArrayList<DictationAi.Style> out = new ArrayList<>();
        out.add(DictationAi.ENHANCE);
        out.addAll(ai.styles());
        return out;
    }

    /**
     * Standalone style picker placed into the caller's container: one row per styleList entry,
     * each calling onPick; back closes the menu directly.
     */
    public void showStylesMenu(ViewGroup container, View anchor, GiftMarketMorphMenu.Backdrop backdrop,
                               Utilities.Callback<DictationAi.Style> onPick, Runnable onClosed) {
        ensureViews();
        GiftMarketMorphMenu menu = new GiftMarketMorphMenu(context, anchor, rp, backdrop);
        int[] anchorLoc = new int[2];
        anchor.getLocationInWindow(anchorLoc);
        // Opens upward when the anchor is in the lower half of the screen.
        menu.setGrowUp(anchorLoc[1] > AndroidUtilities.displaySize.y / 2).setGrowFromAnchor(true).setMinWidth(220)
                .setAnchorFill(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhite, rp), 0.74f))
                .setMaxHeight(292);
        int textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, rp);
        for (DictationAi.Style st : styleList()) {
            menu.addRow(new StyleRow(context, st, textColor, host.getCurrentAccount(), false), 44, () -> onPick.run(st));
        }
        menu.setFocusableInTouchMode(true);
        menu.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) menu.close(null);
            return true;
        });
        menu.setOnClosed(onClosed);
        container.addView(menu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        menu.requestFocus();
        menu.open();
    }

    /**
     * Runs one style on src outside the state machine; the result, null after an error is shown,
     * arrives no sooner than MIN_THINK after the call.
     */
    public void runStyle(DictationAi.Style style, String src, Utilities.Callback<String> done) {
        ensureViews();
        long started = SystemClock.uptimeMillis();
        ai.apply(style, src, (text, error) -> {
            if (text == null) showAiError(error);
            // Example: a reply after 400 ms waits 800 ms more; one after 2000 ms is delivered at
            // once.
            long wait = Math.max(0, MIN_THINK + started - SystemClock.uptimeMillis());
            AndroidUtilities.runOnUIThread(() -> done.run(text), wait);
        });
    }

    // No AI in secret chats.
    private boolean aiAllowed() {
        return !DialogObject.isEncryptedDialog(host.getDialogId());
    }

    /** Enters the styling mode over the text already in the field, optionally applying a style right away. */
    public void adopt(DictationAi.Style style) {
        // Refused while listening or in secret chats; a running AI request is cancelled and the
        // whole field becomes the region.
        if (state == LISTENING || state == FINISHING || !aiAllowed()) return;
        if (state == BUSY && ai != null) ai.cancel();
        ensureViews();
        original = null;
        lastStyle = DictationAi.ENHANCE;
        regionStart = 0;
        setState(READY);
        host.onActiveChanged();
        overlay.setStopMode(false);
        overlay.setLabel(DictationAi.ENHANCE.title(), false);
        overlay.setIsland(true);
        if (style != null) apply(style);
    }

    /**
     * Marks the text as typed so enhance uses the text variant; typedSource is set even when adopt
     * returned early.
     */
    public void adoptTyped() {
        if (state == LISTENING || state == FINISHING) return;
        adopt(null);
        typedSource = true;
    }

    /** Applies a text the user accepted in the AI editor. */
    private void applyExternal(CharSequence styled) {
        if (styled == null || state != READY) return;
        String text = styled.toString();
        // Unchanged text is ignored; the first external edit saves the current region as original
        // so Reset can restore it.
        if (text.equals(regionText())) return;
        if (original == null) original = regionText();
        setGlow(false);
        rebuildTo(text);
        overlay.setRevert(true);
    }

    /** Restores the text from before the first style was applied. */
    @Override public void onIslandReset() {
        // Only in READY with a saved original; the text is rebuilt back and the label returns to
        // enhance.
        if (original == null || state != READY) return;
        String text = original;
        original = null;
        rebuildTo(text);
        lastStyle = DictationAi.ENHANCE;
        overlay.setRevert(false);
        overlay.setLabel(DictationAi.ENHANCE.title(), false);
    }

    /**
     * Text from the clamped region start to the end of the field.
     */
    private String regionText() {
        Editable e = host.getEditText().getText();
        if (e == null) return "";
        return e.subSequence(Math.min(regionStart, e.length()), e.length()).toString();
    }

    /**
     * Starts an AI style on the original region text: enters BUSY and shimmers the text; on
     * success it waits out MIN_THINK then calls rebuildTo, on failure it restores the previous
     * label, style and original.
     */
    private void apply(DictationAi.Style style) {
        if (state != READY) return;
        // A stale regionStart past the end resets to the whole field.
        if (regionStart > host.getEditText().length()) regionStart = 0;
        boolean hadOriginal = original != null;
        if (original == null) original = regionText();
        // Styles are always applied to the original text.
        String src = original;
        // Blank source: nothing is sent, and an original saved just now is dropped again.
        if (TextUtils.isEmpty(src.trim())) {
            if (!hadOriginal) original = null;
            return;
        }
        setState(BUSY);
        applyFadeStart = 0;
        busyStart = SystemClock.uptimeMillis();
        overlay.setLabel(style.enhance ? LocaleController.getString(R.string.SpeechToTextEnhancing)
                : LocaleController.formatString(R.string.SpeechToTextApplyingStyle, style.title()), true);
        textAnimator.clear();
        textAnimator.setShimmer(true);
        glow.resetParticles();
        if (controls != null) controls.showBusy();
        if (container != null) container.invalidate();
        DictationAi.Style previousStyle = lastStyle;
        lastStyle = style;
        // Typed text gets the enhance variant for typed input.
        ai.apply(typedSource && style.enhance ? DictationAi.ENHANCE_TEXT : style, src, (text, error) -> {
            // A reply arriving after cancel or restart, when the state is no longer BUSY, is
            // dropped.
            if (state != BUSY) return;
            if (text == null) {
                setState(READY);
                lastStyle = previousStyle;
                textAnimator.setShimmer(false);
                endBusyButton(0, 240);
                // The original is kept only if it existed before this attempt, so Reset stays
                // available after earlier successes.
                if (!hadOriginal) original = null;
                overlay.setLabel(previousStyle.title(), false);
                overlay.setRevert(original != null);
                setGlow(false);
                showAiError(error);
                return;
            }
            long wait = Math.max(0, busyStart + MIN_THINK - SystemClock.uptimeMillis());
            AndroidUtilities.runOnUIThread(() -> {
                // Checked again after the wait, since the session may have changed meanwhile.
                if (state != BUSY) return;
                setState(READY);
                rebuildTo(text);
                overlay.setLabel(style.title(), false);
                overlay.setRevert(true);
            }, wait);
        });
    }

    // Offset of the input field's text layout inside the container.
    private boolean layoutOffset(float[] out) {
        EditText et = host.getEditText();
        if (container == null || et == null || et.getLayout() == null) return false;
        container.getLocationInWindow(locA);
        et.getLocationInWindow(locB);
        // Scroll is subtracted so layout coordinates map to visible container pixels.
        out[0] = locB[0] - locA[0] + et.getTotalPaddingLeft() - et.getScrollX();
        out[1] = locB[1] - locA[1] + et.getTotalPaddingTop() - et.getScrollY();
        return true;
    }

    /**
     * Called by the text animator for each new word: maps its layout bounds into container
     * coordinates and emits glow particles; skipped while the border is under 20% strength.
     */
    private void onWordBorn(int start, int end) {
        if (glowT == null || glowT.get() < 0.2f) return;
        if (!layoutOffset(off)) return;
        Layout layout = host.getEditText().getLayout();
        if (layout == null || end > layout.getText().length()) return;
        int line = layout.getLineForOffset(start);
        float x1 = layout.getPrimaryHorizontal(start);
        // A word that wraps uses the right edge of its first line.
        float x2 = layout.getLineForOffset(end) == line ? layout.getPrimaryHorizontal(end) : layout.getLineRight(line);
        glow.emitWord(off[0] + x1, layout.getLineTop(line) + off[1], off[0] + Math.max(x1, x2),
                layout.getLineBottom(line) + off[1], levelSmooth);
    }

    /**
     * Forwards to the host only on a real change; no-op without a field.
     */
    private void setFadingEdge(boolean on) {
        EditText et = host.getEditText();
        if (et == null || fadingEdgeSet == on) return;
        host.setTopFade(on);
        fadingEdgeSet = on;
    }

    /**
     * Default reserve height is 44 dp.
     */
    private void setListReserve(boolean on) {
        setListReserve(on, 44);
    }

    /**
     * Animates the reserve to dp when on or to 0 when off; attaches the decoration to the current
     * list on first use and detaches it when an off animation ends at zero.
     */
    private void setListReserve(boolean on, int dp) {
        View cl = host.getChatList();
        if (!(cl instanceof RecyclerView)) return;
        RecyclerView list = (RecyclerView) cl;
        // Turning off with nothing attached does nothing.
        if (!on && reserveList == null) return;
        if (reserveList != list) {
            if (reserveList != null) reserveList.removeItemDecoration(reserveDecoration);
            reserveList = list;
            list.addItemDecoration(reserveDecoration);
        }
        float target = on ? AndroidUtilities.dp(dp) : 0;
        if (reserveAnimator != null) reserveAnimator.cancel();
        reserveAnimator = ValueAnimator.ofFloat(reserve, target);
        reserveAnimator.addUpdateListener(a -> {
            reserve = (Float) a.getAnimatedValue();
            // Skipped during a layout pass, where RecyclerView rejects item decoration
            // invalidation.
            if (reserveList != null && !reserveList.isComputingLayout()) reserveList.invalidateItemDecorations();
        });
        reserveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                // Checks that this is still the latest animator, since a cancelled one also ends
                // and must not detach a newer reserve.
                if (reserve <= 0 && reserveList != null && reserveAnimator == a) {
                    reserveList.removeItemDecoration(reserveDecoration);
                    reserveList = null;
                }
            }
        });
        reserveAnimator.setDuration(on ? 420 : 300);
        reserveAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        reserveAnimator.start();
    }

    public boolean isBusy() { return state == BUSY; }

    // Replaces the region with the styled text, with the rebuild animation when it can run.
    private void rebuildTo(String text) {
        boolean dark = DictationGlow.isDark(Theme.getColor(Theme.key_windowBackgroundWhite, rp));
        boolean ok = false;
        // The sweep band runs from 35% left of the bubble to 35% past its right edge, both shifted
        // by 0.9 of its vertical center, in text layout coordinates.
        if (rebuild != null && container != null && layoutOffset(off) && container.blurredBackgroundDrawable != null) {
            Rect r = container.blurredBackgroundDrawable.getPaddedBounds();
            if (!r.isEmpty()) {
                float cy = r.centerY() - off[1];
                float b0 = r.left + r.width() * -0.35f - off[0] + cy * 0.9f;
                float b1 = r.left + r.width() * 1.35f - off[0] + 0.9f * cy;
                ok = rebuild.begin(b0, b1, dark, DictationGlow.nightTint(dark ? 0xFF8FB6FF : 0xFF1593A8));
            }
        }
        textAnimator.setShimmer(false);
        // Without a rebuild the text forms word by word, 45 ms apart.
        if (!ok) {
            endBusyButton(0, 240);
            replaceRegion(text, 45);
            return;
        }
        EditText et = host.getEditText();
        Editable e = et.getText();
        if (e == null) return;
        Layout ol = et.getLayout();
        int oldLines = ol != null ? ol.getLineCount() : 1;
        int newLines = measureLines(et, text);
        // Rebuild length comes from the old and new line counts.
        long dur = DictationRebuild.durationFor(oldLines, newLines);
        long t0 = SystemClock.uptimeMillis();
        host.setLineAnimation(t0, t0 + dur, DictationRebuild.CURVE);
        int st = Math.min(regionStart, e.length());
        selfEdit = true;
        textAnimator.clear();
        // Composing spans are cleared before the replace and input restarted after, so the
        // keyboard does not keep composing against the old text.
        BaseInputConnection.removeComposingSpans(e);
        e.replace(st, e.length(), text);
        et.setSelection(e.length());
        selfEdit = false;
        restartIme(et);
        rebuild.afterReplace(dur);
        // Border fade begins at 87% of the rebuild; e.g. 1000 ms gives 870 ms.
        applyFadeStart = t0 + (long) (dur * 0.87f);
        long textStart = Math.min(rebuild.textStartMs(), dur);
        long textEnd = Math.min(rebuild.textEndMs(), dur);
        // The busy button ends in step with the text's reveal, over at least 120 ms.
        rebuild.setOnStart(() -> endBusyButton(textStart, Math.max(120, textEnd - textStart)));
        if (container != null) container.invalidate();
        // The host's line animation is cleared 32 ms after the rebuild ends.
        AndroidUtilities.runOnUIThread(() -> host.setLineAnimation(0, 0, null), dur + 32);
    }

    /**
     * Ends the busy button, then hides the controls at once 60 ms after that finishes if still
     * READY.
     */
    private void endBusyButton(long delayMs, long durationMs) {
        if (controls == null) return;
        controls.endBusy(delayMs, durationMs);
        AndroidUtilities.runOnUIThread(() -> {
            if (state == READY && controls != null) controls.hideInstantly();
        }, delayMs + durationMs + 60);
    }

    /**
     * Makes the input method reread the field after a programmatic replace.
     */
    private void restartIme(EditText et) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && et != null) imm.restartInput(et);
    }

    /**
     * Replaces the region without the rebuild: the new text appears word by word, delay ms apart.
     */
    private void replaceRegion(String text, long delay) {
        EditText et = host.getEditText();
        Editable e = et.getText();
        if (e == null) return;
        int start = Math.min(regionStart, e.length());
        selfEdit = true;
        textAnimator.clear();
        e.replace(start, e.length(), text);
        // Words form one after another; the border glows while they do.
        textAnimator.formRange(start, start + text.length(), delay);
        // Example: 'one two three' at 45 ms keeps the border lit 3 * 45 + 375 = 510 ms.
        formingGlowUntil = SystemClock.uptimeMillis() + text.split("\\s+").length * delay + 375;
        if (container != null) container.invalidate();
        et.setSelection(e.length());
        selfEdit = false;
    }

    /**
     * Bubble bounds from the container's glass drawable, moved to window coordinates; false
     * without container, drawable or bounds.
     */
    @Override public boolean getBubbleRectInWindow(RectF out) {
        if (container == null || container.blurredBackgroundDrawable == null) return false;
        Rect r = container.blurredBackgroundDrawable.getPaddedBounds();
        if (r.isEmpty()) return false;
        container.getLocationInWindow(bubbleLoc);
        out.set(r);
        out.offset(bubbleLoc[0], bubbleLoc[1]);
        return true;
    }

    /**
     * Hard reset from any state: cancels recognizer, AI request and rebuild, ends the listening UI
     * if needed, closes overlay pieces and returns to IDLE; the text in the field stays.
     */
    public void finishAll() {
        if (recognizer != null) recognizer.cancel();
        recognizer = null;
        if (ai != null) ai.cancel();
        if (isListening()) endListening();
        if (overlay != null) {
            overlay.closeMenu();
            overlay.setIsland(false);
            overlay.setRevert(false);
            overlay.setSettings(false);
        }
        original = null;
        typedSource = false;
        setState(IDLE);
        setGlow(false);
        if (rebuild != null) rebuild.cancel();
        host.setLineAnimation(0, 0, null);
        // Controls are hidden at once only in right mode 3.
        if (controls != null && controls.getRightMode() == 3)
            controls.hideInstantly();
        if (textAnimator != null) textAnimator.setShimmer(false);
        setFadingEdge(false);
        setListReserve(false);
        host.onActiveChanged();
    }

    /**
     * Unregisters from model downloads, resets, unhooks the glow drawer and removes both views
     * from their parent.
     */
    public void onDestroy() {
        DictationAsr.removeListener(downloadsChanged);
        finishAll();
        if (textAnimator != null) textAnimator.clear();
        if (container != null) container.dictationDrawer = null;
        AndroidUtilities.removeFromParent(controls);
        AndroidUtilities.removeFromParent(overlay);
    }

    /**
     * Factories that let other screens build the private row classes.
     */
    public static View makeCheckRow(Context ctx, CharSequence text, int textColor, boolean checked) {
        return new CheckRow(ctx, text, textColor, checked);
    }

    public static View makeCheckRow(Context ctx, CharSequence text, CharSequence sub, int textColor, boolean checked) {
        return new CheckRow(ctx, text, sub, textColor, checked);
    }

    public static View makeStyleRow(Context ctx, DictationAi.Style s, int textColor, int account) {
        return new StyleRow(ctx, s, textColor, account, false);
    }

    /**
     * Menu row with a 24 dp icon (custom emoji, tinted resource or AI drawable, tried in that
     * order), a title and an optional check mark.
     */
    private static class StyleRow extends FrameLayout {
        private final TextView title;
        private AnimatedEmojiDrawable emoji;
        private Drawable aiIcon;
        private final boolean checked;
        private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private long emojiDocId;
        private int emojiAccount;
        private long readyAt;
        private final TextView plainEmoji;
        private Drawable silhouette;
        private boolean loggedSil;

        StyleRow(Context ctx, DictationAi.Style s, int text, int account, boolean checked) {
            super(ctx);
            this.checked = checked;
            setWillNotDraw(false);
            plainEmoji = new TextView(ctx);
            plainEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
            plainEmoji.setGravity(Gravity.CENTER);
            addView(plainEmoji, LayoutHelper.createFrame(28, 28,
                    Gravity.CENTER_VERTICAL | Gravity.LEFT, 14, 0, 0, 0));
            if (s.emojiId != 0) {
                emoji = AnimatedEmojiDrawable.make(account, AnimatedEmojiDrawable.CACHE_TYPE_KEYBOARD, s.emojiId);
                emojiDocId = s.emojiId;
                emojiAccount = account;
            } else if (s.iconRes != 0) {
                // mutate() gives this row its own drawable state, so the color filter is not
                // shared with other uses of the resource.
                aiIcon = ctx.getResources().getDrawable(s.iconRes).mutate();
                aiIcon.setColorFilter(new PorterDuffColorFilter(
                        Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon), PorterDuff.Mode.SRC_IN));
            } else if (s.enhance) {
                aiIcon = new AiButtonDrawable(ctx);
                aiIcon.setColorFilter(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN));
            }
            title = new TextView(ctx);
            title.setText(s.title());
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            title.setTextColor(text);
            title.setSingleLine(true);
            title.setGravity(Gravity.CENTER_VERTICAL);
            addView(title, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT,
                    Gravity.LEFT, 54, 0, 40, 0));
            checkPaint.setStyle(Paint.Style.STROKE);
            checkPaint.setStrokeWidth(AndroidUtilities.dpf2(1.75f));
            checkPaint.setStrokeCap(Paint.Cap.ROUND);
            checkPaint.setStrokeJoin(Paint.Join.ROUND);
            checkPaint.setColor(text);
        }

        /** Shows the current value next to the row's name. */
        void setTitle(CharSequence main, CharSequence value) {
            SpannableStringBuilder b = new SpannableStringBuilder(main);
            if (!TextUtils.isEmpty(value)) {
                // The value follows two spaces at half the title's alpha.
                b.append("  ");
                int start = b.length();
                b.append(value);
                b.setSpan(new ForegroundColorSpan(
                        Theme.multAlpha(title.getCurrentTextColor(), .5f)), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            title.setText(b);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The emoji drawable tracks this view only while it is attached; removal is paired in
            // onDetachedFromWindow.
            if (emoji != null) emoji.addView(this);
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (emoji != null) emoji.removeView(this);
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            float cy = getHeight() / 2f;
            if (emoji != null) {
                int size = AndroidUtilities.dp(24), x = AndroidUtilities.dp(16);
                ImageReceiver ir = emoji.getImageReceiver();
                boolean loaded = ir != null && ir.hasImageLoaded();
                // Load time is recorded once and starts the 260 ms cross-fade.
                if (loaded && readyAt == 0) readyAt = SystemClock.uptimeMillis();
                // A placeholder fades out while the emoji fades in.
                float t = readyAt == 0 ? 0 : Math.min(1, (SystemClock.uptimeMillis() - readyAt) / 260f);
                if (t < 1f) {
                    placeholderPaint.setColor(Theme.multAlpha(title.getCurrentTextColor(), .08f * (1f - t)));
                    canvas.drawRoundRect(x + AndroidUtilities.dp(1), cy - AndroidUtilities.dp(11),
                            x + size - AndroidUtilities.dp(1), cy + AndroidUtilities.dp(11),
                            AndroidUtilities.dp(7), AndroidUtilities.dp(7), placeholderPaint);
                    // Keeps redrawing until the fade completes.
                    invalidate();
                }
                emoji.setAlpha((int) (255 * t));
                emoji.setBounds(x, (int) (cy - size / 2f), x + size, (int) (cy + size / 2f));
                emoji.draw(canvas);
            } else if (aiIcon != null) {
                int size = AndroidUtilities.dp(24), x = AndroidUtilities.dp(16);
                aiIcon.setBounds(x, (int) (cy - size / 2f), x + size, (int) (cy + size / 2f));
                aiIcon.draw(canvas);
            }
            // Two strokes 26 dp from the right edge form the check mark, the same shape as
            // CheckRow's.
            if (checked) {
                final float px = getWidth() - AndroidUtilities.dp(26);
                canvas.drawLine(px - AndroidUtilities.dp(5), cy,
                        px - AndroidUtilities.dp(1.5f), cy + AndroidUtilities.dp(3.5f), checkPaint);
                canvas.drawLine(px - AndroidUtilities.dp(1.5f), cy + AndroidUtilities.dp(3.5f),
                        px + AndroidUtilities.dp(5.5f), cy - AndroidUtilities.dp(4), checkPaint);
            }
        }
    }

    /**
     * What the controller needs from the chat screen: its views, account and dialog ids, and
     * callbacks for visual and action changes.
     */
    public interface Host {
        ViewGroup getRoot();
        ChatInputViewsContainer getInputContainer();
        EditText getEditText();
        View getChatList();
        View getEmojiButton();
        View getCancelAnchor();
        View getRightAnchor();
        int getCurrentAccount();
        long getDialogId();
        BlurredBackgroundDrawableViewFactory getGlassFactory();
        boolean getSendRestInWindow(float[] out);
        void setNativeButtonsHidden(float alpha);
        void setTopFade(boolean on);
        Theme.ResourcesProvider getResourcesProvider();
        /** Draws the chat backdrop behind the menus. */
        void drawBackdrop(Canvas canvas);
        /**
         * Called with start and end times and a curve while a rebuild runs, and with zeros and
         * null to stop.
         */
        void setLineAnimation(long start, long end, Interpolator curve);
        void setListeningHint(CharSequence hint);
        /**
         * Default joins hint and counter into one text.
         */
        default void setListeningHint(CharSequence hint, CharSequence counter) {
            setListeningHint(TextUtils.concat(hint, counter));
        }
        void presentFragment(BaseFragment fragment);
        void onActiveChanged();
        default void onEmbeddedLevel(float level) {}
        void send();
        void setEmojiTint(int color, float alpha);
        void setEmojiShown(float alpha);
        void openAiEditor(CharSequence selection,
                Utilities.Callback<CharSequence> onAccept);
    }

    /**
     * The all-styles row: its own title and a drawn icon in the same 54 dp text inset as StyleRow.
     */
    private static class AllStylesRow extends FrameLayout {
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

        AllStylesRow(Context ctx, int text, int iconColor) {
            super(ctx);
            setWillNotDraw(false);
            TextView t = new TextView(ctx);
            t.setText(LocaleController.getString(R.string.SpeechToTextAllStyles));
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            t.setTextColor(text);
            t.setSingleLine(true);
            t.setGravity(Gravity.CENTER_VERTICAL);
            addView(t, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT,
                    Gravity.LEFT, 54, 0, 40, 0));
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(AndroidUtilities.dpf2(1.66f));
            stroke.setColor(iconColor);
            fill.setColor(iconColor);
        }

        // A circle with three dots.
        @Override protected void dispatchDraw(Canvas canvas) {
            // Three dots 4 dp apart inside a circle centered 28 dp from the left.
            super.dispatchDraw(canvas);
            float cx = AndroidUtilities.dp(28), cy = getHeight() / 2f;
            canvas.drawCircle(cx, cy, AndroidUtilities.dpf2(9.2f), stroke);
            for (int i = -1; i <= 1; i++)
                canvas.drawCircle(cx + i * AndroidUtilities.dpf2(4.0f), cy, AndroidUtilities.dpf2(1.35f), fill);
        }
    }

    /** A right-pointing chevron drawn in place of one character. */
    public static final class ChevronSpan extends ReplacementSpan {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Stored in dp and converted on each use.
         */
        private final float half; // half-height of the chevron, dp

        public ChevronSpan(float halfDp, float strokeDp) {
            half = halfDp;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(AndroidUtilities.dpf2(strokeDp));
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        public ChevronSpan() { this(4.5f, 1.6f); }

        @Override public int getSize(Paint paint, CharSequence text, int s, int e,
                                     Paint.FontMetricsInt fm) {
            // Width is half + 4 dp: a 3 dp inset, the chevron and 1 dp; fm is not changed, so line
            // height stays as is.
            return AndroidUtilities.dp(half + 3 + 1);
        }

        @Override public void draw(Canvas canvas, CharSequence text, int s, int e,
                                   float x, int top, int y, int bottom, Paint paint) {
            // Vertical center sits 36% of the text size above the baseline, in the text paint's
            // color.
            draw(canvas, x + AndroidUtilities.dp(3),
                    y - paint.getTextSize() * 0.36f, paint.getColor());
        }

        /**
         * Open chevron: from the top left to the point and back down, 2 * half tall.
         */
        public void draw(Canvas canvas, float left, float centerY, int color) {
            p.setColor(color);
            path.rewind();
            path.moveTo(left, centerY - AndroidUtilities.dp(half));
            path.lineTo(left + AndroidUtilities.dp(half), centerY);
            path.lineTo(left, centerY + AndroidUtilities.dp(half));
            canvas.drawPath(path, p);
        }
    }

    /**
     * Menu row with a title, an optional subtitle ending in a chevron, and a check mark; it
     * reports itself checkable to accessibility.
     */
    private static class CheckRow extends FrameLayout {
        private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean checked;

        CheckRow(Context ctx, CharSequence text, CharSequence sub, int textColor, boolean checked) {
            super(ctx);
            this.checked = checked;
            setWillNotDraw(false);
            TextView t = new TextView(ctx);
            t.setText(text);
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            t.setTextColor(textColor);
            t.setSingleLine(true);
            t.setGravity(Gravity.CENTER_VERTICAL);
            if (sub != null) {
                // Subtitle ends with a chevron; the non-breaking space keeps it on the same line.
                LinearLayout two = new LinearLayout(ctx);
                two.setOrientation(LinearLayout.VERTICAL);
                two.setGravity(Gravity.CENTER_VERTICAL);
                two.addView(t, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
                TextView s = new TextView(ctx);
                SpannableStringBuilder b = new SpannableStringBuilder(sub)
                        .append('\u00A0').append('>');
                // The span replaces only the trailing '>'.
                b.setSpan(new ChevronSpan(3.25f, 1.25f), b.length() - 1, b.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setText(b);
                s.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                s.setTextColor(Theme.multAlpha(textColor, .55f));
                s.setSingleLine(true);
                two.addView(s, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                        0, 1, 0, 0));
                addView(two, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT,
                        Gravity.LEFT, 18, 0, 44, 0));
            } else {
                addView(t, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT,
                        Gravity.LEFT, 18, 0, 44, 0));
            }
            checkPaint.setStyle(Paint.Style.STROKE);
            checkPaint.setStrokeWidth(AndroidUtilities.dpf2(1.75f));
            checkPaint.setStrokeCap(Paint.Cap.ROUND);
            checkPaint.setStrokeJoin(Paint.Join.ROUND);
            checkPaint.setColor(textColor);
        }

        CheckRow(Context ctx, CharSequence text, int textColor, boolean checked) {
            this(ctx, text, null, textColor, checked);
        }

        /**
         * Screen readers hear the row's checked state even though the check is only drawn.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setCheckable(true);
            info.setChecked(checked);
        }

        /**
         * Same check geometry as StyleRow, 26 dp from the right edge.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (!checked) return;
            float cy = getHeight() / 2f;
            float cx = getWidth() - AndroidUtilities.dp(26);
            canvas.drawLine(cx - AndroidUtilities.dp(5), cy,
                    cx - AndroidUtilities.dp(1.5f), cy + AndroidUtilities.dp(3.5f), checkPaint);
            canvas.drawLine(cx - AndroidUtilities.dp(1.5f), cy + AndroidUtilities.dp(3.5f),
                    cx + AndroidUtilities.dp(5.5f), cy - AndroidUtilities.dp(4), checkPaint);
        }
    }
}
