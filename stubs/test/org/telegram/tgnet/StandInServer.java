/*
 * Stand-in for the messaging server behind ConnectionsManager's native transport (used by
 * ShadowConnectionsManager). It reads each request with the app's own TL classes and answers from
 * a small state loaded from stubs/server.json (the signed-in user, users, chats, a channel, a bot,
 * their messages and the app config) and changed by the requests: a sent message is stored, its
 * answer names its new id for the random id (updateMessageID), and it comes back in the history. A request it has no handler for gets the TL error
 * 400 METHOD_NOT_SUPPORTED. Handlers: help.getAppConfig, users.getUsers, messages.getDialogs,
 * messages.getHistory, messages.sendMessage, messages.sendMedia (media: StandInMedia),
 * account.updateNotifySettings (a dialog's mute kept), channels.leaveChannel (the channel leaves
 * the dialogs).
 * The data file is -Dstandin.data, else stubs/server.json or ../stubs/server.json from the working
 * directory.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Answers each serialized request in the same call, from one in-memory state that every handler
 * shares and that handle guards with its lock. The updates it builds for a stored message carry no
 * pts or seq, so a client learns of its own sent message only from the answer to that request.
 */
public class StandInServer {

    /** A refusal: the TL error the request gets. */
    public static class Error extends RuntimeException {
        public final int code;

        public Error(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private static class StoredMessage {
        int id;
        long dialogId;
        long fromId;
        int date;
        String text;
        TLRPC.MessageMedia media;
        org.telegram.tgnet.tl.TL_iv.RichMessage rich;
        TLRPC.MessageReplyHeader replyTo;
        TLRPC.MessageAction action;
        TLRPC.MessageFwdHeader fwd;
    }

    interface Handler {
        TLObject answer(InputSerializedData stream);
    }

    final HashMap<Integer, Handler> handlers = new HashMap<>();
    final HashMap<Long, TLRPC.User> users = new HashMap<>();
    final HashMap<Long, TLRPC.Chat> chats = new HashMap<>();
    private final ArrayList<StoredMessage> messages = new ArrayList<>();
    final long selfId;
    public final boolean testBackend;
    private final JSONObject appConfig;
    StandInMedia media;
    StandInWallet wallet;
    public StandInStories stories;
    public StandInGroupCalls groupCalls;
    StandInCalls streams;
    StandInAuth auth;

    public StandInServer(JSONObject data) throws Exception {
        selfId = data.getLong("self");
        testBackend = data.optBoolean("test_backend");
        appConfig = data.getJSONObject("app_config");
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TLRPC.TL_user user = new TLRPC.TL_user();
            user.id = o.getLong("id");
            user.access_hash = o.optLong("access_hash");
            user.first_name = o.optString("first_name", null);
            user.last_name = o.optString("last_name", null);
            user.phone = o.optString("phone", null);
            user.username = o.optString("username", null);
            user.bot = o.optBoolean("bot");
            user.premium = o.optBoolean("premium");
            user.self = user.id == selfId;
            users.put(user.id, user);
        }
        list = data.getJSONArray("chats");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            TLRPC.Chat chat = "channel".equals(o.getString("type")) ? new TLRPC.TL_channel() : new TLRPC.TL_chat();
            chat.id = o.getLong("id");
            chat.access_hash = o.optLong("access_hash");
            chat.title = o.getString("title");
            chat.megagroup = o.optBoolean("megagroup");
            chat.creator = o.optBoolean("creator");
            chats.put(chat.id, chat);
        }
        list = data.getJSONArray("messages");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            StoredMessage stored = store(o.getLong("dialog"), o.getLong("from"), o.getInt("date"), o.optString("text", ""));
            stored.media = StandInMedia.fromJson(o);
            stored.rich = StandInRich.fromJson(o.optJSONArray("rich"));
            stored.action = StandInWallet.gramTransfer(o.optJSONObject("gram_transfer"));
            JSONObject fwd = o.optJSONObject("fwd");
            if (fwd != null) {
                // forwarded from a channel's post
                stored.fwd = new TLRPC.MessageFwdHeader();
                stored.fwd.from_id = peer(-fwd.getLong("channel"), chats);
                stored.fwd.channel_post = fwd.getInt("post");
                stored.fwd.date = stored.date;
            }
        }

