/*
 * Recolors fixed stock card colors toward one or two star-gift backdrops, using OKLCH math through
 * both the OKLCH helper class and a local float implementation. Callers build a style array p
 * whose backdrop fields are filled by putBackdrop and whose per-side triples can come from of().
 * tint, cardTone, card2DEdgeTone, cardNumberColor and material then compute a result for each side
 * and blend the two sides by p[8]. Results from surface2DEdge and the per-side 2D card-number inks
 * are kept in size-bounded LRU caches shared across calls, and the stock ink is computed once when
 * the class loads.
 */
package org.telegram.ui.Wallet;

import android.graphics.Color;
import android.util.LruCache;

import androidx.core.graphics.ColorUtils;

import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.OKLCH;

// Recolors the stock wallet card colors toward a star gift's backdrop. Everything here runs in OKLCH.
// Style layout: [0..2] and [3..5] hue shift / chroma scale / lightness scale per side, [8] blend between
// the two sides, [10..13] and [14..17] center/edge/pattern/text colors of each side's backdrop (-1 if none)
final class WalletGiftPalette {

    /**
     * Share of the edge color mixed into a card-number color; the remaining 0.8 comes from the
     * pattern color.
     */
    private static final float CARD_NUMBER_EDGE_MIX = 0.2f;
    /**
     * Scale applied to each linearized gift channel written by material, so gift stops carry 73%
     * of the surface's linear intensity.
     */
    private static final float GIFT_GAIN = 0.73f;
    /**
     * Keyed by the three ints joined with ':' as decimal text; at most 128 results, least recently
     * used evicted first.
     */
    private static final LruCache<String, Integer> EDGE_2D_COLORS = new LruCache<>(128);
    /**
     * Four linear RGB stops copied unchanged into a side's material slots when that side has no
     * backdrop.
     */
    private static final float[] BLUE_MATERIAL = new float[]{
            0.017513232f, 0.2844959f, 1.2347647f,
            0.012535676f, 0.21663007f, 0.8356014f,
            0.02682078f, 0.40080056f, 2.4040875f,
            0.0032399998f, 0.171f, 0.47039998f
    };
    /**
     * Stock diamond tint per channel; also the source of the gray level that low-chroma backdrops
     * fade toward in diamondTint.
     */
    private static final float[] DIAMOND_TINT = new float[]{
            0, 0.47809f, 1
    };
    /**
     * Keyed by the derived surface color, so different backdrops that produce the same surface
     * share one ink.
     */
    private static final LruCache<Integer, Integer> CARD_2D_INKS = new LruCache<>(64);
    /**
     * Computed during class initialization and returned whenever a side has no backdrop.
     */
    private static final int STOCK_2D_INK = makeStock2DInk();

    // hue shift, chroma scale and lightness scale that carry the stock color onto the gift's gradient midpoint
    static float[] of(TL_stars.starGiftAttributeBackdrop backdrop) {
        // Identity triple: no hue shift, unchanged chroma and lightness.
        if (backdrop == null) return new float[]{0f, 1f, 1f};
        // Alpha is forced opaque on both colors before blending so stored alpha bits don't affect
        // the midpoint.
        float[] mid = lch(ColorUtils.blendARGB(backdrop.center_color | 0xFF000000, backdrop.edge_color | 0xFF000000, 0.5f));
        float[] s = lch(-16216082);
        // Gaussian bump over the hue in degrees, 1 at 300° and about 0.37 at 262° or 338°.
        float warmth = (float) Math.exp(-Math.pow(((float) ((Math.toDegrees(mid[2]) + 360) % 360) - 300f) / 38f, 2));
        // A midpoint chroma of 0.155/1.5 ≈ 0.103 maps to 1, e.g. 0.05 gives 0.484; clamped to
        // [0.15, 1], then raised by up to 18% near the warm hue.
        float vivid = Math.max(0.15f, Math.min(1f, mid[1] * 1.5f / 0.155f)) * (1f + 0.18f * warmth);
        // capped by the center color's own chroma
        vivid = Math.min(vivid, lch(backdrop.center_color)[1] * 1.2f / 0.173f);
        // 0 for midpoint lightness 0.6 or above, 1 at 0.45 or below, linear in between.
        float dark = Math.max(0f, Math.min(1f, (0.6f - mid[0]) / 0.15f));
        float bright = Math.max(0.1f, mid[0] - 0.02f) / s[0];
        // Interpolates from 1 (no lightness change) toward bright, so light backdrops keep the
        // stock lightness and dark ones move it toward the midpoint's.
        float light = dark * (bright - 1f) + 1f;
        // The hue shift is in radians, as lch returns it; tint converts it back to degrees before
        // adding.
        return new float[]{
                mid[2] - s[2],
                vivid,
                light - 0.025f * warmth
        };
    }

