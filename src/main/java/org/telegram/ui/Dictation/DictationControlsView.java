/*
 * Renders the whole dictation overlay inside onDraw and sends taps back through Delegate. Each
 * frame, centerOf turns the cancel and right anchors into this view's coordinates, and
 * BubbleProvider can replace those with exact window positions. drawStopIsland runs next, then the
 * right button, whose content blends between modes through several AnimatedFloat progress values.
 * The public setters (setShown, showBusy, endBusy, beginExit, setCircleMorph, setMorphFrom,
 * setStopIsland, setPalette) only set flags and force animation values, and onDraw reads them on
 * the next frame. A capped "pace" clock times the cancel appearance and the circle morph. hit
 * tests against rects recorded by the previous draw.
 */
package org.telegram.ui.Dictation;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.ChatActivityEnterViewAnimatedIconView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.RLottieDrawable;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;

/**
 * Draws the dictation controls as one canvas overlay: a cancel bin at the cancel anchor, a stop
 * island, and a circular right button at the right anchor (level bars, dots, busy spinner or
 * send arrow) — all with a springy press. Anchors are resolved every frame.
 */
public class DictationControlsView extends View {

    /**
     * Callbacks fire from onTouchEvent on ACTION_UP, and only when the up lands on the same target
     * as the down. onCancel is for the bin, onStop for the stop island, and onRightButton for the
     * round button.
     */
    public interface Delegate {
        void onCancel();

        void onStop();

        void onRightButton();
    }

    /**
     * Both methods return false when they have nothing to report, and onDraw then falls back to
     * positions derived from the anchors. getSendRestInWindow fills a five-slot array that onDraw
     * reuses each frame.
     */
    public interface BubbleProvider {
        boolean getBubbleRectInWindow(RectF out);      // bubble rect, window coords
        boolean getSendRestInWindow(float[] out);      // {cx, cy, r, left, top} of the resting send button, window px
    }

    // samples a color at a window point (0 = nothing sampled)
    public interface BorderColorSource {
        /**
         * Callers keep their current tint when this returns 0. Any other value is turned into an
         * icon or rim tone by crossTone or lightBorderTone.
         */
        int colorAtWindow(float x, float y);
    }

    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cancelRect = new RectF();
    private final RectF rightRect = new RectF();
    private final RectF tmp = new RectF();
    private final float[] center = new float[2];
    /**
     * Progress values in 0..1 that ease toward the target given to set() during onDraw, over the
     * duration in ms shown. force() jumps straight to a value with no easing. shownT gates the
     * whole overlay, cancelT the bin, stopT, dotsT and sendT the right-button content, and pressT
     * the press squeeze.
     */
    private final AnimatedFloat shownT = new AnimatedFloat(this, 0, 220, CubicBezierInterpolator.EASE_OUT);
    private final AnimatedFloat cancelT = new AnimatedFloat(this, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);
    private final AnimatedFloat stopT = new AnimatedFloat(this, 0, 200, CubicBezierInterpolator.EASE_BOTH);
    private final AnimatedFloat dotsT = new AnimatedFloat(this, 0, 300, CubicBezierInterpolator.EASE_OUT_QUINT);
    private final AnimatedFloat sendT = new AnimatedFloat(this, 0, 200, CubicBezierInterpolator.EASE_BOTH);
    private final AnimatedFloat pressT = new AnimatedFloat(this, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
    /**
     * Values for rightMode. Switching modes does not redraw abruptly: onDraw cross-fades the
     * contents through stopT, dotsT, sendT and busyT.
     */
    public static final int RIGHT_STOP = 0;    // level bars
    public static final int RIGHT_DOTS = 1;    // three dots
    public static final int RIGHT_SEND = 2;    // send arrow
    public static final int RIGHT_BUSY = 3;    // rotating arc

    /**
     * Source circle for the right button's morph, in this view's coordinates. cmStart is a
     * pace-clock time, and 0 means onDraw should stamp it on the next frame.
     */
    private boolean circleMorph;
    private float cmX, cmY, cmR;
    private int cmColor;
    private long cmStart;
    private int rightMode = RIGHT_STOP;
    /**
     * spinStart is the uptime origin of the busy spinner's phase. busyOutStart is 0 when no
     * busy-to-send change is pending; otherwise it is the uptime at which that change begins,
     * which may lie in the future.
     */
    private long spinStart;
    private long busyOutStart;
    private long busyOutDuration;
    private final Delegate delegate;
    private View cancelAnchor, rightAnchor;
    private boolean shown, cancelShown;
    private boolean morph;
    private float morphX, morphY;
    /**
     * Per-bar smoothed heights, kept in 0.2..1 by onDraw. level trails levelTarget, and ring
     * decays toward zero every frame.
     */
    private final float[] bar = new float[3];
    private float level, levelTarget, ring;
    /**
     * Pace clock state: lastPaceFrame stays 0 until the first draw, and paceMs sums capped frame
     * deltas.
     */
    private long lastPaceFrame;
    private long paceMs;
    /**
     * Pace-clock time at which the bin's appearance starts; 0 means stamp it on the next frame.
     */
    private long cancelStart;
    /**
     * Guards against posting tick twice; tick and onDetachedFromWindow clear it.
     */
    private boolean tickPosted;
    private int pressed = -1;                  // 0 = cancel, 1 = stop island, 2 = right button
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path crossPath = new Path();
    private final Drawable sendDrawable;
    private final Paint islandFill = new Paint(Paint.ANTI_ALIAS_FLAG), islandRim = new Paint(Paint.ANTI_ALIAS_FLAG), islandShadow = new Paint(Paint.ANTI_ALIAS_FLAG), stopIcon = new Paint(Paint.ANTI_ALIAS_FLAG), gradPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BubbleProvider bubbleProvider;
    private boolean stopIsland;
    /**
     * Fly-in progress of the stop island and, separately, progress of its hide. While hiding,
     * stopOutFromV holds the fly-in value frozen at the moment the island was turned off.
     */
    private final AnimatedFloat stopIslandT = new AnimatedFloat(this, 0, 320, new CubicBezierInterpolator(0.25, 0.1, 0.25, 1));
    private final AnimatedFloat stopIslandOutT = new AnimatedFloat(this, 0, 150, CubicBezierInterpolator.EASE_OUT);
    private float stopOutFromV;
    /**
     * Resting center of the right button from the last drawn frame. drawStopIsland runs before the
     * button code in onDraw, so it always reads the previous frame's value, and it draws nothing
     * while lastBtnX is still 0. stopLastX and stopLastY keep the island's last shown position so
     * it can hide in place.
     */
    private float lastBtnX, lastBtnY, stopLastX, stopLastY;
    private final RectF stopRect = new RectF(), bubbleWin = new RectF();
    private final int[] myLoc = new int[2];
    public float reflectK, reflectBoost;  // reflection strength + boost
    private final Paint gemSheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gemRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix gemMatrix = new Matrix();
    /**
     * Day palette defaults, overwritten by setDayIconBase and setDayColors.
     */
    private int dayA = 0xFF0E9AA2, dayB = 0xFF1C7AD2, dayRim = 0xFF1C7AD2, dayIconBase = 0xFF8A8F94, dayIconRaw = 0x991B2227;
    /**
     * Night shaders that drawGem builds lazily and rebuilds whenever grad has been cleared.
     */
    private LinearGradient gemRim;
    private RadialGradient gemSheen;
    private BlurredBackgroundDrawable stopGlass;
    private Paint stopMask;
    private final Path stopClip = new Path();
    private boolean dark;
    /**
     * gradA and gradB are the gem gradient's end colors. binTint caches the last tint given to the
     * bin drawable so that a new color filter is only created when the tint changes.
     */
    private int gradA, gradB, binTint;
    private boolean gemDark;
    private boolean exiting, handOffGradient;
    private long exitStart;
    private final AnimatedFloat exitT = new AnimatedFloat(this, 0, 220, CubicBezierInterpolator.EASE_OUT);
    private final AnimatedFloat gradOutT = new AnimatedFloat(this, 0, 420, CubicBezierInterpolator.EASE_BOTH);
    private final AnimatedFloat busyT = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT);
    private final Paint spinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF spinRect = new RectF();
    private final Matrix glintMatrix = new Matrix();
    /**
     * Glint shaders cached by quantized opaque color; drawGlint clears the cache wholesale once it
     * grows past 256 entries.
     */
    private final SparseArray<SweepGradient> glintShaders = new SparseArray<>();
    private RLottieDrawable cancelBinD;
    private Drawable micDrawable;
    private BorderColorSource borderColorSource;

