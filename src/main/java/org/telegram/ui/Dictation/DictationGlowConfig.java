package org.telegram.ui.Dictation;

import org.telegram.messenger.MessagesController;

/**
 * Holds the dictation glow settings as static state. Settings are loaded lazily from the global
 * main settings, and every change notifies the registered listeners.
 */
public final class DictationGlowConfig {

    public static final String[] PRESET_NAMES = {"Adaptive", "Ocean", "Aurora", "Sunset", "Accent"};
    public static final int PRESET_ADAPTIVE = 0, PRESET_OCEAN = 1, PRESET_AURORA = 2,
            PRESET_SUNSET = 3, PRESET_ACCENT = 4;

    public static final String[] NAMES = {
            "Rim hue offset", "Chroma", "Halo lightness", "Halo width", "Halo strength",
            "White lift", "Rim width", "Rim brightness", "Wave speed", "Halo hue spread",
            "Button lean", "Icon tint"};
    public static final int HUE_OFFSET = 0, CHROMA = 1, LIGHTNESS = 2, HALO_WIDTH = 3,
            HALO_STRENGTH = 4, LIFT = 5, RIM_WIDTH = 6, RIM_BRIGHTNESS = 7,
            SPEED = 8, HALO_SPREAD = 9, BUTTON_LEAN = 10, ICON_TINT = 11;
    public static final int COUNT = 12;
    /**
     * Every stored key starts with this prefix. Changing it orphans the saved values, so they read
     * back as their defaults.
     */
    private static final String P = "dict_glow_day2_";
    /**
     * KEYS, NAMES, MIN, MAX and DEF are parallel arrays indexed by the constants above. Their
     * order must match those constants. KEYS also supplies the JSON field names in toJson and
     * paste.
     */
    static final String[] KEYS = {"hue", "chroma", "light", "haloW", "haloS", "lift",
            "rimW", "rimB", "speed", "spread", "buttonLean", "iconTint"};

    /**
     * Each DEF entry lies within its MIN and MAX, so reset() never needs clamping.
     */
    public static final float[] MIN = {0f, 0.08f, 0.55f, 0.5f, 0f, 0f, 0.5f, 0f, 0.2f, 0f, 0f, 0f};
    public static final float[] MAX = {180f, 0.32f, 0.95f, 2f, 2f, 1f, 2.5f, 2f, 2.5f, 90f, 0.5f, 1f};
    public static final float[] DEF = {150f, 0.26f, 0.82f, 1f, 1.1f, 0.6f, 1f, 1.15f, 1f, 40f, 0f, 0.25f};

    // Rim colour mode used by the Adaptive preset:
    //  contrast — wallpaper hue rotated by the rim hue offset.
    //  deep     — wallpaper hue, darkened relative to the wallpaper (default).
    //  accent   — rim follows the app accent colour.
    public static final String[] RIM_MODES = {"Rim: contrast", "Rim: deep", "Rim: accent"};
    /**
     * 0 = contrast, 1 = deep, 2 = accent, matching the RIM_MODES order. resolve treats any value
     * other than 0 or 2 as deep.
     */
    private static int rimMode = 1;

    public static int getRimMode() { load(); return rimMode; }
    public static void setRimMode(int m) {
        load(); if (rimMode == m) return;
        rimMode = m;
        prefs().edit().putInt(P + "rimMode", m).apply();
        notifyChanged();
    }

    private DictationGlowConfig() {}

    private static int preset;
    private static boolean contrast = true;
    private static boolean loaded;
    private static final float[] glowValues = new float[COUNT];

    private static android.content.SharedPreferences prefs() { return MessagesController.getGlobalMainSettings(); }

    /**
     * Runs once per process. Every getter and setter calls it first, so the equality checks in the
     * setters compare against stored values rather than field defaults.
     */
    public static void load() {
        if (loaded) return;
        loaded = true;
        android.content.SharedPreferences p = prefs();
        preset = p.getInt(P + "preset", PRESET_ADAPTIVE);
        contrast = p.getBoolean(P + "contrast", true);
        rimMode = p.getInt(P + "rimMode", 1);
        for (int i = 0; i < COUNT; i++) glowValues[i] = p.getFloat(P + KEYS[i], DEF[i]);
    }

    public static int getPreset() { load(); return preset; }
    public static boolean isContrast() { load(); return contrast; }
    /**
     * i must be in [0, COUNT), or the array access throws.
     */
    public static float get(int i) { load(); return glowValues[i]; }

