/*
 * Animates replacing an EditText's text with a diagonal sweep: the old text, frozen in a bitmap,
 * is erased ahead of a moving front while the new text is revealed and tinted behind it, and dust
 * particles come off glyph pixels the front passes. Calls go in this order: begin while the old
 * text is still laid out, then the text change, then afterReplace, then on each frame beginNew,
 * drawing the new text into the returned layer, and endNew. Both texts are sampled into point
 * arrays sorted by diagonal distance d = x + SLOPE * y, so spawn only advances a cursor through
 * each array as the front grows. endNew calls cancel itself once the sweep and any crossfade tail
 * are over.
 */
package org.telegram.ui.Dictation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.widget.EditText;

import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextEffects;
import org.telegram.ui.Components.Stardust;

public class DictationRebuild {
    private final EditText et;

    private Bitmap oldBmp;
    /**
     * oldN and newN count the sampled points, oldP and newP are cursors past points already
     * emitted; visH is the text area height at begin, at least 1.
     */
    private int oldScroll, oldN, oldP, newN, newP, visH;
    /**
     * Uptime in ms when the sweep started; 0 means idle, which doneUptime and endUptime report as
     * 0.
     */
    private long start;
    private boolean active, crossfade, anchorOnFirstFrame, startFired;
    private float crossHalf;
    private Runnable onStart;
    public void setOnStart(Runnable r) { this.onStart = r; }
    /**
     * oldShift is how far the layout moved in the window since begin; frontStart and frontEnd are
     * the d values the front runs between.
     */
    private float oldShift, oldOriginWin, frontStart, frontEnd;
    private static final float BLUE_HOLD = 0.12f;
    /**
     * Seconds the reveal of new text trails the front outside crossfade; frontAt shortens its run
     * by this so the lagging edge still ends within sweepMs.
     */
    private float revealLag = 0.06f;
    /**
     * Point budgets for sample; larger texts are thinned at random to about this many points.
     */
    private static final int MAX_OLD = 1200, MAX_NEW = 1100;
    public static final long MIN_MS = 800, MAX_MS = 1200, SWEEP_MS = 900;
    private long sweepMs = SWEEP_MS;
    private float soft;

    private final Stardust dust = new Stardust(2600);
    /**
     * Triples of x, y and d per point, sorted by d; arrays only grow and are reused across runs.
     */
    private float[] oldS = new float[0], newS = new float[0];
    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint tintPaint = new Paint();
    private final Matrix matrix = new Matrix();
    private final LinearGradient maskUp, maskDown, tintGrad;
    private final int[] loc = new int[2];

    /**
     * SLOPE weights y in d, so the front is a line running from upper right to lower left that
     * moves toward the lower right; TAIL is the crossfade tint fade in seconds after the sweep.
     */
    private static final float SLOPE = 0.9f, TAIL = 0.18f;

    public static final CubicBezierInterpolator CURVE =
            new CubicBezierInterpolator(0.42, 0.0, 0.22, 1.0);

    public DictationRebuild(EditText et) {
        this.et = et;
        maskUp = new LinearGradient(0, 0, 1, 0, 0, 0xFF000000, Shader.TileMode.CLAMP);
        maskDown = new LinearGradient(0, 0, 1, 0, 0xFF000000, 0, Shader.TileMode.CLAMP);
        tintGrad = new LinearGradient(0, 0, 1, 0, 0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP);
        // DST_IN keeps layer pixels only where the mask is opaque; SRC_ATOP paints the tint only
        // over pixels already drawn, the glyphs.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tintPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        soft = AndroidUtilities.dp(22);
    }

    /**
     * Pixel buffer shared by every sample call and grown on demand.
     */
    private int[] pxBuf;

    /**
     * 700 ms plus 70 ms per line of the longer text, clamped to 800..1200: 3 and 5 lines give 1050
     * ms, 10 lines hit 1200.
     */
    public static long durationFor(int oldLines, int newLines) {
        return Math.max(MIN_MS, Math.min(MAX_MS, 700 + 70L * Math.max(oldLines, newLines)));
    }

    public long getDuration() { return sweepMs; }

