/*
 * Stand-in for the server's group calls and live streams (part of the messaging-server stand-in,
 * hooked into StandInServer's constructor; data under server.json "calls"). Each entry of
 * "calls"."streams" is a live stream in a chat: its group call id and access hash, its channels,
 * and the media files each of its one-second parts carries, stubs/files/<part_file>_<channel>_<quality>.mp4
 * (made by stubs/files/city_news_parts.py); a quality without a file gets the channel's nearest. The stream
 * has been live for "live_for_s" seconds when the server loads and goes on with the clock.
 * phone.getGroupCallStreamChannels answers each channel with the newest part's timestamp;
 * upload.getFile with an inputGroupCallStream location answers the part at time_ms as
 * [int32 LE header size 12][int32 LE duration ms][int32 LE payload size][the part file], or the
 * errors TIME_TOO_BIG (not there yet, and every part while -Dstandin.partsStopped=true: the
 * broadcaster sends nothing), TIME_TOO_SMALL (gone from the 30 s window, or not on a part
 * boundary) and GROUPCALL_JOIN_MISSING (no such call). Other upload.getFile locations go on to the
 * handler registered before (StandInFiles). messages.getVoipModels answers the call-engine models
 * listed in "calls"."voip_models" (each a document id and size), none when the list is empty.
 * A chat's full info (messages.getFullChat) names its stream's call; phone.getGroupCall,
 * phone.joinGroupCall and phone.leaveGroupCall answer a stream's call with its viewers as
 * participants (a join adds the "ssrc" of its params, a leave removes its source). A stream marked
 * "ended" is still named by its chat's full info, but the server no longer has its call
 * (GROUPCALL_INVALID). Calls that are not streams go on to the handlers registered before.
 * A stream with a "story" id is its chat's live story (with its call, from the stream's start for a
 * day), which stories.getPeerStories (StandInStories) answers.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_phone;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

public class StandInCalls {

    static final long PART_MS = 1000;
    static final long WINDOW_MS = 30_000;

    static class Stream {
        long chatId;
        long id;
        long accessHash;
        final ArrayList<Integer> channels = new ArrayList<>();
        long startedAtMs;
        boolean ended;
        int storyId;
        String title;
        final java.util.LinkedHashMap<Integer, Long> viewers = new java.util.LinkedHashMap<>();
        final java.util.TreeMap<Integer, byte[]> parts = new java.util.TreeMap<>();
    }

    final ArrayList<Stream> streams = new ArrayList<>();
    private final ArrayList<TLRPC.TL_voipModel> models = new ArrayList<>();
    private final StandInServer.Handler files;
    private StandInServer server;

    private StandInCalls(StandInServer.Handler files) {
        this.files = files;
    }

    public static void register(StandInServer server, JSONObject data) throws Exception {
        StandInCalls calls = new StandInCalls(server.handlers.get(TLRPC.TL_upload_getFile.constructor));
        calls.server = server;
        JSONArray list = data != null ? data.optJSONArray("streams") : null;
        String path = System.getProperty("standin.files");
        File dir = path != null ? new File(path) : new File("stubs/files");
        if (!dir.exists()) {
            dir = new File("../stubs/files");
        }
        long now = System.currentTimeMillis();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Stream stream = new Stream();
            stream.chatId = o.getLong("chat");
            stream.id = o.getLong("id");
            stream.accessHash = o.getLong("access_hash");
            JSONArray channels = o.getJSONArray("channels");
            for (int j = 0; j < channels.length(); j++) {
                stream.channels.add(channels.getInt(j));
            }
            stream.startedAtMs = (now - o.optLong("live_for_s", 60) * 1000) / PART_MS * PART_MS;
            stream.ended = o.optBoolean("ended");
            stream.storyId = o.optInt("story");
            TLRPC.Chat chat = server.chats.get(stream.chatId);
            stream.title = chat != null ? chat.title : null;
            for (int channel : stream.channels) {
                for (int quality = 0; quality <= 2; quality++) {
                    File file = new File(dir, o.getString("part_file") + "_" + channel + "_" + quality + ".mp4");
                    if (file.exists()) {
                        stream.parts.put(channel * 10 + quality, Files.readAllBytes(file.toPath()));
                    }
                }
            }
            calls.streams.add(stream);
        }
        list = data != null ? data.optJSONArray("voip_models") : null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TLRPC.TL_voipModel model = new TLRPC.TL_voipModel();
            TLRPC.TL_document document = new TLRPC.TL_document();
            document.id = o.getLong("id");
            document.size = o.getLong("size");
            document.mime_type = "application/octet-stream";
            document.file_reference = new byte[0];
            document.dc_id = 1;
            model.document = document;
            calls.models.add(model);
        }
        server.handlers.put(TLRPC.TL_messages_getVoipModels.constructor, calls::getVoipModels);
        server.handlers.put(TL_phone.TL_getGroupCallStreamChannels.constructor, calls::getStreamChannels);
        server.handlers.put(TLRPC.TL_upload_getFile.constructor, calls::getFile);
        server.streams = calls;
    }

    private Stream find(TLRPC.InputGroupCall call) {
        for (Stream stream : streams) {
            if (call != null && stream.id == call.id && stream.accessHash == call.access_hash) {
                return stream;
            }
        }
        throw new StandInServer.Error(400, "GROUPCALL_JOIN_MISSING");
    }

    /** The newest complete part's timestamp. */
    private static long edge(Stream stream) {
        long now = System.currentTimeMillis();
        return stream.startedAtMs + (now - stream.startedAtMs) / PART_MS * PART_MS - PART_MS;
    }

    private TLObject getStreamChannels(InputSerializedData stream) {
        TL_phone.TL_getGroupCallStreamChannels req = new TL_phone.TL_getGroupCallStreamChannels();
        req.readParams(stream, true);
        Stream s = find(req.call);
        TL_phone.TL_groupCallStreamChannels answer = new TL_phone.TL_groupCallStreamChannels();
        for (int channel : s.channels) {
            TL_phone.TL_groupCallStreamChannel c = new TL_phone.TL_groupCallStreamChannel();
            c.channel = channel;
            c.scale = 0;
            c.last_timestamp_ms = edge(s);
            answer.channels.add(c);
        }
        return answer;
    }

    /** The chat's live story, if its stream has one. */
    void addLiveStories(long chatId, java.util.List<org.telegram.tgnet.tl.TL_stories.TL_storyItem> out) {
        for (Stream s : streams) {
            if (s.storyId != 0 && s.chatId == chatId) {
                org.telegram.tgnet.tl.TL_stories.TL_storyItem story = new org.telegram.tgnet.tl.TL_stories.TL_storyItem();
                story.id = s.storyId;
                story.date = (int) (s.startedAtMs / 1000);
                story.expire_date = story.date + 86400;
                story.call = new TLRPC.TL_inputGroupCall();
                story.call.id = s.id;
                story.call.access_hash = s.accessHash;
                out.add(story);
            }
        }
    }

    private TLObject getVoipModels(InputSerializedData stream) {
        TLRPC.TL_messages_getVoipModels req = new TLRPC.TL_messages_getVoipModels();
        req.readParams(stream, true);
        Vector<TLRPC.TL_voipModel> answer = new Vector<>(TLRPC.TL_voipModel::TLdeserialize);
        answer.objects.addAll(models);
        return answer;
    }

    private TLObject getFile(InputSerializedData stream) {
        TLRPC.TL_upload_getFile req = new TLRPC.TL_upload_getFile();
        req.readParams(stream, true);
        if (!(req.location instanceof TLRPC.TL_inputGroupCallStream)) {
            SerializedData copy = new SerializedData(req.getObjectSize());
            req.serializeToStream(copy);
            SerializedData in = new SerializedData(copy.toByteArray(), TLDataSourceType.NETWORK);
            in.readInt32(true);
            return files.answer(in);
        }
        TLRPC.TL_inputGroupCallStream location = (TLRPC.TL_inputGroupCallStream) req.location;
        Stream s = find(location.call);
        long edge = edge(s);
        if (location.time_ms > edge || Boolean.getBoolean("standin.partsStopped")) {
            throw new StandInServer.Error(400, "TIME_TOO_BIG");
        }
        if (location.time_ms < Math.max(s.startedAtMs, edge - WINDOW_MS) || location.time_ms % PART_MS != 0) {
            throw new StandInServer.Error(400, "TIME_TOO_SMALL");
        }
        int key = (location.flags & 1) != 0 ? location.video_channel * 10 + location.video_quality : s.channels.get(0) * 10;
        java.util.Map.Entry<Integer, byte[]> entry = s.parts.floorEntry(key);
        if (entry == null || entry.getKey() / 10 != key / 10) {
            entry = s.parts.ceilingEntry(key);
        }
        byte[] part = entry.getValue();
        byte[] bytes = ByteBuffer.allocate(12 + part.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12).putInt((int) PART_MS).putInt(part.length).put(part).array();
        TLRPC.TL_upload_file answer = new TLRPC.TL_upload_file();
        answer.mtime = (int) (location.time_ms / 1000);
        answer.bytes = bytes;
        return answer;
    }

    /** Registered after the group calls' handlers, which answer the calls that are not streams. */
    void registerCalls() {
        forStreams(TLRPC.TL_messages_getFullChat.constructor, this::getFullChat);
        forStreams(TLRPC.TL_phone_getGroupCall.constructor, this::getGroupCall);
        forStreams(TLRPC.TL_phone_joinGroupCall.constructor, this::joinGroupCall);
        forStreams(TLRPC.TL_phone_leaveGroupCall.constructor, this::leaveGroupCall);
    }

    /** A request about a stream (or its chat) answered here; others by the handler registered before, or an error. */
    private interface StreamHandler {
        TLObject answer(TLObject request);
    }

    private void forStreams(int constructor, StreamHandler handler) {
        StandInServer.Handler before = server.handlers.get(constructor);
        server.handlers.put(constructor, in -> {
            TLObject req = TLRPC.TL_messages_getFullChat.constructor == constructor ? new TLRPC.TL_messages_getFullChat()
                    : TLRPC.TL_phone_getGroupCall.constructor == constructor ? new TLRPC.TL_phone_getGroupCall()
                    : TLRPC.TL_phone_joinGroupCall.constructor == constructor ? new TLRPC.TL_phone_joinGroupCall() : new TLRPC.TL_phone_leaveGroupCall();
            req.readParams(in, true);
            TLObject answer = handler.answer(req);
            if (answer != null) {
                return answer;
            }
            if (before == null) {
                throw new StandInServer.Error(400, req instanceof TLRPC.TL_messages_getFullChat ? "CHAT_ID_INVALID" : "GROUPCALL_INVALID");
            }
            SerializedData copy = new SerializedData(req.getObjectSize());
            req.serializeToStream(copy);
            SerializedData again = new SerializedData(copy.toByteArray(), TLDataSourceType.NETWORK);
            again.readInt32(true);
            return before.answer(again);
        });
    }

    private Stream stream(TLRPC.InputGroupCall call) {
        for (Stream stream : streams) {
            if (call != null && stream.id == call.id && stream.accessHash == call.access_hash) {
                if (stream.ended) {
                    throw new StandInServer.Error(400, "GROUPCALL_INVALID");
                }
                return stream;
            }
        }
        return null;
    }

    private TLObject getFullChat(TLObject request) {
        TLRPC.TL_messages_getFullChat req = (TLRPC.TL_messages_getFullChat) request;
        for (Stream stream : streams) {
            if (stream.chatId == req.chat_id) {
                TLRPC.ChatFull full = new TLRPC.ChatFull();
                full.id = req.chat_id;
                TLRPC.TL_inputGroupCall call = new TLRPC.TL_inputGroupCall();
                call.id = stream.id;
                call.access_hash = stream.accessHash;
                full.call = call;
                return full;
            }
        }
        return null;
    }

    private TLObject getGroupCall(TLObject request) {
        Stream stream = stream(((TLRPC.TL_phone_getGroupCall) request).call);
        return stream != null ? groupCall(stream) : null;
    }

    private TLObject joinGroupCall(TLObject request) {
        TLRPC.TL_phone_joinGroupCall req = (TLRPC.TL_phone_joinGroupCall) request;
        Stream stream = stream(req.call);
        if (stream == null) {
            return null;
        }
        int source;
        try {
            source = new JSONObject(req.params.data).getInt("ssrc");
        } catch (Exception e) {
            throw new StandInServer.Error(400, "PARAMS_INVALID");
        }
        stream.viewers.put(source, server.selfId);
        return groupCall(stream);
    }

    private TLObject leaveGroupCall(TLObject request) {
        TLRPC.TL_phone_leaveGroupCall req = (TLRPC.TL_phone_leaveGroupCall) request;
        Stream stream = stream(req.call);
        if (stream == null) {
            return null;
        }
        stream.viewers.remove(req.source);
        return groupCall(stream);
    }

    private TLRPC.TL_phone_groupCall groupCall(Stream stream) {
        TLRPC.TL_phone_groupCall answer = new TLRPC.TL_phone_groupCall();
        answer.call = new TLRPC.GroupCall();
        answer.call.rtmp_stream = true;
        answer.call.id = stream.id;
        answer.call.access_hash = stream.accessHash;
        answer.call.title = stream.title;
        answer.call.participants_count = stream.viewers.size();
        for (java.util.Map.Entry<Integer, Long> viewer : stream.viewers.entrySet()) {
            TLRPC.TL_groupCallParticipant participant = new TLRPC.TL_groupCallParticipant();
            participant.peer = new TLRPC.TL_peerUser();
            participant.peer.user_id = viewer.getValue();
            participant.source = viewer.getKey();
            participant.muted = true;
            participant.date = (int) (stream.startedAtMs / 1000);
            answer.participants.add(participant);
            TLRPC.User user = server.users.get(viewer.getValue());
            if (user != null && !answer.users.contains(user)) {
                answer.users.add(user);
            }
        }
        return answer;
    }
}
