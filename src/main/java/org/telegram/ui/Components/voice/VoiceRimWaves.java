package org.telegram.ui.Components.voice;

import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.os.Build;

import java.util.Random;

import org.telegram.messenger.AndroidUtilities;

/**
 * Glowing waves along the rim of a rounded island, drawn with one AGSL shader
 * (API 33+), plus small grains emitted along the outline and drawn as points.
 * Brightness grows with the smoothed level and fades with the distance along
 * the rim from the button end.
 */
public final class VoiceRimWaves {

    // colors cycled by time + position
    private static final int COLOR_COUNT = 3;
    private static final int[] PAL = {0xFF2F6BFF, 0xFF33C2FF, 0xFF4A9BFF};

    // particle grains
    private static final int GRAINS = 160;
    private static final int ALPHA_LEVELS = 3;  // 0.22 / 0.5 / 0.85 alpha bands
    private static final int SIZE_VARIANTS = 2;

    private final Paint paint = new Paint();

    // smoothed level — drives the shader's uLv, the grain emit rate, lift and
    // size pick
    private float level;
    private long lastLevelMs;
    private long startTime;

    // island width used as the grain field length, captured in drawGrains()
    private float fieldLen;

    // ---- particle grains (parallel arrays, zero allocation per frame) ----
    private final float[] gS = new float[GRAINS];        // start arc length
    private final float[] gSide = new float[GRAINS];     // +1/-1 → outline side
    private final float[] gV = new float[GRAINS];        // outward lift, px (+)
    private final float[] gDrift = new float[GRAINS];    // drift along the outline, px/s
    private final float[] gAge = new float[GRAINS];
    private final float[] gLife = new float[GRAINS];
    private final float[] gA = new float[GRAINS];        // spawn alpha
    private final int[] gSize = new int[GRAINS];         // size variant
    private final int[] gCol = new int[GRAINS];          // palette index
    private final boolean[] gLive = new boolean[GRAINS];
    private long lastGrainMs;
    private float emitAcc;

    private final Random rnd = new Random();

    // Object on purpose: RuntimeShader only exists on API 33+
    private Object shader;

