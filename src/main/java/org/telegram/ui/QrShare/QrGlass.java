package org.telegram.ui.QrShare;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;

/**
 * Glass layers: the "rim" stroke drawn around rounded shapes, and the "sheen", a white band
 * fading out from the top of a rect. Both read their strength from {@link RimTune}.
 */
public final class QrGlass {

    private QrGlass() {
    }

    /** Control-button fill: white at the alpha tuned in {@code RimTune.v[RimTune.FILL]} (percent). */
    public static int controlFill() {
        // Expects a percent in 0..100; the +0.5 rounds to nearest, so 50 gives alpha 128
        // (0x80FFFFFF).
        return (int) (RimTune.v[RimTune.FILL] * 255f / 100f + 0.5f) << 24 | 0xFFFFFF;
    }

    // ---------------------------------------------------------------- sheen

    /** Maximum height of the sheen band. */
    private static final float SHEEN_DP = 40f;
    /** Dark-theme alpha scale for the sheen. */
    private static final float SHEEN_DARK_SCALE = 0.3125f;

    private static final Paint sheenPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Paint sheenRoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final RectF sheenDst = new RectF();
    private static final Matrix sheenMatrix = new Matrix();
    private static BitmapShader sheenShader;
    private static Bitmap sheenRamp;

    /** A 1x64 white texture whose alpha falls linearly from about 64 at the top to 0 at the bottom. */
    private static Bitmap sheenRamp() {
        // Built once and kept; drawSheenRound's shader wraps this same bitmap, so it must not be
        // recycled.
        if (sheenRamp == null) {
            final int h = 64;
            int[] argb = new int[h];
            for (int i = 0; i < h; i++) {
                // Sampling at row centres gives alpha 64 on row 0 (t = 0.992) down to 1 on row 63
                // (t = 0.008), never exactly 0.
                float t = 1f - (i + 0.5f) / (float) h; // top row brightest
                argb[i] = ((int) (t * 64f + 0.5f) << 24) | 0xFFFFFF;
            }
            sheenRamp = Bitmap.createBitmap(argb, 1, h, Bitmap.Config.ARGB_8888);
        }
        return sheenRamp;
    }

    private static int sheenAlpha(boolean light, float scale) {
        // Out-of-range scales are clamped, not rejected.
        scale = Math.max(0f, Math.min(1f, scale));
        // Truncates, so full scale gives 255 in light and 79 in dark (255 * 0.3125 = 79.7).
        return (int) (255f * scale * (light ? 1f : SHEEN_DARK_SCALE));
    }

    /**
     * Draw the sheen across the top of {@code bounds}.
     *
     * @param bounds rect in the canvas's current space; the sheen starts at its top edge.
     * @param light  light theme — unscaled.
     * @param scale  master scale in [0,1]: 0 hides the sheen, 1 shows it at full strength.
     */
    static void drawSheen(Canvas canvas, RectF bounds, boolean light, float scale) {
        // The band is 40dp tall, or the whole rect when that is shorter, so the ramp is squeezed
        // rather than cut.
        sheenDst.set(bounds.left, bounds.top, bounds.right,
            bounds.top + Math.min(bounds.height(), AndroidUtilities.dp(SHEEN_DP)));
        sheenPaint.setAlpha(sheenAlpha(light, scale));
        // A null source stretches the 1px-wide ramp across the full width; FILTER_BITMAP_FLAG
        // keeps the stretch smooth.
        canvas.drawBitmap(sheenRamp(), null, sheenDst, sheenPaint);
    }

