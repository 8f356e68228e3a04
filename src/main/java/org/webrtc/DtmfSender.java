package org.webrtc;

/** Sends DTMF tones on an audio sender of a call. */
public class DtmfSender {
    interface Natives {
        boolean canInsertDtmf(long callerAddress);

        int duration(long callerAddress);

        boolean insertDtmf(long callerAddress, String tones, int duration, int interToneGap);

        int interToneGap(long callerAddress);

        String tones(long callerAddress);
    }
}