    /**
     * Loads the bin animation lazily and shows its first frame. If any setup step throws, it
     * returns null for that call, and onDraw draws a stroked cross instead.
     */
    private RLottieDrawable cancelBin() {
        if (cancelBinD == null) {
            try {
                cancelBinD = new RLottieDrawable(R.raw.chat_audio_record_delete_outline, dp(28), dp(28), false, null);
                cancelBinD.setAllowDecodeSingleFrame(true);
                cancelBinD.setMasterParent(this);
                cancelBinD.setCurrentFrame(0, false);
                // Resetting the cache makes onDraw's tint check apply a color filter to the
                // freshly built drawable.
                binTint = 0;
            } catch (Throwable e) {
                return null;
            }
        }
        return cancelBinD;
    }
    private static final long CM_DURATION = 340;  // circle morph duration on the pace clock
    /**
     * Frame callback that invalidates once per animation frame and reposts itself while the view
     * is attached and VISIBLE. It clears tickPosted first, so when it stops the flag is left false
     * and startTick can restart it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tickPosted = false;
            if (!isAttachedToWindow() || getVisibility() != VISIBLE) return;
            invalidate();
            tickPosted = true;
            postOnAnimation(this);
        }
    };

    public DictationControlsView(Context context, Delegate delegate) {
        super(context);
        this.delegate = delegate;
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeWidth(dpf2(2f));
        whitePaint.setColor(0xFFFFFFFF);
        // mutate() gives this view its own drawable state, so the white filter set here and by
        // setSendIconColor does not tint other users of the same resource.
        sendDrawable = context.getResources().getDrawable(R.drawable.send_plane_24).mutate();
        sendDrawable.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
    }

    // Night: drifting diagonal gradient, a gliding sheen and a rim light. Day: flat fill.
    private void drawGem(Canvas canvas, float cx, float cy, float r, float a, long now) {
        // Day branch: a flat disc. Clearing grad makes the night shaders rebuild if the palette
        // turns dark again.
        if (!dark) {
            gradPaint.setShader(null);
            gradPaint.setColor(dayA != 0 ? dayA : 0xFF3A8EE6);
            gradPaint.setAlpha((int) (255 * a));
            canvas.drawCircle(cx, cy, r, gradPaint);
            grad = null;
            return;
        }
        // Each shader is defined in unit space (about -1..1) and placed per frame through
        // gemMatrix, so it only needs rebuilding when the colors change.
        if (grad == null || gemDark != dark) {
            gemDark = dark;
            int mid = dark ? DictationGlow.nightTint(0xFF2FB8FF) : 0xFF1592B8;
            grad = new LinearGradient(-1f, 0f, 1f, 0f, new int[]{gradB, mid, gradA}, null, Shader.TileMode.MIRROR);
            gradPaint.setShader(grad);
            gemSheen = new RadialGradient(0, 0, 1f, new int[]{0x2EFFFFFF, 0x1FFFFFFF, 0x0DFFFFFF, 0x00FFFFFF}, new float[]{0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP);
            gemSheenPaint.setShader(gemSheen);
            gemRim = new LinearGradient(0f, -1f, 0f, 1f, new int[]{0x40FFFFFF, 0x0AFFFFFF, 0x14FFFFFF}, new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP);
            gemRimPaint.setShader(gemRim);
            gemRimPaint.setStyle(Paint.Style.STROKE);
        }
        // drift runs from 0 to 1 every 5 s. Worked example: at now=12500, drift is 0.5, which
        // gives a 2-unit shift; scaled by r*2.6 (52 for r=20), that is a 104 px shift along the
        // 35-degree axis. The MIRROR tile mode keeps the flow seamless.
        float drift = (now % 5000) / 5000f;
        gemMatrix.setTranslate(4f * drift, 0f);           // main gradient flows horizontally
        gemMatrix.postScale(r * 2.6f, r * 2.6f);
        gemMatrix.postRotate(35f);
        gemMatrix.postTranslate(cx, cy);
        grad.setLocalMatrix(gemMatrix);
        gradPaint.setAlpha((int) (255 * a));
        canvas.drawCircle(cx, cy, r, gradPaint);
        float sdx = 0.06f * r * (float) Math.sin(drift * Math.PI * 2);  // sheen glides ±6% of r
        // The sheen is an ellipse 1.35r wide and 0.62r tall, centered 0.62r above the middle and
        // clipped to the disc by drawCircle.
        gemMatrix.setScale(r * 1.35f, r * 0.62f);
        gemMatrix.postTranslate(cx + sdx, cy - r * 0.62f);
        gemSheen.setLocalMatrix(gemMatrix);
        gemSheenPaint.setAlpha((int) (255 * a));
        canvas.drawCircle(cx, cy, r, gemSheenPaint);
        // The rim gradient spans the diameter top to bottom. The stroke is inset by about half its
        // width so it stays inside the disc.
        gemMatrix.setScale(r, r);
        gemMatrix.postTranslate(cx, cy);
        gemRim.setLocalMatrix(gemMatrix);
        gemRimPaint.setStrokeWidth(Math.max(1f, dpf2(0.8f)));
        gemRimPaint.setAlpha((int) (255 * a));
        canvas.drawCircle(cx, cy, r - dpf2(0.4f), gemRimPaint);
    }

    // the enter view's own mic icon inside the right anchor, drawn into the button on exit
    private View findNativeMic() {
        // Scans only the anchor's direct children and returns the first animated icon view that
        // has been laid out with a nonzero width.
        if (!(rightAnchor instanceof ViewGroup)) return null;
        ViewGroup parent = (ViewGroup) rightAnchor;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ChatActivityEnterViewAnimatedIconView && child.getWidth() > 0) return child;
        }
        return null;
    }

    // morph the right button in from a circle {x, y, r} given in window coords
    public void setCircleMorph(float[] circleWin, int color) {
        // A null argument turns the morph off. Otherwise the window point is shifted by this
        // view's current window location, and the radius is used as given.
        circleMorph = circleWin != null;
        if (circleMorph) {
            getLocationInWindow(myLoc);
            cmX = circleWin[0] - myLoc[0];
            cmY = circleWin[1] - myLoc[1];
            cmR = circleWin[2];
            cmColor = color;
            cmLogFrames = 0;
            // Setting cmStart to 0 makes onDraw stamp it as paceMs+1, so the morph begins on the
            // next drawn frame at s=0.
            cmStart = 0;
            if (micDrawable == null) {
                micDrawable = getResources().getDrawable(R.drawable.input_mic_pressed).mutate();
            }
            micDrawable.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
        }
    }

    // exit: the cancel bin shrinks, rotates and fades; the right button turns back into a mic
    public void beginExit() {
        // exitT then eases from its current value toward 1; setShown resets it to 0. Clearing
        // morph makes the bin take the exit branch in onDraw instead of the dot-growth branch.
        exiting = true;
        morph = false;
        exitStart = SystemClock.uptimeMillis();
        if (micDrawable == null) {
            micDrawable = getResources().getDrawable(R.drawable.input_mic_pressed).mutate();
            micDrawable.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
        }
        invalidate();
    }

    /**
     * Clamps x to 0..1 and returns 1-(1-x)^3; for example, x=0.5 gives 0.875.
     */
    private static float easeOut3(float x) {
        float u = 1f - Math.max(0f, Math.min(1f, x));
        return 1f - u * u * u;
    }