    public static void setPreset(int p) {
        load();
        if (preset == p) return;
        preset = p; prefs().edit().putInt(P + "preset", p).apply(); notifyChanged();
    }

    public static void setContrast(boolean c) {
        load();
        if (contrast == c) return;
        contrast = c; prefs().edit().putBoolean(P + "contrast", c).apply(); notifyChanged();
    }

    /** Clamps the value to its range; persists only when persist is true. */
    public static void set(int i, float value, boolean persist) {
        // Listeners are notified even when persist is false, so a value changed without saving
        // still redraws. A later call with persist true writes it.
        load();
        // For example, set(CHROMA, 0.5f, …) stores 0.32.
        glowValues[i] = Math.max(MIN[i], Math.min(MAX[i], value));
        if (persist) prefs().edit().putFloat(P + KEYS[i], glowValues[i]).apply();
        notifyChanged();
    }

    public static void reset() {
        load();
        preset = PRESET_ADAPTIVE; contrast = true; rimMode = 1;
        // All fields go into a single editor and one apply(), so the stored values change
        // together.
        System.arraycopy(DEF, 0, glowValues, 0, COUNT);
        android.content.SharedPreferences.Editor e = prefs().edit()
                .putInt(P + "preset", preset).putBoolean(P + "contrast", contrast)
                .putInt(P + "rimMode", rimMode);
        for (int i = 0; i < COUNT; i++) e.putFloat(P + KEYS[i], glowValues[i]);
        e.apply();
        notifyChanged();
    }

