package org.webrtc;

/** A native metrics histogram (counts or enumeration) that samples are added to. */
public class Histogram {
    interface Natives {
        void addSample(long nativeHistogramPointer, int sample);

        long createCounts(String name, int min, int max, int bucketCount);

        long createEnumeration(String name, int maxValue);
    }
}
