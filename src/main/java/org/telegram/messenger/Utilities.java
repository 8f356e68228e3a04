/*
 * Gathers process-wide worker queues and a SecureRandom, generic callback interfaces, and
 * self-contained helpers. Each bitmap helper reads every pixel of the input into an int array,
 * transforms it in Java and writes it back using the input's width and height, so in and out must
 * be the same size. The rest are pure functions over numbers, strings and bytes.
 */
package org.telegram.messenger;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Shared background queues, the callback shapes the app passes around, and small math and hex helpers.
 */
public class Utilities {

    /**
     * These are volatile, so a new queue written here is seen by threads that read the field
     * afterwards.
     */
    public static volatile DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    public static volatile DispatchQueue globalQueue = new DispatchQueue("globalQueue");
    public static SecureRandom random = new SecureRandom();

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * The callback shapes are named by argument count, from none in Callback0Return to five in
     * Callback5; the Return variants hand back a value.
     */
    public interface Callback<T> {
        void run(T arg);
    }

    public interface Callback2<T, T2> {
        void run(T arg, T2 arg2);
    }

    public interface Callback3<T, T2, T3> {
        void run(T arg, T2 arg2, T3 arg3);
    }

    public interface Callback5<T, T2, T3, T4, T5> {
        void run(T arg, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
    }

    public interface Callback5Return<T, T2, T3, T4, T5, ReturnType> {
        ReturnType run(T arg, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
    }

    public interface CallbackReturn<Arg, ReturnType> {
        ReturnType run(Arg arg);
    }

    public interface Callback0Return<ReturnType> {
        ReturnType run();
    }

    /**
     * Soft-light blend of color over every pixel of in, written to out (same size). The alpha of
     * in is kept.
     */
    public static void applySoftLight(android.graphics.Bitmap in, android.graphics.Bitmap out, int color) {
        int w = in.getWidth(), h = in.getHeight();
        int[] pixels = new int[w * h];
        in.getPixels(pixels, 0, w, 0, 0, w, h);
        // The blend colour's channels are scaled to 0..1 once, and its alpha is not used.
        float br = ((color >> 16) & 0xFF) / 255f, bg = ((color >> 8) & 0xFF) / 255f, bb = (color & 0xFF) / 255f;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = softLight(((p >> 16) & 0xFF) / 255f, br);
            int g = softLight(((p >> 8) & 0xFF) / 255f, bg);
            int b = softLight((p & 0xFF) / 255f, bb);
            pixels[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Applies soft light per channel. A blend at or below 0.5 darkens: base 0.5 with blend 0.25
     * gives 0.5 - 0.5 * 0.25 = 0.375, stored as 96. A blend above 0.5 lightens towards d, a cubic
     * up to base 0.25 and sqrt(base) above it. The result is clamped to 0..1 before scaling to
     * 255.
     */
    private static int softLight(float base, float blend) {
        float result;
        if (blend <= 0.5f) {
            result = base - (1 - 2 * blend) * base * (1 - base);
        } else {
            float d = base <= 0.25f ? ((16 * base - 12) * base + 4) * base : (float) Math.sqrt(base);
            result = base + (2 * blend - 1) * (d - base);
        }
        return Math.round(Math.max(0f, Math.min(1f, result)) * 255f);
    }

    /** Every colour channel of in times k (rounded half up), opaque, written to out. */
    public static void applyMultiply(android.graphics.Bitmap in, android.graphics.Bitmap out, float k) {
        int w = in.getWidth(), h = in.getHeight();
        int[] pixels = new int[w * h];
        in.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // floor(x + 0.5) rounds half up and min caps at 255: channel 101 with k 0.5 gives 51,
            // and channel 200 with k 1.5 gives 255.
            int r = Math.min(255, (int) Math.floor(((p >> 16) & 0xFF) * k + 0.5f));
            int g = Math.min(255, (int) Math.floor(((p >> 8) & 0xFF) * k + 0.5f));
            int b = Math.min(255, (int) Math.floor((p & 0xFF) * k + 0.5f));
            pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Alpha of out = (255 - alpha of in) scaled by alpha / 255. */
    public static void applyAlphaInvert(android.graphics.Bitmap in, android.graphics.Bitmap out, int alpha) {
        int w = in.getWidth(), h = in.getHeight();
        int[] pixels = new int[w * h];
        in.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // >>> keeps the alpha unsigned. For an input alpha of 55 and alpha 128, 200 * 128 /
            // 255 truncates to 100, and the colour channels are left at 0.
            int a = (255 - (pixels[i] >>> 24)) * alpha / 255;
            pixels[i] = a << 24;
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Blurs the bitmap in place: a horizontal and a vertical box pass of the given radius, twice. */
    public static void stackBlurBitmap(android.graphics.Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h], out = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 4; pass++) {
            boolean horizontal = pass % 2 == 0;
            // A horizontal pass walks h rows of w samples; a vertical pass walks w columns of h
            // samples.
            int lines = horizontal ? h : w, length = horizontal ? w : h;
            for (int line = 0; line < lines; line++) {
                for (int i = 0; i < length; i++) {
                    int a = 0, r = 0, g = 0, b = 0, n = 0;
                    // The window is clipped at the edges and n counts the samples actually summed,
                    // so with radius 2 the first pixel averages three values; the averages
                    // truncate.
                    for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
                        int c = pixels[horizontal ? line * w + k : k * w + line];
                        a += c >>> 24; r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
                    }
                    out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
                }
            }
            // Swapping makes the next pass read this pass's output, and after the four passes the
            // result sits in pixels.
            int[] t = pixels; pixels = out; out = t;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    public static float clamp01(float value) {
        return clamp(value, 1f, 0f);
    }

    /**
     * Arguments run value, max, min, and min is applied last, so clamp(5, 3, 4) gives 4.
     */
    public static float clamp(float value, float maxValue, float minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static int clamp(int value, int maxValue, int minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static double clamp(double value, double maxValue, double minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * The number a string holds, or null when it holds none.
     */
    public static Long parseLong(CharSequence value) {
        if (value == null) {
            return null;
        }
        try {
            // Only surrounding whitespace is trimmed: " 42 " gives 42, while "4.2" or an empty
            // string gives null.
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and is written as FF.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        int len = hex.length();
        // An odd length drops the last character, so "ABC" gives the single byte 0xAB.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len - 1; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static String MD5(String md5) {
        if (md5 == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                // OR-ing 0x100 forces three hex digits so substring(1, 3) keeps a leading zero:
                // byte 0x0A gives 10a and then 0a. The digits come out lowercase.
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
            FileLog.e(e);
        }
        return null;
    }
}
