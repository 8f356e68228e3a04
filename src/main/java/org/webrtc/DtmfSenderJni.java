/*
 * Bridges DtmfSender's native queries and tone insertion: get() chooses between a test instance
 * and a new forwarder, and each forwarder method passes the long callerAddress first, then any
 * other arguments in order, to GEN_JNI.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class DtmfSenderJni implements DtmfSender.Natives {
    private static JniTestInstanceHolder sOverride;

    public static DtmfSender.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        if (holder != null && holder.value != null) {
            DtmfSender.Natives instance = (DtmfSender.Natives) holder.value;
            return instance;
        }
        // Building a new forwarder on each call costs no shared state because it holds no fields.
        return new DtmfSenderJni();
    }

    public static void setInstanceForTesting(DtmfSender.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public boolean canInsertDtmf(long callerAddress) {
        return GEN_JNI.org_webrtc_DtmfSender_canInsertDtmf(callerAddress);
    }

    @Override
    public int duration(long callerAddress) {
        return GEN_JNI.org_webrtc_DtmfSender_duration(callerAddress);
    }

    @Override
    public boolean insertDtmf(long callerAddress, String tones, int duration, int interToneGap) {
        // tones, duration and interToneGap are handed on without any null or range check here.
        return GEN_JNI.org_webrtc_DtmfSender_insertDtmf(callerAddress, tones, duration, interToneGap);
    }

    @Override
    public int interToneGap(long callerAddress) {
        return GEN_JNI.org_webrtc_DtmfSender_interToneGap(callerAddress);
    }

    @Override
    public String tones(long callerAddress) {
        // The cast narrows GEN_JNI's result to String; another type throws ClassCastException, and
        // null passes through.
        return (String) GEN_JNI.org_webrtc_DtmfSender_tones(callerAddress);
    }
}
