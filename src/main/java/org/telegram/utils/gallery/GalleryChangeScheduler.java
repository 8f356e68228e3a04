/*
 * Works out when a gallery refresh should run after change notifications. The caller passes the
 * current time to onChange, waits until the returned time, then reports the run with onRun, or
 * calls cancel to drop the pending time.
 */
package org.telegram.utils.gallery;

final class GalleryChangeScheduler {

    private final long firstDelay;
    private final long minInterval;
    private final long quietDelay;

    private long scheduledAt = -1;
    // Far in the past, so the first run is not held back by minInterval
    private long lastRunAt = -4611686018427387904L;

    GalleryChangeScheduler(long firstDelay, long minInterval, long quietDelay) {
        this.firstDelay = firstDelay;
        this.minInterval = minInterval;
        this.quietDelay = quietDelay;
    }

    /**
     * Returns an absolute time on the same clock as now.
     */
    long onChange(long now, boolean cheapUpdates) {
        if (!cheapUpdates) {
            // Without cheap updates, every change pushes the run to now + quietDelay, so it fires
            // only after changes stop.
            scheduledAt = now + quietDelay;
            return scheduledAt;
        }
        if (scheduledAt < 0) {
            // The first change fixes the time and later ones keep it. With firstDelay 100,
            // minInterval 1000 and the last run at 5000, a change at 5200 gives max(5300, 6000) =
            // 6000. The initial lastRunAt is -2^62, so adding minInterval cannot overflow.
            scheduledAt = Math.max(now + firstDelay, lastRunAt + minInterval);
        }
        return scheduledAt;
    }

    void onRun(long now) {
        scheduledAt = -1;
        lastRunAt = now;
    }

    void cancel() {
        scheduledAt = -1;
    }

    boolean isScheduled() {
        return scheduledAt >= 0;
    }
}