    public VoiceRimWaves() {
        // All field initializers run before the constructor body, so grainPaint already exists
        // here. The round cap makes drawPoints draw round dots.
        grainPaint.setStrokeCap(Paint.Cap.ROUND);
        if (Build.VERSION.SDK_INT >= 29) {
            // Below API 29 the grains use normal blending instead of being added like the glow.
            grainPaint.setBlendMode(BlendMode.PLUS);
        }
        fieldLen = 1f;
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                // the shader paints a glow band around the outline, added on
                // top with PLUS; the band ends 24dp from the outline
                RuntimeShader s = new RuntimeShader(SHADER);
                for (int i = 0; i < COLOR_COUNT; i++) {
                    int c = PAL[i];
                    // Only the RGB bytes are passed, scaled to 0..1; alpha is dropped. For
                    // example, 0xFF33C2FF becomes 0.2, 0.761, 1.0.
                    s.setFloatUniform("uC" + i, ((c >> 16) & 0xFF) / 255f,
                            ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f);
                }
                shader = s;
                paint.setShader(s);
                paint.setBlendMode(BlendMode.PLUS);
            } catch (Throwable ignored) {
                shader = null;
            }
        }
    }

    /**
     * This checks only the API level; the constructor can still fail, and then nothing is drawn.
     */
    public static boolean supported() {
        return Build.VERSION.SDK_INT >= 33;
    }

    /** Restarts the clock and clears the level and all grains. */
    public void reset(long now) {
        startTime = now;
        level = 0f;
        lastLevelMs = now;
        for (int i = 0; i < GRAINS; i++) gLive[i] = false;
        lastGrainMs = 0;
        emitAcc = 0f;
    }

    /** Smooth the level toward the target with a fast-attack / slow-release
     * envelope (~40 ms up, ~180 ms down). */
    public void update(float rawTarget, long now) {
        // The target is clamped to 0..1. dt is capped at 0.1 s, so a long gap between calls moves
        // the level by at most one capped step.
        float target = Math.max(0f, Math.min(1f, rawTarget));
        float dt = Math.min(0.1f, Math.max(0f, (now - lastLevelMs) / 1000f));
        lastLevelMs = now;
        float tau = target > level ? 0.04f : 0.18f;
        // Exponential approach to the target. At a 16 ms frame, attack closes 1-exp(-0.4) ≈ 33% of
        // the gap and release closes about 8.5%.
        level += (target - level) * (1f - (float) Math.exp(-dt / tau));
    }

    /**
     * Draws the rim glow and the grains.
     *
     * @param island island bounds
     * @param radius island corner radius (capped at half the height)
     * @param k      overall wave energy, multiplies the glow and grain alpha
     * @param level  not used; the level smoothed by update() is drawn
     * @param buttonShift px the button has shifted (only negative values count)
     */
    public void draw(Canvas canvas, RectF island, float radius, float k,
                     float level, long now) {
        draw(canvas, island, radius, k, level, now, 0f);
    }

    public void draw(Canvas canvas, RectF island, float radius, float k,
                     float level, long now, float buttonShift) {
        // A null shader also suppresses the grains. A width of zero or less exits before anything
        // divides by it.
        if (shader == null || Build.VERSION.SDK_INT < 33 || k <= 0.003f ||
                island.width() <= 0f) {
            return;
        }
        float density = AndroidUtilities.density;
        // Wrapping at one hour keeps t below 3600, so the float seconds given to the shader keep
        // their fractional precision.
        float t = ((now - startTime) % 3600000L) / 1000f;

        RuntimeShader s = (RuntimeShader) shader;
        s.setFloatUniform("uSize", island.width(), island.height());
        s.setFloatUniform("uOrigin", island.left, island.top);
        // Capping the radius at half the height keeps the two corner arcs from overlapping.
        s.setFloatUniform("uRadius", Math.min(radius, island.height() / 2f));
        s.setFloatUniform("uDp", density);
        s.setFloatUniform("uTime", t);
        s.setFloatUniform("uK", k);
        s.setFloatUniform("uLv", this.level);
        // button x relative to the island centre
        s.setFloatUniform("uB", island.width() / 2f + Math.min(0f, buttonShift));
        // island rect padded by the 24dp band the shader draws
        float w = 24f * density;
        // The rect is padded by the band width so the glow outside the outline is covered. The
        // shader returns transparent beyond 24dp.
        canvas.drawRect(island.left - w, island.top - w,
                island.right + w, island.bottom + w, paint);

        drawGrains(canvas, island, Math.min(radius, island.height() / 2f),
                k, now, density);
    }

    private static final String SHADER =
            "uniform float2 uSize;\n" +
            "uniform float2 uOrigin;\n" +
            "uniform float uRadius;\n" +
            "uniform float uDp;\n" +
            "uniform float uTime;\n" +
            "uniform float uK;\n" +
            "uniform float uLv;\n" +
            "uniform float uB;\n" +               // button x, centre-relative
            "uniform float3 uC0;\n" +
            "uniform float3 uC1;\n" +
            "uniform float3 uC2;\n" +
            "float sdRound(float2 p, float2 b, float r) {\n" +
            "  float2 q = abs(p) - b + r;\n" +
            "  return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;\n" +
            "}\n" +
            "float3 pal(float x) {\n" +
            "  float3 c = mix(uC0, uC1, 0.5 + 0.5 * sin(6.2832 * x));\n" +
            "  float v = fract(x * 0.37 + uTime * 0.03) - 0.5;\n" +
            "  return mix(c, uC2, 0.8 * exp(-v * v / 0.0072));\n" +
            "}\n" +
            "half4 main(float2 fc) {\n" +
            "  float2 hs = uSize * 0.5;\n" +
            "  float2 p = fc - (uOrigin + hs);\n" +
            "  float R = min(uRadius, hs.y);\n" +
            "  float d = sdRound(p, hs, R);\n" +  // signed dist to outline
            "  if (abs(d) > 24.0 * uDp) return half4(0.0);\n" +
            // s is the distance along the rim from the right end (0 at the
            // middle of the right side), measured from the button position
            "  float cr = hs.x - R;\n" +
            "  float s0 = p.x > cr ? R * atan(abs(p.y), p.x - cr) : R * 1.5708 + (cr - p.x);\n" +
            "  float sb = uB >= cr ? 0.0 : R * 1.5708 + (cr - uB);\n" +
            "  float s = s0 >= sb ? s0 - sb : (sb - s0) * 3.0;\n" +
            "  float L = uSize.x;\n" +
            "  float fadeLen = (0.55 + 0.15 * uLv) * L;\n" + // energy runs farther
            "  float decay = 1.0 - smoothstep(0.0, fadeLen, s);\n" +
            "  float pn = 1.0 - smoothstep(0.0, 0.4 * L, s);\n" + // proximity to the button along the rim
            "  float2 hp = p - float2(min(uB, hs.x), 0.0);\n" +
            "  float halo = (0.18 + 0.4 * uLv) * exp(-dot(hp, hp) / (196.0 * uDp * uDp));\n" +
            "  if (decay <= 0.0 && halo < 0.002) return half4(0.0);\n" +
            // glow band on both sides of the outline, wider and brighter near
            // the button
            "  float ad = abs(d);\n" +
            "  float core = exp(-ad / ((0.75 + 0.35 * pn) * uDp));\n" +
            "  float glow = (0.3 + 0.45 * pn) * exp(-ad / ((2.0 + 3.0 * pn) * uDp));\n" +
            "  float a = min(1.0, core + glow) * max(decay, 0.0) * (0.2 + 0.25 * pn + (0.8 - 0.25 * pn) * uLv) * (1.0 + 0.9 * pn) * uK;\n" +
            "  a += halo * uK;\n" +               // halo around the button
            "  float3 col = pal(s / max(fadeLen, 1.0) * 0.6 + uTime * 0.04);\n" +
            "  a = min(a, 0.85 / max(max(col.r, col.g), max(col.b, 0.001)));\n" + // no channel clipping
            "  return half4(half3(col * a), half(a));\n" +
            "}\n";

    // ===== shared geometry helpers =========================================

    private static float smooth(float e0, float e1, float x) {
        // e0 must differ from e1. Callers pass fadeLen, which is above zero because draw() exits
        // on zero width, or fieldLen * 0.3, where fieldLen is at least 1.
        float u = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
        return u * u * (3f - 2f * u);
    }

    // ===== particle grains: emit / integrate / draw =========================

    /** Sample a spawn arc position weighted by brightness (rejection
     * sampling, up to 6 tries); near the start of the rim a second grain
     * is sometimes spawned within ~2dp of the first. */
    private void emit(float fadeLen, float density) {
        int slot = -1;
        for (int i = 0; i < GRAINS; i++) if (!gLive[i]) { slot = i; break; }
        // emitAcc has already been decremented, so a dropped emission is lost rather than
        // deferred.
        if (slot < 0) return;  // pool exhausted — skip
        float s = 0f;
        float w = 0f;
        for (int tries = 0; tries < 6; tries++) {
            s = rnd.nextFloat() * fadeLen;
            // If all 6 tries are rejected, the last sample is used anyway, so the bias toward
            // bright spots is partial. w becomes the grain's spawn alpha.
            w = 1f - smooth(0f, fadeLen, s);
            if (rnd.nextFloat() < w) break;
        }
        spawn(slot, s, w, density);
        // The chance is 50% at s = 0 and falls to zero at 30% of the island width. The partner
        // grain is skipped when no slot is free.
        if (rnd.nextFloat() < near(s) * 0.5f) {
            for (int i = 0; i < GRAINS; i++) {
                if (!gLive[i]) {
                    float s2 = s + (rnd.nextFloat() - 0.5f) * 4f * density;
                    spawn(i, s2, w, density);
                    break;
                }
            }
        }
    }

    private float near(float s) {
        return 1f - smooth(0f, fieldLen * 0.3f, s);
    }

    private void spawn(int slot, float s, float w, float density) {
        gLive[slot] = true;
        // The partner grain's offset can put s2 below zero, so s is clamped.
        gS[slot] = Math.max(0f, s);
        gSide[slot] = rnd.nextBoolean() ? 1f : -1f;
        // most grains lift outward; about one in ten moves inward
        boolean inward = rnd.nextFloat() < 0.1f;
        gV[slot] = (inward ? -1f : 1f) * (12f + level * 48f)
                * (1f + near(s) * 0.3f) * (0.7f + rnd.nextFloat() * 0.6f) * density;
        // drift along the outline
        gDrift[slot] = (8f + rnd.nextFloat() * 12f) * density;
        gAge[slot] = 0f;
        gLife[slot] = 0.5f + rnd.nextFloat() * 0.5f;
        // Large dots are chosen with probability 0.25 + 0.6 * level, which is 0.85 at full level.
        gSize[slot] = rnd.nextFloat() < 0.25f + level * 0.6f ? 1 : 0;
        float r = rnd.nextFloat();
        // Palette weights are 60%, 32% and 8%.
        gCol[slot] = r < 0.6f ? 0 : (r < 0.92f ? 1 : 2);
        gA[slot] = Math.max(0.25f, w);
    }

    /** Point at arc length s from the right end, along the top (side > 0) or
     * bottom half of the outline, pushed outward by off; written to xy. */
    private final float[] xy = new float[2];
    private void outline(RectF r, float rad, float s, float side, float off) {
        float cy = r.centerY();
        float cr = r.right - rad;
        float arc = 1.5708f * rad;
        if (s < arc) {
            // max(rad, 1) avoids dividing by zero. With rad = 0 the arc is empty and this branch
            // is never taken.
            float th = s / Math.max(rad, 1f);
            float nx = (float) Math.cos(th);
            // Screen y grows downward, so side = +1 gives a negative ny and moves up onto the top
            // half.
            float ny = (float) Math.sin(th) * -side;
            xy[0] = cr + (rad + off) * nx;
            xy[1] = cy + (rad + off) * ny;
        } else {
            // past the corner arc: along the straight edge leftward
            xy[0] = cr - (s - arc);
            xy[1] = side > 0 ? r.top - off : r.bottom + off;
        }
    }

    // ---- per-frame batches -------------------------------------------------
    // 18 point buckets (3 colors x 3 alpha bands x 2 sizes), each flushed with
    // a single drawPoints call.
    private final float[][] bucket = new float[COLOR_COUNT * ALPHA_LEVELS *
            SIZE_VARIANTS][GRAINS * 2];
    private final int[] bucketN = new int[bucket.length];
    private final Paint grainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private void drawGrains(Canvas canvas, RectF r, float rad, float k,
                            long now, float density) {
        // The first frame after reset gets dt = 0, so grains neither age nor spawn on it. The 50
        // ms cap limits the burst after a stall.
        float dt = lastGrainMs == 0 ? 0f :
                Math.min(0.05f, (now - lastGrainMs) / 1000f);
        lastGrainMs = now;
        // spawn budget by level
        float L = r.width();
        // This must stay equal to the shader's fadeLen so grains spawn where the glow is visible.
        float fadeLen = (0.55f + 0.15f * level) * L;  // same fade length as the shader
        // Keeping fieldLen at 1 or more keeps near()'s smoothstep range non-zero.
        fieldLen = Math.max(1f, L);
        if (level > 0.06f && dt > 0) {
            emitAcc += level * 110f * dt;
            // The fraction carries over between frames. At level 1 the rate is 110 grains/s, about
            // 1.8 per frame at 60 fps.
            while (emitAcc >= 1f) { emitAcc -= 1f; emit(fadeLen, density); }
        } else {
            // gate closed: a stale accumulator would fire a burst when it
            // reopens
            emitAcc = 0f;
        }

        // pass 1: integrate + bucket
        boolean any = false;
        for (int b = 0; b < bucketN.length; b++) bucketN[b] = 0;
        for (int i = 0; i < GRAINS; i++) {
            if (!gLive[i]) continue;
            gAge[i] += dt;
            float u = gAge[i] / gLife[i];
            if (u >= 1f) { gLive[i] = false; continue; }
            any = true;
            // spawn alpha fades to zero over the whole lifetime
            float a = (1f - u) * (1f - u) * gA[i];
            // Faint grains still stay live, count as "any" and hold their pool slots. They are
            // only left out of the batches.
            if (a < 0.02f) continue;
            // position = decaying velocity -> asymptotic distance
            float travel = (1f - (float) Math.exp(gAge[i] * -3f)) / 3f;
            // inward travel is capped at 2dp
            float off = Math.max(-2f * density, gV[i] * travel);
            // Drift is always positive, so grains move along the rim away from the right end.
            float s = gS[i] + gDrift[i] * gAge[i];
            outline(r, rad, s, gSide[i], off);
            // Alpha is quantized: each band is drawn at a fixed 0.22, 0.5 or 0.85 times k, not at
            // the grain's own alpha.
            int aBand = a > 0.6f ? 2 : (a > 0.3f ? 1 : 0);
            // This layout must match pass 2. Each bucket holds GRAINS points, so it cannot
            // overflow even if every grain lands in it.
            int bi = (gCol[i] * ALPHA_LEVELS + aBand) * SIZE_VARIANTS + gSize[i];
            int n = bucketN[bi];
            bucket[bi][n * 2] = xy[0];
            bucket[bi][n * 2 + 1] = xy[1];
            bucketN[bi] = n + 1;
        }
        if (!any) return;

        // pass 2: flush buckets (drawPoints takes the flat primitive array)
        for (int c = 0; c < COLOR_COUNT; c++) {
            for (int a = 0; a < ALPHA_LEVELS; a++) {
                for (int sz = 0; sz < SIZE_VARIANTS; sz++) {
                    int bi = (c * ALPHA_LEVELS + a) * SIZE_VARIANTS + sz;
                    int n = bucketN[bi];
                    if (n == 0) continue;
                    grainPaint.setColor(PAL[c]);
                    // setColor also sets alpha from the color's top byte, so setAlpha has to
                    // follow it.
                    grainPaint.setAlpha((int) (255f * k *
                            (a == 2 ? 0.85f : (a == 1 ? 0.5f : 0.22f))));
                    grainPaint.setStrokeWidth((sz == 1 ? 1.8f : 0.8f) * density);
                    canvas.drawPoints(bucket[bi], 0, n * 2, grainPaint);
                }
            }
        }
    }
}
