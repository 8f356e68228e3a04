/*
 * Stand-in for the server's group voice chats (part of the messaging-server stand-in, hooked into
 * StandInServer's constructor; data under server.json "calls"."groups"). Each entry is a chat's
 * voice chat: its id and access hash, whether video may be started, and the users in it with their
 * audio source, mute state and camera stream's endpoint, if any. messages.getFullChat names a chat's call; phone.joinGroupCall adds
 * the signed-in user (with the source of its join parameters), phone.leaveGroupCall removes it,
 * phone.editGroupCallParticipant sets a member's muted / raise_hand; each answers, as
 * phone.getGroupCall does, the call with its current participants and their users.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInGroupCalls {

    public static class Call {
        long chatId;
        long id;
        long accessHash;
        boolean canStartVideo;
        public final ArrayList<TLRPC.TL_groupCallParticipant> participants = new ArrayList<>();
    }

    public final ArrayList<Call> calls = new ArrayList<>();
    private final StandInServer server;

    private StandInGroupCalls(StandInServer server) {
        this.server = server;
    }

    public static StandInGroupCalls register(StandInServer server, JSONObject data) throws Exception {
        StandInGroupCalls groups = new StandInGroupCalls(server);
        JSONArray list = data != null ? data.optJSONArray("groups") : null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Call call = new Call();
            call.chatId = o.getLong("chat");
            call.id = o.getLong("id");
            call.accessHash = o.getLong("access_hash");
            call.canStartVideo = o.optBoolean("can_start_video");
            JSONArray members = o.getJSONArray("participants");
            for (int j = 0; j < members.length(); j++) {
                JSONObject m = members.getJSONObject(j);
                TLRPC.TL_groupCallParticipant p = participant(m.getLong("user"), m.getInt("source"), m.optBoolean("muted"), j + 1);
                if (m.has("video")) {
                    // the camera's stream: its endpoint, sent on the next source
                    p.video = new TLRPC.TL_groupCallParticipantVideo();
                    p.video.endpoint = m.getString("video");
                    TLRPC.TL_groupCallParticipantVideoSourceGroup group = new TLRPC.TL_groupCallParticipantVideoSourceGroup();
                    group.semantics = "SIM";
                    group.sources.add(p.source + 1);
                    p.video.source_groups.add(group);
                }
                call.participants.add(p);
            }
            groups.calls.add(call);
        }
        server.handlers.put(TLRPC.TL_messages_getFullChat.constructor, groups::getFullChat);
        server.handlers.put(TLRPC.TL_phone_getGroupCall.constructor, groups::getGroupCall);
        server.handlers.put(TLRPC.TL_phone_joinGroupCall.constructor, groups::join);
        server.handlers.put(TLRPC.TL_phone_leaveGroupCall.constructor, groups::leave);
        server.handlers.put(TLRPC.TL_phone_editGroupCallParticipant.constructor, groups::edit);
        return groups;
    }

    private static TLRPC.TL_groupCallParticipant participant(long userId, int source, boolean muted, int date) {
        TLRPC.TL_groupCallParticipant p = new TLRPC.TL_groupCallParticipant();
        TLRPC.TL_peerUser peer = new TLRPC.TL_peerUser();
        peer.user_id = userId;
        p.peer = peer;
        p.source = source;
        p.muted = muted;
        p.can_self_unmute = true;
        p.date = date;
        return p;
    }

    private Call find(TLRPC.InputGroupCall input) {
        for (Call call : calls) {
            if (input != null && call.id == input.id && call.accessHash == input.access_hash) {
                return call;
            }
        }
        throw new StandInServer.Error(400, "GROUPCALL_INVALID");
    }

    public TLRPC.TL_groupCallParticipant member(Call call, long userId) {
        for (TLRPC.TL_groupCallParticipant p : call.participants) {
            if (((TLRPC.TL_peerUser) p.peer).user_id == userId) {
                return p;
            }
        }
        return null;
    }

    private TLObject answer(Call call) {
        TLRPC.TL_phone_groupCall answer = new TLRPC.TL_phone_groupCall();
        TLRPC.GroupCall groupCall = new TLRPC.GroupCall();
        groupCall.id = call.id;
        groupCall.access_hash = call.accessHash;
        groupCall.can_start_video = call.canStartVideo;
        groupCall.participants_count = call.participants.size();
        groupCall.title = server.chats.get(call.chatId).title;
        answer.call = groupCall;
        for (TLRPC.TL_groupCallParticipant p : call.participants) {
            answer.participants.add(p);
            TLRPC.User user = server.users.get(((TLRPC.TL_peerUser) p.peer).user_id);
            if (user != null) {
                answer.users.add(user);
            }
        }
        return answer;
    }

    private TLObject getFullChat(InputSerializedData stream) {
        TLRPC.TL_messages_getFullChat req = new TLRPC.TL_messages_getFullChat();
        req.readParams(stream, true);
        if (!server.chats.containsKey(req.chat_id)) {
            throw new StandInServer.Error(400, "CHAT_ID_INVALID");
        }
        // This stub answers a bare ChatFull holding only the chat id and its call, whereas the
        // real messages.getFullChat answers messages.chatFull, which wraps the full chat together
        // with its chats and users.
        TLRPC.ChatFull full = new TLRPC.ChatFull();
        full.id = req.chat_id;
        for (Call call : calls) {
            if (call.chatId == req.chat_id) {
                TLRPC.TL_inputGroupCall input = new TLRPC.TL_inputGroupCall();
                input.id = call.id;
                input.access_hash = call.accessHash;
                full.call = input;
            }
        }
        return full;
    }

    private TLObject getGroupCall(InputSerializedData stream) {
        TLRPC.TL_phone_getGroupCall req = new TLRPC.TL_phone_getGroupCall();
        req.readParams(stream, true);
        // The request's participant limit is ignored in this stub, so every participant of the
        // call is returned in one answer.
        return answer(find(req.call));
    }

    private TLObject join(InputSerializedData stream) {
        TLRPC.TL_phone_joinGroupCall req = new TLRPC.TL_phone_joinGroupCall();
        req.readParams(stream, true);
        Call call = find(req.call);
        int source;
        try {
            source = new JSONObject(req.params.data).getInt("ssrc");
        } catch (Exception e) {
            throw new StandInServer.Error(400, "PARAMS_INVALID");
        }
        TLRPC.TL_groupCallParticipant self = member(call, server.selfId);
        if (self != null) {
            call.participants.remove(self);
        }
        int date = call.participants.isEmpty() ? 1 : call.participants.get(call.participants.size() - 1).date + 1;
        call.participants.add(participant(server.selfId, source, req.muted, date));
        // Joining, leaving and editing a participant all answer a phone.groupCall in this stub,
        // while the real phone.joinGroupCall, phone.leaveGroupCall and
        // phone.editGroupCallParticipant return Updates.
        return answer(call);
    }

    private TLObject leave(InputSerializedData stream) {
        TLRPC.TL_phone_leaveGroupCall req = new TLRPC.TL_phone_leaveGroupCall();
        req.readParams(stream, true);
        Call call = find(req.call);
        TLRPC.TL_groupCallParticipant self = member(call, server.selfId);
        if (self == null || self.source != req.source) {
            throw new StandInServer.Error(400, "GROUPCALL_JOIN_MISSING");
        }
        call.participants.remove(self);
        return answer(call);
    }

    private TLObject edit(InputSerializedData stream) {
        TLRPC.TL_phone_editGroupCallParticipant req = new TLRPC.TL_phone_editGroupCallParticipant();
        req.readParams(stream, true);
        Call call = find(req.call);
        long userId = req.participant instanceof TLRPC.TL_inputPeerSelf ? server.selfId
                : req.participant instanceof TLRPC.TL_inputPeerUser ? ((TLRPC.TL_inputPeerUser) req.participant).user_id : 0;
        TLRPC.TL_groupCallParticipant p = member(call, userId);
        if (p == null) {
            throw new StandInServer.Error(400, "PARTICIPANT_ID_INVALID");
        }
        // Others may be muted only by an admin, and then can't unmute themselves.
        if (userId != server.selfId && req.muted != null) {
            p.can_self_unmute = !(req.muted instanceof TLRPC.TL_boolTrue);
        }
        if (req.muted != null) {
            if (userId == server.selfId && !p.can_self_unmute && req.muted instanceof TLRPC.TL_boolFalse) {
                throw new StandInServer.Error(403, "GROUPCALL_FORBIDDEN");
            }
            p.muted = req.muted instanceof TLRPC.TL_boolTrue;
        }
        if (req.raise_hand != null) {
            p.raise_hand_rating = req.raise_hand instanceof TLRPC.TL_boolTrue ? System.currentTimeMillis() : 0;
        }
        return answer(call);
    }
}
