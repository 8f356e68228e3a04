package org.telegram.ui.QrShare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.TelegramQRCodeWriter;

/** Draws a QR {@link Code} with animated transitions: a halftone build-in, a
 *  wipe swap that turns old modules into dust particles, and a burst that
 *  throws the old code out while the new one assembles. */
public final class QrCodeLayer {

    static final int MODE_DUST = 0;      // wipe swap with dust
    static final int MODE_BURST = 1;     // burst, then reassemble
    static final int MODE_ASSEMBLE = 2;  // one-way build

    private static final long DUST_MS = 450L;
    private static final long BURST_MS = 450L;
    private static final long ASSEMBLE_MS = 380L;

    /** One ready-to-draw QR code. */
    public static final class Code {
        int size;             // bitmap pixel size (includes pad)
        int n;                // modules per side
        float cell;           // bitmap-space cell size
        /**
         * The grid is taken to start pad pixels in from each bitmap edge; all module coordinates
         * add it.
         */
        int pad = 16;
        boolean[] dark;       // module grid
        float[] noise;        // per-module randoms for stable scatter
        Bitmap mask;          // code + unit-steps atlas on one canvas (one texture)
        int atlasY;           // atlas strip y offset inside the mask bitmap
        final Rect maskSrc = new Rect();
        int imageSize;        // center-logo draw size in bitmap pixels
        int logoFrom, logoTo; // module index band occupied by the logo
        int hm;               // halftone module count
        float[] hcx, hcy, hdelay;
        boolean[] hon;
        int[] hsrc;
    }

    /** Hard cap on live particles per instance. */
    private static final int CAP = 2400;

    private static final int ATLAS_STEPS = 8;
    private static final int ATLAS_CELL = 48;
    private static Bitmap atlas; // shared unit-steps sprite strip (8 × 48px)

    private int pcount;
    private final float[] px = new float[CAP], py = new float[CAP];
    private final float[] pvx = new float[CAP], pvy = new float[CAP];
    private final float[] psize = new float[CAP], plife = new float[CAP];
    private final float[] page = new float[CAP], prot = new float[CAP], pvr = new float[CAP];
    /** NaN marks dust particles; burst shards carry a number. */
    private final float[] pfloor = new float[CAP];
    private final byte[] pkind = new byte[CAP]; // 0 shard, 1 shine, 2 spark

    private Code current, previous;
    private float progress = 1f; // 0..1 of switch animation; 1 = idle
    private int mode = MODE_DUST;
    private long lastFrame, swapStart;
    private boolean burstPending;
    private int color = 0xFF000000;
    private float cardCx, cardCy;
    private float codeSize, codeTop;

    private boolean[] spawned;
    private final RectF card = new RectF();
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PorterDuffColorFilter filter;
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private final Random random = new Random();

    /** Extra delay before the next ASSEMBLE starts its timeline.
     *  0 = the one-time assembly plays first-frame. */
    long assembleDelay = 0;
    // Non-negative starts the intro timeline; <0 when not active.
    private float buildOverride = -1f;

    static Code build(String link, int px) {
        return build(link, px, ErrorCorrectionLevel.M, 0.75f, null);
    }

    /** Encodes the link and bakes the code bitmap plus the atlas strip into one
     *  mask; returns null if encoding fails. */
    public static Code build(String link, int px, ErrorCorrectionLevel level, float radiusFactor, Drawable center) {
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
            // No quiet zone, so only pad surrounds the grid.
            hints.put(EncodeHintType.MARGIN, 0);
            TelegramQRCodeWriter writer = new TelegramQRCodeWriter();
            if (center != null) writer.setCenterDrawable(center);
            Code c = new Code();
            Bitmap code = writer.encode(link, px, px, hints, null, radiusFactor, 0, -1);
            c.size = code.getWidth();
            // The module count comes from a second encode with the same level and hints. Both
            // encodes must agree, or cell and every module position drift.
            c.n = Encoder.encode(link, level, hints).getMatrix().getWidth();
            // Example: size 400, pad 16, n 33 gives cell = 368 / 33 ≈ 11.15 px.
            c.cell = (c.size - c.pad * 2f) / c.n;
            c.dark = new boolean[c.n * c.n];
            c.noise = new float[c.n * c.n];
            // Noise is seeded by the link, so the same code animates the same way.
            Random r = new Random(link.hashCode());
            for (int y = 0; y < c.n; y++) {
                for (int x = 0; x < c.n; x++) {
                    int sx = (int) (c.pad + (x + 0.5f) * c.cell);
                    int sy = (int) (c.pad + (y + 0.5f) * c.cell);
                    // Sample the module center and two horizontal offsets.
                    boolean ink = false;
                    // A module is dark if any of three samples, at -0.3, 0 and +0.3 cell, has
                    // alpha above 40.
                    for (int k = -1; k <= 1 && !ink; k++) {
                        // Clamped so edge modules never sample outside the bitmap.
                        int sampleX = Math.max(0, Math.min(c.size - 1, sx + (int) (k * c.cell * 0.3f)));
                        ink = Color.alpha(code.getPixel(sampleX, sy)) > 40;
                    }
                    c.dark[y * c.n + x] = ink;
                    c.noise[y * c.n + x] = r.nextFloat();
                }
            }
            Bitmap atlasBitmap = atlas();
            // Leaves a 2 px gap between the code and the strip so filtered sampling near the
            // code's bottom edge does not reach the atlas.
            c.atlasY = c.size + 2;
            // The sheet width covers the wider of the code and the 384 px strip. Example: size 400
            // gives a 400 × 450 bitmap.
            c.mask = Bitmap.createBitmap(Math.max(c.size, atlasBitmap.getWidth()), c.atlasY + atlasBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
            Canvas sheet = new Canvas(c.mask);
            sheet.drawBitmap(code, 0, 0, null);
            sheet.drawBitmap(atlasBitmap, 0, c.atlasY, null);
            // After this only the mask holds the code pixels.
            code.recycle();
            c.mask.prepareToDraw();
            // Draws using maskSrc show only the code and never the atlas below it.
            c.maskSrc.set(0, 0, c.size, c.size);
            c.imageSize = writer.getImageSize();
            // The logo band is rounded to whole modules plus one spare on each side. Example:
            // imageSize 90, cell 11.15 gives 8 + 2 = 10 modules; with n 33 the band is 11..21.
            int logo = Math.round(writer.getImageSize() / c.cell) + 2;
            c.logoFrom = (c.n - logo) / 2;
            c.logoTo = c.logoFrom + logo;
            return c;
        } catch (Exception e) {
            // Any encoding failure yields null, which callers must handle.
            return null;
        }
    }

