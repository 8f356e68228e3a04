package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Random;

/**
 * A soft wobbling circle (the blob behind a speaking avatar or a microphone): n points around
 * the centre, each at a radius between minRadius and maxRadius, moving to new random radii at a
 * speed that grows with the amplitude, joined by smooth curves.
 */
public class BlobDrawable {

    /** Largest form change of the big and small blobs, as a share of their radius range. */
    public static final float FORM_BIG_MAX = 0.6f;
    public static final float FORM_SMALL_MAX = 0.6f;
    /** Smallest scale of the big and small blobs (at zero amplitude). */
    public static final float SCALE_BIG_MIN = 0.8f;
    public static final float SCALE_SMALL_MIN = 0.85f;

    public float minRadius;
    public float maxRadius;
    public float amplitude;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int n;
    private final float[] radius;
    private final float[] radiusNext;
    private final float[] angle;
    private final float[] angleNext;
    private float progress;
    private float targetAmplitude;
    private float amplitudeSpeed;
    private final Path path = new Path();
    private final Random random = new Random();

    public BlobDrawable(int n) {
        this.n = n;
        radius = new float[n];
        radiusNext = new float[n];
        angle = new float[n];
        angleNext = new float[n];
    }

    /** {@code type} is the caller's kind of blob; every kind moves alike here. */
    public BlobDrawable(int n, int type) {
        this(n);
    }

    private void generate(float[] radii, float[] angles) {
        float step = 360f / n;
        for (int i = 0; i < n; i++) {
            radii[i] = minRadius + random.nextFloat() * (maxRadius - minRadius);
            angles[i] = step * i + (random.nextFloat() - 0.5f) * step * 0.2f;
        }
    }

    public void generateBlob() {
        generate(radius, angle);
        generate(radiusNext, angleNext);
        progress = 0;
    }

    /** Moves the points on; louder ({@code amplitude}) is faster, {@code speedScale} scales it. */
    public void update(float amplitude, float speedScale) {
        progress += (0.03f + amplitude * 0.12f) * speedScale;
        if (progress >= 1f) {
            progress = 0;
            System.arraycopy(radiusNext, 0, radius, 0, n);
            System.arraycopy(angleNext, 0, angle, 0, n);
            generate(radiusNext, angleNext);
        }
    }

    /** The amplitude to move towards; the big blob follows more slowly. */
    public void setValue(float value, boolean isBig) {
        targetAmplitude = value;
        amplitudeSpeed = (targetAmplitude - amplitude) / (isBig ? 300f : 160f);
    }

    /** Moves the amplitude towards the value set, by {@code dt} ms. */
    public void updateAmplitude(long dt) {
        if (amplitude == targetAmplitude) {
            return;
        }
        amplitude += amplitudeSpeed * dt;
        if (amplitudeSpeed > 0 ? amplitude > targetAmplitude : amplitude < targetAmplitude) {
            amplitude = targetAmplitude;
        }
    }

    public void draw(float cx, float cy, Canvas canvas, Paint paint) {
        path.rewind();
        // Control points at 4/3 tan(pi / 2n) of the radius make the curve between points round.
        float handle = (float) (4.0 / 3.0 * Math.tan(Math.PI / (2 * n)));
        for (int i = 0; i <= n; i++) {
            int a = i % n, b = (i + 1) % n;
            float r1 = radius[a] + (radiusNext[a] - radius[a]) * progress;
            float r2 = radius[b] + (radiusNext[b] - radius[b]) * progress;
            double t1 = Math.toRadians(angle[a] + (angleNext[a] - angle[a]) * progress);
            double t2 = Math.toRadians(angle[b] + (angleNext[b] - angle[b]) * progress + (b == 0 ? 360 : 0));
            float x1 = cx + (float) (r1 * Math.cos(t1)), y1 = cy + (float) (r1 * Math.sin(t1));
            float x2 = cx + (float) (r2 * Math.cos(t2)), y2 = cy + (float) (r2 * Math.sin(t2));
            if (i == 0) {
                path.moveTo(x1, y1);
            }
            if (i == n) {
                break;
            }
            path.cubicTo(
                    x1 - (float) (r1 * handle * Math.sin(t1)), y1 + (float) (r1 * handle * Math.cos(t1)),
                    x2 + (float) (r2 * handle * Math.sin(t2)), y2 - (float) (r2 * handle * Math.cos(t2)),
                    x2, y2);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
