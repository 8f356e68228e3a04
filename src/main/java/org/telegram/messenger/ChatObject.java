package org.telegram.messenger;

import android.os.SystemClock;
import android.util.LongSparseArray;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.Collections;

/**
 * What kind of chat a chat is, and what the account may do in it.
 */
public class ChatObject {

    /** The chat's name colour: one of the 7 built-in colours, picked by its id. */
    public static int getColorId(TLRPC.Chat chat) {
        return chat == null ? 0 : (int) Math.abs(chat.id % 7);
    }

    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel;
    }

    /** A broadcast channel, as opposed to a group. */
    public static boolean isChannelAndNotMegaGroup(TLRPC.Chat chat) {
        return isChannel(chat) && !chat.megagroup;
    }

    /** In a broadcast channel only its creator posts; anyone writes in a group. */
    public static boolean canWriteToChat(TLRPC.Chat chat) {
        return chat != null && (!isChannelAndNotMegaGroup(chat) || chat.creator);
    }

    /** Chats carry no public username in this schema, so a chat's QR shows its title. */
    public static String getPublicUsername(TLRPC.Chat chat) {
        return null;
    }

    public static boolean canChangeChatInfo(TLRPC.Chat chat) {
        return chat != null && chat.creator;
    }

    /** A video of a group call's participant: the camera, or the screen when presentation. */
    public static class VideoParticipant {
        public TLRPC.GroupCallParticipant participant;
        public boolean presentation;
        public float aspectRatio;

        public VideoParticipant(TLRPC.GroupCallParticipant participant, boolean presentation) {
            this.participant = participant;
            this.presentation = presentation;
        }
    }

    /** A group's voice chat as the account sees it: the call and its participants by peer id. */
    public static class Call {
        public TLRPC.GroupCall call;
        public long chatId;
        public final LongSparseArray<TLRPC.GroupCallParticipant> participants = new LongSparseArray<>();
        public final ArrayList<TLRPC.GroupCallParticipant> sortedParticipants = new ArrayList<>();
        public final ArrayList<VideoParticipant> visibleVideoParticipants = new ArrayList<>();
        public final LongSparseArray<TLRPC.GroupCallParticipant> currentSpeakingPeers = new LongSparseArray<>();
        public VideoParticipant videoNotAvailableParticipant;

        public boolean isScheduled() {
            return call != null && call.schedule_date != 0;
        }

        public boolean canRecordVideo() {
            return call != null && call.can_start_video;
        }

        public TLRPC.TL_inputGroupCall getInputGroupCall() {
            TLRPC.TL_inputGroupCall input = new TLRPC.TL_inputGroupCall();
            input.id = call.id;
            input.access_hash = call.access_hash;
            return input;
        }

        /** Takes the server's view of the call: its participants (by join date) and their videos. */
        public void setCall(TLRPC.TL_phone_groupCall groupCall) {
            call = groupCall.call;
            participants.clear();
            sortedParticipants.clear();
            for (TLRPC.GroupCallParticipant p : groupCall.participants) {
                participants.put(MessageObject.getPeerId(p.peer), p);
                sortedParticipants.add(p);
            }
            Collections.sort(sortedParticipants, (a, b) -> Integer.compare(a.date, b.date));
            for (int i = currentSpeakingPeers.size() - 1; i >= 0; i--) {
                if (participants.get(currentSpeakingPeers.keyAt(i)) == null) {
                    currentSpeakingPeers.removeAt(i);
                }
            }
            visibleVideoParticipants.clear();
            for (TLRPC.GroupCallParticipant p : sortedParticipants) {
                if (p.video != null) {
                    visibleVideoParticipants.add(new VideoParticipant(p, false));
                }
                if (p.presentation != null) {
                    visibleVideoParticipants.add(new VideoParticipant(p, true));
                }
            }
        }

        /** A participant's voice level: loud enough, it counts as speaking now. */
        public void setAmplitude(long peerId, float amplitude) {
            TLRPC.GroupCallParticipant p = participants.get(peerId);
            if (p == null) {
                return;
            }
            p.amplitude = amplitude;
            if (amplitude > 0.1f) {
                p.lastSpeakTime = SystemClock.elapsedRealtime();
                currentSpeakingPeers.put(peerId, p);
            } else {
                currentSpeakingPeers.remove(peerId);
            }
        }
    }
}
