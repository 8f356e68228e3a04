package org.telegram.messenger.broadcast;

/**
 * Download-rate estimate from finished parts: two exponentially weighted averages (fast and slow),
 * each weighted by the sample's duration; the estimate is the lower of the two. Time to first byte
 * is averaged the same way on its own.
 */
final class EwmaBandwidthEstimator {

	private static final double FAST_HALF_LIFE_SEC = 3;
	private static final double SLOW_HALF_LIFE_SEC = 9;
	private static final double TTFB_HALF_LIFE_SEC = 3;
	/** Bytes that must be sampled before the averages count as an estimate. */
	private static final long MIN_TOTAL_BYTES = 8_000;
	/** Shortest duration a sample is counted with, so tiny or negative times don't blow up the rate. */
	private static final double MIN_SAMPLE_MS = 50;
	private static final double DEFAULT_TTFB_MS = 100;

	private final double defaultEstimate;
	private final Ewma fast = new Ewma(FAST_HALF_LIFE_SEC);
	private final Ewma slow = new Ewma(SLOW_HALF_LIFE_SEC);
	private final Ewma ttfb = new Ewma(TTFB_HALF_LIFE_SEC);
	private long totalBytes;

	EwmaBandwidthEstimator(double defaultEstimateBitsPerSec) {
		defaultEstimate = defaultEstimateBitsPerSec;
	}

	/** One finished download: its bytes over its duration. */
	void sample(double durationMs, long bytes) {
		double durationSec = Math.max(durationMs, MIN_SAMPLE_MS) / 1000.0;
		double bitsPerSec = 8.0 * bytes / durationSec;
		fast.sample(durationSec, bitsPerSec);
		slow.sample(durationSec, bitsPerSec);
		totalBytes += bytes;
	}

	/** One time to first byte, in ms. */
	void sampleTTFB(double ms) {
		ttfb.sample(Math.max(ms, 1) / 1000.0, ms);
	}

	boolean canEstimate() {
		return totalBytes >= MIN_TOTAL_BYTES;
	}

	/** Bits per second; the default until enough was sampled. */
	double getEstimate() {
		if (!canEstimate()) {
			return defaultEstimate;
		}
		return Math.min(fast.get(), slow.get());
	}

	/** Time to first byte in ms; a default until one was sampled. */
	double getEstimateTTFB() {
		return ttfb.totalWeight > 0 ? ttfb.get() : DEFAULT_TTFB_MS;
	}

	private static final class Ewma {
		private final double alpha;
		private double estimate;
		private double totalWeight;

		Ewma(double halfLifeSec) {
			alpha = Math.exp(Math.log(0.5) / halfLifeSec);
		}

		void sample(double weight, double value) {
			double adjAlpha = Math.pow(alpha, weight);
			estimate = value * (1 - adjAlpha) + adjAlpha * estimate;
			totalWeight += weight;
		}

		/** The average, corrected for the zero it started from. */
		double get() {
			double zeroFactor = 1 - Math.pow(alpha, totalWeight);
			return zeroFactor > 0 ? estimate / zeroFactor : estimate;
		}
	}
}
