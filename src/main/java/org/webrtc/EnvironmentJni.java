/*
 * Bridges Environment's native calls: get() returns an installed test instance or a new forwarder,
 * and create, currentTimeNanos and free pass their arguments unchanged to GEN_JNI, the last two
 * taking a long environmentPointer.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class EnvironmentJni implements Environment.Natives {
    private static JniTestInstanceHolder sOverride;

    public static Environment.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        if (holder != null && holder.value != null) {
            Environment.Natives instance = (Environment.Natives) holder.value;
            return instance;
        }
        return new EnvironmentJni();
    }

    public static void setInstanceForTesting(Environment.Natives instance) {
        if (sOverride == null) {
            // Created once; afterwards only the value is replaced, and setting null makes get()
            // return the forwarder again.
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public long create(String fieldTrials) {
        return GEN_JNI.org_webrtc_Environment_create(fieldTrials);
    }

    @Override
    public long currentTimeNanos(long environmentPointer) {
        return GEN_JNI.org_webrtc_Environment_currentTimeNanos(environmentPointer);
    }

    @Override
    public void free(long environmentPointer) {
        GEN_JNI.org_webrtc_Environment_free(environmentPointer);
    }
}
