/*
 * Shared tilt source for card views. A view reports each draw through drawn; while any view is
 * tracked, a rotation-vector listener runs on the main looper. Each event turns pitch and roll,
 * measured from the orientation at calibration, into smoothed x and y in [-1, 1] and invalidates
 * every tracked view. A cleanup task every 250 ms drops views that are hidden, detached or have
 * not drawn for over 300 ms, and calls stop once none remain. stop unregisters the listener,
 * resets x and y to 0 and forces recalibration.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.WeakHashMap;

final class WalletCardMotion implements SensorEventListener {

    private static WalletCardMotion instance;

    private final SensorManager manager;
    private final WindowManager windows;
    private final Sensor sensor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys, so tracking does not keep a view alive; each value is the uptime of that view's
     * last draw.
     */
    private final WeakHashMap<View, Long> viewers = new WeakHashMap<>();
    private final float[] matrix = new float[9];
    private final float[] remapped = new float[9];
    private final float[] orientation = new float[3];

    float x;
    float y;

    private boolean listening;
    private boolean calibrated;
    private int rotation = -1;
    private float basePitch;
    private float baseRoll;

    private final Runnable cleanup = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Runs on the main looper, the same thread the sensor callbacks use, so the map is not
            // changed while onSensorChanged iterates over it.
            viewers.entrySet().removeIf(entry -> !entry.getKey().isAttachedToWindow() || !entry.getKey().isShown() || entry.getKey().getWindowVisibility() != View.VISIBLE || now - entry.getValue() > 300);
            if (viewers.isEmpty()) {
                stop();
            } else {
                handler.postDelayed(this, 250);
            }
        }
    };

    private WalletCardMotion(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Sensor gameRotation = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        // Uses the game rotation vector when there is one and otherwise the plain rotation vector;
        // if neither exists, sensor is null and drawn ignores every view.
        sensor = gameRotation != null || manager == null ? gameRotation : manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    static WalletCardMotion get(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton holds no activity.
            instance = new WalletCardMotion(context.getApplicationContext());
        }
        return instance;
    }

    void drawn(View view) {
        if (sensor == null || !view.isAttachedToWindow() || !view.isShown() || view.getWindowVisibility() != View.VISIBLE) return;
        viewers.put(view, SystemClock.uptimeMillis());
        if (!listening) {
            // Each new listening session takes its own baseline from its first valid event.
            calibrated = false;
            // If registration fails, listening stays false and the next drawn tries again.
            listening = manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, handler);
            if (listening) handler.postDelayed(cleanup, 250);
        }
    }

    void detach(View view) {
        viewers.remove(view);
        if (viewers.isEmpty()) stop();
    }

    private void stop() {
        if (listening) manager.unregisterListener(this);
        listening = false;
        calibrated = false;
        handler.removeCallbacks(cleanup);
        x = y = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        int current = windows.getDefaultDisplay().getRotation();
        // A display rotation changes which axes are remapped, so the baseline is taken again.
        if (rotation != current) {
            calibrated = false;
            rotation = current;
        }

        // Remaps the device axes onto the screen axes for the current rotation, so tilt is read in
        // screen terms.
        int axisX = SensorManager.AXIS_X;
        int axisY = SensorManager.AXIS_Y;
        if (rotation == Surface.ROTATION_90) {
            axisX = SensorManager.AXIS_Y;
            axisY = SensorManager.AXIS_MINUS_X;
        } else if (rotation == Surface.ROTATION_180) {
            axisX = SensorManager.AXIS_MINUS_X;
            axisY = SensorManager.AXIS_MINUS_Y;
        } else if (rotation == Surface.ROTATION_270) {
            axisX = SensorManager.AXIS_MINUS_Y;
            axisY = SensorManager.AXIS_X;
        }
        SensorManager.remapCoordinateSystem(matrix, axisX, axisY, remapped);
        SensorManager.getOrientation(remapped, orientation);
        if (Float.isNaN(orientation[1]) || Float.isNaN(orientation[2])) return;
        if (!calibrated) {
            basePitch = orientation[1];
            baseRoll = orientation[2];
            calibrated = true;
        }

        // IEEEremainder wraps the difference into [-π, π] to avoid a jump at ±π; dividing by 0.45
        // rad means about 26° of tilt reaches ±1. A roll of 0.2 rad gives 0.444.
        float targetX = clamp((float) Math.IEEEremainder(orientation[2] - baseRoll, Math.PI * 2) / 0.45f);
        float targetY = clamp((float) Math.IEEEremainder(orientation[1] - basePitch, Math.PI * 2) / 0.45f);
        // Moves 12% toward the target on each event: going from 0 toward 1, x becomes 0.12, then
        // 0.2256.
        x += (targetX - x) * 0.12f;
        y += (targetY - y) * 0.12f;
        for (View view : viewers.keySet()) {
            view.invalidate();
        }
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