    /**
     * The sheen filled into a rounded rect, through one shared shader and paint whose local
     * matrix maps the ramp onto the top of {@code bounds}.
     */
    public static void drawSheenRound(Canvas canvas, RectF bounds, float radius, boolean light, float scale) {
        Bitmap ramp = sheenRamp();
        // Created once and left on the paint; only its local matrix changes per call, so every
        // call must set the matrix before drawing.
        if (sheenShader == null) {
            sheenShader = new BitmapShader(ramp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            sheenRoundPaint.setShader(sheenShader);
        }
        // Maps the 1x64 ramp onto bounds width by band height; below the band CLAMP repeats the
        // last row (alpha 1 of 255), so the rest of the shape is nearly but not fully clear.
        sheenMatrix.setScale(bounds.width() / ramp.getWidth(),
            Math.min(bounds.height(), AndroidUtilities.dp(SHEEN_DP)) / ramp.getHeight());
        // Translating after scaling keeps the scale in ramp space.
        sheenMatrix.postTranslate(bounds.left, bounds.top);
        sheenShader.setLocalMatrix(sheenMatrix);
        sheenRoundPaint.setAlpha(sheenAlpha(light, scale));
        canvas.drawRoundRect(bounds, radius, radius, sheenRoundPaint);
    }

    // ----------------------------------------------------------------- rim

    /** Index of the reference rim group. */
    public static final int RIM_BIG = 0;

    /**
     * Keyed by group, radius and bake size; entries are dropped by ensureRims and when the
     * cache reaches {@link #RIM_BAKES_MAX}.
     */
    private static final HashMap<Long, Bitmap> rimBakes = new HashMap<>();
    /** Most bakes kept at once before the cache is emptied. */
    private static final int RIM_BAKES_MAX = 64;
    /**
     * -1 means the sweeps have not been built yet.
     */
    private static int rimVersion = -1;

    private static final Paint rimPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Rect rimSrc = new Rect();
    private static final RectF rimDst = new RectF();
    /**
     * Up to four slice edges per axis, enough for three slices.
     */
    private static final int[] rimSx = new int[4], rimSy = new int[4];
    private static final float[] rimDx = new float[4], rimDy = new float[4];

    /**
     * Bakes one group's rim into a bitmap padded by {@code pad} on each side: a sweep-shaded
     * stroke around the rounded rect, then two white bevel edges (the shape minus a copy of
     * itself shifted down, then up).
     */
    private static Bitmap bakeRim(int group, float radius, int innerW, int innerH, int pad) {
        float[] gp = RimTune.g[group];
        Bitmap bmp = Bitmap.createBitmap(innerW + pad * 2, innerH + pad * 2,
            Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The shape sits inset by pad so the stroke, drawn wholly outside it, stays in the bitmap.
        RectF rr = new RectF(pad, pad, pad + innerW, pad + innerH);
        float strokePx = AndroidUtilities.dpf2(gp[RimTune.D_W]); // stroke width
        // Strokes under 0.05px are skipped.
        if (strokePx > 0.05f) {
            Matrix m = new Matrix();
            // Stretching x by the aspect ratio points the sweep's 45° at the corners: for 200x100
            // the corner offset (100,50) maps to (50,50).
            m.setScale(rr.width() / Math.max(1f, rr.height()), 1f);
            m.postTranslate(rr.centerX(), rr.centerY());
            // The group's shared sweep is mutated here, so each bake must set its matrix afresh.
            SweepGradient g = rimSweeps[group];
            g.setLocalMatrix(m);
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(strokePx);
            stroke.setShader(g);
            RectF sr = new RectF(rr);
            // Growing the rect and radius by half the stroke keeps the stroke concentric and
            // entirely outside the shape.
            sr.inset(-strokePx / 2f, -strokePx / 2f);
            c.drawRoundRect(sr, radius + strokePx / 2f, radius + strokePx / 2f, stroke);
        }
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(0xFFFFFFFF);
        Path solidP = new Path(), clipP = new Path();
        RectF shifted = new RectF();
        for (int pass = 0; pass < 2; pass++) {
            // gp[0]/gp[1]: lower edge offset and alpha; gp[2]/gp[3]: upper edge offset and alpha
            float shift = pass == 0
                ? AndroidUtilities.dpf2(gp[RimTune.T_TOP])
                : -AndroidUtilities.dpf2(gp[RimTune.T_BOT]);
            float a = (pass == 0 ? gp[RimTune.A_TOP] : gp[RimTune.A_BOT]) / 100f;
            // Skips edges with alpha below about 1/255 or shifts under 0.1px, which would leave
            // nothing visible.
            if (a <= 0.004f || Math.abs(shift) < 0.1f) continue;
            solidP.rewind();
            solidP.addRoundRect(rr, radius, radius, Path.Direction.CW);
            shifted.set(rr);
            shifted.offset(0, shift);
            clipP.rewind();
            clipP.addRoundRect(shifted, radius, radius, Path.Direction.CW);
            // Clipping out the shifted copy leaves a crescent on the opposite side: a downward
            // shift keeps the top edge, an upward one the bottom.
            c.save();
            QrRender.clipOut(c, clipP);
            fill.setAlpha(Math.round(Math.min(1f, a) * 255f));
            c.drawPath(solidP, fill);
            c.restore();
        }
        // Uploads the bake ahead of its first draw.
        bmp.prepareToDraw();
        return bmp;
    }

    /**
     * Per-group sweep gradients: alpha-only stops every 5°, blending from the group's top/bottom
     * level toward its brightness level by a power of |cos| of the angle.
     */
    private static final SweepGradient[] rimSweeps = new SweepGradient[4];

    /**
     * Draws the rim of {@code group} around {@code bounds} from a cached bake, split into up to
     * nine slices so the corners keep their size while the straights stretch. Returns false when
     * render nodes are unavailable.
     */
    public static boolean drawRim(Canvas canvas, RectF bounds, float radius, int group, float alpha) {
        if (!QrRender.hasNodes()) return false;
        if (alpha <= 0.004f) return true; // nothing visible
        ensureRims();
        float[] gp = RimTune.g[group];
        float inset = AndroidUtilities.dpf2(gp[RimTune.INSET]);
        float left = bounds.left + inset, top = bounds.top + inset;
        float right = bounds.right - inset, bottom = bounds.bottom - inset;
        float w = right - left, h = bottom - top;
        if (w < 1 || h < 1) return true;
        // Clamp the corner to the half-extent before sizing the caps.
        float rr = Math.min(Math.max(0, radius - inset), Math.min(w, h) / 2f);
        float strokePx = AndroidUtilities.dpf2(gp[RimTune.D_W]);
        float extent = Math.max(AndroidUtilities.dpf2(gp[RimTune.T_TOP]),
            AndroidUtilities.dpf2(gp[RimTune.T_BOT]));
        // Room for the stroke outside the shape plus 2px for antialiasing.
        int pad = (int) Math.ceil(strokePx) + 2;
        // Each corner slice covers the radius plus the larger bevel offset, so bevel bends are
        // never stretched.
        int cap = (int) Math.ceil(rr + extent) + 1;
        int iw = Math.round(w), ih = Math.round(h);
        // Slicing needs two caps and a 2px middle; then the bake is 2*cap+2 wide whatever the rect
        // width, e.g. cap 21 gives 44px.
        boolean h3 = iw >= cap * 2 + 2, v3 = ih >= cap * 2 + 2;
        int bw = h3 ? cap * 2 + 2 : iw;
        int bh = v3 ? cap * 2 + 2 : ih;
        // Group, radius in quarter pixels and bake size; fields stay apart while bw and bh are
        // below 65536.
        long bkey = ((long) group << 56) ^ ((long) Math.round(rr * 4) << 32)
            ^ ((long) bw << 16) ^ bh;
        Bitmap bmp = rimBakes.get(bkey);
        if (bmp == null) {
            bmp = bakeRim(group, rr, bw, bh, pad);
            if (rimBakes.size() >= RIM_BAKES_MAX) rimBakes.clear();
            rimBakes.put(bkey, bmp);
        }
        final Bitmap cacheBmp = bmp;
        // Bake size includes pad on each side.
        int bw2 = cacheBmp.getWidth(), bh2 = cacheBmp.getHeight();
        // 3-grid when wide/tall enough for both caps.
        int cols = h3 ? 3 : 1, rows = v3 ? 3 : 1;
        // Outer slice edges reach pad beyond the shape so the stroke lands outside it; middle
        // slices stretch.
        rimSx[0] = 0;                   rimDx[0] = left - pad;
        if (h3) {
            rimSx[1] = pad + cap;       rimSx[2] = bw2 - pad - cap;
            rimDx[1] = left + cap;      rimDx[2] = right - cap;
        }
        // With one column, index 1 is already the far edge.
        rimSx[cols] = bw2;              rimDx[cols] = right + pad;
        rimSy[0] = 0;                   rimDy[0] = top - pad;
        if (v3) {
            rimSy[1] = pad + cap;       rimSy[2] = bh2 - pad - cap;
            rimDy[1] = top + cap;       rimDy[2] = bottom - cap;
        }
        rimSy[rows] = bh2;              rimDy[rows] = bottom + pad;
        rimPaint.setAlpha((int) (Math.min(1f, alpha) * 255f));
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                rimSrc.set(rimSx[c], rimSy[r], rimSx[c + 1], rimSy[r + 1]);
                rimDst.set(rimDx[c], rimDy[r], rimDx[c + 1], rimDy[r + 1]);
                canvas.drawBitmap(cacheBmp, rimSrc, rimDst, rimPaint);
            }
        }
        return true;
    }