    void setCardBounds(float l, float t, float r, float b) {
        card.set(l, t, r, b);
    }

    /** Set a new code and show it without animation. */
    void set(Code code) {
        current = code;
        previous = null;
        progress = 1f;
    }

    /** Non-negative values start the spring-driven intro on the next draw;
     *  pass -1 to release. */
    public void setBuildOverride(float value) {
        buildOverride = value;
    }

    private long introAt;
    /** True while the intro follows its spring curve instead of the linear timer. */
    private boolean introRunning;

    /** Spring time span that the eased intro time is mapped onto. */
    private static final float ORIG_DONE_S = 0.467f;
    /** Eased-time of the natural p≈0.5 crossing and the p≈0.8 launch point. */
    private static final float NAT_HALF, U80;
    static {
        // Scans 1001 steps of eased time for the first sample reaching 0.5 and 0.8. If none does,
        // the 0.5 and 0.8 defaults stay.
        float t05 = 0.5f, t80 = 0.8f;
        for (int k = 0; k <= 1000; k++) {
            if (springP(k / 1000f * ORIG_DONE_S) >= 0.5f) { t05 = k / 1000f; break; }
        }
        for (int k = 0; k <= 1000; k++) {
            if (springP(k / 1000f * ORIG_DONE_S) >= 0.8f) { t80 = k / 1000f; break; }
        }
        NAT_HALF = t05;
        U80 = t80;
    }

    /** Intro fill as a pure function of elapsed time: an optional hold remap of
     *  the eased time onto the spring curve, then an optional Hermite finish from
     *  the p≈0.8 point, blended in by the tuning weight. */
    private static float introProgress(long elapsed) {
        // Flooring at 100 keeps the divisor non-zero, so u always reaches 1.
        float dur = Math.max(100f, RimTune.v[RimTune.INTRO_MS]);
        float u = Math.min(1f, elapsed / dur);
        float hold = RimTune.v[RimTune.INTRO_HALF] / 100f;
        if (hold > 0.01f) {
            // Piecewise-linear remap: u = hold lands on NAT_HALF and u = 1 stays 1, so the
            // half-fill point falls at the hold fraction of the duration.
            u = u < hold
                ? u * NAT_HALF / hold
                : NAT_HALF + (u - hold) * (1f - NAT_HALF) / Math.max(0.01f, 1f - hold);
        }
        float p = springP(u * ORIG_DONE_S);
        float damp = RimTune.v[RimTune.INTRO_EASE];
        if (damp > 0) {
            // Hermite from the p80 anchor to the full fill, start slope capped
            // at 3×(1 − p80).
            if (u > U80) {
                float p80 = springP(U80 * ORIG_DONE_S);
                float pPast = springP((U80 + 0.002f) * ORIG_DONE_S);
                // Start slope is a finite difference over 0.002, rescaled from u units to s units.
                // It is capped so the curve cannot run far past 1.
                float m0 = Math.min((pPast - p80) / 0.002f * (1f - U80), 3f * (1f - p80));
                float s = (u - U80) / (1f - U80);
                float ft = 2 * s * s * s - 3 * s * s + 1;
                float ht = s * s * s - 2 * s * s + s;
                float hp = -2 * s * s * s + 3 * s * s;
                // The Hermite has no end-slope term, so the curve lands flat at exactly 1 when s =
                // 1.
                float damped = ft * p80 + ht * m0 + hp * 1f;
                // damp is a blend weight: 0 keeps the spring, 1 fully replaces it past U80.
                p += damp * (damped - p);
            }
        }
        // Forcing 1 once u reaches 1 guarantees the intro ends even if the blended curve stays
        // below 1.
        return u >= 1 ? 1f : Math.min(1f, p);
    }
    private static double springPUnused;
    /**
     * This is the standard underdamped step-response form with 0.9 in the damping-ratio position.
     * The 1.02 gain makes it touch 1 in finite time, and the min holds it there.
     */
    private static float springP(float t) {
        double wd = Math.sqrt(1 - 0.9 * 0.9) * 10.134169850289656;
        return (float) Math.min(1, 1.02 * (1 - Math.exp(-0.9 * 10.134169850289656 * t)
            * (Math.cos(wd * t) + 0.9 / Math.sqrt(1 - 0.81) * Math.sin(wd * t))));
    }

    /** Elapsed since ASSEMBLE began its timeline; -1 before it starts, MAX when
     *  not assembling or after 1.5 s. */
    long buildElapsedMs() {
        if (mode != MODE_ASSEMBLE) return Long.MAX_VALUE;
        if (swapStart == 0) return -1;
        // While assembleDelay is pending, swapStart lies ahead of now, so e is negative.
        long e = System.currentTimeMillis() - swapStart;
        return e > 1500 ? Long.MAX_VALUE : e;
    }

    /** Current ASSEMBLE progress (0..1); other modes report 1. */
    float buildProgress() {
        return mode == MODE_ASSEMBLE ? Math.max(0f, progress) : 1f;
    }

    /** Show a code building from scratch with the one-shot intro. */
    public void assemble(Code code) {
        current = code;
        previous = null;
        mode = MODE_ASSEMBLE;
        progress = 0;
        // Zero values let the next draw stamp the start times.
        swapStart = 0;
        introAt = 0;
        introRunning = false;
    }

    /** Swap to a new code with the default dust transition. */
    void swapTo(Code code) {
        swapTo(code, MODE_DUST);
    }

    /** Whether the premium intro path is available on this device. */
    static boolean introPlays() {
        return QrRender.hasVertices()
            && SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_HIGH;
    }

    /** True while the one-shot assemble intro is still running. */
    boolean inIntro() {
        return mode == MODE_ASSEMBLE && progress < 1f;
    }

    /** Swap the model without animation. */
    void replaceSilently(Code code) {
        current = code;
    }

    /** Switch to a new code, animating the change (or show instantly if first).
     *  {@code transitionMode}: {@link #MODE_DUST} streams modules into the new
     *  code; {@link #MODE_BURST} explodes the whole old code and reassembles the
     *  new one. */
    void swapTo(Code code, int transitionMode) {
        if (current == null) {
            set(code);
            return;
        }
        if (transitionMode == MODE_DUST && !QrRender.hasVertices()) {
            // The dust swap needs drawVertices; fall back to the burst.
            transitionMode = MODE_BURST;
        }
        // Rapid swaps keep fading from the code that was already leaving.
        previous = progress < 1f && previous != null ? previous : current;
        current = code;
        progress = 0f;
        mode = transitionMode;
        swapStart = System.currentTimeMillis();
        // spawned is indexed by the leaving code's modules. It only grows and is otherwise
        // cleared, so a larger earlier array is reused.
        if (spawned == null || spawned.length < previous.n * previous.n) {
            spawned = new boolean[previous.n * previous.n];
        } else {
            Arrays.fill(spawned, false);
        }
        burstPending = transitionMode == MODE_BURST;
    }