    /**
     * Clamped cubic ease-in-out: x=0.25 gives 0.0625, and x=0.75 gives 0.9375.
     */
    private static float easeBoth(float x) {
        float c = Math.max(0f, Math.min(1f, x));
        return c < 0.5f ? 4f * c * c * c : 1f - (float) Math.pow(-2f * c + 2f, 3) / 2f;
    }

    // highlight arc of 140deg around centerDeg, brightest in the middle
    private void drawGlint(Canvas canvas, float cx, float cy, float rr, float centerDeg, int color, float alpha) {
        if (alpha <= 0.01f) return;
        // Masking with 0xF8 drops the low three bits of each channel, so nearby sampled colors
        // share one shader.
        int c = 0xFF000000 | (color & 0x00F8F8F8);      // opaque, quantized so the shader cache stays small
        SweepGradient sg = glintShaders.get(c);
        if (sg == null) {
            // c0 is the same RGB with zero alpha, so the arc fades to transparent at both ends
            // instead of to black.
            int c0 = 0x00FFFFFF & c;
            sg = new SweepGradient(0f, 0f,
                    new int[]{c0, c, c0, c0},
                    new float[]{0f, 14f / 72f, 28f / 72f, 1f});  // 0, 70deg, 140deg
            if (glintShaders.size() > 256) {  // bounded: sampled colors can vary a lot
                glintShaders.clear();
            }
            glintShaders.put(c, sg);
        }
        // The sweep's opaque stop sits at 70 degrees, so rotating by centerDeg-70 puts it at
        // centerDeg. For centerDeg -90, the arc runs from -160 to -20 degrees, brightest at the
        // top.
        glintMatrix.setRotate(centerDeg - 70f);
        glintMatrix.postTranslate(cx, cy);
        sg.setLocalMatrix(glintMatrix);
        rimPaint.setShader(sg);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeCap(Paint.Cap.BUTT);
        rimPaint.setStrokeWidth(Math.max(1f, AndroidUtilities.dpf2(1.1f)));
        // The color comes from the shader, while the paint alpha still scales its output.
        rimPaint.setColor(0xFFFFFFFF);
        rimPaint.setAlpha((int) (255 * Math.min(1f, alpha)));
        tmp.set(cx - rr, cy - rr, cx + rr, cy + rr);
        canvas.drawArc(tmp, centerDeg - 70f, 140f, false, rimPaint);
        // The shader is cleared so rimPaint does not carry it into later draws.
        rimPaint.setShader(null);
    }

    // shared "light border" tone derived from a sampled background color
    private int lightBorderTone(int c) {
        // Night: the sampled color moved 40% toward white. Day: dayIconBase blended toward the
        // midpoint of the sample and dayRim, by a factor read from DictationGlowConfig.
        return dark
                ? ColorUtils.blendARGB(c, 0xFFFFFFFF, 0.4f)
                : ColorUtils.blendARGB(dayIconBase, ColorUtils.blendARGB(c, dayRim, 0.5f),
                DictationGlowConfig.get(11));
    }

    // icon tint for the cancel bin and the stop icon; in day mode it follows reflectK
    private int crossTone(int c) {
        if (dark) {
            return lightBorderTone(c);
        }
        float k = DictationGlowConfig.get(11) * Math.max(0f, Math.min(1f, reflectK));
        // In day mode with a negligible reflection factor, the raw icon color is returned with its
        // own alpha untouched.
        if (k <= 0.004f) {
            return dayIconRaw;
        }
        // Otherwise the color blends from dayIconRaw toward an opaque mix of the sample and
        // dayRim, by k = config factor × clamped reflectK.
        return ColorUtils.blendARGB(dayIconRaw, ColorUtils.blendARGB(c, dayRim, 0.5f) | 0xFF000000, k);
    }

    public void setBorderColorSource(BorderColorSource source) {
        borderColorSource = source;
    }

    public void setStopGlass(BlurredBackgroundDrawable glass) {
        // The glass gets no radius and no shadow because drawStopIsland cuts it to a circle with a
        // mask and draws its own shadow.
        stopGlass = glass;
        if (glass != null) {
            glass.setRadius(0);
            glass.setShadowAlpha(0f);
        }
    }

    private static float smooth01(float x) {
        // Smoothstep without clamping; callers clamp x first. x=0.25 gives 0.15625, and x=0.5
        // gives 0.5.
        return x * x * (3f - 2f * x);
    }

    // show the controls straight in the busy state, without the appear animation
    public void showBusy() {
        // Restarts the spinner phase. The forced values below set up fades: sendT at 1 eases
        // toward 0 because the mode is busy, busyT at 0 eases up, and gradOutT at 1 eases down, so
        // the arrow fades out while the spinner and gem fade in.
        spinStart = SystemClock.uptimeMillis();
        setVisibility(VISIBLE);
        shown = true;
        cancelShown = false;
        morph = false;
        circleMorph = false;
        exiting = false;
        stopIsland = false;
        handOffGradient = false;
        shownT.force(1f);
        cancelT.force(0f);
        stopT.force(0f);
        dotsT.force(0f);
        sendT.force(1f);
        busyT.force(0f);
        busyOutStart = 0;
        gradOutT.force(1f);
        rightMode = RIGHT_BUSY;
        invalidate();
    }

    // RIGHT_BUSY -> RIGHT_SEND, starting after delayMs and lasting durationMs
    public void endBusy(long delayMs, long durationMs) {
        // Ignored unless the mode is busy. The duration is raised to at least 1 ms so busyOut
        // never divides by zero. For example, endBusy(100, 300) starts the change 100 ms from now
        // and ends it 400 ms from now.
        if (rightMode != RIGHT_BUSY) return;
        busyOutStart = SystemClock.uptimeMillis() + delayMs;
        busyOutDuration = Math.max(1, durationMs);
        invalidate();
    }

