package org.telegram.ui.Dictation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;

import androidx.core.graphics.ColorUtils;

import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;

/**
 * Glass lighting effects for the dictation backdrop:
 *
 *  1. REFLECTION — the lower part of the element gets a vertical fade tinted with a color
 *     that slowly breathes between two ends (night colors pass through
 *     DictationGlow.nightTint). SRC_IN keeps the alpha of the gradient.
 *
 *  2. SPECULAR RIM — a thin stroke whose white gradient is brightest at the top.
 *
 * Tint filters are cached per breath step; shaders are built once.
 */
final class GlassLight {

    /**
     * borderStep returns 0..STEPS inclusive, so each filter row holds STEPS + 1 entries.
     */
    private static final int STEPS = 48;

    /**
     * Paints, gradients, matrix and rect are shared static state and are changed on every draw.
     */
    private static final Paint reflect = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Normalized 0→1 vertical fade; the shared matrix rescales it to the drawn bounds.
    private static final LinearGradient reflectGradient = new LinearGradient(0, 0, 0, 1,
            0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP);
    private static final LinearGradient rimGradient = new LinearGradient(0, 0, 0, 1,
            new int[]{0xD9FFFFFF, 0x33FFFFFF, 0x0DFFFFFF, 0x26FFFFFF},
            new float[]{0f, 0.4f, 0.75f, 1f}, Shader.TileMode.CLAMP);
    private static final Matrix matrix = new Matrix();
    private static final RectF rect = new RectF();

    static {
        reflect.setShader(reflectGradient);
        rim.setShader(rimGradient);
        rim.setStyle(Paint.Style.STROKE);
    }

    /** Day tint ends, settable via setLightColors. */
    private static int lightA = 0xFF00A9B4, lightB = 0xFF1E8EE6;
    private static final ColorFilter[][] filters = new ColorFilter[2][STEPS + 1]; // [dark ? 1 : 0]

    private GlassLight() {}

    static void setLightColors(int colorA, int colorB) {
        if (lightA == colorA && lightB == colorB) return;
        lightA = colorA;
        lightB = colorB;
        Arrays.fill(filters[0], null); // the day branch reads lightA/lightB; night is fixed
    }

    /** Slow sine breathing (0.9 rad/s), quantized to {@value #STEPS} steps. */
    private static int borderStep() {
        // 0.9 rad/s gives a period of about 7 seconds.
        double t = SystemClock.uptimeMillis() / 1000.0;
        float s = (float) Math.sin(0.9 * t + 1.3) * 0.5f + 0.5f;
        return Math.round(s * STEPS);
    }

    private static ColorFilter filter(boolean dark) {
        int step = borderStep();
        ColorFilter f = filters[dark ? 1 : 0][step];
        if (f == null) {
            // Filters are built lazily, once per mode and step, until setLightColors clears the
            // day row.
            float t = step / (float) STEPS;
            int color = dark
                    ? DictationGlow.nightTint(ColorUtils.blendARGB(0xFF1F6BFF, 0xFF8E5BFF, t))
                    : ColorUtils.blendARGB(lightA, lightB, t);
            f = filters[dark ? 1 : 0][step] = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return f;
    }

    static void drawReflection(Canvas canvas, float left, float top, float right, float bottom, float r,
            boolean dark, float alpha, float speaking) {
        if (alpha <= 0.01f) return;
        reflect.setColorFilter(filter(dark));
        // The fade starts 35% below the top edge.
        matrix.setScale(1, (bottom - top) * 0.65f);
        matrix.postTranslate(0, top + (bottom - top) * 0.35f);
        reflectGradient.setLocalMatrix(matrix);
        // The strength is capped at 1. In dark mode it goes from 0.26 when silent to 0.37 at
        // speaking 1.
        reflect.setAlpha((int) (255 * alpha * Math.min(1f, (dark ? 0.26f : 0.20f) + 0.11f * speaking)));
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, r, r, reflect);
    }

    static void drawSpecularRim(Canvas canvas, float left, float top, float right, float bottom, float r, float alpha) {
        if (alpha <= 0.01f) return;
        matrix.setScale(1, bottom - top);
        matrix.postTranslate(0, top);
        rimGradient.setLocalMatrix(matrix);
        // The stroke is at least 1px on low-density screens.
        rim.setStrokeWidth(Math.max(1f, AndroidUtilities.dpf2(0.75f)));
        rim.setAlpha((int) (255 * alpha));
        // The 0.4dp inset is at least half of the 0.75dp stroke, so the rim stays inside the
        // bounds. The radius shrinks by the same amount to stay concentric.
        float inset = AndroidUtilities.dpf2(0.4f);
        rect.set(left + inset, top + inset, right - inset, bottom - inset);
        canvas.drawRoundRect(rect, r - inset, r - inset, rim);
    }
}
