/*
 * Keeps one process-wide smoothed transfer rate built from length and duration samples, falling
 * back to the media3 bandwidth meter's estimate when no sample is newer than a minute.
 */
package org.telegram.messenger;

import android.os.SystemClock;

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

public class DownloadSpeedEstimator {
    private static final long MAX_AGE_MS = 60L * 1000L;

    private static double bitrate;
    private static long updatedAt;

    public static synchronized void onSample(long length, long durationMs) {
        if (length <= 0 || durationMs <= 0) return;

        // Gives length units per second: 500000 over 250 ms is 2000000, which is blended 70/30
        // with the previous value unless that value is over a minute old.
        double value = length * 1000.0 / durationMs;
        long now = SystemClock.elapsedRealtime();
        if (updatedAt == 0 || now - updatedAt > MAX_AGE_MS) {
            bitrate = value;
        } else {
            bitrate = bitrate * 0.7d + value * 0.3d;
        }
        updatedAt = now;
    }

    public static boolean isFast() {
        return getBitrate() >= 3_000_000;
    }

    public static synchronized long getBitrate() {
        if (updatedAt == 0 || SystemClock.elapsedRealtime() - updatedAt > MAX_AGE_MS) {
            return DefaultBandwidthMeter.getSingletonInstance(ApplicationLoader.applicationContext).getBitrateEstimate();
        }
        return (long) bitrate;
    }
}
