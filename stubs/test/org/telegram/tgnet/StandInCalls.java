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
 * errors TIME_TOO_BIG (not there yet), TIME_TOO_SMALL (gone from the 30 s window, or not on a part
 * boundary) and GROUPCALL_JOIN_MISSING (no such call). Other upload.getFile locations go on to the
 * handler registered before (StandInFiles). messages.getVoipModels answers the call-engine models
 * listed in "calls"."voip_models" (each a document id and size), none when the list is empty.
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
        final java.util.TreeMap<Integer, byte[]> parts = new java.util.TreeMap<>();
    }

    final ArrayList<Stream> streams = new ArrayList<>();
    private final ArrayList<TLRPC.TL_voipModel> models = new ArrayList<>();
    private final StandInServer.Handler files;

    private StandInCalls(StandInServer.Handler files) {
        this.files = files;
    }

    public static void register(StandInServer server, JSONObject data) throws Exception {
        StandInCalls calls = new StandInCalls(server.handlers.get(TLRPC.TL_upload_getFile.constructor));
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
        if (location.time_ms > edge) {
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
}
