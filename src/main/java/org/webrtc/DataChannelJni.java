/*
 * Forwards DataChannel's native operations: get() yields a test instance when one is installed,
 * else a new forwarder. Each forwarder method passes the calling DataChannel object itself, not an
 * address, plus its other arguments straight to the matching GEN_JNI function.
 */
package org.webrtc;

import org.jni_zero.GEN_JNI;
import org.jni_zero.JniTestInstanceHolder;

class DataChannelJni implements DataChannel.Natives {
    private static JniTestInstanceHolder sOverride;

    public static DataChannel.Natives get() {
        JniTestInstanceHolder holder = sOverride;
        // A null value in an existing holder falls through to the real forwarder, so setting null
        // clears the override.
        if (holder != null && holder.value != null) {
            DataChannel.Natives instance = (DataChannel.Natives) holder.value;
            return instance;
        }
        // A new forwarder per call is enough because it keeps no state between calls.
        return new DataChannelJni();
    }

    public static void setInstanceForTesting(DataChannel.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public long bufferedAmount(DataChannel caller) {
        return GEN_JNI.org_webrtc_DataChannel_bufferedAmount(caller);
    }

    @Override
    public void close(DataChannel caller) {
        GEN_JNI.org_webrtc_DataChannel_close(caller);
    }

    @Override
    public int id(DataChannel caller) {
        return GEN_JNI.org_webrtc_DataChannel_id(caller);
    }

    @Override
    public String label(DataChannel caller) {
        // The cast narrows GEN_JNI's result to String; a value of another type throws
        // ClassCastException, and null passes through.
        return (String) GEN_JNI.org_webrtc_DataChannel_label(caller);
    }

    @Override
    public long registerObserver(DataChannel caller, DataChannel.Observer observer) {
        return GEN_JNI.org_webrtc_DataChannel_registerObserver(caller, observer);
    }

    @Override
    public boolean send(DataChannel caller, byte[] data, boolean binary) {
        return GEN_JNI.org_webrtc_DataChannel_send(caller, data, binary);
    }

    @Override
    public DataChannel.State state(DataChannel caller) {
        // Narrows the result to DataChannel.State in the same way, with the same failure on a
        // mismatched type.
        return (DataChannel.State) GEN_JNI.org_webrtc_DataChannel_state(caller);
    }

    @Override
    public void unregisterObserver(DataChannel caller, long observer) {
        GEN_JNI.org_webrtc_DataChannel_unregisterObserver(caller, observer);
    }
}
