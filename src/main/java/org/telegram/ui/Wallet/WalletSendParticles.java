/*
 * Keeps a list of short-lived four-pointed star sparks, adds them in set patterns (a round burst,
 * a single trail spark, a mostly leftward spray and a two-sided spray), and moves and paints them
 * on every draw call. The spawn methods only add sparks, and draw both advances and removes them,
 * using one shared clock. That clock restarts when a spark is added to an empty list, and each
 * draw measures the time since the previous one. Sparks whose age passes their life are dropped,
 * so isActive tells the caller whether to keep asking for frames.
 */
package org.telegram.ui.Wallet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;

final class WalletSendParticles {
    private static final int[] COLORS = {0xFF0A3CE0, 0xFF0057FF, 0xFF1E7BFF, 0xFF34A8FF, 0xFF63D2FF, 0xFF9BE9FF};

    private final ArrayList<Spark> sparks = new ArrayList<>();
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Unit shape spanning -1..1 on both axes, with four points joined by curves pulled toward the
     * centre; draw scales it to each spark's size.
     */
    private final Path star = new Path();
    /**
     * Uptime of the previous draw, or of the first spawn into an empty list.
     */
    private long last;

    WalletSendParticles() {
        star.moveTo(0, -1);
        star.quadTo(0.12f, -0.12f, 1, 0);
        star.quadTo(0.12f, 0.12f, 0, 1);
        star.quadTo(-0.12f, 0.12f, -1, 0);
        star.quadTo(-0.12f, -0.12f, 0, -1);
        star.close();
    }

    private float random(float min, float max) {
        return min + (max - min) * random.nextFloat();
    }

    private Spark add(float x, float y, float angle, float speed, float size, float life, float drag) {
        // Restarting the clock here keeps the first frame after an idle period from counting the
        // idle time.
        if (sparks.isEmpty()) {
            last = SystemClock.uptimeMillis();
        }
        Spark spark = new Spark();
        spark.x = x;
        spark.y = y;
        // Angle is in radians and speed in pixels per second, because draw multiplies velocity by
        // elapsed seconds.
        spark.vx = (float) Math.cos(angle) * speed;
        spark.vy = (float) Math.sin(angle) * speed;
        spark.size = size;
        spark.life = life;
        spark.drag = drag;
        spark.color = COLORS[random.nextInt(COLORS.length)];
        // Turn is in degrees, as canvas.rotate expects; spin is degrees per second.
        spark.turn = random(0, 90);
        spark.spin = random(-180, 180);
        sparks.add(spark);
        return spark;
    }

    void burst(float x, float y) {
        float dp = AndroidUtilities.density;
        for (int i = 0; i < 28; i++) {
            add(x, y, random(0, (float) (Math.PI * 2)),
                    random(60, 300) * dp, random(2.5f, 6) * dp, random(0.5f, 0.9f), 3f);
        }
    }

    void trail(float x, float y) {
        float dp = AndroidUtilities.density;
        add(x, y, random(0, (float) (Math.PI * 2)),
                random(0, 28) * dp, random(1.5f, 3.5f) * dp, random(0.35f, 0.6f), 2f);
    }

    void celebrate(float x, float y) {
        float dp = AndroidUtilities.density;
        for (int i = 0; i < 56; i++) {
            float angle, speed;
            // Out of every ten indices, 0-6 fly fast within 0.3 rad of straight left, 7-8 fly
            // wider to either side and 9 goes any direction; of 56 sparks that gives 41, 10 and 5.
            if (i % 10 <= 6) {
                angle = (float) Math.PI + random(-0.3f, 0.3f);
                speed = random(140, 560) * dp;
            } else if (i % 10 <= 8) {
                angle = (float) Math.PI + (random.nextBoolean() ? 1 : -1) * random(0.5f, 1.4f);
                speed = random(60, 240) * dp;
            } else {
                angle = random(0, (float) (Math.PI * 2));
                speed = random(40, 160) * dp;
            }
            add(x, y, angle, speed, random(2.2f, 6.5f) * dp, random(0.8f, 1.4f), 2.4f);
        }
    }

    void sent(float x, float y) {
        clear();
        float dp = AndroidUtilities.density;
        for (int pair = 0; pair < 48; pair++) {
            for (int side = -1; side <= 1; side += 2) {
                // Side -1 aims left and +1 aims right, so 48 pairs give 96 sparks.
                float angle = (side < 0 ? (float) Math.PI : 0) + random(-0.6f, 0.6f);
                Spark spark = add(x, y + random(-3, 3) * dp, angle,
                        random(150, 310) * dp, random(1.3f, 3.2f) * dp,
                        random(0.65f, 1.05f), 1.8f);
                spark.color = 0xFF9BDEFF;
                spark.opacity = random(0.3f, 1f);
                // Negative age delays a pair, since draw skips sparks below zero; pair 47 appears
                // after about 0.28 s.
                spark.age = -pair * 0.006f;
            }
        }
    }

    boolean isActive() {
        return !sparks.isEmpty();
    }

    void clear() {
        sparks.clear();
    }

    void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Elapsed seconds are capped at 0.033 so a stalled frame cannot throw sparks far.
        float dt = Math.min(0.033f, (now - last) / 1_000f);
        last = now;
        // Walking backwards lets remove(i) drop a spark without skipping the next one.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            Spark spark = sparks.get(i);
            spark.age += dt;
            if (spark.age < 0) {
                continue;
            }
            if (spark.age >= spark.life) {
                sparks.remove(i);
                continue;
            }
            // Exponential damping does not depend on frame rate; with drag 3 and dt 0.016 the
            // speed keeps about 95%.
            float damp = (float) Math.exp(-spark.drag * dt);
            spark.vx *= damp;
            spark.vy *= damp;
            spark.x += spark.vx * dt;
            spark.y += spark.vy * dt;
            spark.turn += spark.spin * dt;
            float fraction = spark.age / spark.life;
            // Fade stays 1 until 35% of the life, then falls on a smoothstep curve to 0; at
            // fraction 0.675 the input is 0.5 and fade is 0.5.
            float fade = Math.max(0, Math.min(1, (fraction - 0.35f) / 0.65f));
            fade = 1 - fade * fade * (3 - 2 * fade);
            // Alpha also ramps up over the first eighth of the life.
            float alpha = spark.opacity * Math.min(1, fraction * 8) * fade;
            float size = spark.size * (1 - 0.5f * fraction);
            int count = canvas.save();
            canvas.translate(spark.x, spark.y);
            canvas.rotate(spark.turn);
            canvas.scale(size, size);
            paint.setColor(spark.color);
            // A faint glow circle at 8% of the star's alpha (20.4 of 255) is drawn first, behind
            // the star.
            paint.setAlpha(Math.round(20.4f * alpha));
            canvas.drawCircle(0, 0, 1.4f, paint);
            paint.setAlpha(Math.round(255 * alpha));
            canvas.drawPath(star, paint);
            canvas.restoreToCount(count);
        }
    }

    private static class Spark {
        float x, y, vx, vy;
        float size, turn, spin;
        float age, life, drag, opacity = 1;
        int color;
    }
}