    public static String toJson() {
        load();
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            // paste() only checks that this marker key exists. Its value is not read.
            o.put("dictationGlowDay", 1);
            o.put("preset", PRESET_NAMES[preset]);
            o.put("mode", contrast ? "contrast" : "harmony");
            o.put("rim", rimMode == 0 ? "contrast" : rimMode == 2 ? "accent" : "deep");
            // Rounding hides float noise. For example, 0.26f (stored as 0.2599999…) becomes 260 /
            // 1000.0 = 0.26.
            for (int i = 0; i < COUNT; i++) {
                // Round to three decimals.
                o.put(KEYS[i], Math.round(glowValues[i] * 1000f) / 1000.0);
            }
            return o.toString();
        } catch (Exception e) {
            // paste() rejects "{}" because it lacks the marker key.
            return "{}";
        }
    }

    /** Missing keys keep their current values. Returns false on malformed JSON. */
    public static boolean paste(String json) {
        load();
        if (json == null) return false;
        try {
            org.json.JSONObject o = new org.json.JSONObject(json.trim());
            if (!o.has("dictationGlowDay")) return false;
            // Reads every glow field once up front, so a non-numeric one throws before any change.
            for (int i = 0; i < COUNT; i++) if (o.has(KEYS[i])) o.getDouble(KEYS[i]);
            String pr = o.optString("preset", PRESET_NAMES[preset]);
            // There is no break, so the last match would win. The names are distinct, so at most
            // one matches. An unknown name leaves the preset unchanged.
            for (int i = 0; i < PRESET_NAMES.length; i++)
                if (PRESET_NAMES[i].equalsIgnoreCase(pr)) preset = i;
            // Any mode other than "harmony" means contrast.
            contrast = !"harmony".equals(o.optString("mode", contrast ? "contrast" : "harmony"));
            String rm = o.optString("rim", null);
            // Any rim string other than "contrast" or "accent" means deep.
            if (rm != null) rimMode = "contrast".equals(rm) ? 0 : ("accent".equals(rm) ? 2 : 1);
            for (int i = 0; i < COUNT; i++) {
                if (!o.has(KEYS[i])) continue;
                // getDouble throws on a non-numeric field, which makes paste return false.
                glowValues[i] = Math.max(MIN[i], Math.min(MAX[i], (float) o.getDouble(KEYS[i])));
            }
            android.content.SharedPreferences.Editor e = prefs().edit()
                    .putInt(P + "preset", preset).putBoolean(P + "contrast", contrast)
                    .putInt(P + "rimMode", rimMode);
            for (int i = 0; i < COUNT; i++) e.putFloat(P + KEYS[i], glowValues[i]);
            e.apply();
            notifyChanged();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public interface Listener { void onGlowConfigChanged(); }
    private static final java.util.ArrayList<Listener> listeners = new java.util.ArrayList<>();

    /**
     * Adding the same listener twice registers it once.
     */
    public static void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public static void removeListener(Listener l) { listeners.remove(l); }

    private static void notifyChanged() {
        for (int i = 0; i < listeners.size(); i++) listeners.get(i).onGlowConfigChanged();
    }

    /**
     * Resolves the tunable layer into concrete OKLCH colours.
     * out = {halo0, halo1, halo2, fill, rim, button, buttonAccent}.
     *
     * The halo is a three-hue triad; for the Adaptive preset it is centred on the
     * wallpaper hue (or the app accent when the wallpaper is near-neutral) and
     * spread by the halo hue spread setting.
     */
    public static void resolve(int wallpaper, int accent, int[] out) {
        load();
        float L = glowValues[LIGHTNESS];
        float C = glowValues[CHROMA];
        float[] wl = toOklab(wallpaper);
        float wL = wl[0];
        float hw = oklchHue(wallpaper);
        float ha = oklchHue(accent);
        // Grey/near-neutral wallpapers carry no hue — keep the palette accent-led.
        boolean neutral = (float) Math.hypot(wl[1], wl[2]) < 0.035f;

        float haloL = L;
        float h0, h1, h2;
        switch (preset) {
            case 1: h0 = 230f; h1 = 200f; h2 = 255f; break;               // Ocean
            case 2: h0 = 160f; h1 = 285f; h2 = 205f; break;               // Aurora
            case 3: h0 = 30f;  h1 = 350f; h2 = 60f;  break;               // Sunset
            case 4: h0 = ha;   h1 = ha - 28f; h2 = ha + 28f; break;       // Accent     triad around the app accent
            default: {                                                     // Adaptive   triad around the chat's own hue
                float sp = glowValues[HALO_SPREAD];
                float hh = neutral ? ha : hw; // grey chat → accent steers the halo
                // With hue 200 and spread 40, the raw triad is 200, 172 and 224. After greener()
                // it becomes about 195.3, 158 and 224.
                h0 = hh; h1 = hh - sp * 0.7f; h2 = hh + sp * 0.6f;
                // Hues near the cyan band step a little toward green.
                h0 = greener(h0); h1 = greener(h1); h2 = greener(h2);
                // Halo lightness rises with wallpaper lightness.
                haloL = Math.max(L, Math.min(0.95f, wL + 0.16f));
                break;
            }
        }
        out[0] = calm(haloL, C, h0);
        out[1] = calm(haloL, C, h1);
        out[2] = calm(haloL, C, h2);
        // The fill: same hue at half chroma, slightly lighter.
        out[3] = oklch(Math.min(0.98f, haloL + 0.12f), 0.5f * C, h0);

        float rimHue, rimL, rimC;
        if (preset != 0) {                       // presets: the centre hue
            rimHue = h0;
            // With haloL 0.82 the rim lightness becomes min(0.62, 0.72) = 0.62.
            rimL = Math.min(0.62f, haloL - 0.1f); rimC = C;
        } else if (neutral) {                    // grey wallpaper: accent hue
            rimHue = ha; rimL = 0.55f; rimC = 0.20f;
        } else if (rimMode == 0) {               // contrast: wallpaper hue plus offset
            // The sum can exceed 360. oklch() wraps it.
            rimHue = glowValues[HUE_OFFSET] + hw;
            rimL = 0.55f; rimC = 0.20f;
        } else if (rimMode == 2) {               // accent
            rimHue = ha; rimL = 0.55f; rimC = 0.20f;
        } else {                                 // deep: wallpaper hue, darker than the wallpaper
            rimHue = hw;
            // Wallpaper lightness 0.9 gives 0.78, clamped to 0.58. Lightness 0.5 gives 0.38,
            // raised to 0.42.
            rimL = Math.max(0.42f, Math.min(0.58f, wL - 0.12f));
            rimC = 0.24f;
        }
        out[4] = oklch(rimL, rimC, rimHue);

        // Button hue: the accent leaned toward the wallpaper hue, kept in the blue range.
        float hb = ha + hueDelta(ha, hw) * glowValues[BUTTON_LEAN];
        // With accent 250 and wallpaper 30, the delta is +140. A lean of 0.5 gives 320, clamped to
        // 235.
        hb = Math.max(205f, Math.min(235f, hb));
        // After the clamp, the two button hues stay within 193–239.
        out[5] = oklch(0.62f, 0.16f, hb - 12f);
        out[6] = oklch(0.58f, 0.18f, hb + 4f);
    }

    /**
     * Hues in [70°,135°] are shifted slightly, darkened by up to 0.04 lightness and
     * lose up to 40% chroma, ramping in over 15° at each edge. Other hues pass
     * through unchanged.
     */
    private static int calm(float L, float C, float h) {
        // Wraps negative hues for the band test, e.g. -20 becomes 340. The unwrapped h is still
        // passed on, because oklch() wraps it again.
        float hh = (h % 360f + 360f) % 360f;
        float k;
        if (hh < 70f || hh > 135f) {
            k = 0f;                                        // outside the band
        } else if (hh < 85f) {
            k = (hh - 70f) / 15f;                          // ramps in from 70 to 85
        } else if (hh > 120f) {
            k = (135f - hh) / 15f;                         // ramps out from 120 to 135
        } else {
            k = 1f;                                        // full effect
        }
        if (k <= 0f) return oklch(L, C, h);
        // At hue 100, k = 1 and the colour becomes (L − 0.04, 0.6·C, 112). At hue 77.5, k = 0.5.
        return oklch(L - 0.04f * k, (1f - 0.4f * k) * C, h + 12f * k);
    }

    /** Hues in [145°,205°] step up to 14° lower — linear within the ramp, identity elsewhere. */
    private static float greener(float h) {
        float hh = (h % 360f + 360f) % 360f;
        float k;
        if (hh < 145f || hh > 205f) {
            k = 0f;                                        // outside the ramp band
        } else if (hh < 160f) {
            k = (hh - 145f) / 15f;                         // ramps in from 145 to 160
        } else if (hh > 190f) {
            k = (205f - hh) / 15f;                         // ramps out from 190 to 205
        } else {
            k = 1f;                                        // full step
        }
        // The result is relative to the unwrapped input, so it can fall outside [0, 360). Hue 175
        // becomes 161, and 152.5 becomes 145.5.
        return h - 14f * k;                                // at most 14°
    }

    private static float hueDelta(float from, float to) {
        // Returns the signed shortest difference in [-180, 180). Adding 540 keeps the remainder
        // operand positive. From 350 to 10: -340 + 540 = 200, then 200 − 180 = 20.
        return ((to - from) % 360f + 540f) % 360f - 180f;
    }

    private static float oklchHue(int c) {
        float[] lab = toOklab(c);
        float h = (float) Math.toDegrees(Math.atan2(lab[2], lab[1]));
        // atan2 returns (-180, 180]. This shifts the result into [0, 360).
        return h < 0f ? h + 360f : h;
    }

    // --- OKLAB/OKLCH conversions ---

    static float[] toOklab(int c) {
        // Linearises the sRGB channels before the OKLab matrices.
        double r = lin(android.graphics.Color.red(c) / 255.0);
        double g = lin(android.graphics.Color.green(c) / 255.0);
        double b = lin(android.graphics.Color.blue(c) / 255.0);
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
        return new float[] {
                (float) (0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s),
                (float) (1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s),
                (float) (0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s)};
    }

    static int oklch(float L, float C, float hDeg) {
        double h = Math.toRadians(((hDeg % 360f) + 360f) % 360f);
        double c = C;
        // Each pass keeps 90% of the chroma. After 24 passes about 8% of the requested chroma
        // remains; if that still does not fit, the grey fallback is used.
        for (int it = 0; it < 24; it++) { // reduce chroma until it fits sRGB
            double a = Math.cos(h) * c, b = Math.sin(h) * c;
            double l_ = L + 0.3963377774 * a + 0.2158037573 * b;
            double m_ = L - 0.1055613458 * a - 0.0638541728 * b;
            double s_ = L - 0.0894841775 * a - 1.2914855480 * b;
            double l = l_ * l_ * l_, m = m_ * m_ * m_, s = s_ * s_ * s_;
            double r = 4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s;
            double g = -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s;
            double bl = -0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s;
            // The 0.001 slack absorbs rounding error. enc() clamps the final value.
            if (r >= -0.001 && r <= 1.001 && g >= -0.001 && g <= 1.001 && bl >= -0.001 && bl <= 1.001) {
                return android.graphics.Color.rgb(enc(r), enc(g), enc(bl));
            }
            c *= 0.9;
        }
        // With a = b = 0, linear RGB is L³ in every channel. For example, L = 0.55 gives about
        // 0.166 linear.
        int gray = enc(L * L * L);
        return android.graphics.Color.rgb(gray, gray, gray);
    }

    private static double lin(double x) {
        return x <= 0.04045 ? x / 12.92 : Math.pow((x + 0.055) / 1.055, 2.4);
    }

    private static int enc(double x) {
        x = Math.max(0, Math.min(1, x));
        x = x <= 0.0031308 ? 12.92 * x : 1.055 * Math.pow(x, 1 / 2.4) - 0.055;
        return (int) Math.round(x * 255);
    }
}
