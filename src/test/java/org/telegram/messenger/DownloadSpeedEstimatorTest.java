/*
 * Tests that DownloadSpeedEstimator turns samples given in milliseconds into a smoothed per-second
 * rate. After a minute with no samples it reports the DefaultBandwidthMeter estimate.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadSpeedEstimatorTest {

    @Test
    public void samplesAreSmoothedAndExpireToTheBandwidthMeter() throws Exception {
        // Earlier samples are dropped so the first one sets the average alone.
        FileLoaderTest.forgetSpeedSamples();
        DownloadSpeedEstimator.onSample(500000, 250);
        // 500000 over 250 ms is 2,000,000 per second.
        assertEquals(2000000, DownloadSpeedEstimator.getBitrate());
        assertFalse(DownloadSpeedEstimator.isFast());

        DownloadSpeedEstimator.onSample(1000000, 250);
        // 1,000,000 over 250 ms is 4,000,000, and 0.7 x 2,000,000 + 0.3 x 4,000,000 = 2,600,000.
        assertEquals(2600000, DownloadSpeedEstimator.getBitrate());
        DownloadSpeedEstimator.onSample(0, 250);
        // A zero-size sample leaves the average as it was.
        assertEquals(2600000, DownloadSpeedEstimator.getBitrate());

        DownloadSpeedEstimator.onSample(2000000, 250);
        assertTrue(DownloadSpeedEstimator.isFast());

        // 61 seconds of main-looper time pass with no sample.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        long meter = DefaultBandwidthMeter.getSingletonInstance(ApplicationLoader.applicationContext).getBitrateEstimate();
        assertEquals(meter, DownloadSpeedEstimator.getBitrate());
        // after the gap a sample restarts the average instead of blending with the old one
        DownloadSpeedEstimator.onSample(400000, 1000);
        assertEquals(400000, DownloadSpeedEstimator.getBitrate());
    }
}