    /**
     * doneUptime adds the 180 ms crossfade tail that endNew waits out before cancelling.
     */
    public long doneUptime() { return start == 0 ? 0 : start + sweepMs + (crossfade ? 180 : 0); }
    public long endUptime() { return start == 0 ? 0 : start + sweepMs; }

    private float offsetY() { return et instanceof EditTextEffects ? ((EditTextEffects) et).getOffsetY() : 0; }

    /**
     * Crossfade uses a symmetric band of crossHalf (5dp) on both masks, drops the reveal lag and
     * re-anchors the clock on the first drawn frame.
     */
    public void setCrossfade(boolean on) {
        crossfade = on;
        anchorOnFirstFrame = on;
        revealLag = on ? 0f : 0.06f;
        crossHalf = AndroidUtilities.dp(5);
    }

    private static final float SETTLE_END = 0.28f;

    public float getCrossHalf() { return crossHalf; }

    public static long crossDurationFor(int oldLines, int newLines) {
        return Math.max(600, Math.min(900, 540L + 60L * Math.max(oldLines, newLines)));
    }

    /**
     * Sizes the pixel buffer for a w by h layout and runs sample and dust drawing once on a small
     * throwaway bitmap; failures are swallowed.
     */
    public void prewarm(int w, int h) {
        if (w <= 0 || h <= 0) return;
        int need = (w + AndroidUtilities.dp(4)) * h;
        if (pxBuf == null || pxBuf.length < need) {
            try { pxBuf = new int[need]; } catch (Throwable ignore) {}
        }
        try {
            Bitmap b = Bitmap.createBitmap(AndroidUtilities.dp(24), AndroidUtilities.dp(12), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(0xFF000000);
            // sample filters old rows by oldScroll and visH, so they are set to cover the test
            // bitmap and restored afterwards.
            int saveOldScroll = oldScroll, saveVisH = visH;
            oldScroll = 0; visH = b.getHeight();
            int n = sample(b, 64, true);
            for (int i = 0; i < n; i++) dust.spawn(oldS[i * 3], oldS[i * 3 + 1], 1f, -1f, 0.05f, 0);
            dust.draw(c, 1f);
            dust.clear();
            // sample overwrote oldS; zeroing oldN keeps spawn from emitting those points.
            oldN = 0;
            oldScroll = saveOldScroll; visH = saveVisH;
            b.recycle();
        } catch (Throwable ignore) {}
    }

    private int tint;

    public boolean isActive() { return active; }

    public float sweep() {
        if (!active) return -1f;
        if (start == 0) return 0f;
        return CURVE.getInterpolation(Math.min(1f,
                (SystemClock.uptimeMillis() - start) / (float) sweepMs));
    }

    /**
     * With sweepMs 900 and lag 0.06 the front reaches frontEnd at 840 ms, leaving the lagging
     * reveal 60 ms to catch up; negative times clamp to frontStart.
     */
    private float frontAt(float seconds) {
        float e = CURVE.getInterpolation(Math.max(0, Math.min(1,
                seconds * 1000f / (sweepMs - revealLag * 1000f))));
        return frontStart + (frontEnd - frontStart) * e;
    }

    /**
     * Snapshots the layout before the text changes and samples its visible rows. Returns false
     * without a usable layout or bitmap, and does not start the animation; afterReplace does.
     */
    public boolean begin(float band0, float band1, boolean dark, int tintColor) {
        cancel();
        Layout l = et.getLayout();
        if (l == null || l.getWidth() <= 0 || l.getHeight() <= 0) return false;
        try {
            oldBmp = Bitmap.createBitmap(l.getWidth() + AndroidUtilities.dp(4), l.getHeight(),
                    Bitmap.Config.ARGB_8888);
        } catch (Throwable ignore) { return false; }
        drawLayout(l, new Canvas(oldBmp));
        oldScroll = et.getScrollY();
        visH = Math.max(1, et.getHeight() - et.getTotalPaddingTop() - et.getTotalPaddingBottom());
        oldN = sample(oldBmp, MAX_OLD, true);

        et.getLocationInWindow(loc);
        // Window y of the layout top at snapshot time; endNew compares it with the current value
        // to get oldShift.
        oldOriginWin = loc[1] + et.getTotalPaddingTop() - oldScroll + offsetY();

        frontStart = band0;
        frontEnd = band1;

        // The color filter is rebuilt only when the tint changes.
        if (tint != tintColor || tintPaint.getColorFilter() == null) {
            tint = tintColor;
            tintPaint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        }

        dust.clear();
        dust.setDark(dark);
        dust.tones = DictationGlow.themeTones(dark);
        dust.lift = AndroidUtilities.dp(10);
        return true;
    }

    /**
     * If the new layout is missing or drawing fails, newN stays 0 and the sweep runs without
     * converging particles.
     */
    public void afterReplace(long durationMs) {
        sweepMs = durationMs;
        Layout l = et.getLayout();
        newN = 0;
        if (l != null && l.getWidth() > 0 && l.getHeight() > 0) {
            Bitmap b = null;
            try {
                b = Bitmap.createBitmap(l.getWidth() + AndroidUtilities.dp(4), l.getHeight(),
                        Bitmap.Config.ARGB_8888);
                drawLayout(l, new Canvas(b));
                newN = sample(b, MAX_NEW, false);
            } catch (Throwable ignore) {
            } finally {
                if (b != null) b.recycle();
            }
        }
        newP = 0; oldP = 0;
        start = SystemClock.uptimeMillis();
        startFired = false;
        active = true;
        et.invalidate();
    }

    /**
     * Halves the range 0..sweepMs 24 times to find the earliest time the front reaches d, in ms.
     * If d is never reached the result is sweepMs; an empty or reversed band returns 0.
     */
    public long timeToFront(float d) {
        if (frontEnd <= frontStart) return 0;
        float lo = 0, hi = sweepMs / 1000f;
        for (int i = 0; i < 24; i++) {
            float mid = (lo + hi) / 2;
            if (frontAt(mid) < d) lo = mid; else hi = mid;
        }
        return (long) (hi * 1000f);
    }
    /**
     * Time the front reaches the top-left of the visible text.
     */
    public long textStartMs() { return timeToFront(oldScroll * SLOPE); }
    /**
     * Time the front passes the bottom-right of the visible text, plus the reveal lag.
     */
    public long textEndMs() {
        Layout l = et.getLayout();
        float w = l != null ? l.getWidth() : 0;
        return timeToFront((oldScroll + visH) * SLOPE + w) + (long) (revealLag * 1000);
    }

    /**
     * begin calls this first, so a new run drops the previous one.
     */
    public void cancel() {
        active = false;
        start = 0;
        if (oldBmp != null) { oldBmp.recycle(); oldBmp = null; }
        dust.clear();
    }

    private void drawLayout(Layout l, Canvas c) {
        et.getPaint().setColor(et.getCurrentTextColor());
        l.draw(c);
    }

    /**
     * Collects pixels with alpha above 90 on a grid of about 0.8dp, keeps each at random with
     * ratio keep, stores x, y and d, and sorts by d; for old text it drops rows outside the
     * visible range. At density 2.75 the step is round(2.2) = 2 px.
     */
    private int sample(Bitmap b, int max, boolean old) {
        int w = b.getWidth(), h = b.getHeight();
        if (pxBuf == null || pxBuf.length < w * h) pxBuf = new int[w * h];
        int[] px = pxBuf; b.getPixels(px, 0, w, 0, 0, w, h);
        int step = Math.max(1, Math.round(AndroidUtilities.density * 0.8f));
        int cand = 0;
        for (int y = 0; y < h; y += step)
            for (int x = 0; x < w; x += step) if ((px[y * w + x] >>> 24) > 90) cand++;
        // 3000 candidates with max 1200 give keep = 0.4.
        float keep = cand > max ? max / (float) cand : 1f;

        float[] s = old ? oldS : newS;
        // Room for max plus 32 points absorbs random overshoot; points past capacity are dropped
        // below.
        if (s.length < Math.min(cand, max + 32) * 3) s = new float[Math.min(cand, max + 32) * 3];

        int n = 0;
        for (int y = 0; y < h; y += step)
            for (int x = 0; x < w; x += step) {
                if ((px[y * w + x] >>> 24) <= 90) continue;
                if (old && (y < oldScroll - step || y > oldScroll + visH + step)) continue;
                if (dust.rand() > keep) continue;
                if ((n + 1) * 3 > s.length) continue;
                float fx = x + (dust.rand() - 0.5f) * step;
                float fy = y + (dust.rand() - 0.5f) * step;
                s[n * 3] = fx; s[n * 3 + 1] = fy; s[n * 3 + 2] = SLOPE * fy + fx; n++;
            }
        sortByD(s, n);
        if (old) oldS = s; else newS = s;
        return n;
    }

    /**
     * Stable sort of indices by d, then triples are written back from a copy of the first n.
     */
    private static void sortByD(float[] s, int n) {
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        Arrays.sort(idx, (a, b) -> Float.compare(s[a * 3 + 2], s[b * 3 + 2]));
        float[] c = Arrays.copyOf(s, n * 3);
        for (int i = 0; i < n; i++) {
            int j = idx[i];
            s[i * 3] = c[j * 3]; s[i * 3 + 1] = c[j * 3 + 1]; s[i * 3 + 2] = c[j * 3 + 2];
        }
    }

    /**
     * The first call per run fires onStart once and clears it; in crossfade it also restarts the
     * clock so time before the first frame is not counted.
     */
    private float elapsed() {
        if (!startFired) {
            startFired = true;
            if (anchorOnFirstFrame) start = SystemClock.uptimeMillis();
            Runnable r = onStart; onStart = null;
            if (r != null) r.run();
        }
        return (SystemClock.uptimeMillis() - start) / 1000f;
    }

    /**
     * Maps a gradient's unit x span onto direction (1, SLOPE) so its stops lie on the lines x +
     * SLOPE*y = a and = b. Projecting onto the unit direction divides d by len, giving ta and tb;
     * the scale floor handles an empty band.
     */
    private void place(LinearGradient g, float a, float b) {
        float len = (float) Math.sqrt(1 + SLOPE * SLOPE);
        float ux = 1 / len, uy = SLOPE / len;
        float ta = a / len, tb = b / len;
        matrix.reset();
        matrix.setScale(Math.max(0.01f, tb - ta), 1);
        matrix.postRotate((float) Math.toDegrees(Math.atan2(uy, ux)));
        matrix.postTranslate(ta * ux, ta * uy);
        g.setLocalMatrix(matrix);
    }

    /**
     * Layer extends 8dp sideways and 40dp above and below the text; pass the returned count to
     * endNew.
     */
    public int beginNew(Canvas c, float originX, float originY, int w, int h) {
        return c.saveLayer(originX - AndroidUtilities.dp(8), originY - AndroidUtilities.dp(40),
                w + originX + AndroidUtilities.dp(8), h + originY + AndroidUtilities.dp(40), null);
    }

    public void endNew(Canvas c, int sc, float originX, float originY, int w, int h) {
        float t = elapsed();
        float front = frontAt(t);
        float reveal = frontAt(t - revealLag);
        float l = -AndroidUtilities.dp(8), tp = -AndroidUtilities.dp(40),
              r = w + AndroidUtilities.dp(8), b = h + AndroidUtilities.dp(40);

        c.save();
        c.translate(originX, originY);

        // Crossfade tint is full up to BLUE_HOLD seconds behind the front and fades out by
        // SETTLE_END; after the sweep its alpha falls over TAIL, so 0.09 s over gives about 127.
        if (crossfade) {
            float a = frontAt(t - SETTLE_END);
            float b2 = frontAt(t - BLUE_HOLD);
            place(tintGrad, a, Math.max(a + 1f, b2));
            float over = t - sweepMs / 1000f;
            tintPaint.setAlpha(over <= 0 ? 255 : (int) (255 * Math.max(0f, 1f - over / TAIL)));
        } else {
            // Otherwise the tint rises over 48dp up to the reveal line, and maskDown hides new
            // text past it with a soft edge.
            place(tintGrad, reveal - AndroidUtilities.dp(48), reveal);
            tintPaint.setAlpha(255);
        }
        tintPaint.setShader(tintGrad);
        c.drawRect(l, tp, r, b, tintPaint);

        if (crossfade) place(maskDown, front - crossHalf, front + crossHalf);
        else place(maskDown, reveal - soft, reveal);
        maskPaint.setShader(maskDown);
        c.drawRect(l, tp, r, b, maskPaint);
        c.restore();

        c.restoreToCount(sc);

        et.getLocationInWindow(loc);
        // If the layout moved up 20px since begin, oldShift is 20 and the snapshot is drawn 20px
        // lower, staying put on screen.
        oldShift = oldOriginWin - (loc[1] + et.getTotalPaddingTop() - et.getScrollY() + offsetY());

        c.save();
        c.translate(originX, oldShift + originY);
        // Once the trailing edge of the erase passes frontEnd the old text is gone, so the
        // snapshot is skipped.
        if (oldBmp != null && front - (crossfade ? crossHalf : soft) < frontEnd) {
            // The layer covers only the rows visible at begin.
            int s2 = c.saveLayer(l, oldScroll - AndroidUtilities.dp(2),
                    Math.max(r, oldBmp.getWidth()), oldScroll + visH + AndroidUtilities.dp(2), null);
            c.drawBitmap(oldBmp, 0, 0, bmpPaint);
            if (crossfade) place(maskUp, front - crossHalf, front + crossHalf);
            else place(maskUp, front, front + soft);
            maskPaint.setShader(maskUp);
            c.drawRect(l, tp, Math.max(r, oldBmp.getWidth()),
                    Math.max(b, oldBmp.getHeight() + AndroidUtilities.dp(40)), maskPaint);
            c.restoreToCount(s2);
        }
        spawn(front);
        dust.draw(c, 1f);
        c.restore();

        // Cancel after sweepMs, or 180 ms later in crossfade so the tint tail completes.
        if (t * 1000f >= sweepMs + (crossfade ? 180 : 0)) cancel();
        else et.invalidate();
    }

    /**
     * Emits dust for each sampled point the front has passed since the last frame. The fifth spawn
     * argument is capped by left, the remaining sweep time floored at 0.05 s.
     */
    private void spawn(float front) {
        float dp1 = org.telegram.messenger.AndroidUtilities.density;
        float left = Math.max(0.05f, (sweepMs - (SystemClock.uptimeMillis() - start)) / 1000f);
        while (oldP < oldN && oldS[oldP * 3 + 2] <= front) {
            final int o = oldP * 3; oldP++;
            if (crossfade) {
                // Crossfade skips a point when rand is below 0.45 and uses wider ranges with a
                // shorter cap.
                if (dust.rand() < 0.45f) continue;
                dust.spawn(oldS[o], oldS[o + 1], (26 + dust.rand() * 60) * dp1, -(10 + dust.rand() * 44) * dp1,
                        Math.min(left, 0.12f + dust.rand() * 0.14f), 0);
            } else {
                dust.spawn(oldS[o], oldS[o + 1], (10 + dust.rand() * 34) * dp1, -(6 + dust.rand() * 20) * dp1,
                        Math.min(left, 0.26f + dust.rand() * 0.30f), 0);
            }
        }
        while (newP < newN && newS[newP * 3 + 2] <= front) {
            final int o = newP * 3;
            // Subtracting oldShift undoes the canvas translation, so particles land on the current
            // new text.
            float qx = newS[o], qy = newS[o + 1] - oldShift;
            newP++;
            float sy = et.getScrollY();
            // visibility is checked on the unshifted layout position
            if (newS[o + 1] < sy - AndroidUtilities.dp(2) || newS[o + 1] > sy + visH + AndroidUtilities.dp(2)) continue;
            dust.spawnConverge(qx + (6 + dust.rand() * 16) * dp1, qy + (dust.rand() - 0.5f) * 14 * dp1, qx, qy,
                    Math.min(left, 0.04f + revealLag + dust.rand() * 0.08f), 0);
        }
    }
}
