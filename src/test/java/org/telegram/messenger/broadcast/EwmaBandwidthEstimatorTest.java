/*
 * Checks that one sample of 125,000 bytes in 500 ms, that is 1,000,000 bits over half a second,
 * moves the estimate from its initial 500,000 to 2,000,000 bits per second.
 */
package org.telegram.messenger.broadcast;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EwmaBandwidthEstimatorTest {

    @Test
    public void aPartsBytesOverItsTimeGiveBitsPerSecond() {
        EwmaBandwidthEstimator estimator = new EwmaBandwidthEstimator(500_000);
        assertEquals(500_000, estimator.getEstimate(), 0);

        estimator.sample(500, 125_000);

        assertEquals(2_000_000, estimator.getEstimate(), 1);
    }
}
