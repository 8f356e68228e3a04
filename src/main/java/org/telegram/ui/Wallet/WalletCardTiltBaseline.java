/*
 * Turns raw sensor rotation into a tilt measured from a slowly moving baseline, so a card held
 * still drifts back to neutral. setSensorRotation stores each sample and restarts a stillness
 * timer whenever the pose leaves a small circle around its anchor. update, called once per frame,
 * eases the baseline toward the current pose only after the pose has stayed inside that circle for
 * one second of sensor time. getRotationX and getRotationY report the clamped difference, and
 * reset makes the next sample seed all state again.
 */
package org.telegram.ui.Wallet;

final class WalletCardTiltBaseline {
    private static final long RECENTER_DELAY_NANOS = 1_000_000_000L;
    private static final float RECENTER_TIME_CONSTANT_SECONDS = 1f;
    /**
     * Stillness radius as a fraction of the maximum rotation: with maxRotationDegrees 20 the pose
     * may wander 1.5 degrees from its anchor and still count as still.
     */
    private static final float STATIONARY_RADIUS_RATIO = 0.075f;
    /**
     * Caps one frame's step, so a long gap between frames moves the baseline by at most about 9.5%
     * (1 - e^-0.1) of the gap.
     */
    private static final float MAX_FRAME_SECONDS = 0.1f;

    private final float maxRotationDegrees;
    private float sensorRotationX;
    private float sensorRotationY;
    private float baselineRotationX;
    private float baselineRotationY;
    private float stationaryAnchorX;
    private float stationaryAnchorY;
    private long latestSensorTimestampNanos;
    private long stationarySinceNanos;
    private long lastFrameNanos;
    private boolean hasSensorPose;

    WalletCardTiltBaseline(float maxRotationDegrees) {
        this.maxRotationDegrees = maxRotationDegrees;
    }

    /**
     * Baseline and anchor are left as they are; the next valid sample overwrites them because
     * hasSensorPose is false, and the next update only records its time.
     */
    void reset() {
        hasSensorPose = false;
        stationarySinceNanos = 0;
        latestSensorTimestampNanos = 0;
        lastFrameNanos = 0;
    }

    void setSensorRotation(float rotationX, float rotationY, long timestampNanos) {
        if (Float.isNaN(rotationX) || Float.isInfinite(rotationX) ||
                Float.isNaN(rotationY) || Float.isInfinite(rotationY)) {
            return;
        }
        sensorRotationX = rotationX;
        sensorRotationY = rotationY;
        latestSensorTimestampNanos = timestampNanos;
        if (!hasSensorPose) {
            hasSensorPose = true;
            baselineRotationX = rotationX;
            baselineRotationY = rotationY;
            stationaryAnchorX = rotationX;
            stationaryAnchorY = rotationY;
            stationarySinceNanos = timestampNanos;
            return;
        }
        float dx = rotationX - stationaryAnchorX;
        float dy = rotationY - stationaryAnchorY;
        float radius = maxRotationDegrees * STATIONARY_RADIUS_RATIO;
        // Squared distance avoids a square root; leaving the circle moves the anchor here and
        // restarts the timer, which holds off recentering in update.
        if (dx * dx + dy * dy > radius * radius) {
            stationaryAnchorX = rotationX;
            stationaryAnchorY = rotationY;
            stationarySinceNanos = timestampNanos;
        }
    }

    void update(long frameTimeNanos) {
        if (!hasSensorPose) return;
        // Zero doubles as "no previous frame", so the first frame only records its time.
        if (lastFrameNanos == 0) {
            lastFrameNanos = frameTimeNanos;
            return;
        }
        float elapsedSeconds = Math.min(MAX_FRAME_SECONDS, Math.max(0f,
                (frameTimeNanos - lastFrameNanos) * 0.000000001f));
        lastFrameNanos = frameTimeNanos;
        if (latestSensorTimestampNanos - stationarySinceNanos < RECENTER_DELAY_NANOS) {
            return;
        }
        // Frame-rate independent easing: a 16 ms frame gives a blend of about 0.016, and one
        // second of still frames closes about 63% of the gap.
        float blend = 1f - (float) Math.exp(-elapsedSeconds / RECENTER_TIME_CONSTANT_SECONDS);
        baselineRotationX += (sensorRotationX - baselineRotationX) * blend;
        baselineRotationY += (sensorRotationY - baselineRotationY) * blend;
    }

    float getRotationX() {
        return hasSensorPose ? clamp(sensorRotationX - baselineRotationX) : 0f;
    }

    float getRotationY() {
        return hasSensorPose ? clamp(sensorRotationY - baselineRotationY) : 0f;
    }

    private float clamp(float value) {
        return Math.max(-maxRotationDegrees, Math.min(maxRotationDegrees, value));
    }
}
