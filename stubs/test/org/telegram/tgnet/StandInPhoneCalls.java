/*
 * Stand-in for the server's private (1:1) calls, part of the messaging-server stand-in (registered
 * in StandInServer's constructor; data under server.json "calls"."private"). phone.requestCall
 * rings the user: a user in "declines" turns it down (phoneCallDiscarded, reason hangup), a user in
 * "in_call" or already in a call with the caller is busy (reason busy), anyone else picks up at
 * once (phoneCallAccepted). phone.confirmCall on an accepted call starts it (phoneCall with its
 * start date); phone.discardCall ends it (phoneCallDiscarded with the reason given and the seconds
 * since it started). An unknown user gets USER_ID_INVALID, a bot USER_IS_BOT, an unknown or ended
 * call CALL_PEER_INVALID.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;

public class StandInPhoneCalls {

    private final StandInServer server;
    private final HashSet<Long> declines = new HashSet<>();
    private final HashSet<Long> inCall = new HashSet<>();
    private final HashMap<Long, TLRPC.PhoneCall> calls = new HashMap<>();
    private long nextId = 8100;

    private StandInPhoneCalls(StandInServer server) {
        this.server = server;
    }

    public static void register(StandInServer server, JSONObject data) {
        StandInPhoneCalls phone = new StandInPhoneCalls(server);
        if (data != null) {
            read(data.optJSONArray("declines"), phone.declines);
            read(data.optJSONArray("in_call"), phone.inCall);
        }
        server.handlers.put(TLRPC.TL_phone_requestCall.constructor, phone::requestCall);
        server.handlers.put(TLRPC.TL_phone_confirmCall.constructor, phone::confirmCall);
        server.handlers.put(TLRPC.TL_phone_discardCall.constructor, phone::discardCall);
    }

    private static void read(JSONArray list, HashSet<Long> into) {
        for (int i = 0; list != null && i < list.length(); i++) {
            into.add(list.optLong(i));
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private TLObject answer(TLRPC.PhoneCall call, long peerId) {
        TLRPC.TL_phone_phoneCall answer = new TLRPC.TL_phone_phoneCall();
        answer.phone_call = call;
        answer.users.add(server.users.get(peerId));
        return answer;
    }

    /**
     * The callee answers at once in this stub: a free peer gives phoneCallAccepted straight away
     * and g_a_hash and the protocol are ignored, whereas in the Telegram API the reply is
     * phoneCallWaiting and the acceptance arrives later as an update.
     */
    private TLObject requestCall(InputSerializedData stream) {
        TLRPC.TL_phone_requestCall req = new TLRPC.TL_phone_requestCall();
        req.readParams(stream, true);
        TLRPC.User peer = server.users.get(req.user_id.user_id);
        if (peer == null || peer.id == server.selfId) {
            throw new StandInServer.Error(400, "USER_ID_INVALID");
        }
        if (peer.bot) {
            throw new StandInServer.Error(400, "USER_IS_BOT");
        }
        boolean busy = inCall.contains(peer.id);
        for (TLRPC.PhoneCall call : calls.values()) {
            busy |= call.participant_id == peer.id;
        }
        if (busy || declines.contains(peer.id)) {
            TLRPC.TL_phoneCallDiscarded discarded = new TLRPC.TL_phoneCallDiscarded();
            discarded.id = nextId++;
            discarded.reason = busy ? new TLRPC.TL_phoneCallDiscardReasonBusy() : new TLRPC.TL_phoneCallDiscardReasonHangup();
            return answer(discarded, peer.id);
        }
        TLRPC.TL_phoneCallAccepted call = new TLRPC.TL_phoneCallAccepted();
        call.id = nextId++;
        call.access_hash = call.id * 31 + req.random_id;
        call.date = now();
        call.admin_id = server.selfId;
        call.participant_id = peer.id;
        calls.put(call.id, call);
        return answer(call, peer.id);
    }

    private TLRPC.PhoneCall find(TLRPC.TL_inputPhoneCall peer) {
        TLRPC.PhoneCall call = calls.get(peer.id);
        if (call == null || call.access_hash != peer.access_hash) {
            throw new StandInServer.Error(400, "CALL_PEER_INVALID");
        }
        return call;
    }

    private TLObject confirmCall(InputSerializedData stream) {
        TLRPC.TL_phone_confirmCall req = new TLRPC.TL_phone_confirmCall();
        req.readParams(stream, true);
        TLRPC.PhoneCall accepted = find(req.peer);
        if (!(accepted instanceof TLRPC.TL_phoneCallAccepted)) {
            throw new StandInServer.Error(400, "CALL_ALREADY_ACCEPTED");
        }
        TLRPC.TL_phoneCall call = new TLRPC.TL_phoneCall();
        call.id = accepted.id;
        call.access_hash = accepted.access_hash;
        call.date = accepted.date;
        call.admin_id = accepted.admin_id;
        call.participant_id = accepted.participant_id;
        call.start_date = now();
        calls.put(call.id, call);
        return answer(call, call.participant_id);
    }

    /**
     * This stub replies with phone.phoneCall, where the Telegram API replies with Updates; the
     * duration the client sends is ignored and worked out from start_date instead.
     */
    private TLObject discardCall(InputSerializedData stream) {
        TLRPC.TL_phone_discardCall req = new TLRPC.TL_phone_discardCall();
        req.readParams(stream, true);
        TLRPC.PhoneCall call = find(req.peer);
        calls.remove(call.id);
        TLRPC.TL_phoneCallDiscarded discarded = new TLRPC.TL_phoneCallDiscarded();
        discarded.id = call.id;
        discarded.reason = req.reason;
        discarded.duration = call instanceof TLRPC.TL_phoneCall ? now() - ((TLRPC.TL_phoneCall) call).start_date : 0;
        return answer(discarded, call.participant_id);
    }
}
