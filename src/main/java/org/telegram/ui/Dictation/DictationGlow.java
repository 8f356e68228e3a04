/*
 * Renders an animated glow around a rounded-rect bubble, and short-lived spark and dust particles
 * on top of it, once for each draw call. When the constructor compiled the RuntimeShader and the
 * canvas is hardware accelerated, draw sets every uniform and fills one rect that covers the
 * bubble plus the halo margin. Otherwise two gradient strokes, one blurred and one thin, take its
 * place. Setters such as setDark, setLightAccent, setDayPalette, setPulse and setNightTune only
 * store state that the next draw reads. The night hue delta stored by setNightAccent is static, so
 * all instances share it. Particle pools advance by the time elapsed between draw calls, so draw
 * is meant to run once per animation frame.
 */
package org.telegram.ui.Dictation;

import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.graphics.ColorUtils;

import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.Stardust;

/**
 * Draws the dictation glow around a rounded bubble.
 *
 * API 33+: an AGSL RuntimeShader renders the halo, the interior rim band,
 * the rim spark pulse and the raking sweep highlight.
 * Below API 33: a cheap layered gradient stroke fallback.
 * Spark particles (and, in day mode, dust) are drawn on top.
 */
public class DictationGlow {

    /**
     * AGSL program that runs for each pixel of the drawn rect. For each pixel it finds the signed
     * distance d to the rounded box, which is negative inside, an elliptical angle around the
     * center, and a drifting hot factor that uLevel raises. Outside the box it builds an
     * exponential halo, plus a white lift and a contour line by day. Inside it builds the rim, the
     * band and, by day, a white fill. The two sides crossfade over about 1.4dp across the contour.
     * The pulse spark and the sweep band are layered on when their uniforms are non-negative. At
     * night the output can be hue-shifted and desaturated. It returns premultiplied color scaled
     * by uIntensity.
     */
    private static final String SHADER =
        "uniform float2 uSize;\n" +
        "uniform float2 uOrigin;\n" +
        "uniform float uRadius;\n" +
        "uniform float uTime;\n" +
        "uniform float uIntensity;\n" +
        "uniform float uSweep;\n" +
        "uniform float uDark;\n" +
        "uniform float uHalo;\n" +
        "uniform float uDp;\n" +
        "uniform float uLevel;\n" +
        "uniform float uPulse;\n" +
        "uniform float uPulseAng;\n" +
        "uniform float3 uL0;\n" +
        "uniform float3 uL1;\n" +
        "uniform float3 uL2;\n" +
        "uniform float3 uLHi;\n" +
        "uniform float uHaloW;\n" +
        "uniform float uHaloS;\n" +
        "uniform float uLift;\n" +
        "uniform float uRimW;\n" +
        "uniform float uRimB;\n" +
        "uniform float3 uRim;\n" +
        "uniform float uThin;\n" +
        "uniform float uNStroke;\n" +
        "uniform float uNGlow;\n" +
        "uniform float uNSat;\n" +
        "uniform float uHue;\n" +
        "float3 hueShift(float3 c, float h) {\n" +
        "  float mx = max(c.r, max(c.g, c.b)), mn = min(c.r, min(c.g, c.b)), d = mx - mn;\n" +
        "  if (d < 0.0001) return c;\n" +
        "  float hh = mx == c.r ? (c.g - c.b) / d : (mx == c.g ? 2.0 + (c.b - c.r) / d : 4.0 + (c.r - c.g) / d);\n" +
        "  hh = fract(hh / 6.0 + h);\n" +
        "  float3 k = clamp(abs(fract(hh + float3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0) - 1.0, 0.0, 1.0);\n" +
        "  return mx * mix(float3(1.0), k, d / mx);\n" +
        "}\n" +
        "float sdRound(float2 p, float2 b, float r) {\n" +
        "  float2 q = abs(p) - b + r;\n" +
        "  return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;\n" +
        "}\n" +
        "float hotAt(float a, float t) {\n" +
        "  float h = 0.5 + 0.5 * sin(a * 2.0 + t * 1.15) * sin(a * 3.0 - t * 0.73 + 1.7);\n" +
        "  h = smoothstep(0.15, 1.0, h);\n" +
        "  return clamp(h * (0.75 + 0.6 * uLevel) + 0.12 * uLevel, 0.0, 1.0);\n" +
        "}\n" +
        "half4 main(float2 fc) {\n" +
        "  float2 hs = uSize * 0.5;\n" +
        "  float2 c = uOrigin + hs;\n" +
        "  float2 p = fc - c;\n" +
        "  float d = sdRound(p, hs, uRadius);\n" +
        "  float t = uTime;\n" +
        "  float2 uv = (fc - uOrigin) / max(uSize.y, 1.0);\n" +
        "  float ang = atan(p.y / max(hs.y, 1.0), p.x / max(hs.x, 1.0));\n" +
        "  float hot = 0.5 + 0.5 * sin(ang * 2.0 + t * 1.15) * sin(ang * 3.0 - t * 0.73 + 1.7);\n" +
        "  hot = smoothstep(0.15, 1.0, hot);\n" +
        "  hot = clamp(hot * (0.75 + 0.6 * uLevel) + 0.12 * uLevel, 0.0, 1.0);\n" +
        "  float3 cA = mix(uL0, float3(0.12, 0.40, 1.0), uDark);\n" +
        "  float3 cB = mix(uL1, float3(0.22, 0.86, 1.0), uDark);\n" +
        "  float3 cC = mix(uL2, float3(0.43, 0.33, 1.0), uDark);\n" +
        // The color ramp only drifts over time in night mode.
        "  float tc = t * uDark;\n" +
        "  float3 col = mix(cA, cB, 0.5 + 0.5 * sin(ang * 1.0 + tc * 0.9));\n" +
        "  col = mix(col, cC, 0.5 + 0.5 * sin(ang * 2.0 - tc * 0.6 + uv.x * 1.3));\n" +
        // ----- outside the bubble: halo -----
        "  float dO = max(d, 0.0), dI = min(d, 0.0);\n" +
        "  float aO = 0.0; float3 cO = col;\n" +
        "  {\n" +
        "    float hw = mix(uHaloW, 1.0, uDark), hsx = mix(uHaloS, 1.0, uDark);\n" +
        "    float wav = 1.0 + (1.0 - uDark) * 0.40 * sin(ang * 3.0 + t * 1.3) * sin(ang * 2.0 - t * 0.8 + 1.1);\n" +
        "    float halo = exp(-dO / (uHalo * mix(0.22, 0.36, uDark) * hw * wav)) * (mix(0.58, 0.22, uDark) + mix(0.42, 0.78, uDark) * hot);\n" +
        "    halo *= 1.0 - smoothstep(uHalo * 0.7 * hw, uHalo * hw, dO);\n" +
        "    aO = clamp(halo * mix(1.0 + 0.35 * uLevel, 0.85, uDark) * hsx, 0.0, 1.0);\n" +
        // Lift: white bloom hugging the outline (day only).
        "    float lift = (1.0 - uDark) * 0.5 * uLift * exp(-dO / (uHalo * 0.32 * hw)) * (1.0 - smoothstep(uHalo * 0.8 * hw, uHalo * 1.1 * hw, dO));\n" +
        "    cO = (cO * aO + float3(1.0) * lift * (1.0 - aO)) / max(aO + lift * (1.0 - aO), 0.0001);\n" +
        "    aO = aO + lift * (1.0 - aO);\n" +
        // Day: a tight line hugging the contour.
        "    float qb = dO / (0.6 * uDp);\n" +
        "    float bline = (1.0 - uDark) * exp(-qb * qb) * 0.26;\n" +
        "    float3 bc = mix(col, uRim, 0.5) * 0.72;\n" +
        "    cO = (cO * aO + bc * bline) / max(aO + bline, 0.0001);\n" +
        "    aO = min(1.0, aO + bline);\n" +
        // Night glow dial.
        "    aO *= mix(1.0, uNGlow, uDark);\n" +
        "  }\n" +
        // ----- inside the bubble: interior rim band -----
        "  float aI = 0.0; float3 cI = col;\n" +
        "  {\n" +
        // Night: deeper inside, blend toward the colors of the top and bottom edges.
        "    float mI = smoothstep(0.0, 9.0 * uDp, -dI) * uDark * 0.55;\n" +
        "    if (mI > 0.0) {\n" +
        "      float wy = smoothstep(-0.35 * hs.y, 0.35 * hs.y, p.y);\n" +
        "      float aN = atan(-1.0, p.x / max(hs.x, 1.0)), aS = atan(1.0, p.x / max(hs.x, 1.0));\n" +
        "      float hb = mix(hotAt(aN, t), hotAt(aS, t), wy);\n" +
        "      float3 cN = mix(mix(cA, cB, 0.5 + 0.5 * sin(aN + tc * 0.9)), cC, 0.5 + 0.5 * sin(aN * 2.0 - tc * 0.6 + uv.x * 1.3));\n" +
        "      float3 cS = mix(mix(cA, cB, 0.5 + 0.5 * sin(aS + tc * 0.9)), cC, 0.5 + 0.5 * sin(aS * 2.0 - tc * 0.6 + uv.x * 1.3));\n" +
        "      hot = mix(hot, hb, mI);\n" +
        "      col = mix(col, mix(cN, cS, wy), mI);\n" +
        "    }\n" +
        "  }\n" +
        "  {\n" +
        "    float rim = exp(dI / (mix(0.9 * uRimW, 1.4, uDark) * uDp)) * (mix(0.62, 0.45, uDark) + mix(0.38, 0.55, uDark) * hot) * mix(uRimB, 1.0, uDark);\n" +
        "    float band = (exp(dI / (11.0 * uDp)) + exp(-(2.0 * hs.y + dI) / (11.0 * uDp))) * (0.25 + 0.75 * hot);\n" +
        "    float n = sin(uv.x * 3.1 + t * 0.8 + sin(uv.y * 4.0 - t * 0.5) * 1.2) * sin(uv.y * 5.0 - t * 0.6 + sin(uv.x * 2.3 + t * 0.4) * 1.4);\n" +
        "    n = 0.5 + 0.5 * n; n = n * n;\n" +
        "    float inner = n * mix(0.0, 0.20, uDark) * (0.7 + 0.5 * uLevel);\n" +
        "    float rim2 = exp(dI / (mix(1.8, 2.2, uDark) * uDp)) * (0.5 + 0.5 * hot);\n" +
        // Night: thin bubbles get a lighter band.
        "    float thinK = 1.0 - 0.45 * uThin * uDark;\n" +
        "    aI = rim * mix(0.22, 0.95, uDark) * mix(1.0, uNStroke, uDark) + rim2 * mix(0.02, 0.0, uDark) + (band * mix(0.0, 0.42, uDark) * mix(1.0, uNGlow, uDark) + inner) * thinK;\n" +
        "    cI = mix(col, mix(uLHi, float3(0.86, 0.95, 1.0), uDark), clamp(rim, 0.0, 1.0) * mix(0.12, 0.55, uDark));\n" +
        // Day: the interior rim band is tinted with the rim ink color.
        "    cI = mix(cI, uRim, (1.0 - uDark) * clamp(rim * 1.2, 0.0, 1.0) * 0.85);\n" +
        // Day: white fill away from the rim.
        "    float wf = (1.0 - uDark) * 0.55 * (1.0 - clamp(rim * 1.3 + rim2 * 0.6, 0.0, 1.0));\n" +
        "    cI = (cI * aI + float3(1.0) * wf) / max(aI + wf, 0.0001);\n" +
        "    aI += wf;\n" +
        // Day: thin highlight line just inside the contour.
        "    float ql = (dI + 1.4 * uDp) / (0.6 * uDp);\n" +
        "    float hl = (1.0 - uDark) * exp(-ql * ql) * 0.6;\n" +
        "    float3 hlc = mix(uLHi, float3(1.0), 0.35);\n" +
        "    cI = (cI * aI + hlc * hl) / max(aI + hl, 0.0001);\n" +
        "    aI = min(1.0, aI + hl);\n" +
        "  }\n" +
        // crossfade across the contour
        "  float kx = smoothstep(-0.7 * uDp, 0.7 * uDp, d);\n" +
        "  float a = mix(aI, aO, kx);\n" +
        "  float3 outc = (cI * aI * (1.0 - kx) + cO * aO * kx) / max(a, 0.0001);\n" +
        // ----- rim spark: a bright segment travelling along the perimeter -----
        "  if (uPulse >= 0.0) {\n" +
        "    float head = uPulseAng + uPulse * 3.77;\n" +
        "    float da = abs(mod(ang - head + 3.14159, 6.28318) - 3.14159);\n" +
        "    float seg = exp(-da * da / 0.8) * sin(uPulse * 3.14159);\n" +
        "    float edge = exp(-abs(d) / (1.6 * uDp));\n" +
        "    float pa = seg * edge * 0.38;\n" +
        "    outc = mix(outc, mix(uLHi, float3(0.80, 0.93, 1.0), uDark), clamp(pa / max(a + pa, 0.0001), 0.0, 1.0));\n" +
        "    a += pa;\n" +
        "  }\n" +
        // ----- sweep: slanted raking highlight band -----
        "  if (uSweep >= 0.0) {\n" +
        "    float x = (fc.x - uOrigin.x) / max(uSize.x, 1.0);\n" +
        "    float pos = mix(-0.35, 1.35, uSweep);\n" +
        "    float k = (x - pos + (fc.y - c.y) / max(uSize.x, 1.0) * 0.9) / 0.15;\n" +
        "    float core = exp(-k * k * 1.6);\n" +
        "    float body = exp(-k * k * 0.22);\n" +
        "    float trail = k < 0.0 ? exp(k * 0.32) * (1.0 - exp(-k * k * 0.5)) : 0.0;\n" +
        "    float inside = 1.0 - smoothstep(-1.0, 1.0, d);\n" +
        "    float near = exp(-max(d, 0.0) / (uHalo * 0.3));\n" +
        "    float m = inside * mix(0.22, 1.0, uDark) + 0.6 * near * (1.0 - inside);\n" +
        "    float3 cBand = mix(uL0, float3(0.18, 0.55, 1.0), uDark);\n" +
        "    float3 cCore = mix(uLHi, float3(0.62, 0.95, 1.0), uDark);\n" +
        "    float3 cTrail = mix(uL2, float3(0.42, 0.30, 0.95), uDark);\n" +
        "    float aB = body * 0.30 * m, aC = core * mix(0.30, 0.34, uDark) * m, aT = trail * mix(0.20, 0.26, uDark) * m;\n" +
        "    float sa = aB + aC + aT;\n" +
        "    float3 sc = (cBand * aB + cCore * aC + cTrail * aT) / max(sa, 0.0001);\n" +
        "    outc = mix(outc, sc, clamp(sa / max(a + sa, 0.0001), 0.0, 1.0));\n" +
        "    a += sa;\n" +
        "  }\n" +
        "  if (uDark > 0.5 && uHue != 0.0) outc = hueShift(clamp(outc, 0.0, 1.0), uHue);\n" +
        "  if (uDark > 0.5 && uNSat != 1.0) { float lu = dot(outc, float3(0.299, 0.587, 0.114)); outc = clamp(mix(float3(lu), outc, uNSat), 0.0, 1.0); }\n" +
        "  a = clamp(a * uIntensity, 0.0, 1.0);\n" +
        "  return half4(half3(outc * a), half(a));\n" +
        "}\n";