    private float busyOut(long now) {
        // Returns -1 when no change is pending. Before the start time the raw progress is negative
        // and clamps to 0.
        if (busyOutStart == 0) return -1f;  // not running
        float p = Math.max(0f, Math.min(1f, (now - busyOutStart) / (float) busyOutDuration));
        // On completion it switches to the send state and forces every related value to match the
        // last transition frame: gem off (gradOutT 1 with handOff on), spinner off, arrow fully
        // on. This means there is no visible jump when bo stops being used.
        if (p >= 1f) {
            busyOutStart = 0;
            rightMode = RIGHT_SEND;  // settle in the send state
            handOffGradient = true;
            gradOutT.force(1f);
            busyT.force(0f);
            sendT.force(1f);
            return 1f;
        }
        return CubicBezierInterpolator.EASE_BOTH.getInterpolation(p);
    }

    public void hideInstantly() {
        // Skips the fade-out. Setting GONE also stops tick on its next run, because tick requires
        // VISIBLE.
        shown = false;
        cancelShown = false;
        shownT.force(0f);
        cancelT.force(0f);
        setVisibility(GONE);
    }

    public void setSendIconColor(int color) {
        sendDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public void setBubbleProvider(BubbleProvider provider) {
        bubbleProvider = provider;
    }

    public void setStopIsland(boolean on) {
        // Turning it on restarts the fly-in from 0. Turning it off freezes the current fly-in
        // value, and drawStopIsland then runs the hide from that point while stopIslandOutT eases
        // from 0 to 1.
        if (stopIsland == on) {
            return;
        }
        stopIsland = on;
        if (on) {
            stopIslandT.force(0f);
            stopIslandOutT.force(0f);
        } else {
            stopOutFromV = stopIslandT.get();      // fade out from the current value
            stopIslandT.force(stopOutFromV);
        }
        invalidate();
    }

    public void setDayIconBase(int c) {
        // dayIconBase is the opaque version used in blends, while dayIconRaw keeps the caller's
        // alpha for the untinted icon.
        dayIconBase = 0xFF000000 | c;
        dayIconRaw = c;
    }

    // day palette: gem colors and rim tint
    public void setDayColors(int a, int b, int rim) {
        dayA = a;
        dayB = b;
        dayRim = rim;
        // Only day mode applies the colors at once; in night mode they are stored and picked up by
        // the next setPalette(false).
        if (!dark) {
            gradA = a;
            gradB = b;
            grad = null;
            invalidate();
        }
    }

    public void setPalette(boolean dark, int stopTint) {
        this.dark = dark;
        // Night gradient ends come from DictationGlow.nightTint, and day mode uses the stored day
        // colors. Clearing grad makes drawGem rebuild its shaders.
        gradA = dark ? DictationGlow.nightTint(0xFF2F7BFF) : dayA;
        gradB = dark ? DictationGlow.nightTint(0xFF8E5BFF) : dayB;
        grad = null;  // rebuild
        islandFill.setColor(dark ? 0x66303640 : 0xA6FFFFFF);
        islandRim.setStyle(Paint.Style.STROKE);
        islandRim.setStrokeWidth(dpf2(0.66f));
        islandRim.setColor(dark ? 0x26FFFFFF : 0x1A000000);
        islandShadow.setColor(0x01000000);
        islandShadow.setShadowLayer(dpf2(1f), 0, dpf2(0.33333334f), dark ? 0x66000000 : 0x33000000);
        stopIcon.setColor(stopTint);
        invalidate();
    }

    /**
     * Night gem gradient; null means drawGem must rebuild it.
     */
    private LinearGradient grad;

    public void setMorphFrom(float[] dotWin, int dotColor) {
        // The bin grows out of a dot at this window point, drawn in dotColor. A null argument
        // turns the dot morph off.
        morph = dotWin != null;
        if (morph) {
            getLocationInWindow(myLoc);
            morphX = dotWin[0] - myLoc[0];
            morphY = dotWin[1] - myLoc[1];
            dotPaint.setColor(dotColor);
        }
    }

    public void setAnchors(View cancel, View right) {
        // centerOf accepts only anchors that descend from this view's parent; any other anchor is
        // skipped.
        cancelAnchor = cancel;
        rightAnchor = right;
    }

    public void setColors(int icon, int blue) {
        iconPaint.setColor(icon);
        bluePaint.setColor(blue);
        ringPaint.setColor(blue);
        invalidate();
    }

    private void startTick() {
        // The post happens only while attached. Otherwise onAttachedToWindow starts the tick once
        // the view is attached and visible.
        if (tickPosted) {
            return;
        }
        if (isAttachedToWindow()) {
            tickPosted = true;
            postOnAnimation(tick);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) startTick();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag lets startTick repost after the view is attached again.
        removeCallbacks(tick);
        tickPosted = false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView may be an ancestor, so the view's own visibility is also checked before
        // ticking.
        if (visibility == VISIBLE && getVisibility() == VISIBLE) startTick();
    }

    public void setShown(boolean value) {
        // This returns early only when both flags already match, so setShown(true) after
        // setCancelShown(false) still runs the full reset.
        if (shown == value && cancelShown == value) {
            return;
        }
        shown = value;
        cancelShown = value;
        if (value) {
            setVisibility(VISIBLE);
            startTick();
            cancelT.force(0f);
            exiting = false;
            handOffGradient = false;
            exitT.force(0f);
            cancelStart = 0;  // resolves to paceMs+1 on first frame
            // With a circle morph, shownT starts at 1 so the overall fade does not fight the
            // morph. Hiding only clears the flags, and onDraw fades shownT out, then sets GONE.
            shownT.force(circleMorph ? 1f : 0f);    // the circle morph carries the appearance itself
            rightMode = RIGHT_STOP;
            stopT.force(1f);
            dotsT.force(0f);
            sendT.force(0f);
        }
        invalidate();
    }

    public void setCancelShown(boolean value) {
        cancelShown = value;
        // Hiding the bin also ends the dot morph, so the bin fades through cancelT as usual.
        if (!value) {
            morph = false;
        }
        invalidate();
    }

    public int getRightMode() {
        return rightMode;
    }

    // when set, the button gradient fades out once the right button is in the send state
    public void setHandOff(boolean value) {
        handOffGradient = value;
        invalidate();
    }

    public void setRightMode(int mode) {
        if (rightMode == mode) return;
        rightMode = mode;
        invalidate();
    }

    public void setLevel(float value) {
        // onDraw moves level 20% of the remaining gap each frame: from 0 toward a target of 1 it
        // goes 0.2, 0.36, 0.488.
        levelTarget = value;
    }

    private int cmLogFrames;

    // anchor center in this view's coordinates; false if the anchor isn't under our parent
    private boolean centerOf(View v, float[] out) {
        // A view that has not been laid out (width 0) fails. The center starts in the view's own
        // coordinates and gains left, top and translation at each step up to this view's parent,
        // then has this view's left and top subtracted. Scale and rotation are ignored. Example: a
        // 40-px anchor at left 10 inside a container at left 100, with this view at left 0, gives
        // x = 20 + 10 + 100 = 130.
        if (v == null || v.getWidth() == 0) return false;
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        View cur = v;
        ViewParent myParent = getParent();
        while (cur != null && cur != myParent) {
            x += cur.getLeft() + cur.getTranslationX();
            y += cur.getTop() + cur.getTranslationY();
            ViewParent vp = cur.getParent();
            cur = vp instanceof View ? (View) vp : null;
        }
        if (cur == null) return false;
        out[0] = x - getLeft();
        out[1] = y - getTop();
        return true;
    }

    /**
     * Buffer for getSendRestInWindow: center x, center y, radius, left, top.
     */
    private final float[] rest = new float[5];
    private final int[] micLoc = new int[2];

    @Override
    protected void onDraw(Canvas canvas) {
        // Once fully faded and not shown, the view sets GONE and returns without invalidating,
        // which ends both the redraw loop and the tick.
        float t = shownT.set(shown);
        if (t <= 0 && !shown) {
            setVisibility(GONE);
            return;
        }
        level += (levelTarget - level) * 0.2f;
        long now = SystemClock.uptimeMillis();
        final float press = pressT.set(pressed >= 0);
        // pace clock: advances by frame time, at most 20ms per frame
        final long frameNow = SystemClock.uptimeMillis();
        // A delta is capped at 20 ms, so a 200 ms stall advances pace animations by only 20 ms
        // instead of jumping.
        if (lastPaceFrame == 0) lastPaceFrame = frameNow;
        paceMs += Math.min(20, frameNow - lastPaceFrame);
        lastPaceFrame = frameNow;
        // Start times are stamped as paceMs+1, so the first frame computes a negative progress
        // that clamps to 0.
        if (cmStart == 0) cmStart = paceMs + 1;
        if (cancelStart == 0) cancelStart = paceMs + 1;
        // While visible, the bin's progress is driven directly on the pace clock as a 170 ms
        // ease-in-out, not by cancelT's own easing. For example, 85 ms after the start it is 0.5.
        if (cancelShown && !exiting) cancelT.force(easeBoth((paceMs - cancelStart) / 170f));
        // On exit, the last bin value is scaled down by the exit progress.
        final float cSrc = exiting ? cancelT.get() * (1f - exitT.set(true)) : cancelT.set(cancelShown);
        // During the dot morph shownT is ignored, so the bin can grow out of the dot before the
        // overlay's own fade has finished.
        final float cancelF = cSrc * (morph && cancelShown ? 1f : t);
        if ((cancelF > 0 || (morph && cancelShown)) && centerOf(cancelAnchor, center)) {
            float x = center[0], y = center[1];
            // The 44 dp square is the cancel touch target used by hit.
            cancelRect.set(x - dp(22), y - dp(22), x + dp(22), y + dp(22));
            float scale, rot = 0;
            float ep = 0;
            if (exiting) {
                // On exit the bin shrinks to 0.6 and rot reaches 30 degrees. The bin branch
                // applies only a quarter of rot, which is 7.5 degrees.
                ep = exitT.get();
                x = center[0];
                y = center[1];
                rot = 30f * ep;
                scale = AndroidUtilities.lerp(1f, 0.6f, ep);
            } else if (morph && cancelShown) {
                // grow out of the dot: move toward the anchor, scale and rotate with the phase
                x = AndroidUtilities.lerp(morphX, x, cancelF);
                y = AndroidUtilities.lerp(morphY, y, cancelF);
                // The dot fades and shrinks over the first 55% of cancelF. For example, at cancelF
                // 0.275 it has alpha 0.5 and radius 5 dp × 0.675.
                float dotA = 1f - Math.min(1f, cancelF / 0.55f);
                if (dotA > 0) {
                    dotPaint.setAlpha((int) (dotA * 255));
                    canvas.drawCircle(x, y, dpf2(5f) * AndroidUtilities.lerp(1f, 0.35f, Math.min(1f, cancelF / 0.55f)), dotPaint);
                }
                scale = AndroidUtilities.lerp(0.35f, 1f, cancelF);
                rot = -90f * (1f - cancelF);
            } else {
                // EASE_OUT_BACK overshoots, so the bin briefly grows past full size before
                // settling.
                scale = AndroidUtilities.lerp(0.5f, 1f, CubicBezierInterpolator.EASE_OUT_BACK.getInterpolation(cancelF));
            }
            if (pressed == 0) scale *= 1f - 0.12f * press;
            int savedIconColor = iconPaint.getColor();
            // Tints the icon from the color sampled at the bin's center in window coordinates. The
            // saved color is restored after drawing.
            if (borderColorSource != null) {
                getLocationInWindow(myLoc);
                int c = borderColorSource.colorAtWindow(myLoc[0] + x, myLoc[1] + y);
                if (c != 0) iconPaint.setColor(crossTone(c));
            }
            int savedIconAlpha = iconPaint.getAlpha();
            // Outside exit, the icon reaches full alpha once cancelF is 0.625; during exit it
            // fades with the exit progress.
            iconPaint.setAlpha((int) (savedIconAlpha * (exiting ? (1f - ep) : Math.min(1f, cancelF * 1.6f))));
            float r = dpf2(6.2f) * scale;
            canvas.save();
            RLottieDrawable bin = cancelBin();
            if (bin != null) {
                canvas.rotate(0.25f * rot, x, y);  // small tilt
                canvas.scale(scale, scale, x, y);
                // A new color filter is created only when the tint changes.
                if (binTint != iconPaint.getColor()) {
                    binTint = iconPaint.getColor();
                    bin.setColorFilter(new PorterDuffColorFilter(0xFF000000 | binTint, PorterDuff.Mode.SRC_IN));
                }
                // Bounds are a 28 dp square around the center, the same size the drawable was
                // created at.
                int s = dp(14);
                bin.setBounds((int) x - s, (int) y - s, (int) x + s, (int) y + s);
                bin.setAlpha(iconPaint.getAlpha());
                bin.draw(canvas);
            } else {
                canvas.rotate(rot, x, y);
                crossPath.rewind();
                crossPath.moveTo(x - r, y - r);
                crossPath.lineTo(x + r, y + r);
                crossPath.moveTo(x - r, y + r);
                crossPath.lineTo(x + r, y - r);
                canvas.drawPath(crossPath, iconPaint);
            }
            canvas.restore();
            // setColor also restores the alpha changed above.
            iconPaint.setColor(savedIconColor);
        } else {
            // An empty rect disables the cancel target in hit.
            cancelRect.setEmpty();
        }
        // The island is drawn before the button and reads lastBtnX and lastBtnY from the previous
        // frame.
        drawStopIsland(canvas, t);
        if (centerOf(rightAnchor, center)) {
            // Fallback position: a 19 dp radius circle inset 3 dp from the anchor's right and
            // bottom edges.
            float right = center[0] + rightAnchor.getWidth() / 2f;
            float rcx = right - dpf2(3f) - dpf2(19f);
            float rcy = center[1] + rightAnchor.getHeight() / 2f - dpf2(3f) - dpf2(19f);
            float vr = dpf2(19f);
            boolean exact = bubbleProvider != null && bubbleProvider.getSendRestInWindow(rest);
            int sendDx = 0, sendDy = 0;
            if (exact) {
                getLocationInWindow(myLoc);
                rcx = rest[0] - myLoc[0];
                rcy = rest[1] - myLoc[1];
                vr = rest[2];
                sendDx = (int) rest[3] - myLoc[0];   // send icon at its exact resting point
                sendDy = (int) rest[4] - myLoc[1];
            }
            float stopF = stopT.set(rightMode == RIGHT_STOP);
            float dotsF = dotsT.set(rightMode == RIGHT_DOTS);
            float bo = busyOut(now);
            // While busy is ending, the arrow follows the busy-out progress instead of sendT.
            float sendF = bo >= 0 ? bo : sendT.set(rightMode == RIGHT_SEND);
            float easeT = CubicBezierInterpolator.EASE_OUT_BACK.getInterpolation(Math.min(1f, t));
            // The appear scale rises from 0.7 with overshoot. It stays at 1 during the circle
            // morph or exit, which animate size their own way.
            float sz = (circleMorph || exiting) ? 1f : AndroidUtilities.lerp(0.7f, 1f, easeT);
            if (pressed == 2) sz *= 1f - 0.08f * press;
            float rr = vr * sz;
            // cmT runs over 340 ms of pace time, and s is its cosine ease. For example, cmT 0.5
            // gives s 0.5. Without a morph, s is 1.
            float cmT = Math.max(0f, Math.min(1f, (paceMs - cmStart) / (float) CM_DURATION));
            float s = circleMorph ? (float) (0.5 - Math.cos(cmT * Math.PI) * 0.5) : 1f;
            // The resting center is recorded before the morph lerp, so the island targets the
            // final spot, not the moving circle.
            lastBtnX = rcx;
            lastBtnY = rcy;
            if (s < 1f) {          // circle morph: from the source circle to the resting button
                rcx = AndroidUtilities.lerp(cmX, rcx, s);
                rcy = AndroidUtilities.lerp(cmY, rcy, s);
                rr = AndroidUtilities.lerp(cmR, rr, s);
            }
            // During the morph or exit the alpha is full while shown; otherwise it reaches full at
            // t 0.625.
            final float alpha0 = (circleMorph || exiting) ? (shown ? 1f : t) : Math.min(1f, t * 1.6f);
            // The 48 dp touch target follows the current, possibly morphing, center.
            rightRect.set(rcx - dp(24), rcy - dp(24), rcx + dp(24), rcy + dp(24));  // touch target
            float ey = exiting ? exitT.set(true) : 0f;
            // The ring loses 25% each frame and is drawn only while above 0.01. Its radius
            // breathes by 0.3 dp on a sine wave.
            ring += (0f - ring) * 0.25f;     // attention ring damps to zero
            if (ring > 0.01f) {
                float ringR = rr + dpf2(0.8f) + dpf2(1.8f) * ring + dpf2(0.3f) * (float) Math.sin(now / 240.0);
                ringPaint.setAlpha((int) (alpha0 * 255 * (ring * 0.3f + 0.22f)));
                canvas.drawCircle(rcx, rcy, ringR, ringPaint);
            }
            boolean sunk = exiting && alpha0 < 1f;  // on exit, overlapping content fades as one layer
            int layerSave = -1;
            if (sunk) {
                layerSave = canvas.saveLayerAlpha(rcx - rr - dp(2), rcy - rr - dp(2), rcx + rr + dp(2), rcy + rr + dp(2), (int) (alpha0 * 255));
            }
            // Inside the layer the layer carries alpha0, so contents draw at full alpha.
            float alpha = sunk ? 1f : alpha0;
            int savedBlue = bluePaint.getAlpha(), savedBlueColor = bluePaint.getColor();
            // During the morph the base color blends from the source circle's color.
            if (s < 1f) bluePaint.setColor(ColorUtils.blendARGB(cmColor, savedBlueColor, s));
            bluePaint.setAlpha((int) (savedBlue * alpha));
            canvas.drawCircle(rcx, rcy, rr, bluePaint);
            bluePaint.setColor(savedBlueColor);
            bluePaint.setAlpha(savedBlue);
            // The gem fades with the busy-out progress, with the exit, or through gradOutT once
            // the send state has handoff set.
            float bluePart = bo >= 0 ? (1f - bo) : (exiting ? (1f - ey) : (1f - gradOutT.set(rightMode == RIGHT_SEND && handOffGradient)));
            // Multiplying by s makes the gem come in together with the morph.
            float tintA = bluePart * (alpha * s);
            if (tintA > 0.01f && gradA != 0) {
                drawGem(canvas, rcx, rcy, rr, tintA, now);
            }
            // mic icon inside the growing circle, fading out during the morph
            if (s < 1f && micDrawable != null) {
                // The source mic fades and shrinks to 0.6 over the first half of the morph. For
                // example, s=0.25 gives alpha 0.5 and scale 0.8.
                float ma = 1f - Math.min(1f, s / 0.5f);
                if (ma > 0) {
                    int mw = micDrawable.getIntrinsicWidth(), mh = micDrawable.getIntrinsicHeight();
                    float ms = AndroidUtilities.lerp(1f, 0.6f, Math.min(1f, s / 0.5f));
                    canvas.save();
                    canvas.scale(ms, ms, rcx, rcy);
                    micDrawable.setBounds((int) (rcx - mw / 2f), (int) (rcy - mh / 2f), (int) (rcx - mw / 2f) + mw, (int) (rcy - mh / 2f) + mh);
                    micDrawable.setAlpha((int) (ma * 255));
                    micDrawable.draw(canvas);
                    canvas.restore();
                }
            }
            // The bars appear over the last 60% of the morph; s=0.7 gives 0.5.
            float barsAmt = s >= 1f ? 1f : Math.max(0f, (s - 0.4f) / 0.6f);
            // exit: the mic fades back in, preferably the enter view's own icon
            View nativeMic = exiting ? findNativeMic() : null;
            if (exiting && nativeMic != null && ey > 0) {
                nativeMic.getLocationInWindow(micLoc);
                getLocationInWindow(myLoc);
                float ms = AndroidUtilities.lerp(0.6f, 1f, ey);
                // The layer fades the enter view's own mic in with the exit progress. The canvas
                // is scaled from 0.6 to 1 and moved so the view's origin centers it in the button,
                // and then the view draws itself here.
                int saved = canvas.saveLayerAlpha(rcx - rr, rcy - rr, rcx + rr, rcy + rr, (int) (ey * 255f * alpha));
                canvas.scale(ms, ms, rcx, rcy);
                canvas.translate(rcx - nativeMic.getWidth() / 2f, rcy - nativeMic.getHeight() / 2f);
                nativeMic.draw(canvas);
                canvas.restoreToCount(saved);
            } else if (exiting && micDrawable != null) {
                float ma = ey;
                if (ma > 0) {
                    int mw = micDrawable.getIntrinsicWidth(), mh = micDrawable.getIntrinsicHeight();
                    float ms = AndroidUtilities.lerp(0.6f, 1f, ma);
                    canvas.save();
                    canvas.scale(ms, ms, rcx, rcy);
                    micDrawable.setBounds((int) (rcx - mw / 2f), (int) (rcy - mh / 2f), (int) (rcx - mw / 2f) + mw, (int) (rcy - mh / 2f) + mh);
                    micDrawable.setAlpha((int) (ma * 255 * alpha));
                    micDrawable.draw(canvas);
                    canvas.restore();
                }
            }
            // The layer is closed before the bars, spinner and arrow, which apply alpha0
            // themselves.
            if (layerSave >= 0) canvas.restoreToCount(layerSave);
            if (stopF > 0 || dotsF > 0) {
                // d is the dots' share of the blend. For example, stopF 0.25 and dotsF 0.75 give d
                // 0.75.
                float d = dotsF / Math.max(0.001f, stopF + dotsF);
                // three level bars that flatten into pulsing dots as d goes to 1
                for (int i = 0; i < 3; i++) {
                    // Each bar uses a different period (150, 187, 224 ms per radian) and phase, so
                    // the bars move out of step.
                    float wave = (float) Math.sin(now / (i * 37 + 150.0) + i * 1.9);
                    // With level 0.5 and wave 0 the target is about 0.59 ± 0.05. It is clamped to
                    // 0.2..1, and the bar moves 30% of the way there per frame.
                    float tgt = level * (0.18f * wave + 0.62f) + 0.28f + (float) Math.sin(now / 260.0 + i) * 0.05f;
                    bar[i] += (Math.max(0.2f, Math.min(1f, tgt)) - bar[i]) * 0.3f;
                    // The dot pulse ranges over 0.55..1 and only takes effect as d approaches 1.
                    float dotPulse = (float) Math.max(0, Math.sin(now / 200.0 - i * 0.9)) * 0.45f + 0.55f;
                    float bw = dpf2(3.2f) * sz;                     // geometry scales with the button
                    // Bars are 6.5 to 16.5 dp tall (bar 0.2 to 1) and flatten to 4.2 dp dots.
                    float h = AndroidUtilities.lerp(dpf2(6.5f) + dpf2(10f) * bar[i], dpf2(4.2f), d) * sz;
                    float step = AndroidUtilities.lerp(dpf2(6f), dpf2(6.5f), d) * sz;
                    float bcy = rcy;
                    float bx = rcx + (i - 1) * step;
                    tmp.set(bx - bw / 2f, bcy - h / 2f, bx + bw / 2f, bcy + h / 2f);
                    whitePaint.setAlpha((int) (alpha0 * 255 * barsAmt * (1f - ey) * Math.max(stopF, dotsF) * AndroidUtilities.lerp(1f, dotPulse, d)));
                    canvas.drawRoundRect(tmp, bw / 2f, bw / 2f, whitePaint);
                }
            }
            // busy spinner; while busy ends it fades out as the send state comes in
            float busyF = bo >= 0 ? (1f - bo) : busyT.set(rightMode == RIGHT_BUSY);
            if (busyF > 0.01f) {
                spinPaint.setStyle(Paint.Style.STROKE);
                spinPaint.setStrokeCap(Paint.Cap.ROUND);
                spinPaint.setStrokeWidth(dpf2(2f));
                spinPaint.setColor(0xFFFFFFFF);
                spinPaint.setAlpha((int) (busyF * 255 * alpha0));
                // The radius grows from 0.7 to 1 of 8.5 dp as the spinner fades in.
                float rMax = dpf2(8.5f) * AndroidUtilities.lerp(0.7f, 1f, busyF);
                spinRect.set(rcx - rMax, rcy - rMax, rcx + rMax, rcy + rMax);
                // each 1.4s cycle the head advances 220deg, then the tail catches up
                long elapsed = now - spinStart;
                long cycle = elapsed / 1400;
                float ph = (elapsed % 1400) / 1400f;
                float a = smooth01(Math.min(1f, ph * 2f));
                float b = smooth01(Math.max(0f, ph * 2f - 1f));
                // 18 × 220 degrees is 3960, exactly 11 turns, so idx wraps without a visible jump.
                float idx = cycle % 18;
                float base = (elapsed % 6000) / 6000f * 360f * 5f;  // 5 revolutions per 6s
                float tail = idx * 220f + b * 220f;
                float head = idx * 220f + 220f * a;
                // The sweep is 30 degrees at the start of a cycle, 250 halfway, and 30 again at
                // the end. At ph 0.25 or 0.75 it is 140.
                canvas.drawArc(spinRect, (base + tail) % 360f, head + 30f - tail, false, spinPaint);
            }
            if (sendF > 0) {
                int w = sendDrawable.getIntrinsicWidth(), h = sendDrawable.getIntrinsicHeight();
                // When the provider gives exact placement, the arrow uses its left and top;
                // otherwise it is centered on the button.
                int fx = exact ? sendDx : (int) (rcx - w / 2f);
                int fy = exact ? sendDy : (int) (rcy - h / 2f);
                sendDrawable.setBounds(fx, fy, fx + w, fy + h);
                // The arrow grows from 0.6 and shrinks back during exit.
                float ss = AndroidUtilities.lerp(0.6f, 1f, sendF * (exiting ? (1f - ey) : 1f)) * sz;
                canvas.save();
                if (ss != 1f) canvas.scale(ss, ss, fx + w / 2f, fy + h / 2f);
                sendDrawable.setAlpha((int) (255 * sendF * (exiting ? (1f - ey) : 1f) * alpha0));
                sendDrawable.draw(canvas);
                canvas.restore();
            }
        }
        // Redraws every frame while visible; only the early return above stops the loop.
        invalidate();
    }

    // stop island: flies from the right button (or the morph circle) to above the bubble
    private void drawStopIsland(Canvas canvas, float t) {
        // While hiding, v stays frozen at the value captured by setStopIsland.
        float v = stopIsland ? stopIslandT.set(true) : stopOutFromV;
        float ov = stopIslandOutT.set(!stopIsland);
        // The island draws while shown, or during the hide until ov reaches 1. It also needs the
        // button to have been drawn at least once.
        if ((stopIsland || ov < 1f) && v > 0.005f && lastBtnX != 0) {
            // The fallback target is 46 dp above the button. With a bubble rect, the 18 dp island
            // sits with its bottom 9 dp above the bubble's top.
            float ty = lastBtnY - dp(19) - dp(9) - dp(18);
            if (bubbleProvider != null && bubbleProvider.getBubbleRectInWindow(bubbleWin)) {
                getLocationInWindow(myLoc);
                ty = bubbleWin.top - myLoc[1] - dp(9) - dp(18);
            }
            float tx = lastBtnX;
            // The island launches from the morph circle when one is active, and from the button
            // otherwise.
            float sx = circleMorph ? cmX : lastBtnX;
            float sy = circleMorph ? cmY : lastBtnY;
            float cx = AndroidUtilities.lerp(sx, tx, v);
            float cy = AndroidUtilities.lerp(sy, ty, v);
            float outS;
            if (stopIsland) {
                stopLastX = cx;
                stopLastY = cy;
                outS = 1f;
            } else {
                if (stopLastX != 0) { cx = stopLastX; cy = stopLastY; }  // hide in place, no fly-back
                outS = AndroidUtilities.lerp(1f, 0.6f, ov);
            }
            // The radius moves from the source size (morph radius capped at 26 dp, else 19 dp)
            // down to 18 dp.
            float r = AndroidUtilities.lerp(circleMorph ? Math.min(cmR, dpf2(26f)) : dpf2(19f), dpf2(18f), Math.min(1f, v));
            // pressT was already advanced earlier in this frame by onDraw.
            if (pressed == 1) r *= 1f - 0.08f * pressT.get();
            r *= outS;
            float a = Math.min(1f, 1.5f * v) * (stopIsland ? 1f : (1f - ov));
            // The 44 dp square is the stop touch target used by hit.
            stopRect.set(cx - dp(22), cy - dp(22), cx + dp(22), cy + dp(22));
            if (!dark) {
                // In day mode the shadow alpha falls quadratically during the hide.
                islandShadow.setShadowLayer(dpf2(8f), 0f, dpf2(2f), ColorUtils.setAlphaComponent(0xFF000000, (int) (0x29 * a * (stopIsland ? 1f : ((1f - ov) * (1f - ov))))));
            } else {
                islandShadow.setShadowLayer(dpf2(1f), 0f, dpf2(0.33333334f), ColorUtils.setAlphaComponent(0xFF000000, (int) ((dark ? 102 : 51) * a)));
            }
            islandShadow.setColor(0x01000000);
            stopClip.rewind();
            stopClip.addCircle(cx, cy, r, Path.Direction.CW);  // shadow only outside the circle
            canvas.save();
            // clipOutPath needs API 26; older versions get the same effect from a DIFFERENCE clip.
            if (Build.VERSION.SDK_INT >= 26) canvas.clipOutPath(stopClip);
            else canvas.clipPath(stopClip, Region.Op.DIFFERENCE);
            canvas.drawCircle(cx, cy, r, islandShadow);
            canvas.restore();
            // The glass is drawn into a padded layer and then cut to the circle. The layer's alpha
            // carries the fade, so the glass itself draws at full alpha.
            if (stopGlass != null) {
                int gm = dp(6);
                float lp = gm + 2;
                float ga = (stopIsland || dark) ? a : a * a;  // day fade-out: quadratic alpha
                int sl = canvas.saveLayerAlpha(cx - r - lp, cy - r - lp, cx + r + lp, cy + r + lp, (int) (ga * 255));
                stopGlass.setBounds((int) (cx - r) - gm, (int) (cy - r) - gm, (int) (cx + r) + gm, (int) (cy + r) + gm);
                stopGlass.setAlpha(255);
                stopGlass.draw(canvas);
                if (stopMask == null) {
                    stopMask = new Paint(Paint.ANTI_ALIAS_FLAG);
                    stopMask.setColor(0xFF000000);
                    stopMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                }
                // cut the glass down to the circle
                stopClip.rewind();
                stopClip.addCircle(cx, cy, r, Path.Direction.CW);
                // The inverse fill makes the path cover everything outside the circle, and DST_OUT
                // erases that area within the clip rect.
                stopClip.setFillType(Path.FillType.INVERSE_WINDING);
                canvas.save();
                canvas.clipRect(cx - r - lp, cy - r - lp, cx + r + lp, cy + r + lp);
                canvas.drawPath(stopClip, stopMask);
                canvas.restore();
                // The fill type is reset because stopClip is reused next frame for the shadow
                // clip.
                stopClip.setFillType(Path.FillType.WINDING);
                canvas.restoreToCount(sl);
            }
            if (!dark) {
                // The fill and rim paints are overridden only for this draw and restored, so
                // setPalette's values remain.
                int fc = islandFill.getColor();
                islandFill.setColor(0xC4FFFFFF);
                islandFill.setAlpha((int) (196 * a));
                canvas.drawCircle(cx, cy, r, islandFill);
                islandFill.setColor(fc);
                int bc = islandRim.getColor(); float bw = islandRim.getStrokeWidth();
                islandRim.setColor(0x17000000); islandRim.setAlpha((int) (23 * a));
                islandRim.setStrokeWidth(Math.max(1f, dpf2(0.5f)));
                canvas.drawCircle(cx, cy, r, islandRim);
                islandRim.setStrokeWidth(bw); islandRim.setColor(bc);
            }
            if (dark) {
                int fa = islandFill.getAlpha();
                islandFill.setAlpha((int) (fa * a));
                canvas.drawCircle(cx, cy, r, islandFill);
                islandFill.setAlpha(fa);
                GlassLight.drawReflection(canvas, cx - r, cy - r, cx + r, cy + r, r,
                        dark, reflectK * a, reflectBoost);
            }
            if (dark) {
                // rim glints take the light border tone sampled at the top and bottom edges; white otherwise
                float k = Math.max(0f, Math.min(1f, reflectK));
                // -1 as an ARGB int is opaque white, which is the glint color when nothing is
                // sampled.
                int c1 = -1, c2 = -1;
                if (k > 0.01f && borderColorSource != null) {
                    getLocationInWindow(myLoc);
                    int s = borderColorSource.colorAtWindow(myLoc[0] + cx, myLoc[1] + cy - r);
                    // The blend weight is (0.2 × boost + 0.8) × k; with boost 0 and k 1 it is 0.8.
                    if (s != 0) c1 = ColorUtils.blendARGB(0xFFFFFFFF, lightBorderTone(s), (reflectBoost * 0.2f + 0.8f) * k);
                    int b = borderColorSource.colorAtWindow(myLoc[0] + cx, myLoc[1] + cy + r);
                    if (b != 0) c2 = ColorUtils.blendARGB(0xFFFFFFFF, lightBorderTone(b), (reflectBoost * 0.2f + 0.8f) * k);
                }
                // Top glint at -90 degrees and bottom glint at 90, with the top one stronger.
                drawGlint(canvas, cx, cy, r - dpf2(0.6f), -90f, c1, a * (dark ? 0.85f : 0.95f));
                drawGlint(canvas, cx, cy, r - dpf2(0.6f), 90f, c2, a * (dark ? 0.35f : 0.45f));
            }
            float barsA = Math.max(0f, Math.min(1f, (v - 0.15f) / 0.6f));  // icon fades in over v 0.15..0.75
            barsA *= a * (stopIsland ? 1f : Math.max(0f, 1f - ov / 0.4f));  // and out over the first 40% of the hide
            if (barsA > 0) {
                if (borderColorSource != null) {
                    getLocationInWindow(myLoc);
                    int c = borderColorSource.colorAtWindow(myLoc[0] + cx, myLoc[1] + cy);
                    // The sampled tint stays on stopIcon until the next sample or setPalette.
                    if (c != 0) stopIcon.setColor(crossTone(c));
                }
                int sa = stopIcon.getAlpha();
                stopIcon.setAlpha((int) (sa * barsA));
                // sz is the half-size of the stop square. It grows from 0.5 while shown and
                // follows the island's shrink while hiding.
                float sz = dpf2(5.5f) * (stopIsland ? AndroidUtilities.lerp(0.5f, 1f, barsA) : outS);
                tmp.set(cx - sz, cy - sz, cx + sz, cy + sz);
                canvas.drawRoundRect(tmp, dpf2(2.4f), dpf2(2.4f), stopIcon);
                stopIcon.setAlpha(sa);
            }
        } else stopRect.setEmpty();
    }

    private int hit(float x, float y) {
        // The island wins when it overlaps other targets, and only once it has flown 70% of the
        // way. The rects come from the last onDraw.
        if (stopIsland && !stopRect.isEmpty() && stopIslandT.get() > 0.7f && stopRect.contains(x, y)) return 1;
        if (shownT.get() < 0.6f || !shown) return -1;
        if (!cancelRect.isEmpty() && cancelShown && cancelRect.contains(x, y)) return 0;
        if (rightRect.contains(x, y)) return 2;
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN is consumed only when it lands on a target. Moves do not update pressed, so
        // the callback fires only if the up lands in the same rect as the down.
        if (!shown) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = hit(event.getX(), event.getY());
            invalidate();
            return pressed >= 0;
        }
        if (action == MotionEvent.ACTION_UP) {
            int target = hit(event.getX(), event.getY());
            int was = pressed;
            pressed = -1;
            invalidate();
            if (was >= 0 && was == target) {
                // The haptic call is wrapped so a failure cannot block the callback.
                try { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, 2); } catch (Exception ignore) {}
                if (was == 0) delegate.onCancel(); else if (was == 1) delegate.onStop(); else delegate.onRightButton();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture clears the press without firing any callback.
            pressed = -1;
            invalidate();
        }
        return pressed >= 0;
    }
}
