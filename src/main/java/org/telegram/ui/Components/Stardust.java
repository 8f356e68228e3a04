/*
 * Keeps a fixed-capacity pool of particles in parallel arrays and draws each as a small circle
 * that fades out over its life. spawn and spawnConverge append a particle stamped with the current
 * time. draw works out each particle's position from its age, paints it in a palette tone, and
 * drops expired ones in the same pass.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * A pool of short-lived glowing particles. spawn() throws one off with a velocity, rising by
 * {@link #lift} over its life; spawnConverge() flies one to a target point. Each particle takes
 * its colour from {@link #tones} by index.
 */
public class Stardust {

    private static final int[] DARK = {0xFF8FB8FF, 0xFFC59BFF, 0xFF7FE3D6, 0xFFFFFFFF};
    private static final int[] LIGHT = {0xFF3A7BF0, 0xFF8A4FE0, 0xFF1FA89A, 0xFF5B6B84};

    /**
     * Public and replaceable; draw reads it on every call, and a null or empty array falls back to
     * white when dark, black otherwise.
     */
    public int[] tones = lightPalette();
    /**
     * Total upward drift in px over a thrown particle's life, applied in proportion to the
     * fraction of life used.
     */
    public float lift;

    private final float[] x, y, vx, vy, tx, ty, life, born;
    private final int[] tone;
    private final boolean[] converge;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private boolean dark;
    private long seed = 0x2545F4914F6CDD1DL;

    public Stardust(int capacity) {
        x = new float[capacity]; y = new float[capacity];
        vx = new float[capacity]; vy = new float[capacity];
        tx = new float[capacity]; ty = new float[capacity];
        life = new float[capacity]; born = new float[capacity];
        tone = new int[capacity];
        converge = new boolean[capacity];
    }

    /** Copies: callers may change them. */
    public static int[] darkPalette() {
        return DARK.clone();
    }

    public static int[] lightPalette() {
        return LIGHT.clone();
    }

    public void setDark(boolean dark) {
        this.dark = dark;
    }

    /** A pseudo-random number in [0, 1). */
    public float rand() {
        // Three shift-xor steps on the 64-bit state; the top 24 bits divided by 2^24 land in [0,
        // 1).
        seed ^= seed << 13;
        seed ^= seed >>> 7;
        seed ^= seed << 17;
        return (seed >>> 40) / (float) (1L << 24);
    }

    public void spawn(float x, float y, float vx, float vy, float lifeS, int tone) {
        add(x, y, vx, vy, x, y, lifeS, tone, false);
    }

    public void spawnConverge(float x, float y, float tx, float ty, float lifeS, int tone) {
        add(x, y, 0, 0, tx, ty, lifeS, tone, true);
    }

    private void add(float px, float py, float pvx, float pvy, float ptx, float pty, float lifeS, int t, boolean conv) {
        // When the pool is full, new particles are dropped silently; a non-positive life is
        // rejected, which also keeps draw's age/life division away from zero.
        if (count >= x.length || lifeS <= 0) return;
        int i = count++;
        x[i] = px; y[i] = py; vx[i] = pvx; vy[i] = pvy; tx[i] = ptx; ty[i] = pty;
        life[i] = lifeS; born[i] = now(); tone[i] = t; converge[i] = conv;
    }

    public void clear() {
        count = 0;
    }

    public void draw(Canvas canvas, float alpha) {
        float now = now();
        float r = 1.2f * org.telegram.messenger.AndroidUtilities.density;
        int w = 0;
        for (int i = 0; i < count; i++) {
            float age = now - born[i];
            float k = age / life[i];
            if (k >= 1f) continue;
            float px, py;
            if (converge[i]) {
                // Converging particles ignore velocity and move linearly from start to target,
                // reaching it as k nears 1.
                px = x[i] + (tx[i] - x[i]) * k;
                py = y[i] + (ty[i] - y[i]) * k;
            } else {
                px = x[i] + vx[i] * age;
                py = y[i] + vy[i] * age - lift * k;
            }
            int c = tones == null || tones.length == 0 ? (dark ? 0xFFFFFFFF : 0xFF000000) : tones[Math.abs(tone[i]) % tones.length];
            paint.setColor(c);
            // Fades linearly with age: at half life with alpha 1 this gives 127.
            paint.setAlpha((int) (255 * alpha * (1f - k)));
            canvas.drawCircle(px, py, r, paint);
            // Survivors are copied down in order. With three particles and the first expired, the
            // other two move to slots 0 and 1, and count becomes 2.
            if (w != i) copy(i, w);
            w++;
        }
        count = w;
    }

    private void copy(int from, int to) {
        x[to] = x[from]; y[to] = y[from]; vx[to] = vx[from]; vy[to] = vy[from];
        tx[to] = tx[from]; ty[to] = ty[from]; life[to] = life[from]; born[to] = born[from];
        tone[to] = tone[from]; converge[to] = converge[from];
    }

    /**
     * Set once when the class initialises, so born times stay small floats and keep their
     * precision over long uptimes.
     */
    private static final long BASE = SystemClock.uptimeMillis();

    private static float now() {
        return (SystemClock.uptimeMillis() - BASE) / 1000f;
    }
}