    static float[] lch(int color) {
        // The helper's hue comes back in degrees and is stored in radians; an undefined hue from a
        // gray input becomes 0.
        double[] lab = OKLCH.rgb2oklch(OKLCH.rgb2srgbLinear(OKLCH.rgb(color)));
        return new float[]{(float) lab[0], (float) lab[1], Double.isNaN(lab[2]) ? 0 : (float) Math.toRadians(lab[2])};
    }

    // reduces chroma until the color fits into the RGB range
    private static double[] gamut(double[] lch, double ceiling) {
        // Mutates the caller's array: chroma shrinks 5% per pass, and after 40 passes (about 13%
        // of the start) the last rgb is returned even if still out of range.
        double[] rgb = null;
        for (int i = 0; i < 40; i++) {
            rgb = OKLCH.oklch2rgb(lch);
            if (rgb[0] >= 0 && rgb[1] >= 0 && rgb[2] >= 0 && rgb[0] <= ceiling && rgb[1] <= ceiling && rgb[2] <= ceiling) break;
            lch[1] *= 0.95;
        }
        return rgb;
    }

    // with backdrop colors present, each known stock color is swapped for one of the backdrop's colors;
    // otherwise the color is shifted by the side's hue/chroma/lightness triple
    static int tint(int argb, float[] p, int i) {
        // i is 0 or 3, so p0 selects the backdrop fields at 10..13 or 14..17.
        int p0 = i / 3 * 4;
        if (p.length >= 18 && p[10 + p0] >= 0) {
            int t = argb & 0x00FFFFFF;
            // Listed stock colors map to center (0), edge (1) or pattern (2); every other color
            // takes the text color (3).
            int slot = t == 0x0285D4 ? 2 : t == 0x0071CC || t == 0x088FEE ? 1 :
                    t == 0x229AF0 || t == 0x16ABF9 ? 0 : 3;
            // The stored 24-bit color reads back exactly because a float holds integers below 2^24
            // exactly; the input's alpha is kept.
            return (argb & 0xFF000000) | ((int) p[p0 + 10 + slot] & 0x00FFFFFF);
        }
        // identity triple
        if (p[i] == 0 && p[i + 1] == 1 && p[i + 2] == 1) return argb;
        double[] lch = OKLCH.rgb2oklch(OKLCH.rgb2srgbLinear(OKLCH.rgb(argb)));
        // light colors keep a lightness floor of 0.8
        lch[0] = Math.max(lch[0] >= 0.8 ? 0.8 : 0, lch[0] * p[i + 2]);
        lch[1] *= p[i + 1];
        // The shift arrives in radians while the helper's hue is in degrees; a gray input's
        // undefined hue counts as 0.
        lch[2] = (Double.isNaN(lch[2]) ? 0 : lch[2]) + Math.toDegrees(p[i]);
        // gamut lowers chroma until the color fits, then the original alpha is restored.
        return ColorUtils.setAlphaComponent(OKLCH.rgb(OKLCH.srgbLinear2rgb(gamut(lch, 1))), Color.alpha(argb));
    }

    static int cardTone(int argb, float[] p) {
        if (p == null || p.length < 18) return argb;
        int[] tones = new int[2];
        for (int local = 0; local < 2; local++) {
            int i = 10 + 4 * local;
            // A side without a backdrop keeps the stock color, so the blend still works when only
            // one side has a gift.
            tones[local] = p[i] < 0 ? argb : surface(argb, (int) p[i], (int) p[i + 1]);
        }
        return ColorUtils.blendARGB(tones[0], tones[1], p[8]);
    }