    /**
     * Sizes of the fixed dust and spark pools; spawning reuses these slots and never grows the
     * arrays.
     */
    private static final int MAX_DUST = 140;
    private static final int MAX_PARTICLES = 140;

    /**
     * Paint that carries the RuntimeShader; each shader draw sets its blend mode again.
     */
    private final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke paints for the fallback path; each fallback draw sets their shader, width and alpha.
     */
    private final Paint fallbackHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fallbackRim = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused transform that spins the fallback gradient and moves it onto the bubble.
     */
    private final Matrix fallbackMatrix = new Matrix();
    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rect for the inset fallback rim.
     */
    private final RectF tmp = new RectF();

    /**
     * Night flag: it selects the shader constants, the blend mode and the particle colors, and by
     * day it turns on the dust.
     */
    private boolean dark = true;

    /**
     * Creation time; the animation clock counts from here, so shader time starts near zero.
     */
    private final long t0 = SystemClock.uptimeMillis();

    // Spark particle pool.
    private final float[] px = new float[MAX_PARTICLES];
    private final float[] py = new float[MAX_PARTICLES];
    /**
     * Velocity in pixels per second, reduced a little every frame.
     */
    private final float[] vx = new float[MAX_PARTICLES];
    private final float[] vy = new float[MAX_PARTICLES];
    /**
     * Lifetime and elapsed time, in seconds; a spark dies once its age reaches its life.
     */
    private final float[] life = new float[MAX_PARTICLES];
    private final float[] age = new float[MAX_PARTICLES];
    /**
     * Core radius in pixels; the faint halo around each spark is drawn 2.4 times larger.
     */
    private final float[] size = new float[MAX_PARTICLES];
    /**
     * Random flicker phase, in radians.
     */
    private final float[] phase = new float[MAX_PARTICLES];
    /**
     * Index 0..2 that picks a spark color.
     */
    private final int[] tone = new int[MAX_PARTICLES];
    /**
     * Marks live slots; freeSlot uses it to find free ones.
     */
    private final boolean[] alive = new boolean[MAX_PARTICLES];
    private final Random random = new Random();
    /**
     * Rounded-rect clip for sparks and inward dust, built from the last bubble rect seen.
     */
    private final Path clip = new Path();
    private final RectF lastBubble = new RectF();

