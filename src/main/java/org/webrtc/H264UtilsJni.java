/*
 * Supplies H264Utils' native comparison: get() prefers an installed test instance, else a new
 * forwarder, whose isSameH264Profile hands both raw Map arguments to GEN_JNI and returns its
 * boolean.
 */
package org.webrtc;

import java.util.Map;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class H264UtilsJni implements H264Utils.Natives {
    private static JniTestInstanceHolder sOverride;

    public static H264Utils.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        if (holder != null && holder.value != null) {
            H264Utils.Natives instance = (H264Utils.Natives) holder.value;
            return instance;
        }
        return new H264UtilsJni();
    }

    public static void setInstanceForTesting(H264Utils.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public boolean isSameH264Profile(Map params1, Map params2) {
        // The maps are passed as they are, with no null or content check here.
        return GEN_JNI.org_webrtc_H264Utils_isSameH264Profile(params1, params2);
    }
}