    /** Builds the sweeps once, dropping any cached bakes. */
    private static void ensureRims() {
        // Sweeps are built once; later changes to the values they read are not picked up.
        if (rimVersion == 1) return;
        rimVersion = 1;
        rimBakes.clear();
        for (int g = 0; g < 4; g++) {
            float[] gp = RimTune.g[g];
            // 73 stops cover 0° to 360° inclusive so the sweep closes without a seam.
            int[] cols = new int[73];
            float[] pos = new float[73];
            for (int i = 0; i < 73; i++) {
                double phi = Math.toRadians(i * 5);
                // 1 at 0° and 180°, 0 at 90° and 270°; negative sine is the upper half in y-down
                // canvas space.
                float dist = (float) Math.pow(Math.abs(Math.cos(phi)), gp[RimTune.D_EXP]);
                float swt = (float) Math.sin(phi);
                float ap = (swt < 0 ? gp[RimTune.D_TOP] : gp[RimTune.D_BOT]) / 100f;
                // With gp[5]=60, ap=20, exponent 2, at 45° dist is 0.5 and luma 0.4, alpha 102.
                float luma = Math.max(0f, Math.min(1f, (gp[RimTune.D_A] / 100f - ap) * dist + ap));
                // Colour channels stay 0; only alpha carries the level.
                cols[i] = ((int) (luma * 255f + 0.5f)) << 24;
                pos[i] = i / 72f;
            }
            // Centred at the origin; bakeRim moves it with a local matrix.
            rimSweeps[g] = new SweepGradient(0f, 0f, cols, pos);
        }
    }

}
