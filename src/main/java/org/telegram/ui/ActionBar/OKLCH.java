/*
 * Converts colours between ARGB ints, gamma-encoded sRGB, linear sRGB and OKLCH so hue, chroma and
 * lightness can be changed perceptually. A round trip runs rgb(int), rgb2srgbLinear, rgb2oklch,
 * then back through oklch2rgb, srgbLinear2rgb and rgb(double[]). Only the final rgb(double[])
 * clamps, so colours pushed out of gamut in between are cut to 0..1 per channel at the end.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Color;

/**
 * Colour maths in the OKLab/OKLCH space. Colours travel as double[3]: sRGB (0..1), linear sRGB,
 * or OKLCH (lightness 0..1, chroma, hue in degrees; NaN hue for greys).
 */
public class OKLCH {

    /** An ARGB int as sRGB components 0..1 (alpha dropped). */
    public static double[] rgb(int color) {
        return new double[]{Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
    }

    /** sRGB components as an opaque ARGB int, clamped and rounded. */
    public static int rgb(double[] rgb) {
        return Color.rgb(channel(rgb[0]), channel(rgb[1]), channel(rgb[2]));
    }

    private static int channel(double v) {
        // Clamps first, then rounds: 1.2 gives 255, and 0.5 gives 127.5, rounded to 128.
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    public static double[] rgb2srgbLinear(double[] rgb) {
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            double c = rgb[i];
            // This follows the sRGB transfer curve, linear near zero and a 2.4 power above. Signum
            // and abs keep negative, out-of-gamut values mirrored rather than giving NaN from pow.
            out[i] = Math.abs(c) <= 0.04045 ? c / 12.92 : Math.signum(c) * Math.pow((Math.abs(c) + 0.055) / 1.055, 2.4);
        }
        return out;
    }

    public static double[] srgbLinear2rgb(double[] linear) {
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            double c = linear[i];
            out[i] = Math.abs(c) <= 0.0031308 ? c * 12.92 : Math.signum(c) * (1.055 * Math.pow(Math.abs(c), 1 / 2.4) - 0.055);
        }
        return out;
    }

    /** Linear sRGB to OKLCH. */
    public static double[] rgb2oklch(double[] linear) {
        // Linear RGB goes to cone-like l, m, s responses, whose cube roots are then mixed into
        // lightness and the a and b axes.
        double l = Math.cbrt(0.4122214708 * linear[0] + 0.5363325363 * linear[1] + 0.0514459929 * linear[2]);
        double m = Math.cbrt(0.2119034982 * linear[0] + 0.6806995451 * linear[1] + 0.1073969566 * linear[2]);
        double s = Math.cbrt(0.0883024619 * linear[0] + 0.2817188376 * linear[1] + 0.6299787005 * linear[2]);
        double L = 0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s;
        double a = 1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s;
        double b = 0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s;
        double C = Math.sqrt(a * a + b * b);
        // atan2 gives -180..180 degrees; adding 360 and taking the remainder maps that onto
        // 0..360.
        double H = C < 1e-7 ? Double.NaN : (Math.toDegrees(Math.atan2(b, a)) + 360) % 360;
        return new double[]{L, C, H};
    }

    /** OKLCH to linear sRGB (may fall outside 0..1). */
    public static double[] oklch2rgb(double[] lch) {
        // A NaN (grey) hue counts as 0 degrees, which does nothing when chroma is near zero.
        double h = Double.isNaN(lch[2]) ? 0 : Math.toRadians(lch[2]);
        double a = lch[1] * Math.cos(h);
        double b = lch[1] * Math.sin(h);
        double l = lch[0] + 0.3963377774 * a + 0.2158037573 * b;
        double m = lch[0] - 0.1055613458 * a - 0.0638541728 * b;
        double s = lch[0] - 0.0894841775 * a - 1.2914855480 * b;
        // Cubing undoes the cube roots taken in rgb2oklch.
        l = l * l * l;
        m = m * m * m;
        s = s * s * s;
        return new double[]{
                4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s,
                -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s,
                -0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s
        };
    }
}