    static float lightness(int argb) {
        return oklch(argb)[0];
    }

    static int clampLightness(int argb, float lo, float hi) {
        float[] lch = oklch(argb);
        // Colors already inside [lo, hi] are returned untouched, avoiding a lossy round trip
        // through OKLCH.
        if (lch[0] >= lo && lch[0] <= hi) return argb;
        // Only lightness is clamped; chroma may still drop to fit the RGB range, and alpha is
        // preserved.
        return (argb & 0xFF000000) | (oklchToArgb(Math.max(lo, Math.min(hi, lch[0])), lch[1], lch[2]) & 0x00FFFFFF);
    }

    // the stock color recolored toward a backdrop; lightness is placed by the stock color's position
    // between the dark and light stock references
    static int surface(int stock, int centerColor, int edgeColor) {
        int center = centerColor | 0xFF000000, edge = edgeColor | 0xFF000000;
        // The midpoint supplies the result's hue and the warmth and vividness factors, computed as
        // in of().
        float[] mid = oklch(ColorUtils.blendARGB(center, edge, 0.5f));
        float warmth = (float) Math.exp(-Math.pow(((float) ((Math.toDegrees(mid[2]) + 360) % 360) - 300f) / 38f, 2));
        float vivid = Math.max(0.15f, Math.min(1f, mid[1] * 1.5f / 0.155f)) * (1f + 0.18f * warmth);
        float debloom = -0.025f * warmth;
        float[] c0 = oklch(center);
        float[] c1 = oklch(edge);
        // Darkness here uses the mean of center and edge lightness rather than the midpoint's.
        float dark = Math.max(0f, Math.min(1f, (0.6f - (c0[0] + c1[0]) / 2) / 0.15f));
        float lo = oklch(-16216082)[0], hi = oklch(-15291399)[0];
        float[] stk = oklch(stock);
        // t is 0 at the dark reference lightness and 1 at the light one, clamped to [-2, 3] for
        // stock colors outside that span.
        float t = Math.max(-2f, Math.min(3f, (stk[0] - lo) / (hi - lo)));
        // t 0 gives the edge lightness minus 0.02, t 1 the center lightness minus 0.02.
        float l0 = c1[0] - 0.02f + (c0[0] - c1[0]) * t;
        // Light backdrops (dark 0) keep the stock lightness; fully dark ones (dark 1) take l0.
        float l = stk[0] + (l0 - stk[0]) * dark + debloom;
        float ceiling = c0[1] * 1.2f * (stk[1] / 0.173f);
        // Light backdrops scale the stock chroma by vivid, capped by the center chroma scaled by
        // stock chroma over 0.173; dark ones use 1.1 times the center chroma.
        float ch = Math.min(stk[1] * vivid, ceiling) * (1f - dark) + c0[1] * 1.1f * dark;
        // Lightness is clamped to [0.05, 0.97] and the hue is the midpoint's.
        return oklchToArgb(Math.max(0.05f, Math.min(0.97f, l)), ch, mid[2]);
    }

    static int card2DEdgeTone(int stock, float[] p) {
        // The fallback depends on whether stock equals the dark reference.
        int fallback = stock == -16216082 ? -14456619 : -14184457;
        if (p == null || p.length < 18) return fallback;
        int first = p[10] < 0 ? fallback : surface2DEdge(stock, (int) p[10], (int) p[11]);
        int second = p[14] < 0 ? fallback : surface2DEdge(stock, (int) p[14], (int) p[15]);
        // Sides without a backdrop contribute the fallback, so they never reach surface2DEdge.
        return ColorUtils.blendARGB(first, second, p[8]);
    }