    // Day shader colors as RGB floats: three ramp stops, then the highlight.
    private final float[] light = {0.08f, 0.73f, 0.76f, 0.10f, 0.74f, 0.52f,
        0.19f, 0.60f, 0.93f, 0.72f, 0.98f, 0.90f};
    /**
     * Day spark colors, one for each tone; the day dust colors start from them too.
     */
    private final int[] lightSpark = {0xFF14B3B6, 0xFF1FB487, 0xFF2D9FE3};
    private final int[] dayPal = new int[7]; // [0..2] ramp, [3] highlight, [4] rim ink

    private float pulse = -1f; // 0..1 burst progress; <0 = idle
    /**
     * Start angle of the pulse, in the shader's elliptical angle space; the head moves 3.77 rad
     * over one burst.
     */
    private float pulseAng;
    private float nStroke = 1f, nGlow = 1f, nSat = 1f; // night tuning dials (1 = stock look)
    // Day rim weight multiplier.
    public float dayRimK = 1f;

    // Night-accent hue shift: the shader's ramp is the stock sky blue (H205);
    // a custom accent rotates the hue by the delta to the accent's hue.
    private static float hueDeg; // signed hue delta vs H205, -180..180
    /**
     * Sky-blue hue, in degrees, around which the shader's night ramp is built.
     */
    private static final float STOCK_HUE = 205f;
    /**
     * Stores the signed hue distance from the stock hue to the accent, wrapped into -180..180. An
     * argument of 0, grey or dark accents, and accents within 12 degrees of stock all store 0,
     * which turns the shift off. Example: hue 300 stores 95; hue 20 gives -185, which wraps to
     * 175; hue 210 gives 5, which drops to 0.
     */
    public static void setNightAccent(int argb) {
        float d = 0f;
        if (argb != 0) {
            float[] hsv = new float[3];
            Color.colorToHSV(0xFF000000 | argb, hsv);
            if (hsv[1] >= 0.25f && hsv[2] >= 0.25f) {
                d = hsv[0] - STOCK_HUE;
                while (d > 180f) d -= 360f;
                while (d < -180f) d += 360f;
                if (Math.abs(d) < 12f) d = 0f; // near stock -> no-op
            }
        }
        hueDeg = d;
    }
    /**
     * Unlike nightTint, this replaces the color's hue with the accent hue itself and keeps
     * saturation, value and alpha. With a delta of 95, every color comes out at hue 300.
     */
    public static int nightHued(int c) {
        if (hueDeg == 0f) return c;
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        hsv[0] = ((STOCK_HUE + hueDeg) % 360f + 360f) % 360f;
        return Color.HSVToColor(Color.alpha(c), hsv);
    }
    /**
     * Returns the stored signed hue delta in degrees; 0 means no shift is active.
     */
    public static float nightHueKey() {
        return hueDeg;
    }
    // Stardust palettes rotated by the night hue shift, or null when there is no shift.
    public static int[] themeTones(boolean night) {
        // Each entry of the chosen Stardust palette goes through nightTint, so the day palette
        // also turns by the night delta.
        if (hueDeg == 0f) return null; // caller uses the static palettes
        int[] p = night ? Stardust.darkPalette() : Stardust.lightPalette();
        for (int i = 0; i < p.length; i++) p[i] = nightTint(p[i]);
        return p;
    }
    // Rotates a color's hue by the accent's delta from the stock hue; grey,
    // dark or near-stock accents leave the color unchanged.
    public static int hueTo(int c, int accent) {
        // Applies setNightAccent's rules for the given accent without touching the static state,
        // then turns c by that delta. Example: accent hue 300 and c at hue 200 give 200 + 95 =
        // 295.
        if (accent == 0) return c;
        float[] hsv = new float[3];
        Color.colorToHSV(0xFF000000 | accent, hsv);
        if (hsv[1] < 0.25f || hsv[2] < 0.25f) return c;
        float d = hsv[0] - STOCK_HUE;
        while (d > 180f) d -= 360f;
        while (d < -180f) d += 360f;
        if (Math.abs(d) < 12f) return c;
        Color.colorToHSV(c, hsv);
        hsv[0] = ((hsv[0] + d) % 360f + 360f) % 360f;
        return Color.HSVToColor(Color.alpha(c), hsv);
    }

