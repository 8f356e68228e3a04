/*
 * Spaces requests: each send sets the next allowed time, then shrinks the interval by 20%: 50, 40,
 * 32, down to a 3 ms floor.
 */
package org.telegram.messenger;

final class DownloadRequestPacer {
    private double intervalMs = 50.0;
    private long nextRequestAt;

    long remainingDelay(long now) {
        return Math.max(0L, nextRequestAt - now);
    }

    void onRequestSent(long now) {
        nextRequestAt = now + (long) Math.ceil(intervalMs);
        intervalMs = Math.max(3.0, intervalMs * 0.8);
    }
}
