/*
 * Bridges Histogram's native calls: get() returns a test instance when installed, else a new
 * forwarder. createCounts and createEnumeration return GEN_JNI's long, while addSample passes a
 * long pointer and a sample through.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class HistogramJni implements Histogram.Natives {
    private static JniTestInstanceHolder sOverride;

    public static Histogram.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        if (holder != null && holder.value != null) {
            Histogram.Natives instance = (Histogram.Natives) holder.value;
            return instance;
        }
        // Each call without an override builds a new forwarder; nothing is cached.
        return new HistogramJni();
    }

    public static void setInstanceForTesting(Histogram.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public void addSample(long nativeHistogramPointer, int sample) {
        GEN_JNI.org_webrtc_Histogram_addSample(nativeHistogramPointer, sample);
    }

    @Override
    public long createCounts(String name, int min, int max, int bucketCount) {
        // min, max and bucketCount reach GEN_JNI without any range check here.
        return GEN_JNI.org_webrtc_Histogram_createCounts(name, min, max, bucketCount);
    }

    @Override
    public long createEnumeration(String name, int maxValue) {
        return GEN_JNI.org_webrtc_Histogram_createEnumeration(name, maxValue);
    }
}