    static int surface2DEdge(int stock, int centerColor, int edgeColor) {
        String key = stock + ":" + centerColor + ":" + edgeColor;
        Integer hit = EDGE_2D_COLORS.get(key);
        if (hit != null) return hit;
        int center = centerColor | 0xFF000000, edge = edgeColor | 0xFF000000;
        // Unlike surface, the reference midpoint sits 70% of the way toward the edge.
        float[] mid = oklch(ColorUtils.blendARGB(center, edge, 0.7f));
        float[] c0 = oklch(center);
        float[] c1 = oklch(edge);
        float[] stk = oklch(stock);
        float warmth = (float) Math.exp(-Math.pow(((float) ((Math.toDegrees(mid[2]) + 360) % 360) - 300f) / 38f, 2));
        float vivid = Math.max(0.15f, Math.min(1f, mid[1] * 1.5f / 0.155f)) * (1f + 0.18f * warmth);
        float dark = Math.max(0f, Math.min(1f, (0.6f - (c0[0] + c1[0]) / 2) / 0.15f));
        float lo = oklch(-16216082)[0], hi = oklch(-15291399)[0];
        float t = Math.max(-2f, Math.min(3f, (stk[0] - lo) / (hi - lo)));
        float l0 = c1[0] - 0.02f + (c0[0] - c1[0]) * t;
        float l = stk[0] + (l0 - stk[0]) * dark - 0.025f * warmth;
        float ch = Math.min(stk[1] * vivid, c0[1] * 1.2f * (stk[1] / 0.173f)) * (1f - dark) + c0[1] * 1.1f * dark;
        // pulled partway toward the gift's own edge (or midpoint for the light stock)
        float[] intended = stock == -15291399 ? oklch(ColorUtils.blendARGB(center, edge, 0.5f)) : c1;
        l += 0.399f * (intended[0] - l);
        ch += 0.399f * (intended[1] - ch);
        // The hue moves 39.9% along the shorter arc, so going from 350° toward 10° passes through
        // 0° instead of sweeping back.
        float hLerp = mid[2] + 0.399f * (float) Math.atan2(Math.sin(intended[2] - mid[2]), Math.cos(intended[2] - mid[2]));
        // chroma boost for moderately saturated gifts, weaker around warm hues
        float pure = Math.max(0, Math.min(1, (mid[1] - 0.06f) / 0.055f)) * (1f - Math.max(0, Math.min(1, (mid[1] - 0.125f) / 0.015f)));
        float warmAmber = (float) Math.exp(-Math.pow(((Math.toDegrees(hLerp) % 360 + 360) % 360 - 70) / 35, 2));
        // pure rises from 0 at midpoint chroma 0.06 to 1 at 0.115 and falls back to 0 between
        // 0.125 and 0.14; warmAmber, peaking at 70°, cuts the boost by up to 75%. E.g. chroma 0.1
        // away from 70° gives pure ≈ 0.73 and ch × 1.25.
        ch *= 1f + 0.35f * pure * (1 - 0.75f * warmAmber);
        float ceiling = Math.max(c0[1], c1[1]) * 1.3f * (1 - warmAmber * 0.15f);
        // Soft cap removing 80% of the excess, e.g. ch 0.2 against a ceiling of 0.15 becomes 0.16;
        // a zero ceiling disables it.
        if (ch > ceiling && ceiling > 0) ch += (ceiling - ch) * 0.8f;
        // Amber hues are also darkened by up to 0.025.
        int color = oklchToArgb(Math.max(0.05f, Math.min(0.97f, l - 0.025f * warmAmber)), ch, hLerp);
        EDGE_2D_COLORS.put(key, color);
        return color;
    }

