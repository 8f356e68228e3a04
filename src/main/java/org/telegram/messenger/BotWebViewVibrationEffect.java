/*
 * Plays short vibration waveforms on the device vibrator; devices without one do nothing.
 */
package org.telegram.messenger;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Short vibration patterns that tell the user how an action went. */
public enum BotWebViewVibrationEffect {
    /**
     * Timings in ms alternate off and on: 0 off, 30 on, 10 off, 35 on; the on segments use
     * amplitude 220 of 255.
     */
    APP_ERROR(new long[]{0, 30, 10, 35}, new int[]{0, 220, 0, 220});

    private final long[] timings;
    private final int[] amplitudes;

    BotWebViewVibrationEffect(long[] timings, int[] amplitudes) {
        this.timings = timings;
        this.amplitudes = amplitudes;
    }

    public void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) ApplicationLoader.applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // A repeat index of -1 plays the waveform once.
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
            }
        } catch (Exception e) {
            // Failures are only logged, so callers never see an exception.
            FileLog.e(e);
        }
    }
}
