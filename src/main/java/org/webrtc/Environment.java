package org.webrtc;

/** The native WebRTC environment (field trials and clock) the codecs are created in. */
public class Environment {
    private long nativeEnvironment;

    public Environment(String fieldTrials) {
        nativeEnvironment = EnvironmentJni.get().create(fieldTrials);
    }

    public long getNativeEnvironment() {
        return nativeEnvironment;
    }

    /** The environment's clock. */
    public long currentTimeNanos() {
        return EnvironmentJni.get().currentTimeNanos(nativeEnvironment);
    }

    public void release() {
        if (nativeEnvironment != 0) {
            EnvironmentJni.get().free(nativeEnvironment);
            nativeEnvironment = 0;
        }
    }

    interface Natives {
        long create(String fieldTrials);

        long currentTimeNanos(long environmentPointer);

        void free(long environmentPointer);
    }
}