    /**
     * Inverse sRGB transfer for one channel in [0, 1].
     */
    private static float lin(float c) { return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4); }

    /**
     * Local float Oklab conversion, independent of the OKLCH helper; the hue is in radians within
     * [-π, π].
     */
    private static float[] oklch(int argb) {
        float r = lin(Color.red(argb) / 255f), g = lin(Color.green(argb) / 255f), b = lin(Color.blue(argb) / 255f);
        float l = (float) Math.cbrt(0.4122214708f * r + 0.5363325363f * g + 0.0514459929f * b);
        float m = (float) Math.cbrt(0.2119034982f * r + 0.6806995451f * g + 0.1073969566f * b);
        float s = (float) Math.cbrt(0.0883024619f * r + 0.2817188376f * g + 0.6299787005f * b);
        float L = 0.2104542553f * l + 0.7936177850f * m - 0.0040720468f * s;
        float A = 1.9779984951f * l - 2.4285922050f * m + 0.4505937099f * s;
        float B = 0.0259040371f * l + 0.7827717662f * m - 0.8086757660f * s;
        return new float[]{L, (float) Math.hypot(A, B), (float) Math.atan2(B, A)};
    }

    /**
     * Inverse of oklch, giving linear RGB that can fall outside [0, 1] when the chroma is too high
     * for that lightness and hue.
     */
    private static float[] oklchRgb(float L, float C, float h) {
        float A = C * (float) Math.cos(h), B = C * (float) Math.sin(h);
        float l = L + 0.3963377774f * A + 0.2158037573f * B;
        float m = L - 0.1055613458f * A - 0.0638541728f * B;
        float s = L - 0.0894841775f * A - 1.2914855480f * B;
        l = l * l * l; m = m * m * m; s = s * s * s;
        return new float[]{
                4.0767416621f * l - 3.3077115913f * m + 0.2309699292f * s,
                -1.2684380046f * l + 2.6097574011f * m - 0.3413193965f * s,
                -0.0041960863f * l - 0.7034186147f * m + 1.7076147010f * s
        };
    }

    private static int oklchToArgb(float L, float C, float h) {
        float[] rgb = oklchRgb(L, C, h);
        // Chroma shrinks 5% per try, at most 40 tries, with a 0.001 tolerance; anything still
        // outside is clamped by enc.
        for (int i = 0; i < 40 && outOfGamut(rgb); i++) rgb = oklchRgb(L, C *= 0.95f, h);
        return Color.rgb(enc(rgb[0]), enc(rgb[1]), enc(rgb[2]));
    }

    private static boolean outOfGamut(float[] rgb) {
        for (float c : rgb) if (c < -0.001f || c > 1.001f) return true;
        return false;
    }

    private static int enc(float c) {
        c = Math.max(0f, Math.min(1f, c));
        // Forward sRGB transfer, then rounding to the nearest of 256 steps.
        c = c <= 0.0031308f ? 12.92f * c : 1.055f * (float) Math.pow(c, 1 / 2.4) - 0.055f;
        return Math.max(0, Math.min(255, (int) (255f * c + 0.5f)));
    }

    // each field is -1 when there is no backdrop
    static void putBackdrop(float[] out, int slot, TL_stars.starGiftAttributeBackdrop b) {
        int i = 10 + 4 * slot;
        // Masking to 24 bits keeps the value non-negative, so -1 stays distinct and the float
        // holds it exactly.
        out[i] = b == null ? -1 : b.center_color & 0x00FFFFFF;
        out[i + 1] = b == null ? -1 : b.edge_color & 0x00FFFFFF;
        out[i + 2] = b == null ? -1 : b.pattern_color & 0x00FFFFFF;
        out[i + 3] = b == null ? -1 : b.text_color & 0x00FFFFFF;
    }

    private static float linear(int color, int shift) {
        // shift 16, 8 or 0 selects red, green or blue.
        float c = ((color >> shift) & 0xFF) / 255f;
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4);
    }

    // normalized hue of the color, faded toward the stock tint's gray level for low-chroma colors
    private static void diamondTint(int color, float[] table, int offset) {
        float r = ((color >> 16) & 0xFF) / 255f, g = ((color >> 8) & 0xFF) / 255f, b = (color & 0xFF) / 255f;
        float cmin = Math.min(r, Math.min(g, b));
        float chroma = Math.max(r, Math.max(g, b)) - cmin;
        // Rec. 709 luminance of the stock tint, the level achromatic input fades to.
        float neutral = DIAMOND_TINT[0] * 0.2126f + DIAMOND_TINT[1] * 0.7152f + DIAMOND_TINT[2] * 0.0722f;
        // Full hue from chroma 0.15 up; e.g. chroma 0.075 lands halfway between that gray level
        // and the hue.
        float blend = Math.min(1f, chroma / 0.15f);
        // Rescales so the smallest channel is 0 and the largest 1; a pure gray has chroma 0 and
        // all three stay 0.
        float hr = chroma > 0 ? (r - cmin) / chroma : 0, hg = chroma > 0 ? (g - cmin) / chroma : 0;
        float hb = chroma > 0 ? (b - cmin) / chroma : 0;
        table[offset] = neutral + blend * (hr - neutral);
        table[offset + 1] = neutral + blend * (hg - neutral);
        table[offset + 2] = neutral + blend * (hb - neutral);
    }

    static int cardNumber2DColor(float[] p) {
        // With no usable p both sides return the stock ink and the weight is 0.
        return ColorUtils.blendARGB(cardNumber2DColor(p, 0), cardNumber2DColor(p, 1),
                p != null && p.length >= 18 ? p[8] : 0);
    }

    private static int cardNumber2DColor(float[] p, int slot) {
        int i = 10 + 4 * slot;
        if (p == null || p.length < 18 || p[i] < 0) return STOCK_2D_INK;
        // The ink is derived from the dark-reference surface of this side's backdrop.
        int surface = surface(-16216082, (int) p[i], (int) p[i + 1]);
        Integer cached = CARD_2D_INKS.get(surface);
        if (cached != null) return cached;
        float[] lch = oklch(surface);
        // keep the stock card/ink contrast ratio: search the lightness whose luminance hits the target
        float stockRatio = (inkLuminance(-16216082) + 0.05f) / (inkLuminance(STOCK_2D_INK) + 0.05f);
        float surfaceY = inkLuminance(surface);
        // Solves (surfaceY + 0.05) / (targetY + 0.05) = stockRatio for targetY.
        float targetY = (surfaceY + 0.05f) / stockRatio - 0.05f;
        // A target too close to black falls back to 30% of the surface luminance.
        if (targetY < 0.004f) targetY = surfaceY * 0.3f;
        // Ink chroma keeps the surface's chroma as a fraction of 0.1 of the maximum available at
        // each lightness.
        float chroma = Math.max(0, Math.min(1, lch[1] / 0.1f));
        float lo = 0, hi = 1;
        // 18 halvings narrow lightness to within 2^-18; candidates too dark raise lo, others lower
        // hi.
        for (int i2 = 0; i2 < 18; i2++) {
            float L = (lo + hi) / 2f;
            int candidate = oklchToArgb(L, inkMaxChroma(L, lch[2]) * chroma, lch[2]);
            if (inkLuminance(candidate) < targetY) lo = L;
            else hi = L;
        }
        float lightness = (lo + hi) / 2f;
        int color = oklchToArgb(lightness, inkMaxChroma(lightness, lch[2]) * chroma, lch[2]);
        CARD_2D_INKS.put(surface, color);
        return color;
    }

    private static int makeStock2DInk() {
        float[] stock = oklch(-16748084);
        // darker stock color, its hue nudged toward the nearby hue with the most available chroma
        float L = stock[0] * 0.876903f;
        float h = stock[2], bestH = h, bestChroma = inkMaxChroma(L, h);
        // Scans ±15° in 1° steps; a hue wins only with more than 0.002 extra chroma.
        for (int degrees = -15; degrees <= 15; degrees++) {
            float candidate = h + (float) Math.toRadians(degrees);
            float chroma = inkMaxChroma(L, candidate);
            if (chroma > bestChroma + 0.002f) {
                bestChroma = chroma;
                bestH = candidate;
            }
        }
        // Moves 72.3% of the way to the best hue and uses the full available chroma there.
        h += (bestH - h) * 0.723f;
        return oklchToArgb(L, inkMaxChroma(L, h), h);
    }

    // largest chroma at this lightness and hue that stays inside the RGB range
    private static float inkMaxChroma(float L, float h) {
        // Bisection over [0, 0.5] in 18 steps; lo only moves to chroma values found in range, so
        // the result is one of those or 0.
        float lo = 0, hi = 0.5f;
        for (int i = 0; i < 18; i++) {
            float C = (lo + hi) / 2f;
            float[] rgb = oklchRgb(L, C, h);
            if (rgb[0] < 0 || rgb[1] < 0 || rgb[2] < 0 || rgb[0] > 1 || rgb[1] > 1 || rgb[2] > 1) hi = C;
            else lo = C;
        }
        return lo;
    }

    private static float inkLuminance(int argb) {
        // Relative luminance with Rec. 709 weights on linearized channels.
        return 0.2126f * linear(argb, 16) + 0.7152f * linear(argb, 8) + 0.0722f * linear(argb, 0);
    }

    static int cardNumberColor(float[] p, int slot) {
        int i = 10 + 4 * slot;
        if (p == null || p.length < 18 || p[i] < 0) {
            // Without a backdrop, two fixed colors are mixed with the same 20% edge share.
            return ColorUtils.blendARGB(-16611884, -16748084, CARD_NUMBER_EDGE_MIX);
        }
        // Reads the side's pattern (offset 2) and edge (offset 1).
        return cardNumberColor((int) p[i + 2], (int) p[i + 1]);
    }

    static int cardNumberColor(int pattern, int edge) {
        return ColorUtils.blendARGB(pattern | 0xFF000000, edge | 0xFF000000, CARD_NUMBER_EDGE_MIX);
    }

    static int cardNumberColor(float[] p) {
        // Invalid p falls back to the stock color; valid p blends both sides by p[8], each side
        // falling back on its own.
        if (p == null || p.length < 18) return cardNumberColor(null, 0);
        return ColorUtils.blendARGB(cardNumberColor(p, 0), cardNumberColor(p, 1), p[8]);
    }

    // material table: [0..23] per side four RGB stops, [24..27] copied from p[6..9], [28..29] per-side weight,
    // [30..35] per-side diamond tint, [36..41] per-side card-number color
    static float[] material(float[] p) {
        float[] out = new float[42];
        for (int local = 0; local < 2; local++) {
            int i = 10 + 4 * local;
            // p must be non-null and at least 10 long for the copy at the end; backdrop fields are
            // read only when it has 18 entries.
            if (p.length >= 18 && !(p[i] < 0)) {
                // Gift sides weigh 0.6, stock sides 1.
                out[28 + local] = 0.6f;
                diamondTint((int) p[i], out, 30 + local * 3);
                int center = (int) p[i], edge = (int) p[i + 1];
                int dark = surface(-16216082, center, edge);
                int light = surface(-15291399, center, edge);
                for (int channel = 0; channel < 3; channel++) {
                    float a = GIFT_GAIN * linear(dark, 16 - channel * 8);
                    float b = GIFT_GAIN * linear(light, 16 - channel * 8);
                    // Per side 12 floats, per channel: mean of dark and light, then dark, light,
                    // dark.
                    out[local * 12 + channel] = (a + b) / 2f;
                    out[local * 12 + 3 + channel] = a;
                    out[local * 12 + 6 + channel] = b;
                    out[local * 12 + 9 + channel] = a;
                }
            } else {
                System.arraycopy(BLUE_MATERIAL, 0, out, local * 12, 12);
                out[28 + local] = 1f;
                System.arraycopy(DIAMOND_TINT, 0, out, 30 + local * 3, 3);
            }
        }
        for (int local = 0; local < 2; local++) {
            int tone = cardNumberColor(p, local);
            // Stored as sRGB fractions without linearization, unlike the stops above.
            out[36 + local * 3] = ((tone >> 16) & 0xFF) / 255f;
            out[37 + local * 3] = ((tone >> 8) & 0xFF) / 255f;
            out[38 + local * 3] = (tone & 0xFF) / 255f;
        }
        System.arraycopy(p, 6, out, 24, 4);
        return out;
    }

    // both sides' tints blended by p[8]
    static int tint(int argb, float[] p) {
        // Side 0's triple starts at p[0] and side 1's at p[3]; p needs at least 9 entries for the
        // weight.
        return ColorUtils.blendARGB(tint(argb, p, 0), tint(argb, p, 3), p[8]);
    }
}