        handlers.put(TLRPC.TL_help_getAppConfig.constructor, this::getAppConfig);
        handlers.put(TLRPC.TL_users_getUsers.constructor, this::getUsers);
        handlers.put(TLRPC.TL_messages_getDialogs.constructor, this::getDialogs);
        handlers.put(TLRPC.TL_messages_getHistory.constructor, this::getHistory);
        handlers.put(TLRPC.TL_messages_sendMessage.constructor, this::sendMessage);
        handlers.put(TLRPC.TL_messages_sendMedia.constructor, this::sendMedia);
        media = new StandInMedia(this);
        handlers.put(TLRPC.TL_account_updateNotifySettings.constructor, this::updateNotifySettings);
        handlers.put(TLRPC.TL_channels_leaveChannel.constructor, this::leaveChannel);
        StandInFiles.register(this, data);
        StandInFeed.register(this, data.optJSONObject("feed"));
        StandInWallet.register(this, data.optJSONObject("wallet"));
        StandInWidgets.register(this, data.optJSONObject("widgets"));
        StandInBotProfileWidgets.register(this, data.optJSONObject("bot_profiles"));
        StandInCalls.register(this, data.optJSONObject("calls"));
        StandInPhoneCalls.register(this, data.has("calls") ? data.getJSONObject("calls").optJSONObject("private") : null);
        groupCalls = StandInGroupCalls.register(this, data.optJSONObject("calls"));
        streams.registerCalls();
        StandInDictation.register(this, data.optJSONObject("dictation"));
        StandInQr.register(this, data.optJSONObject("qr"));
        StandInEarnings.register(this, data);
        StandInStaking.register(this, data.optJSONObject("staking"));
        StandInGifts.register(this, data);
        stories = StandInStories.register(this, data.optJSONArray("stories"));
        auth = StandInAuth.register(this);
        wallet.registerCards();
    }

    public static StandInServer load() {
        String path = System.getProperty("standin.data");
        File file = path != null ? new File(path) : new File("stubs/server.json");
        if (!file.exists()) {
            file = new File("../stubs/server.json");
        }
        try {
            return new StandInServer(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException("stand-in server data " + file.getAbsolutePath(), e);
        }
    }

    /** Answers one request's bytes with the answer's bytes; throws {@link Error} to refuse it. */
    public synchronized byte[] handle(byte[] request) {
        SerializedData in = new SerializedData(request, TLDataSourceType.NETWORK);
        int constructor = in.readInt32(true);
        if (!auth.answers(constructor)) {
            throw new Error(401, "AUTH_KEY_UNREGISTERED");
        }
        Handler handler = handlers.get(constructor);
        if (handler == null) {
            throw new Error(400, "METHOD_NOT_SUPPORTED");
        }
        TLObject answer;
        try {
            answer = handler.answer(in);
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw new Error(400, "INPUT_REQUEST_INVALID");
        }
        SerializedData out = new SerializedData(answer.getObjectSize());
        answer.serializeToStream(out);
        return out.toByteArray();
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private StoredMessage store(long dialogId, long fromId, int date, String text) {
        StoredMessage message = new StoredMessage();
        // feed posts keep their own ids; the others are numbered in order after them
        message.id = messages.size() - posts + 1;
        message.dialogId = dialogId;
        message.fromId = fromId;
        message.date = date;
        message.text = text;
        messages.add(message);
        return message;
    }

    private int posts;

    /** A message with its own id (a feed post of a channel), kept before the data file's messages. */
    void storePost(long dialogId, int id, int date, String text) {
        StoredMessage message = new StoredMessage();
        message.id = id;
        message.dialogId = message.fromId = dialogId;
        message.date = date;
        message.text = text;
        messages.add(posts++, message);
    }

    private static TLRPC.Peer peer(long dialogId, HashMap<Long, TLRPC.Chat> chats) {
        if (dialogId > 0) {
            TLRPC.TL_peerUser peer = new TLRPC.TL_peerUser();
            peer.user_id = dialogId;
            return peer;
        }
        if (chats.get(-dialogId) instanceof TLRPC.TL_channel) {
            TLRPC.TL_peerChannel peer = new TLRPC.TL_peerChannel();
            peer.channel_id = -dialogId;
            return peer;
        }
        TLRPC.TL_peerChat peer = new TLRPC.TL_peerChat();
        peer.chat_id = -dialogId;
        return peer;
    }

    /** The message as the signed-in user sees it. */
    private TLRPC.Message toTL(StoredMessage stored) {
        TLRPC.Message message = stored.action != null ? new TLRPC.TL_messageService() : new TLRPC.TL_message();
        message.action = stored.action;
        message.id = stored.id;
        message.out = stored.fromId == selfId;
        message.from_id = peer(stored.fromId, chats);
        message.peer_id = peer(stored.dialogId, chats);
        message.date = stored.date;
        message.message = stored.text;
        message.media = stored.media;
        message.rich_message = stored.rich;
        message.reply_to = stored.replyTo;
        message.fwd_from = stored.fwd;
        return message;
    }

    /** Adds the users and chats the messages name to the answer's lists. */
    private void addPeers(ArrayList<StoredMessage> list, ArrayList<TLRPC.User> outUsers, ArrayList<TLRPC.Chat> outChats) {
        for (StoredMessage message : list) {
            for (long id : new long[]{message.dialogId, message.fromId, message.fwd != null ? -message.fwd.from_id.channel_id : 0}) {
                if (id > 0 && users.containsKey(id) && !outUsers.contains(users.get(id))) {
                    outUsers.add(users.get(id));
                } else if (id < 0 && chats.containsKey(-id) && !outChats.contains(chats.get(-id))) {
                    outChats.add(chats.get(-id));
                }
            }
        }
    }

    long dialogOf(TLRPC.InputPeer peer) {
        if (peer instanceof TLRPC.TL_inputPeerSelf) {
            return selfId;
        }
        if (peer instanceof TLRPC.TL_inputPeerUser) {
            TLRPC.TL_inputPeerUser p = (TLRPC.TL_inputPeerUser) peer;
            TLRPC.User user = users.get(p.user_id);
            if (user != null && user.access_hash == p.access_hash) {
                return user.id;
            }
        } else if (peer instanceof TLRPC.TL_inputPeerChat) {
            TLRPC.Chat chat = chats.get(((TLRPC.TL_inputPeerChat) peer).chat_id);
            if (chat instanceof TLRPC.TL_chat) {
                return -chat.id;
            }
        } else if (peer instanceof TLRPC.TL_inputPeerChannel) {
            TLRPC.TL_inputPeerChannel p = (TLRPC.TL_inputPeerChannel) peer;
            TLRPC.Chat chat = chats.get(p.channel_id);
            if (chat instanceof TLRPC.TL_channel && chat.access_hash == p.access_hash) {
                return -chat.id;
            }
        }
        throw new Error(400, "PEER_ID_INVALID");
    }

    /** Each dialog's mute date, as the user last set it. */
    final java.util.HashMap<Long, Integer> muteUntil = new java.util.HashMap<>();

    private TLObject updateNotifySettings(InputSerializedData stream) {
        TLRPC.TL_account_updateNotifySettings req = new TLRPC.TL_account_updateNotifySettings();
        req.readParams(stream, true);
        muteUntil.put(dialogOf(req.peer), req.mute_until);
        return new TLRPC.TL_boolTrue();
    }

    /** The channels the user left: they drop out of the dialogs. */
    final java.util.HashSet<Long> left = new java.util.HashSet<>();

    private TLObject leaveChannel(InputSerializedData stream) {
        TLRPC.TL_channels_leaveChannel req = new TLRPC.TL_channels_leaveChannel();
        req.readParams(stream, true);
        long dialogId = dialogOf(req.peer);
        if (!(chats.get(-dialogId) instanceof TLRPC.TL_channel) || !left.add(dialogId)) {
            throw new Error(400, "CHANNEL_INVALID");
        }
        return new TLRPC.TL_boolTrue();
    }

    private TLObject getAppConfig(InputSerializedData stream) {
        TLRPC.TL_help_getAppConfig req = new TLRPC.TL_help_getAppConfig();
        req.readParams(stream, true);
        int hash = appConfig.toString().hashCode();
        if (req.hash == hash) {
            return new TLRPC.TL_help_appConfigNotModified();
        }
        TLRPC.TL_help_appConfig answer = new TLRPC.TL_help_appConfig();
        answer.hash = hash;
        answer.config = json(appConfig);
        return answer;
    }

    private static TLRPC.JSONValue json(Object value) {
        if (value instanceof JSONObject) {
            TLRPC.TL_jsonObject object = new TLRPC.TL_jsonObject();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                TLRPC.TL_jsonObjectValue entry = new TLRPC.TL_jsonObjectValue();
                entry.key = keys.next();
                entry.value = json(((JSONObject) value).opt(entry.key));
                object.value.add(entry);
            }
            return object;
        }
        if (value instanceof JSONArray) {
            TLRPC.TL_jsonArray array = new TLRPC.TL_jsonArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                array.value.add(json(((JSONArray) value).opt(i)));
            }
            return array;
        }
        if (value instanceof Boolean) {
            TLRPC.TL_jsonBool bool = new TLRPC.TL_jsonBool();
            bool.value = (Boolean) value;
            return bool;
        }
        if (value instanceof Number) {
            TLRPC.TL_jsonNumber number = new TLRPC.TL_jsonNumber();
            number.value = ((Number) value).doubleValue();
            return number;
        }
        if (value instanceof String) {
            TLRPC.TL_jsonString string = new TLRPC.TL_jsonString();
            string.value = (String) value;
            return string;
        }
        return new TLRPC.TL_jsonNull();
    }

    private TLObject getUsers(InputSerializedData stream) {
        TLRPC.TL_users_getUsers req = new TLRPC.TL_users_getUsers();
        req.readParams(stream, true);
        Vector<TLRPC.User> answer = new Vector<>(TLRPC.User::TLdeserialize);
        for (TLRPC.InputUser inputUser : req.id) {
            long id = inputUser instanceof TLRPC.TL_inputUserSelf ? selfId : inputUser.user_id;
            TLRPC.User user = users.get(id);
            if (user != null && (id == selfId || user.access_hash == inputUser.access_hash)) {
                answer.objects.add(users.get(id));
            }
        }
        return answer;
    }

    private TLObject getDialogs(InputSerializedData stream) {
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        req.readParams(stream, true);
        // Each dialog's top message is its newest; dialogs go newest first.
        HashMap<Long, StoredMessage> top = new HashMap<>();
        HashMap<Long, Integer> unread = new HashMap<>();
        for (StoredMessage message : messages) {
            top.merge(message.dialogId, message, (kept, next) -> next.date >= kept.date ? next : kept);
            // Incoming messages after the user's own last one count as unread.
            unread.put(message.dialogId, message.fromId == selfId ? 0 : unread.getOrDefault(message.dialogId, 0) + 1);
        }
        ArrayList<StoredMessage> tops = new ArrayList<>(top.values());
        tops.sort((a, b) -> Integer.compare(b.date, a.date));
        // Only offset_date pages this list. Unlike Telegram, offset_id, offset_peer and the hash
        // are ignored, and a channel once left stays out of every later answer.
        tops.removeIf(m -> req.offset_date != 0 && m.date >= req.offset_date || left.contains(m.dialogId));
        while (tops.size() > Math.max(0, req.limit)) {
            tops.remove(tops.size() - 1);
        }
        TLRPC.TL_messages_dialogs answer = new TLRPC.TL_messages_dialogs();
        for (StoredMessage message : tops) {
            TLRPC.TL_dialog dialog = new TLRPC.TL_dialog();
            dialog.peer = peer(message.dialogId, chats);
            dialog.top_message = message.id;
            dialog.unread_count = unread.get(message.dialogId);
            answer.dialogs.add(dialog);
            answer.messages.add(toTL(message));
        }
        addPeers(tops, answer.users, answer.chats);
        return answer;
    }

    private TLObject getHistory(InputSerializedData stream) {
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.readParams(stream, true);
        long dialogId = dialogOf(req.peer);
        ArrayList<StoredMessage> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            StoredMessage message = messages.get(i);
            // Unlike Telegram, which orders history by message id and also honours add_offset,
            // max_id and min_id, only offset_id filters here, and the list is then sorted by date.
            if (message.dialogId == dialogId && (req.offset_id == 0 || message.id < req.offset_id)) {
                list.add(message);
            }
        }
        // newest first by date (the data file's messages and a channel's feed posts mix), then as stored
        list.sort((a, b) -> Integer.compare(b.date, a.date));
        while (list.size() > Math.max(0, req.limit)) {
            list.remove(list.size() - 1);
        }
        TLRPC.TL_messages_messages answer = new TLRPC.TL_messages_messages();
        for (StoredMessage message : list) {
            answer.messages.add(toTL(message));
        }
        addPeers(list, answer.users, answer.chats);
        return answer;
    }

    private TLObject sendMessage(InputSerializedData stream) {
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.readParams(stream, true);
        long dialogId = dialogOf(req.peer);
        if (req.message == null || req.message.trim().isEmpty()) {
            throw new Error(400, "MESSAGE_EMPTY");
        }
        TLRPC.Chat chat = chats.get(-dialogId);
        if (chat instanceof TLRPC.TL_channel && !chat.megagroup && !chat.creator) {
            throw new Error(403, "CHAT_WRITE_FORBIDDEN");
        }
        TLRPC.MessageReplyHeader replyTo = StandInRich.replyHeader(req.reply_to, req.reply_to == null ? null : find(dialogId, req.reply_to.reply_to_msg_id));
        // Only the text is stored: entities the request carries are dropped, unlike Telegram,
        // which keeps them with the message.
        StoredMessage stored = store(dialogId, selfId, now(), req.message);
        stored.replyTo = replyTo;
        TLRPC.TL_updates answer = newMessage(stored);
        answer.updates.add(0, messageId(stored, req.random_id));
        for (SentHook hook : sentHooks) hook.sent(dialogId, req.message.trim(), answer);
        return answer;
    }

    /** The rich message of the dialog's message with this id; an unknown id is refused. */
    private org.telegram.tgnet.tl.TL_iv.RichMessage find(long dialogId, int id) {
        for (StoredMessage message : messages) {
            if (message.dialogId == dialogId && message.id == id) {
                return message.rich != null ? message.rich : new org.telegram.tgnet.tl.TL_iv.RichMessage();
            }
        }
        throw new Error(400, "REPLY_MESSAGE_ID_INVALID");
    }

    /** Stores a service message (an action) from the user in the dialog; the updates tell of it. */
    TLRPC.TL_updates storeService(long dialogId, long fromId, TLRPC.MessageAction action) {
        StoredMessage stored = store(dialogId, fromId, now(), "");
        stored.action = action;
        return newMessage(stored);
    }

    /** The updates that tell the sender of its stored message. */
    private TLRPC.TL_updates newMessage(StoredMessage stored) {
        ArrayList<StoredMessage> sent = new ArrayList<>();
        sent.add(stored);
        TLRPC.TL_updates answer = new TLRPC.TL_updates();
        // Messages in every dialog go out as updateNewMessage with pts left unset, where Telegram
        // uses updateNewChannelMessage for channels and supergroups.
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = toTL(sent.get(0));
        answer.updates.add(update);
        addPeers(sent, answer.users, answer.chats);
        answer.date = now();
        return answer;
    }

    private TLObject sendMedia(InputSerializedData stream) {
        TLRPC.TL_messages_sendMedia req = new TLRPC.TL_messages_sendMedia();
        req.readParams(stream, true);
        long dialogId = dialogOf(req.peer);
        TLRPC.Chat chat = chats.get(-dialogId);
        if (chat instanceof TLRPC.TL_channel && !chat.megagroup && !chat.creator) {
            throw new Error(403, "CHAT_WRITE_FORBIDDEN");
        }
        TLRPC.MessageMedia joined = media.join(req.media);
        StoredMessage stored = store(dialogId, selfId, now(), req.message != null ? req.message.trim() : "");
        stored.media = joined;
        TLRPC.TL_updates answer = newMessage(stored);
        answer.updates.add(0, messageId(stored, req.random_id));
        return answer;
    }

    /** Gives the dialog's stored message with this id its media (a widget of the data file). */
    synchronized void setMedia(long dialogId, int id, TLRPC.MessageMedia media) {
        for (StoredMessage message : messages) {
            if (message.dialogId == dialogId && message.id == id) {
                message.media = media;
            }
        }
    }

    /** The media of the stored message with this id, or null: what the server keeps of a sent file. */
    public synchronized TLRPC.MessageMedia mediaOf(int id) {
        return id > 0 && id <= messages.size() - posts ? messages.get(posts + id - 1).media : null;
    }

    /** Areas' answers to a message the user sent, added to its updates (a bot editing its widget). */
    interface SentHook {
        void sent(long dialogId, String text, TLRPC.TL_updates updates);
    }

    final ArrayList<SentHook> sentHooks = new ArrayList<>();

    /** The update that tells of the dialog's stored message with this id, as it is now. */
    synchronized TLRPC.TL_updateEditMessage edited(long dialogId, int id) {
        TLRPC.TL_updateEditMessage update = new TLRPC.TL_updateEditMessage();
        for (StoredMessage message : messages) {
            if (message.dialogId == dialogId && message.id == id) update.message = toTL(message);
        }
        return update;
    }

    /** The update that names the server id of the message the client sent with this random id. */
    private static TLRPC.TL_updateMessageID messageId(StoredMessage stored, long randomId) {
        TLRPC.TL_updateMessageID update = new TLRPC.TL_updateMessageID();
        update.id = stored.id;
        update.random_id = randomId;
        return update;
    }
}
