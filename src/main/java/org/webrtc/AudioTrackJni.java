/*
 * Supplies AudioTrack's native bridge: get() hands back an installed test instance when one is
 * present, otherwise a new forwarder whose setVolume passes both arguments unchanged to GEN_JNI.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class AudioTrackJni implements AudioTrack.Natives {
    private static JniTestInstanceHolder sOverride;

    public static AudioTrack.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        // A holder whose value is null counts as no override, so passing null to
        // setInstanceForTesting restores the default forwarder.
        if (holder != null && holder.value != null) {
            AudioTrack.Natives instance = (AudioTrack.Natives) holder.value;
            return instance;
        }
        return new AudioTrackJni();
    }

    public static void setInstanceForTesting(AudioTrack.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public void setVolume(long callerAddress, double volume) {
        GEN_JNI.org_webrtc_AudioTrack_setVolume(callerAddress, volume);
    }
}