    public boolean isAnimating() {
        // Live particles count too, so drawing continues until the dust is gone.
        return progress < 1f || pcount > 0;
    }

    private int rgb() {
        // Alpha is stripped so each vertex can carry its own.
        return color & 0x00FFFFFF;
    }

    public void setColor(int color) {
        if (this.color != color || filter == null) {
            this.color = color;
            // SRC_IN keeps the mask's alpha and replaces its colour with the tint.
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Eased wipe front position in row units for progress p. */
    private float front(Code c, float p) {
        // Eased front: p = 0 gives e = 0 and p = 1 gives e = 1. The front runs from -1.5 to n +
        // 4.5 rows, e.g. 37.5 for n = 33. That is past the largest new-module threshold (n - 1 +
        // 3.2 + 1.6 = 35.8), so every module passes before p reaches 1.
        float e = 1f - (1f - p) * (1f - p) * (1f - p) * 0.45f - 0.55f * (1f - p) * (1f - p);
        return e * (c.n + 6f) - 1.5f;
    }

    /** Center-logo side as a fraction of the code size. */
    public static float logoShare(Code c) {
        return c == null ? 0f : (float) c.imageSize / c.size;
    }

    /** Center-logo side at an actual draw size. */
    float logoSize(float size) {
        return current == null ? 0f : current.imageSize * size / current.size;
    }

    public void draw(Canvas canvas, float left, float top, float size) {
        long now = System.currentTimeMillis();
        // The first frame assumes 16 ms, and stalls are capped at 50 ms so particles never jump
        // far in one step.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        if (current == null) return;
        // On hardware canvases without the intro path, skip straight to the
        // finished code.
        if (mode == MODE_ASSEMBLE && progress < 1f && canvas.isHardwareAccelerated() && !introPlays()) {
            if (swapStart == 0) swapStart = now;
            progress = 1f;
            introRunning = false;
        }
        long dt_anim = mode == MODE_BURST ? BURST_MS : (mode == MODE_ASSEMBLE ? ASSEMBLE_MS : DUST_MS);
        // ASSEMBLE may start its timeline after assembleDelay.
        if (progress < 1f && swapStart == 0) swapStart = now
            + (mode == MODE_ASSEMBLE ? assembleDelay : 0);
        // Once started, the intro keeps running until done even if the override is released.
        if (mode == MODE_ASSEMBLE && (buildOverride >= 0f || introRunning)) {
            // Intro follows the spring curve from its own start time.
            if (introAt == 0) introAt = now;
            introRunning = true;
            // max keeps progress from moving backwards when the intro takes over from the timer.
            progress = Math.max(progress, introProgress(now - introAt));
            if (progress >= 1f) introRunning = false;
        } else if (progress < 1f) {
            // Before a delayed start this is negative. buildProgress clamps it and drawHalftone
            // treats it as zero opacity.
            progress = Math.min(1f, (now - swapStart) / (float) dt_anim);
        }

        maskPaint.setColorFilter(filter);
        cardCx = left + size / 2f;
        cardCy = top + size / 2f;
        codeSize = size;
        codeTop = top;

        if (mode == MODE_ASSEMBLE && progress < 1f) {
            drawAssemble(canvas, current, left, top, size, progress);
        } else if (mode == MODE_BURST && previous != null && progress < 1f) {
            if (burstPending) {
                burstPending = false;
                // Burst particles are created on the first burst frame because their positions
                // need the draw rect.
                burstAll(previous, left, top, size);
            }
            // The new code finishes assembling at 92% of BURST_MS (about 414 ms) and holds full
            // scale for the rest.
            float u = progress / 0.92f;
            if (u > 0) {
                float s = popScale(u);
                canvas.save();
                canvas.scale(s, s, cardCx, cardCy);
                drawAssemble(canvas, current, left, top, size, u);
                canvas.restore();
            }
        } else if (progress >= 1f || previous == null) {
            drawCode(canvas, current, left, top, size, Float.NaN, true);
        } else {
            drawSwap(canvas, left, top, size);
        }
        drawParticles(canvas, dt);
    }

    private void drawCode(Canvas canvas, Code c, float left, float top, float size, float f, boolean all) {
        float s = size / c.size;
        if (all) {
            dst.set(left, top, left + size, top + size);
            canvas.drawBitmap(c.mask, c.maskSrc, dst, maskPaint);
        }
    }

    /** Swap: a bottom-to-top wipe where old modules break into dust and new
     *  ones settle in behind the front, drawn as two vertex meshes (old code
     *  texture, new code texture). */
    private void drawSwap(Canvas canvas, float left, float top, float size) {
        Code o = previous, c = current;
        prepareHalftone(o);
        prepareHalftone(c);
        ensureBuffers(Math.max(o.hm, c.hm));
        // The shader is rebuilt only when the bitmap changes.
        if (oldShaderFor != o.mask) {
            oldShader = new android.graphics.BitmapShader(o.mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            oldPaint.setShader(oldShader);
            oldShaderFor = o.mask;
        }
        if (maskShaderFor != c.mask) {
            maskShader = new android.graphics.BitmapShader(c.mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            modPaint.setShader(maskShader);
            maskShaderFor = c.mask;
        }
        float fo = front(o, progress);
        float fc = front(c, progress);
        float so = size / o.size, sc = size / c.size;
        int no = 0, nn = 0;
        boolean allSettled = true;
        for (int j = 0; j < o.hm; j++) {
            if (!o.hon[j]) continue;
            int x = o.hsrc[j * 4];
            int y = o.hsrc[j * 4 + 1];
            int i = y * o.n + x;
            // Rows are counted from the bottom, so the bottom row starts at 0..3.2 and the wipe
            // climbs upward. The noise staggers modules by up to 3.2 rows.
            float t = o.n - 1 - y + o.noise[i] * 3.2f;
            if (fo > t) {
                // Modules passed by the front turn into dust, once each.
                if (!spawned[i]) {
                    spawned[i] = true;
                    spawn(left + (o.pad + (x + 0.5f) * o.cell) * so,
                        top + (o.pad + (y + 0.5f) * o.cell) * so, o.cell * so);
                }
                continue;
            }
            // Modules near the front lift and jitter sideways.
            float near = 1f - Math.min(1f, (t - fo) / 2.2f);
            float jx = near > 0
                ? (float) Math.sin(x * 13 + y * 7 + progress * 60f) * AndroidUtilities.dpf2(1.4f) * near : 0;
            float jy = -near * AndroidUtilities.dpf2(1.5f);
            float gx0 = o.pad + x * o.cell, gy0 = o.pad + y * o.cell;
            float gx1 = gx0 + o.cell, gy1 = gy0 + o.cell;
            quad(oldVerts, oldTexs, oldColors, no++,
                left + gx0 * so + jx, top + gy0 * so + jy,
                left + gx1 * so + jx, top + gy1 * so + jy,
                gx0, gy0, gx1, gy1, (int) (255 * (1f - 0.25f * near)) << 24 | rgb());
        }
        for (int j = 0; j < c.hm; j++) {
            if (!c.hon[j]) continue;
            int x = c.hsrc[j * 4];
            int y = c.hsrc[j * 4 + 1];
            int i = y * c.n + x;
            // New modules trail the old ones by 1.6 rows.
            float t = c.n - 1 - y + c.noise[i] * 3.2f + 1.6f;
            if (fc <= t) {
                allSettled = false;
                continue;
            }
            // Fade-in runs over 2.4 rows behind the front.
            float a = Math.min(1f, (fc - t) / 2.4f);
            {
                float gx0 = c.pad + x * c.cell, gy0 = c.pad + y * c.cell;
                float gx1 = gx0 + c.cell, gy1 = gy0 + c.cell;
                // Per-module back-out scale; once settled it draws at full size.
                float ks = 0.35f + 0.65f * backOut(a);
                // Past a = 0.4 the alpha is already full, so a scale within 1% of 1 can use the
                // unscaled quad.
                if (a >= 1f || a > 0.4f && Math.abs(ks - 1f) < 0.01f) {
                    quad(modVerts, modTexs, modColors, nn++,
                        left + gx0 * sc, top + gy0 * sc, left + gx1 * sc, top + gy1 * sc,
                        gx0, gy0, gx1, gy1, 0xFF000000 | rgb());
                } else {
                    allSettled = false;
                    float k = ks;
                    float cx2 = left + (gx0 + gx1) * 0.5f * sc, cy2 = top + (gy0 + gy1) * 0.5f * sc;
                    float h2 = c.cell * 0.5f * sc * k;
                    quad(modVerts, modTexs, modColors, nn++,
                        cx2 - h2, cy2 - h2, cx2 + h2, cy2 + h2,
                        gx0, gy0, gx1, gy1, (int) (Math.min(1f, a * 2.5f) * 255) << 24 | rgb());
                }
            }
        }
        // The swap can finish before DUST_MS. Setting progress to 1 here sends later frames to the
        // plain stamp in draw, while dust particles keep running.
        if (no == 0 && allSettled) {
            // Dissolve complete: a plain stamp, zero meshes, until the next swap.
            progress = 1f;
            dst.set(left, top, left + size, top + size);
            canvas.drawBitmap(c.mask, c.maskSrc, dst, maskPaint);
            return;
        }
        // vertexCount counts floats, two per corner, so one quad is 8. Six indices make its two
        // triangles. Texture coordinates are mask-bitmap pixels, used directly by the
        // BitmapShader.
        if (no > 0) canvas.drawVertices(Canvas.VertexMode.TRIANGLES, no * 8, oldVerts, 0, oldTexs, 0, oldColors, 0, quadIdx, 0, no * 6, oldPaint);
        if (nn > 0) canvas.drawVertices(Canvas.VertexMode.TRIANGLES, nn * 8, modVerts, 0, modTexs, 0, modColors, 0, quadIdx, 0, nn * 6, modPaint);
        // Logo area is stamped from the current code as one piece.
        float fx0, fy0, fx1, fy1;
        fx0 = (c.pad + c.logoFrom * c.cell) * sc;
        fy0 = (c.pad + c.logoFrom * c.cell) * sc;
        fx1 = (c.pad + c.logoTo * c.cell) * sc;
        fy1 = (c.pad + c.logoTo * c.cell) * sc;
        canvas.save();
        canvas.clipRect(left + fx0, top + fy0, left + fx1, top + fy1);
        dst.set(left, top, left + size, top + size);
        canvas.drawBitmap(c.mask, c.maskSrc, dst, maskPaint);
        canvas.restore();
    }

    private void drawCell(Canvas canvas, Code c, int x, int y, float left, float top, float s, float scale, float alpha) {
        if (x >= c.logoFrom && x < c.logoTo && y >= c.logoFrom && y < c.logoTo) return;
        int sx = (int) (c.pad + x * c.cell);
        int sy = (int) (c.pad + y * c.cell);
        // The source rect rounds outward, so neighbouring cells overlap by up to a pixel instead
        // of leaving seams.
        int ex = (int) Math.ceil(c.pad + (x + 1) * c.cell);
        int ey = (int) Math.ceil(c.pad + (y + 1) * c.cell);
        src.set(sx, sy, ex, ey);
        float cx = left + (sx + ex) / 2f * s;
        float cy = top + (sy + ey) / 2f * s;
        float hw = (ex - sx) / 2f * s * scale;
        float hh = (ey - sy) / 2f * s * scale;
        dst.set(cx - hw, cy - hh, cx + hw, cy + hh);
        maskPaint.setAlpha((int) (255 * alpha));
        canvas.drawBitmap(c.mask, src, dst, maskPaint);
        maskPaint.setAlpha(255);
    }

    /** Back-out ease: overshoots past 1 before settling at 1. */
    private static float backOut(float u) {
        float t = u - 1;
        return 1 + 3.2f * t * t * t + 2.2f * t * t;
    }

    /** Stamp scale over assembly: 0.92 → 1.04 → 1.0. */
    private static float popScale(float u) {
        if (u >= 1) return 1f;
        if (u < 0.45f) {
            float k = u / 0.45f;
            return 0.92f + 0.12f * (1 - (1 - k) * (1 - k));
        }
        float k = (u - 0.45f) / 0.55f;
        return 1.04f - 0.04f * (k * k * (3 - 2 * k));
    }

    /** Grows to a 1.08 overshoot, then settles at 1. */
    private static float pop(float u) {
        if (u <= 0) return 0;
        if (u >= 1) return 1;
        if (u < 0.6f) {
            float k = u / 0.6f;
            return 1.08f * (1 - (1 - k) * (1 - k) * (1 - k));
        }
        float k = (u - 0.6f) / 0.4f;
        return 1.08f - 0.08f * (k * k * (3 - 2 * k));
    }

    private static boolean inFinder(Code c, int x, int y) {
        // Finders are the 7 × 7 squares at top-left, top-right and bottom-left.
        return (x < 7 && y < 7) || (x >= c.n - 7 && y < 7) || (x < 7 && y >= c.n - 7);
    }

    /** Per-cell assembly: modules arrive by distance from the center plus noise,
     *  with eased growth and a pop per cell. */
    private void drawAssemble(Canvas canvas, Code c, float left, float top, float size, float p) {
        // ASSEMBLE uses the halftone build; the per-cell path serves BURST.
        if (mode == MODE_ASSEMBLE) {
            drawVariant(canvas, c, left, top, size, p);
            return;
        }
        float s = size / c.size;
        float mid = (c.n - 1) / 2f;
        float maxD = mid * 1.4142f;
        for (int y = 0; y < c.n; y++) {
            for (int x = 0; x < c.n; x++) {
                int i = y * c.n + x;
                // Finders are skipped here and drawn whole by drawFinders. drawCell also skips
                // logo cells.
                if (!c.dark[i] || inFinder(c, x, y)) continue;
                float d = (float) Math.hypot(x - mid, y - mid) / maxD;
                float arrive = 0.05f + 0.52f * d + c.noise[i] * 0.06f;
                // Arrivals span 0.05 to 0.63 plus up to 0.06 noise. Each cell takes 0.367 of
                // progress, so the corner cells finish near 1.
                float u = (p - arrive) / 0.367f;
                if (u <= 0) continue;
                float e = u >= 1 ? 1 : 1 - (1 - u) * (1 - u) * (1 - u);
                // On the burst path cells use pop and reach full alpha at u = 1/6.
                float scale = mode == MODE_ASSEMBLE ? 0.4f + 0.6f * e : pop(u);
                float alpha = mode == MODE_ASSEMBLE ? e : Math.min(1f, u * 6f);
                drawCell(canvas, c, x, y, left, top, s, scale, alpha);
            }
        }
        // Finders assemble as one unit each.
        drawFinders(canvas, c, left, top, size, p);
    }

    private static float fract(float v) {
        return v - (float) Math.floor(v);
    }

    private static float easeOut(float u) {
        u = Math.max(0, Math.min(1, u));
        return 1 - (1 - u) * (1 - u) * (1 - u);
    }

    private static float easeInOutPoly(float u) {
        if (u < 0) u = 0; else if (u > 1) u = 1;
        return u < 0.5f ? 4 * u * u * u : 1 - (-2 * u + 2) * (-2 * u + 2) * (-2 * u + 2) / 2f;
    }

    /**
     * Built once and shared by every instance; synchronized so concurrent builds create only one
     * strip.
     */
    private static synchronized Bitmap atlas() {
        if (atlas == null) {
            atlas = Bitmap.createBitmap(ATLAS_CELL * ATLAS_STEPS, ATLAS_CELL, Bitmap.Config.ARGB_8888);
            Canvas ac = new Canvas(atlas);
            Paint ap = new Paint(Paint.ANTI_ALIAS_FLAG);
            ap.setColor(0xFFFFFFFF);
            RectF r = new RectF();
            for (int k = 0; k < ATLAS_STEPS; k++) {
                // Corner rounding steps from a full circle down to 0.3 of it.
                float step = 1f - k * 0.7f / (ATLAS_STEPS - 1);
                // A 1.5 px inset keeps neighbouring sprites from bleeding into each other when
                // filtered.
                r.set(k * ATLAS_CELL + 1.5f, 1.5f, k * ATLAS_CELL + ATLAS_CELL - 1.5f, ATLAS_CELL - 1.5f);
                ac.drawRoundRect(r, (ATLAS_CELL / 2f - 1.5f) * step, (ATLAS_CELL / 2f - 1.5f) * step, ap);
            }
        }
        return atlas;
    }

    // ── data-dust handover

    // Vertex meshes reused across swaps and builds.
    private float[] oldVerts, oldTexs, modVerts, modTexs;
    private int[] oldColors, modColors;
    private short[] quadIdx;
    private android.graphics.BitmapShader oldShader, maskShader;
    private Bitmap oldShaderFor, maskShaderFor;
    private final Paint oldPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint modPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** Per-code halftone data, built once and cached on the Code: centers,
     *  start delays, dark flags and grid positions for every module outside
     *  the logo. */
    private static void prepareHalftone(Code c) {
        // hcx being non-null marks the cache as built.
        if (c.hcx != null) return;
        int count = 0;
        for (int y = 0; y < c.n; y++)
            for (int x = 0; x < c.n; x++)
                if (x < c.logoFrom || x >= c.logoTo || y < c.logoFrom || y >= c.logoTo) count++;
        c.hm = count;
        c.hcx = new float[count];
        c.hcy = new float[count];
        c.hdelay = new float[count];
        c.hon = new boolean[count];
        // Stride 4 per module; only x and y, the first two slots, are written and read.
        c.hsrc = new int[count * 4];
        float mid = (c.n - 1) / 2f, maxD = mid * 1.4142f;
        int j = 0;
        for (int y = 0; y < c.n; y++)
            for (int x = 0; x < c.n; x++) {
                if (x >= c.logoFrom && x < c.logoTo && y >= c.logoFrom && y < c.logoTo) continue;
                int i = y * c.n + x;
                float d = (float) Math.hypot(x - mid, y - mid) / maxD;
                // A second value in 0..1 derived from the same per-module noise.
                float n4 = fract(c.noise[i] * 3.17f);
                boolean finder = inFinder(c, x, y);
                c.hcx[j] = c.pad + (x + 0.5f) * c.cell;
                c.hcy[j] = c.pad + (y + 0.5f) * c.cell;
                // Delay grows with distance from the center; finders skip the
                // noise and start a little earlier.
                c.hdelay[j] = finder ? d * 0.5f * 0.85f : d * 0.5f + 0.06f * n4;
                c.hon[j] = c.dark[i];
                c.hsrc[j * 4] = x;
                c.hsrc[j * 4 + 1] = y;
                j++;
            }
    }

    private void ensureBuffers(int dots) {
        if (oldVerts != null && oldVerts.length >= dots * 8) return;
        oldVerts = new float[dots * 8];
        oldTexs = new float[dots * 8];
        oldColors = new int[dots * 4];
        modVerts = new float[dots * 8];
        modTexs = new float[dots * 8];
        modColors = new int[dots * 4];
        quadIdx = new short[dots * 6];
        // Index pattern (0,1,2),(0,2,3) matches the corner order quad() writes: top-left,
        // top-right, bottom-right, bottom-left. Indices are shorts, so vertex indices must stay at
        // or below 32767, which is 8192 quads per mesh.
        for (int q = 0; q < dots; q++) {
            int b = q * 4;
            quadIdx[q * 6] = (short) b;
            quadIdx[q * 6 + 1] = (short) (b + 1);
            quadIdx[q * 6 + 2] = (short) (b + 2);
            quadIdx[q * 6 + 3] = (short) b;
            quadIdx[q * 6 + 4] = (short) (b + 2);
            quadIdx[q * 6 + 5] = (short) (b + 3);
        }
    }

    private static void quad(float[] verts, float[] texs, int[] colors, int quadIndex,
                             float l, float t, float r, float b,
                             float tl, float tt, float tr, float tb, int color) {
        int o = quadIndex * 8;
        verts[o] = l; verts[o + 1] = t;
        verts[o + 2] = r; verts[o + 3] = t;
        verts[o + 4] = r; verts[o + 5] = b;
        verts[o + 6] = l; verts[o + 7] = b;
        texs[o] = tl; texs[o + 1] = tt;
        texs[o + 2] = tr; texs[o + 3] = tt;
        texs[o + 4] = tr; texs[o + 5] = tb;
        texs[o + 6] = tl; texs[o + 7] = tb;
        int c4 = quadIndex * 4;
        colors[c4] = color; colors[c4 + 1] = color;
        colors[c4 + 2] = color; colors[c4 + 3] = color;
    }

    /** Halftone build: dark modules grow from 0.2 to full size through the
     *  atlas's rounding steps along easeInOutPoly, then over the last quarter
     *  cross-fade into the module cut from the code bitmap; light modules show
     *  a small dot that shrinks and fades. */

    private void drawHalftone(Canvas canvas, Code c, float left, float top, float size, float p) {
        prepareHalftone(c);
        // Room for a dot and a final module for every halftone module, plus every logo cell. Both
        // lists end up concatenated in modVerts.
        ensureBuffers(c.hm * 2 + c.n * c.n);
        if (maskShaderFor != c.mask) {
            maskShader = new android.graphics.BitmapShader(c.mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            modPaint.setShader(maskShader);
            maskShaderFor = c.mask;
        }
        float s = size / c.size;
        // Quiet-in: opacity 0→1 over the first 10%.
        float intro = Math.min(1f, Math.max(0, p) / 0.10f);
        float half = c.cell * 0.5f;
        int nd = 0, nm = 0;
        boolean allDone = true;
        for (int j = 0; j < c.hm; j++) {
            // Each module takes 0.434 of progress after its delay. With delays up to 0.56, the
            // last finishes near p ≈ 0.994.
            float e = easeInOutPoly((p - c.hdelay[j]) / 0.434f);
            float cx = left + c.hcx[j] * s, cy = top + c.hcy[j] * s;
            if (c.hon[j]) {
                // Atlas dot grows while building; over the last quarter it hands
                // off to the module cut from the code bitmap.
                float k = e > 0.75f ? (e - 0.75f) * 4f : 0;
                if (k < 1f) {
                    allDone = false;
                    float hs = half * s * (0.2f + 0.8f * e);
                    // Atlas step 0 is a full circle and step 7 the least rounded, so a growing dot
                    // turns into a rounded square.
                    int step = Math.min(7, (int) (e * 7f + 0.5f));
                    float a = intro * (1f - k);
                    if (a > 0.004f) quad(oldVerts, oldTexs, oldColors, nd++,
                        cx - hs, cy - hs, cx + hs, cy + hs,
                        step * ATLAS_CELL, c.atlasY, step * ATLAS_CELL + ATLAS_CELL, c.atlasY + ATLAS_CELL,
                        (int) (a * 255) << 24 | rgb());
                }
                if (k > 0) {
                    // The final module uses the same quiet-in alpha.
                    int o = j * 4;
                    float gx0 = c.pad + c.hsrc[o] * c.cell, gy0 = c.pad + c.hsrc[o + 1] * c.cell;
                    quad(modVerts, modTexs, modColors, nm++,
                        left + gx0 * s, top + gy0 * s, left + (gx0 + c.cell) * s, top + (gy0 + c.cell) * s,
                        gx0, gy0, gx0 + c.cell, gy0 + c.cell, (int) (intro * 255) << 24 | rgb());
                }
            } else {
                // Light modules: a small dot shrinks to zero and fades out after 0.7.
                if (e < 1f) allDone = false;
                // Light dots start at 0.2 of a cell and shrink to zero at e = 1.
                float sc = 0.2f * (1f - e);
                float fade = e < 0.7f ? 1f : 1f - (e - 0.7f) / 0.3f;
                float a = 0.9f * intro * fade;
                if (sc > 0.01f && a > 0.004f) {
                    float hs = half * s * sc;
                    quad(oldVerts, oldTexs, oldColors, nd++,
                        cx - hs, cy - hs, cx + hs, cy + hs,
                        0, c.atlasY, ATLAS_CELL, c.atlasY + ATLAS_CELL, (int) (a * 255) << 24 | rgb());
                }
            }
        }
        // Logo-area modules fade in with their own ease.
        float le = easeOut((p - 0.05f) / 0.45f);
        if (le > 0f) for (int y = c.logoFrom; y < c.logoTo; y++)
            for (int x = c.logoFrom; x < c.logoTo; x++) {
                if (!c.dark[y * c.n + x]) continue;
                float gx0 = c.pad + x * c.cell, gy0 = c.pad + y * c.cell;
                quad(modVerts, modTexs, modColors, nm++,
                    left + gx0 * s, top + gy0 * s, left + (gx0 + c.cell) * s, top + (gy0 + c.cell) * s,
                    gx0, gy0, gx0 + c.cell, gy0 + c.cell,
                    (int) (intro * 255 * le) << 24 | rgb());
            }
        // The finished build is a single bitmap draw. progress itself is left to the timer or
        // intro curve.
        if (allDone && intro >= 1f) {
            dst.set(left, top, left + size, top + size);
            canvas.drawBitmap(c.mask, c.maskSrc, dst, maskPaint);
            return;
        }
        // Dots are appended after the final modules so one drawVertices call draws both, with dots
        // on top. Both can share one shader only because the atlas strip lives in the same bitmap
        // as the code.
        if (nd > 0) {
            System.arraycopy(oldVerts, 0, modVerts, nm * 8, nd * 8);
            System.arraycopy(oldTexs, 0, modTexs, nm * 8, nd * 8);
            System.arraycopy(oldColors, 0, modColors, nm * 4, nd * 4);
        }
        int q = nm + nd;
        if (q > 0) canvas.drawVertices(Canvas.VertexMode.TRIANGLES, q * 8, modVerts, 0, modTexs, 0, modColors, 0, quadIdx, 0, q * 6, modPaint);
    }

    private void drawVariant(Canvas canvas, Code c, float left, float top, float size, float p) {
        drawHalftone(canvas, c, left, top, size, p);
    }

    /** Each of the three finder patterns pops in as one unit. */
    private void drawFinders(Canvas canvas, Code c, float left, float top, float size, float p) {
        float s = size / c.size;
        for (int f = 0; f < 3; f++) {
            int fx = f == 1 ? c.n - 7 : 0;
            int fy = f == 2 ? c.n - 7 : 0;
            // All three finders share one timing and finish at p = 0.32.
            float u = p / 0.32f;
            if (u <= 0) continue;
            float l = left + (c.pad + fx * c.cell) * s, t = top + (c.pad + fy * c.cell) * s;
            float r = left + (c.pad + (fx + 7) * c.cell) * s, b = top + (c.pad + (fy + 7) * c.cell) * s;
            float sc = pop(u);
            canvas.save();
            canvas.scale(sc, sc, (l + r) / 2f, (t + b) / 2f);
            // The clip is set after the scale, so it scales with the finder; the 1 px margin keeps
            // antialiased edges.
            canvas.clipRect(l - 1, t - 1, r + 1, b + 1);
            dst.set(left, top, left + size, top + size);
            maskPaint.setAlpha(255);
            canvas.drawBitmap(c.mask, c.maskSrc, dst, maskPaint);
            canvas.restore();
        }
        maskPaint.setAlpha(255);
    }

    private int add() {
        // At CAP this returns -1 and callers stop spawning for the current module or burst.
        if (pcount >= CAP) return -1;
        return pcount++;
    }

    private void spawn(float x, float y, float size) {
        float nx = x - cardCx, ny = y - cardCy;
        // Floor of 1 avoids dividing by zero for a module at the card center.
        float d = Math.max(1f, (float) Math.hypot(nx, ny));
        nx /= d; ny /= d;
        float roll = random.nextFloat();
        // 12% give two pieces, 58% three, 30% five. The first piece is never a spark.
        int shards = roll < 0.12f ? 2 : (roll < 0.7f ? 3 : 5);
        for (int k = 0; k < shards; k++) {
            int i = add();
            if (i < 0) return;
            float kindRoll = random.nextFloat();
            boolean spark = k > 0 && kindRoll < 0.3f;
            pkind[i] = (byte) (spark ? 2 : (random.nextFloat() < 0.14f ? 1 : 0));
            px[i] = x + (random.nextFloat() - 0.5f) * size * 0.5f;
            py[i] = y + (random.nextFloat() - 0.5f) * size * 0.5f;
            psize[i] = spark ? AndroidUtilities.dpf2(0.9f + random.nextFloat() * 0.9f)
                : (k == 0 && roll < 0.12f ? (1.25f + random.nextFloat() * 0.45f) * size : (0.3f + random.nextFloat() * 0.55f) * size);
            float out = AndroidUtilities.dp(110) + random.nextFloat() * AndroidUtilities.dp(150);
            float radial = 0.45f + random.nextFloat() * 0.35f;
            pvx[i] = nx * out * radial + (random.nextFloat() - 0.5f) * AndroidUtilities.dp(90);
            // The non-radial share of the speed and an extra 30 dp always push upward.
            pvy[i] = ny * out * radial - out * (1f - radial) - AndroidUtilities.dp(30);
            plife[i] = 0.3f + random.nextFloat() * 0.2f;
            page[i] = 0;
            prot[i] = random.nextFloat() * 90;
            pvr[i] = (random.nextFloat() - 0.5f) * 720f;
            pfloor[i] = Float.NaN;
        }
    }

    /** Burst: about 60% of the old code's dark modules outside the logo fly
     *  out at once. */
    private void burstAll(Code o, float left, float top, float size) {
        float s = size / o.size;
        for (int y = 0; y < o.n; y++)
            for (int x = 0; x < o.n; x++) {
                if (!o.dark[y * o.n + x]) continue;
                if (x >= o.logoFrom && x < o.logoTo && y >= o.logoFrom && y < o.logoTo) continue;
                // Skipping 40% means about 60% of eligible modules become shards.
                if (random.nextFloat() < 0.4f) continue; // skip 40% of modules
                int i = add();
                if (i < 0) return;
                float cx = left + (o.pad + (x + 0.5f) * o.cell) * s;
                float cy = top + (o.pad + (y + 0.5f) * o.cell) * s;
                float dx = cx - cardCx;
                float d = Math.max(1f, Math.abs(dx));
                // Mostly upward throw; cells farther from the center get more
                // sideways speed.
                float out = AndroidUtilities.dp(1000) + random.nextFloat() * AndroidUtilities.dp(900);
                float ang = (float) Math.toRadians((random.nextFloat() - 0.5f) * 36f);
                pkind[i] = (byte) (random.nextFloat() < 0.12f ? 1 : 0);
                px[i] = cx;
                py[i] = cy;
                psize[i] = o.cell * s * (0.7f + random.nextFloat() * 0.6f);
                // Sideways bias reaches 18% of the throw speed for cells half the size or more
                // from center.
                pvx[i] = (float) Math.sin(ang) * out + Math.signum(dx) * Math.min(1f, d / (size * 0.5f)) * out * 0.18f;
                pvy[i] = -(float) Math.cos(ang) * out;
                plife[i] = 0.24f + random.nextFloat() * 0.06f;
                // Integer division groups rows in fours. The bottom group starts at once and each
                // group above waits 18 ms more; with n = 33 the top row waits 144 ms.
                page[i] = -((o.n - 1 - y) / 4) * 0.018f; // rows start in groups of four, bottom first
                prot[i] = random.nextFloat() * 90;
                pvr[i] = (random.nextFloat() - 0.5f) * 720f;
                // Any non-NaN value marks a shard; the number is not read.
                pfloor[i] = 1f;
            }
    }

    /**
     * Particles are walked from the end because a dead one is replaced by the last live one. That
     * moved particle has a higher index, so it was already aged and moved this frame and is not
     * processed twice.
     */
    private void drawParticles(Canvas canvas, float dt) {
        for (int i = pcount - 1; i >= 0; i--) {
            page[i] += dt;
            if (page[i] >= plife[i]) {
                int last = --pcount;
                px[i] = px[last]; py[i] = py[last];
                pvx[i] = pvx[last]; pvy[i] = pvy[last];
                psize[i] = psize[last]; plife[i] = plife[last];
                page[i] = page[last]; prot[i] = prot[last]; pvr[i] = pvr[last];
                pfloor[i] = pfloor[last]; pkind[i] = pkind[last];
                continue;
            }
            boolean shard = !Float.isNaN(pfloor[i]);
            // Burst shards with a negative age wait in place, drawn solid,
            // until their delay runs out.
            if (shard && page[i] < 0) {
                particlePaint.setColor(color);
                particlePaint.setAlpha(0xFF);
                float s0 = psize[i];
                dst.set(px[i] - s0 / 2, py[i] - s0 / 2, px[i] + s0 / 2, py[i] + s0 / 2);
                canvas.drawRoundRect(dst, s0 * 0.3f, s0 * 0.3f, particlePaint);
                continue;
            }
            if (shard) {
                // With dt capped at 50 ms, damp stays at or above 0.675. Gravity is 260 dp/s²
                // toward positive y.
                float damp = Math.max(0, 1f - 6.5f * dt);
                pvx[i] *= damp;
                pvy[i] = pvy[i] * damp + AndroidUtilities.dp(260) * dt;
            } else {
                // Dust drifts upward with drag, slowing further once well above
                // the card.
                pvy[i] -= AndroidUtilities.dp(20) * dt;
                pvx[i] *= 1f - 2.4f * dt;
                pvy[i] *= 1f - 3f * dt;
                // Above 56 dp over the card top, dust loses a further 15% of vertical speed per
                // frame.
                if (!card.isEmpty() && py[i] < card.top - AndroidUtilities.dp(56))
                    pvy[i] *= 0.85f;
            }
            px[i] += pvx[i] * dt;
            py[i] += pvy[i] * dt;
            prot[i] += pvr[i] * dt;
            float t = page[i] / plife[i];
            // Shards stay opaque for the first 35% of life, then fade; dust
            // fades in over 8% and then out.
            float alpha = shard ? (t < 0.35f ? 1f : 1f - (t - 0.35f) / 0.65f)
                : (t < 0.08f ? t / 0.08f : 1f - (t - 0.08f) / 0.92f);
            if (!shard && !card.isEmpty()) {
                // Dust fades out over 24dp once above the card's top margin.
                float over = (card.top - AndroidUtilities.dp(56)) - py[i];
                if (over > 0) alpha *= Math.max(0, 1f - over / AndroidUtilities.dp(24));
            }
            // Size shrinks to 0.65 for shards and 0.15 for dust at the end of life.
            float shrink = 1f - (1f - (1f - t) * (1f - t)) * (shard ? 0.35f : 0.85f);
            float s = psize[i] * shrink;
            if (pkind[i] == 2) {
                particlePaint.setColor(0xFFFFFFFF);
                particlePaint.setAlpha((int) (alpha * 255 * 0.9f));
                canvas.drawCircle(px[i], py[i], s, particlePaint);
                particlePaint.setAlpha((int) (alpha * 255 * 0.22f));
                canvas.drawCircle(px[i], py[i], s * 2.6f, particlePaint);
            } else {
            // Outside the card the colour blends toward white in oklab, fully
            // white 36dp out.
            float out = 0;
            if (!card.isEmpty()) {
                // Distance outside the card on each axis, 0 inside. The larger axis drives the
                // blend.
                float dxc = Math.max(card.left - px[i], Math.max(0, px[i] - card.right));
                float dyc = Math.max(card.top - py[i], Math.max(0, py[i] - card.bottom));
                out = Math.min(1f, Math.max(dxc, dyc) / AndroidUtilities.dp(36));
            }
            particlePaint.setColor(out > 0 ? mixOklab(color, 0xFFFFFFFF, out) : color);
            particlePaint.setAlpha((int) (alpha * 255));
            canvas.save();
            canvas.rotate(prot[i], px[i], py[i]);
            dst.set(px[i] - s / 2, py[i] - s / 2, px[i] + s / 2, py[i] + s / 2);
            canvas.drawRoundRect(dst, s * 0.3f, s * 0.3f, particlePaint);
            if (pkind[i] == 1) {
                float life = page[i] / plife[i];
                // White glint that rises and falls over the first part of life.
                float k = (float) Math.sin(Math.min(1f, life * 1.6f) * Math.PI);
                particlePaint.setColor(0xFFFFFFFF);
                particlePaint.setAlpha((int) (200f * alpha * k));
                canvas.drawRoundRect(dst, s * 0.3f, s * 0.3f, particlePaint);
            }
            canvas.restore();
            }
        }
    }

    // ── Color space: oklab blending ─────

    private static float srgbToLin(float c) {
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }

    private static float linToSrgb(float c) {
        return c <= 0.0031308f ? 12.92f * c : 1.055f * (float) Math.pow(c, 1 / 2.4f) - 0.055f;
    }

    /** Perceptual (oklab) blend of two sRGB colours; alpha is lerped linearly. */
    static int mixOklab(int a, int b, float t) {
        // Endpoints are returned unchanged. Values in between use the standard OKLab forward and
        // inverse matrices.
        if (t <= 0) return a;
        if (t >= 1) return b;
        float ar = srgbToLin(android.graphics.Color.red(a) / 255f);
        float ag = srgbToLin(android.graphics.Color.green(a) / 255f);
        float ab = srgbToLin(android.graphics.Color.blue(a) / 255f);
        float br = srgbToLin(android.graphics.Color.red(b) / 255f);
        float bg = srgbToLin(android.graphics.Color.green(b) / 255f);
        float bb = srgbToLin(android.graphics.Color.blue(b) / 255f);
        float l1 = (float) Math.cbrt(0.4122214708f * ar + 0.5363325363f * ag + 0.0514459929f * ab);
        float m1 = (float) Math.cbrt(0.2119034982f * ar + 0.6806995451f * ag + 0.1073969566f * ab);
        float s1 = (float) Math.cbrt(0.0883024619f * ar + 0.2817188376f * ag + 0.6299787005f * ab);
        float l2 = (float) Math.cbrt(0.4122214708f * br + 0.5363325363f * bg + 0.0514459929f * bb);
        float m2 = (float) Math.cbrt(0.2119034982f * br + 0.6806995451f * bg + 0.1073969566f * bb);
        float s2 = (float) Math.cbrt(0.0883024619f * br + 0.2817188376f * bg + 0.6299787005f * bb);
        float l = l1 + (l2 - l1) * t, m = m1 + (m2 - m1) * t, s = s1 + (s2 - s1) * t;
        l = l * l * l;
        m = m * m * m;
        s = s * s * s;
        float r = +4.0767416621f * l - 3.3077115913f * m + 0.2309699292f * s;
        float g = -1.2684380046f * l + 2.6097574011f * m - 0.3413193965f * s;
        float bl = -0.0041960863f * l - 0.7034186147f * m + 1.7076147010f * s;
        int alpha = (int) (android.graphics.Color.alpha(a) + (android.graphics.Color.alpha(b) - android.graphics.Color.alpha(a)) * t);
        return android.graphics.Color.argb(alpha, clamp255(linToSrgb(r)), clamp255(linToSrgb(g)), clamp255(linToSrgb(bl)));
    }

    private static int clamp255(float v) {
        // The converted colour can fall outside sRGB, so channels are clamped.
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }
}