    /**
     * Turns the color's hue by the stored night delta and keeps saturation, value and alpha.
     * Example: hue 10 with a delta of -30 gives -20, and the two modulo steps map that to 340.
     */
    public static int nightTint(int c) {
        if (hueDeg == 0f) return c;
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        hsv[0] = ((hsv[0] + hueDeg) % 360f + 360f) % 360f;
        return Color.HSVToColor(Color.alpha(c), hsv);
    }

    /**
     * Stored as Object and cast to RuntimeShader only behind an API 33 check; null means draw uses
     * the fallback.
     */
    private Object shader; // RuntimeShader on API 33+

    /**
     * Compiling the AGSL source can throw; any failure leaves shader null, so every later draw
     * uses the fallback strokes.
     */
    public DictationGlow() {
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                RuntimeShader s = new RuntimeShader(SHADER);
                shader = s;
                shaderPaint.setShader(s);
            } catch (Throwable e) {
                shader = null;
            }
        }
        fallbackHalo.setStyle(Paint.Style.STROKE);
        fallbackRim.setStyle(Paint.Style.STROKE);
    }

    // Derives the day ramp and spark colors from the accent hue.
    public void setLightAccent(int argb) {
        float[] hsv = new float[3];
        Color.colorToHSV(argb, hsv);
        float h = hsv[0];
        float[] hues;
        // Accents with saturation under 0.25, or with a hue in 190..228, keep the stock hues.
        // Other accents place the three stops 22 and 45 degrees below the accent hue and 8 degrees
        // above it. Example: hue 120 gives 98, 75 and 128; hue 10 gives -12, which the modulo
        // below turns into 348.
        if (hsv[1] < 0.25f || (h >= 190f && h <= 228f)) {
            // Near-grey or already sky-blue accents keep the stock hues.
            hues = new float[]{181f, 163f, 203f};
        } else {
            hues = new float[]{h - 22f, h - 45f, h + 8f};
        }
        // Fixed saturation and value for each shader stop; the spark colors use 0.95 and 0.70
        // instead, for a deeper tone.
        float[] sat = {1f, 0.96f, 0.92f};
        float[] val = {0.80f, 0.72f, 0.94f};
        for (int i = 0; i < 3; i++) {
            int c = Color.HSVToColor(new float[]{(hues[i] + 360f) % 360f, sat[i], val[i]});
            light[i * 3] = Color.red(c) / 255f;
            light[i * 3 + 1] = Color.green(c) / 255f;
            light[i * 3 + 2] = Color.blue(c) / 255f;
            lightSpark[i] = Color.HSVToColor(new float[]{(hues[i] + 360f) % 360f, 0.95f, 0.70f});
        }
        // The highlight reuses the second hue at lower saturation and full value, and goes into
        // light[9..11].
        int hi = Color.HSVToColor(new float[]{(hues[1] + 360f) % 360f, 0.45f, 1f});
        light[9] = Color.red(hi) / 255f;
        light[10] = Color.green(hi) / 255f;
        light[11] = Color.blue(hi) / 255f;
    }

    // Push the live day theme tones (wallpaper avg + accent) into the glow.
    public void setDayPalette(int avg, int accent) {
        // DictationGlowConfig.resolve fills dayPal from the two tones. Entries 0..2 become both
        // the shader ramp and the spark colors, entry 3 the highlight, and draw reads entry 4 as
        // the rim ink. Whichever of this and setLightAccent runs last sets the day ramp.
        DictationGlowConfig.resolve(avg, accent, dayPal);
        for (int i = 0; i < 3; i++) {
            light[i * 3] = Color.red(dayPal[i]) / 255f;
            light[i * 3 + 1] = Color.green(dayPal[i]) / 255f;
            light[i * 3 + 2] = Color.blue(dayPal[i]) / 255f;
            lightSpark[i] = dayPal[i];
        }
        light[9] = Color.red(dayPal[3]) / 255f;
        light[10] = Color.green(dayPal[3]) / 255f;
        light[11] = Color.blue(dayPal[3]) / 255f;
    }

    /**
     * Returns the live array rather than a copy, so callers see later updates.
     */
    public int[] getDayPalette() { return dayPal; }

    /**
     * A negative progress turns off both the shader spark and its spark emitter. A progress in
     * 0..1 moves the spark, whose brightness peaks at 0.5 through sin(progress * pi).
     */
    public void setPulse(float progress, float angle) {
        pulse = progress;
        pulseAng = angle;
    }

    /** The ramp color the shader paints at this point of the border. */
    public int borderColorAt(float x, float y, RectF b) {
        // Repeats the shader's base ramp col on the CPU, from the same clock, elliptical angle and
        // uv.x, and leaves out the halo, rim and hot terms. Returns 0 for a null or empty rect.
        if (b == null || b.width() <= 0 || b.height() <= 0) return 0;
        // Uses the same clock as draw. By day the time is then zeroed inside m1 and m2, to match
        // the shader's tc = t * uDark.
        float t = ((SystemClock.uptimeMillis() - t0) % 3_600_000L) / 1000f * (dark ? 1f : DictationGlowConfig.get(8));
        float hx = b.width() / 2f, hy = b.height() / 2f;
        float px = x - b.centerX(), py = y - b.centerY();
        float ang = (float) Math.atan2(py / Math.max(hy, 1f), px / Math.max(hx, 1f));
        float ux = (x - b.left) / Math.max(b.height(), 1f);
        // the shader's ramp constants (night = stock)
        float ar, ag, ab, br, bg, bb, cr, cg, cb;
        if (dark) {
            ar = .12f; ag = .40f; ab = 1f; br = .22f; bg = .86f; bb = 1f; cr = .43f; cg = .33f; cb = 1f;
        } else {
            ar = light[0]; ag = light[1]; ab = light[2]; br = light[3]; bg = light[4]; bb = light[5];
            cr = light[6]; cg = light[7]; cb = light[8];
        }
        // Two sine weights blend the three stops the same way the shader's mix calls do. Example
        // at night with t = 0 and ang = 0: m1 = 0.5, so red after the first blend is halfway from
        // 0.12 to 0.22, which is 0.17.
        float m1 = (float) Math.sin(.9f * (dark ? t : 0f) + ang) * .5f + .5f;
        float m2 = (float) Math.sin(ang * 2f - .6f * (dark ? t : 0f) + ux * 1.3f) * .5f + .5f;
        float r = ar + (br - ar) * m1, g = ag + (bg - ag) * m1, b2 = ab + (bb - ab) * m1;
        r += (cr - r) * m2; g += (cg - g) * m2; b2 += (cb - b2) * m2;
        // Each channel is capped at 1 before scaling to 0..255. At night the accent hue shift is
        // applied, as the shader does with hueShift.
        int c = Color.rgb(Math.round(Math.min(1f, r) * 255), Math.round(Math.min(1f, g) * 255), Math.round(Math.min(1f, b2) * 255));
        return dark ? nightTint(c) : c;
    }

    /**
     * Night dials passed to the shader as uNStroke, uNGlow and uNSat; 1 keeps the stock look. The
     * fallback also scales its alphas by stroke and glow.
     */
    public void setNightTune(float stroke, float glow, float sat) {
        nStroke = stroke;
        nGlow = glow;
        nSat = sat;
    }

    /**
     * Switching modes takes effect at the next draw: shader constants, blend mode, particle colors
     * and day dust.
     */
    public void setDark(boolean isDark) {
        if (dark == isDark) return;
        dark = isDark;
    }

    /**
     * @param bubble    bubble rect in the view's coordinates
     * @param radius    bubble corner radius
     * @param intensity 0..1 glow strength
     * @param sweep     0..1 sweep position, or negative to skip
     * @param level     0..1 live audio level: swells the halo and feeds the emitters
     */
    public void draw(Canvas canvas, RectF bubble, float radius, float intensity, float sweep, float level) {
        // A hidden or empty glow draws nothing and clears lastFrame. The first frame after it then
        // uses a fixed 16ms step instead of the long gap.
        if (intensity <= 0.001f || bubble.width() <= 0 || bubble.height() <= 0) {
            lastFrame = 0; // next draw dt restarts from a clean frame
            return;
        }
        // Seconds since creation, wrapped every hour so the float keeps its precision; by day,
        // DictationGlowConfig.get(8) scales the speed.
        float time = ((SystemClock.uptimeMillis() - t0) % 3_600_000L) / 1000f * (dark ? 1f : DictationGlowConfig.get(8));
        // Halo reach is 26dp, plus up to 4dp at night or 10dp by day at full level, with the level
        // clamped to 0..1. The shader rect grows by this amount on every side.
        float f = AndroidUtilities.dp(26f);
        // The audio level swells the halo.
        float halo = f + AndroidUtilities.dp(dark ? 4f : 10f) * Math.max(0, Math.min(1, level));

        // RuntimeShader needs hardware acceleration, so a software canvas uses the fallback even
        // on API 33 and above.
        if (shader != null && Build.VERSION.SDK_INT >= 33 && canvas.isHardwareAccelerated()) {
            RuntimeShader s = (RuntimeShader) shader;
            s.setFloatUniform("uSize", bubble.width(), bubble.height());
            s.setFloatUniform("uOrigin", bubble.left, bubble.top);
            // The corner radius is capped at half the height, so any larger radius draws a full
            // pill shape.
            s.setFloatUniform("uRadius", Math.min(radius, bubble.height() / 2f));
            s.setFloatUniform("uTime", time);
            s.setFloatUniform("uIntensity", intensity);
            s.setFloatUniform("uSweep", sweep);
            s.setFloatUniform("uDark", dark ? 1f : 0f);
            // Thinness: 1 at or below 52dp, easing to 0 at 70dp.
            float thinT = Math.max(0, Math.min(1, (bubble.height() - AndroidUtilities.dp(52f)) / (AndroidUtilities.dp(70f) - AndroidUtilities.dp(52f))));
            // uHue is measured in turns, so a 95 degree delta is passed as 0.264; the shader
            // applies it only at night.
            s.setFloatUniform("uHue", hueDeg / 360f);
            s.setFloatUniform("uNStroke", nStroke);
            s.setFloatUniform("uNGlow", nGlow);
            s.setFloatUniform("uNSat", nSat);
            // Inverted smoothstep of thinT: a height of 52dp or less gives uThin 1, 70dp or more
            // gives 0, and 61dp gives 0.5.
            s.setFloatUniform("uThin", 1f - thinT * thinT * (3f - 2f * thinT));
            s.setFloatUniform("uHalo", halo);
            // uDp is pixels per dp, so a shader width written as n * uDp is n dp.
            s.setFloatUniform("uDp", AndroidUtilities.density);
            s.setFloatUniform("uLevel", level);
            s.setFloatUniform("uPulse", pulse);
            s.setFloatUniform("uPulseAng", pulseAng);
            s.setFloatUniform("uL0", light[0], light[1], light[2]);
            s.setFloatUniform("uL1", light[3], light[4], light[5]);
            s.setFloatUniform("uL2", light[6], light[7], light[8]);
            s.setFloatUniform("uLHi", light[9], light[10], light[11]);
            // Config slots 3..7 tune halo width, halo strength, day lift, rim width and rim
            // brightness; at night the shader swaps all five for fixed values. By day, dayRimK
            // also scales rim brightness.
            s.setFloatUniform("uHaloW", DictationGlowConfig.get(3));
            s.setFloatUniform("uHaloS", DictationGlowConfig.get(4));
            s.setFloatUniform("uLift", DictationGlowConfig.get(5));
            s.setFloatUniform("uRimW", DictationGlowConfig.get(6));
            s.setFloatUniform("uRimB", DictationGlowConfig.get(7) * (dark ? 1f : dayRimK));
            // The day rim ink comes from dayPal[4], as setDayPalette filled it.
            s.setFloatUniform("uRim", Color.red(dayPal[4]) / 255f, Color.green(dayPal[4]) / 255f, Color.blue(dayPal[4]) / 255f);
            // Night composites additively; day draws with normal alpha blending.
            shaderPaint.setBlendMode(dark ? BlendMode.PLUS : BlendMode.SRC_OVER);
            canvas.drawRect(bubble.left - halo, bubble.top - halo, bubble.right + halo, bubble.bottom + halo, shaderPaint);
        } else {
            drawFallback(canvas, bubble, radius, intensity, sweep, level, time);
        }
        // Particles are drawn on both paths, after the glow.
        drawParticles(canvas, bubble, radius, intensity, sweep, level);
    }

    private void drawFallback(Canvas canvas, RectF bubble, float radius, float intensity,
                              float sweep, float level, float time) {
        // At night the fallback colors go through the accent hue shift; by day they are fixed
        // teal, green and blue.
        int cBlue = dark ? nightTint(0xFF1F6BFF) : 0xFF2EC4C6;
        int cCyan = dark ? nightTint(0xFF38D8FF) : 0xFF3CC9A0;
        int cVio = dark ? nightTint(0xFF6E55FF) : 0xFF4FB3F0;
        // A mirrored gradient across the bubble width stands in for the shader's moving ramp. It
        // is rotated 40 degrees per second about the bubble center, then moved onto the bubble.
        // Each call creates a new gradient and a new blur filter.
        LinearGradient rotate = new LinearGradient(0f, 0f, bubble.width(), 0f,
            new int[]{cBlue, cCyan, cVio, cBlue}, null,
            Shader.TileMode.MIRROR);
        fallbackMatrix.reset();
        fallbackMatrix.postRotate(time * 40f, bubble.width() / 2f, bubble.height() / 2f);
        fallbackMatrix.postTranslate(bubble.left, bubble.top);
        rotate.setLocalMatrix(fallbackMatrix);

        fallbackHalo.setShader(rotate);
        fallbackHalo.setStrokeWidth(AndroidUtilities.dp(10f));
        fallbackHalo.setMaskFilter(new BlurMaskFilter(AndroidUtilities.dp(12f), BlurMaskFilter.Blur.NORMAL));
        // Halo alpha is 0.70 times the glow dial at night, or 0.45 by day, times intensity, times
        // 0.8..1.0 from the level, capped at full. Example: day, intensity 1 and level 0 give 255
        // * 0.36 = 91.
        fallbackHalo.setAlpha((int) (255 * Math.min(1f, (dark ? nGlow * 0.70f : 0.45f) * intensity * (0.8f + 0.2f * level))));
        canvas.drawRoundRect(bubble, radius, radius, fallbackHalo);

        fallbackRim.setShader(rotate);
        fallbackRim.setStrokeWidth(AndroidUtilities.dp(1.3f));
        fallbackRim.setAlpha((int) (255 * Math.min(1f, 0.9f * intensity * (dark ? nStroke : dayRimK))));
        tmp.set(bubble);
        // Inset by about half the 1.3dp stroke, so the rim line sits just inside the bubble edge.
        tmp.inset(AndroidUtilities.dp(0.6f), AndroidUtilities.dp(0.6f));
        canvas.drawRoundRect(tmp, radius, radius, fallbackRim);
    }

    /**
     * Returns the first dead slot. When all slots are alive it takes the one with the highest
     * age-to-life ratio, so a spawn always succeeds by cutting the oldest spark short.
     */
    private int freeSlot() {
        int reuse = 0;
        float worst = -1f;
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (!alive[i]) return i;
            float r = age[i] / life[i]; // reuse the most-spent slot
            if (r > worst) { worst = r; reuse = i; }
        }
        return reuse;
    }

    /**
     * Fills a slot with a position in pixels, a velocity in pixels per second, a life in seconds
     * and a size given in dp and converted to pixels. It also picks a random flicker phase and
     * color tone.
     */
    private void spawnAt(float x, float y, float vxv, float vyv, float lifeS, float sizeDp) {
        int i = freeSlot();
        px[i] = x;
        py[i] = y;
        vx[i] = vxv;
        vy[i] = vyv;
        life[i] = lifeS;
        age[i] = 0f;
        size[i] = AndroidUtilities.dp(sizeDp);
        phase[i] = random.nextFloat() * 6.28f;
        tone[i] = random.nextInt(3);
        alive[i] = true;
    }

    // Word commit: a small upward puff from within the word's bounding box.
    public void emitWord(float left, float top, float right, float bottom, float level) {
        // Two base sparks, up to two more from the level, and one more on a coin flip. Level 1
        // gives 4 or 5 sparks, level 0 gives 2 or 3.
        int count = 2 + (int) (2.5f * level) + (random.nextFloat() < 0.5f ? 1 : 0);
        for (int k = 0; k < count; k++) {
            float x = left + random.nextFloat() * Math.max(1f, right - left);
            // Sparks start in the lower 85% of the word box and head up within about 63 degrees
            // either side of vertical, at 3..10dp/s.
            float y = top + (0.15f + random.nextFloat() * 0.85f) * (bottom - top);
            float speed = AndroidUtilities.dp(3f + random.nextFloat() * 7f);
            double ang = -Math.PI / 2 + (random.nextFloat() - 0.5f) * 2.2f;
            spawnAt(x, y, (float) Math.cos(ang) * speed, (float) Math.sin(ang) * speed,
                0.45f + random.nextFloat() * 0.55f, 0.55f + random.nextFloat() * 0.5f);
        }
    }

    // Continuous border emission: motes spawn just inside the bubble's
    // perimeter and drift in a random direction with a slight upward bias.
    private void spawnRim(RectF b, float level) {
        // Picks a random distance along the rect perimeter and follows it clockwise: the top from
        // left to right, the right side down, the bottom from right to left, then the left side
        // up, each inset by r. Example with 200 by 50: s = 230 lands 30 pixels down the right
        // side.
        float perim = 2f * (b.width() + b.height());
        float s = random.nextFloat() * perim;
        float r = AndroidUtilities.dp(1f) + random.nextFloat() * AndroidUtilities.dp(4f); // inset from the edge
        float x, y;
        if (s < b.width()) { x = b.left + s; y = b.top + r; }
        else if ((s -= b.width()) < b.height()) { x = b.right - r; y = b.top + s; }
        else if ((s -= b.height()) < b.width()) { x = b.right - s; y = b.bottom - r; }
        else { s -= b.width(); x = b.left + r; y = b.bottom - s; }
        // Keeps spawns 10dp from the sides and 2dp from the top and bottom.
        x = Math.max(b.left + AndroidUtilities.dp(10f), Math.min(b.right - AndroidUtilities.dp(10f), x));
        y = Math.max(b.top + AndroidUtilities.dp(2f), Math.min(b.bottom - AndroidUtilities.dp(2f), y));
        float speed = AndroidUtilities.dp(1.5f + random.nextFloat() * 3.5f);
        double ang = Math.PI * 2 * random.nextFloat();
        // Random direction at 1.5..5dp/s with a 1dp/s upward bias; each mote lives 0.9..2 seconds.
        spawnAt(x, y, (float) Math.cos(ang) * speed,
            (float) Math.sin(ang) * speed - AndroidUtilities.dp(1f),
            0.9f + random.nextFloat() * 1.1f, 0.30f + random.nextFloat() * 0.38f);
    }

    // A spark just behind the current rim pulse head.
    private void spawnPulseSpark(RectF b) {
        // The head angle matches the shader's uPulseAng + uPulse * 3.77; the spark spawns up to
        // 0.5 rad behind it.
        float a = pulseAng + pulse * 3.77f - random.nextFloat() * 0.5f;
        // approximate rim point along the bubble's perimeter at angle a
        float c = (float) Math.cos(a), s2 = (float) Math.sin(a);
        // Dividing the unit direction by max(|cos|, |sin|) pushes it onto the unit square, which
        // is then stretched to the bubble's half sizes. Example: a = pi/4 gives k = 1.414 and
        // lands on a corner, which the clamps below pull 6dp and 1dp inward.
        float k = 1f / Math.max(Math.abs(c), Math.abs(s2));
        float x = b.centerX() + c * k * b.width() / 2f;
        float y = b.centerY() + s2 * k * b.height() / 2f;
        x = Math.max(b.left + AndroidUtilities.dp(6f), Math.min(b.right - AndroidUtilities.dp(6f), x));
        y = Math.max(b.top + AndroidUtilities.dp(1f), Math.min(b.bottom - AndroidUtilities.dp(1f), y));
        float speed = AndroidUtilities.dp(4f + random.nextFloat() * 8f);
        // Velocity combines 0.6 of the outward direction with 0.8 of that direction turned 90
        // degrees, at 4..12dp/s.
        spawnAt(x, y, (c * 0.6f + s2 * 0.8f) * speed, (s2 * 0.6f - c * 0.8f) * speed,
            0.4f + random.nextFloat() * 0.3f, 0.30f + random.nextFloat() * 0.35f);
    }

    // Sparks trailing the sweep band, leaning with it.
    private void spawnSweep(RectF b, float sweep) {
        float y = b.top + AndroidUtilities.dp(4f) + random.nextFloat() * (b.height() - AndroidUtilities.dp(8f));
        // Same band position as the shader's mix(-0.35, 1.35, sweep), converted to pixels.
        float pos = b.left + (-0.35f + 1.7f * sweep) * b.width();
        // Subtracting (y - centerY) * 0.9 follows the band's slant, as the shader's k term does.
        // The random shift of up to 70dp back and 12dp forward puts most sparks behind the band.
        float x = pos - (y - b.centerY()) * 0.9f - random.nextFloat() * AndroidUtilities.dp(70f) + AndroidUtilities.dp(12f);
        // Mostly rightward with a gentle vertical fan.
        float speed = AndroidUtilities.dp(2f + random.nextFloat() * 6f);
        // The horizontal factor lies in -0.3..0.7, so most sparks drift right; the vertical factor
        // lies in -0.5..0.5.
        spawnAt(x, y, speed * (random.nextFloat() - 0.3f), speed * (random.nextFloat() - 0.5f),
            0.35f + random.nextFloat() * 0.45f, 0.32f + random.nextFloat() * 0.45f);
    }

    /**
     * lastFrame holds the uptime of the previous particle frame and is 0 after a skipped draw. The
     * emit fields carry fractional spawns over to the next frame.
     */
    private long lastFrame;
    private float rimEmit, sweepEmit, pulseEmit;

    private void drawParticles(Canvas canvas, RectF b, float radius, float intensity,
                               float sweep, float level) {
        long now = SystemClock.uptimeMillis();
        // Step in seconds, capped at 50ms so a stall does not make particles jump; 16ms when there
        // is no previous frame.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;

        // Emitters only run while the glow is mostly visible.
        if (intensity > 0.3f) {
            // Sweep sparks spawn only while the band is between 5% and 95% of its travel, at 95
            // per second. Example: dt 0.016 adds 1.52, spawns one spark and carries 0.52 over.
            if (sweep >= 0 && sweep > 0.05f && sweep < 0.95f) {
                sweepEmit += 95f * dt;
                while (sweepEmit >= 1) { sweepEmit -= 1f; spawnSweep(b, sweep); }
            }
            if (pulse >= 0) {
                // The pulse spark rate follows the spark's brightness and peaks at 32 per second
                // at progress 0.5.
                pulseEmit += 32f * dt * (float) Math.sin(pulse * Math.PI);
                while (pulseEmit >= 1) { pulseEmit -= 1f; spawnPulseSpark(b); }
            }
            // Sparse while sweeping; otherwise the audio level raises the rate.
            rimEmit += (sweep >= 0 ? 2f : 3f * level + 3.6f) * dt * (0.6f + random.nextFloat() * 0.8f);
            // Rim rate is 2 per second while sweeping, otherwise 3.6 plus 3 times the level, with
            // a random factor of 0.6..1.4.
            while (rimEmit >= 1) { rimEmit -= 1f; spawnRim(b, level); }
        }

        // The clip path is rebuilt only when the bubble rect changes; the inward dust pass uses it
        // as well.
        if (!lastBubble.equals(b)) {
            lastBubble.set(b);
            clip.rewind();
            clip.addRoundRect(b, radius, radius, Path.Direction.CW);
        }
        // Day: dust drifting off the outline.
        if (!dark) drawDust(canvas, b, radius, intensity, level, dt);
        // Dust is drawn before this clip is set, because outward dust has to leave the bubble.
        canvas.save();
        canvas.clipPath(clip);
        // Sparks move only inside this loop, so while draw is skipped they stay frozen.
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (!alive[i]) continue;
            age[i] += dt;
            if (age[i] >= life[i]) { alive[i] = false; continue; }
            px[i] += vx[i] * dt;
            py[i] += vy[i] * dt;
            // Drag: each frame keeps 1 - 0.8 * dt of the speed, which is 0.96 at the 50ms cap.
            vx[i] *= 1f - dt * 0.8f;
            vy[i] *= 1f - dt * 0.8f;
            float t = age[i] / life[i];
            // Fades in over the first 12% of life, then falls as 1 - t squared. Example: t = 0.5
            // gives 1 * 0.75.
            float ease = Math.min(1f, t / 0.12f) * (1f - t * t);
            // The flicker swings between 0.2 and 1.0 at 14 rad per second.
            float alpha = ease * (0.6f + 0.4f * (float) Math.sin(phase[i] + age[i] * 14f)) * intensity;
            if (alpha <= 0.02f) continue;
            int c;
            int haloC;
            if (dark) {
                // night: white or tinted cores, passed through the accent hue shift
                c = nightTint(tone[i] == 0 ? 0xFFFFFFFF : tone[i] == 1 ? 0xFFBFE6FF : 0xFFD2C4FF);
                haloC = nightTint(tone[i] == 2 ? 0xFF9A7BFF : 0xFF6FB6FF);
            } else {
                c = lightSpark[tone[i]];
                haloC = 0xFF9FF0DA;
            }
            // Each spark is a faint wide halo drawn under a solid core.
            particlePaint.setColor(haloC);
            particlePaint.setAlpha((int) (255 * alpha * (dark ? 0.22f : 0.18f)));
            canvas.drawCircle(px[i], py[i], size[i] * 2.4f, particlePaint);
            particlePaint.setColor(c);
            particlePaint.setAlpha((int) (255 * Math.min(1f, alpha * (dark ? 1f : 0.85f))));
            canvas.drawCircle(px[i], py[i], size[i], particlePaint);
        }
        canvas.restore();
    }

    // ----- Day dust -----
    private final float[] dX = new float[MAX_DUST];
    private final float[] dY = new float[MAX_DUST];
    private final float[] dVX = new float[MAX_DUST];
    private final float[] dVY = new float[MAX_DUST];
    private final float[] dAge = new float[MAX_DUST];
    private final float[] dLife = new float[MAX_DUST];
    private final float[] dSize = new float[MAX_DUST];
    private final float[] dPh = new float[MAX_DUST];
    private final int[] dTone = new int[MAX_DUST];
    private final boolean[] dAlive = new boolean[MAX_DUST];
    private final boolean[] dIn = new boolean[MAX_DUST]; // drifts inward, clipped to the bubble
    private float dustEmit;

    private void spawnDust(RectF b, float radius) {
        // Takes the first dead dust slot; when all 140 are alive, the spawn is dropped and nothing
        // is evicted.
        int i = -1;
        for (int k = 0; k < MAX_DUST; k++) if (!dAlive[k]) { i = k; break; }
        if (i < 0) return; // pool full
        // Random point on the rounded-rect outline and its outward normal.
        float r = Math.min(radius, b.height() / 2f);
        float straight = Math.max(0, b.width() - 2f * r);
        float per = 2f * straight + (float) (2f * Math.PI * r);
        float s = random.nextFloat() * per;
        float x, y, nx, ny; // outline point + outward normal
        if (s < straight) { x = b.left + r + s; y = b.top; nx = 0; ny = -1; }
        else if ((s -= straight) < straight) { x = b.right - r - s; y = b.bottom; nx = 0; ny = 1; }
        else {
            // Arc length divided by r gives a cap angle of 0..2pi. Below pi the right cap runs
            // from the top (-pi/2) to the bottom (pi/2); otherwise the left cap runs from the
            // bottom (pi/2) to the top (3pi/2). The normal is the radial direction from a cap
            // center on the bubble's vertical middle.
            double ang = (s - straight) / r;
            boolean right = ang < Math.PI;
            double a = right ? -Math.PI / 2 + ang : ang - Math.PI + Math.PI / 2;
            float cx = right ? b.right - r : b.left + r, cy = b.centerY();
            nx = (float) Math.cos(a); ny = (float) Math.sin(a);
            x = cx + nx * r;
            y = cy + ny * r;
        }
        // Inward dust moves against the normal at 3..7dp/s, outward dust along it at 6..18dp/s.
        // The tangent (-ny, nx) adds up to 3dp/s of sideways scatter.
        boolean in = random.nextFloat() < 0.3f; // 30% drift inward
        float sp = AndroidUtilities.dp(in ? 3f + random.nextFloat() * 4f : 6f + random.nextFloat() * 12f);
        float tang = (random.nextFloat() - 0.5f) * AndroidUtilities.dp(6f); // a little tangential scatter
        dX[i] = x; dY[i] = y;
        dVX[i] = (in ? -nx : nx) * sp + (-ny) * tang;
        dVY[i] = (in ? -ny : ny) * sp + (nx) * tang;
        dAge[i] = 0f;
        // Each mote lives 1.1..2.3 seconds with a radius of 0.55..1.15dp.
        dLife[i] = 1.1f + random.nextFloat() * 1.2f;
        dSize[i] = AndroidUtilities.dpf2(0.55f + random.nextFloat() * 0.6f);
        dPh[i] = random.nextFloat() * 6.28f;
        dTone[i] = random.nextInt(3);
        dIn[i] = in;
        dAlive[i] = true;
    }

    private void drawDust(Canvas canvas, RectF b, float radius, float intensity, float level, float dt) {
        if (intensity > 0.3f) {
            dustEmit += (30f + 55f * level) * dt; // 30/s idle -> 85/s at full level (capped by the pool)
            while (dustEmit >= 1) { dustEmit -= 1f; spawnDust(b, radius); }
        }
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 draws (and advances) outward dust unclipped; pass 1 draws
            // inward dust clipped to the bubble.
            if (pass == 1) { canvas.save(); canvas.clipPath(clip); }
            for (int i = 0; i < MAX_DUST; i++) {
                // Pass 0 handles outward dust and pass 1 inward dust, so each mote is drawn once.
                if (!dAlive[i] || dIn[i] != (pass == 1)) continue;
                if (pass == 0) {
                    dAge[i] += dt;
                    if (dAge[i] >= dLife[i]) { dAlive[i] = false; continue; }
                    dX[i] += dVX[i] * dt;
                    dY[i] += dVY[i] * dt;
                    dVX[i] *= 1f - dt * 0.6f;
                    dVY[i] *= 1f - dt * 0.6f;
                }
                float t = dAge[i] / dLife[i];
                // Fades in over the first 15% of life, then out as (1 - t) squared.
                float ease = Math.min(1f, t / 0.15f) * (1f - t) * (1f - t);
                float alpha = ease * (0.7f + 0.3f * (float) Math.sin(dPh[i] + dAge[i] * 9f)) * intensity;
                if (alpha <= 0.02f) continue;
                // Outward dust is blended 82% toward white and inward dust only 30%, so motes
                // inside the bubble keep more of their tone.
                int c = dIn[i]
                    ? ColorUtils.blendARGB(lightSpark[dTone[i]], 0xFFFFFFFF, 0.30f)
                    : ColorUtils.blendARGB(lightSpark[dTone[i]], 0xFFFFFFFF, 0.82f);
                particlePaint.setColor(c);
                particlePaint.setAlpha((int) (255 * Math.min(1f, alpha * (dIn[i] ? 0.8f : 1f))));
                canvas.drawCircle(dX[i], dY[i], dSize[i], particlePaint);
            }
            if (pass == 1) canvas.restore();
        }
        // Advance the inward dust, which the passes above only draw.
        for (int i = 0; i < MAX_DUST; i++) {
            // Inward dust moves only here, after it has been drawn, so it is drawn before this
            // frame's step.
            if (!dAlive[i] || !dIn[i]) continue;
            dAge[i] += dt;
            if (dAge[i] >= dLife[i]) { dAlive[i] = false; continue; }
            dX[i] += dVX[i] * dt;
            dY[i] += dVY[i] * dt;
            dVX[i] *= 1f - dt * 0.6f;
            dVY[i] *= 1f - dt * 0.6f;
        }
    }

    /**
     * Kills every spark and dust mote; the emit accumulators and lastFrame keep their values.
     */
    public void resetParticles() {
        for (int i = 0; i < MAX_DUST; i++) dAlive[i] = false;
        for (int i = 0; i < MAX_PARTICLES; i++) alive[i] = false;
    }

    /**
     * Backgrounds with perceived brightness under 0.5 count as night.
     */
    public static boolean isDark(int windowBackground) {
        return AndroidUtilities.computePerceivedBrightness(windowBackground) < 0.5f;
    }

    /**
     * Scales the alpha channel by a and keeps RGB. Example: alpha 255 with a = 0.5 gives 127.
     */
    static int alpha(int color, float a) {
        return Color.argb((int) (Color.alpha(color) * a), Color.red(color), Color.green(color), Color.blue(color));
    }
}
