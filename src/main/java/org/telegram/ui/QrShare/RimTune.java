/*
 * Holds fixed tuning tables. g has one 13-column row per rim group and is read through the column
 * constants. v is a flat table of 54 values. Constants above 12 exceed g's row width, so they can
 * only index v.
 */
package org.telegram.ui.QrShare;

/**
 * Tuning numbers: per-group rim parameters in {@link #g}, shared values in {@link #v}.
 */
final class RimTune {
    /**
     * This value never changes at run time, so each RimPainter builds its gradients once.
     */
    static final int version = 1;

    /**
     * Rows follow BIG, SMALL, SHEET, SWATCH. Columns 0 to 3 hold the highlight offsets and
     * strengths, 4 to 6 the stroke width, alpha and exponent, 8 the inset, and 11 and 12 the
     * stroke's top and bottom base alphas. The -1 inset makes RimPainter grow each box by 1dp
     * rather than shrink it.
     */
    static final float[][] g = {
        { 1.1f, 27f, 1.05f, 23f, 1.15f, 33f, 3.8f, 1.0f, -1f, 1.0f, 1.0f, 2.0f, 3.0f },
        { 0.83f, 27f, 0.79f, 23f, 0.86f, 33f, 3.8f, 1.0f, -1f, 0.6f, 1.0f, 2.0f, 3.0f },
        { 1.1f, 27f, 1.05f, 23f, 1.15f, 18f, 3.8f, 1.0f, -1f, 1.2f, 1.0f, 2.0f, 3.0f },
        { 0.83f, 13f, 0.79f, 11f, 0.86f, 16f, 3.8f, 1.0f, -1f, 0.6f, 1.0f, 1.0f, 1.5f }
    };

    /**
     * Must equal g's row count, because RimPainter sizes its gradient array and build loop with
     * it.
     */
    static final int NG = 4;
    static final int BIG = 0, SMALL = 1, SHEET = 2, SWATCH = 3;

    static final int D_W = 4, D_A = 5, D_EXP = 6;
    static final int D_TINT = 7, W = 9, W_TINT = 10;
    
    static final int INSET = 8;
    static final int CORE_W = 29;
    static final int CORE_WHITE = 30;

    static final int A_TOP = 1, D_TOP = 11, T_TOP = 0;
    static final int A_BOT = 3, D_BOT = 12, T_BOT = 2;

    static final int TILT_DEG = 0, TILT_BAL = 1;

    static final int BLUR = 2, FILL = 3;
    static final int V_TOP = 4, V_BOTTOM = 5, V_SIDE = 6, V_WHITE_HALF = 7, V_DARK_HALF = 8;

    static final int SH_FILL = 9, SH_BRIGHT = 10, SH_CONTRAST = 11, SH_BLUR = 12;
    static final int SHINE = 13, SHINE_WHITE = 14, SHINE_TILT = 15, SHINE_SENS = 16;
    static final int PALE_SHARE = 17, PALE_OPACITY = 18;
    static final int SHINE_CURVE = 19, SHINE_CYL = 20;
    static final int GLINT = 21, METAL = 22;
    static final int SH_W = 23, SH_ANG = 24, SH_DUR = 25, SH_PER = 26, SH_RAND = 27, SH_SOFT = 28;

    static final int EDGE_DIM = 31;

    static final int SH_EXP = 32, SH2_OFF = 33, SH2_STR = 34;
    static final int OUTLINE = 35, OUT_W = 36, OUT_STR = 37, OUT_OFF = 38;
    static final int GLINT_SURF = 39;
    static final int IRI_HUE = 40, IRI_STR = 41;
    static final int PUSH = 42, PUSH_SCALE = 43, PUSH_TILT = 44;
    static final int BG_W = 45, BG_STR = 46, BG_NOISE = 47;
    static final int PUSH_IN = 48, PUSH_OUT = 49, PUSH_W = 50;
    static final int INTRO_MS = 51, INTRO_EASE = 52, INTRO_HALF = 53;

    static final float[] v = {
        20f, 10f, 17.5f, 6f, 85f, 55f, 26f, 50f, 40f, 5f,
        7f, 9f, 33f, 46f, 24f, 0f, 30f, 45f, 67f, 15f,
        70f, 139f, 100f, 61f, 193f, 4f, 2f, 100f, 55f, 0.3f,
        100f, 30f, 1.5f, 2.5f, 0f, 1f, 1.3f, 200f, 0.7f, 207f,
        0f, 0f, 3.5f, 0f, 1.5f, 2.5f, 34f, 27f, 360f, 780f,
        1.1f, 920f, 1f, 10f
    };

    private RimTune() {}
}
