package org.webrtc;

/** A data channel of a peer connection; the native side finds the channel from this object. */
public class DataChannel {
    /** Told by the native side about the channel's state and messages. */
    public interface Observer {}

    /** The channel's state, as the native side reports it. */
    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    interface Natives {
        long bufferedAmount(DataChannel caller);

        void close(DataChannel caller);

        int id(DataChannel caller);

        String label(DataChannel caller);

        long registerObserver(DataChannel caller, Observer observer);

        boolean send(DataChannel caller, byte[] data, boolean binary);

        State state(DataChannel caller);

        void unregisterObserver(DataChannel caller, long observer);
    }
}
