/*
 * Stand-in for the server's widget side (part of the messaging-server stand-in, hooked into
 * StandInServer's constructor), from server.json "widgets": "profiles" (a bot's profile widget:
 * bot id, html, can_query, background_query, chat_data, public_data) and "messages" (the widget
 * data of a widget message: dialog, msg_id, public_data; with "html", the data file's message with
 * that id gets it as its widget media), plus "answers" (per bot: query data ->
 * new public data) and "period" (the polling period the server asks for, seconds). Words a bot
 * knows, sent to it, edit its widget messages' public data (updateEditMessage) and become its
 * profile widget's chat data (updateBotProfileWidgetData).
 * users.getFullUser gives a bot its profile widget (the html zlib-compressed as the payload);
 * messages.getWidgetPublicData and bots.getProfileWidgetPublicData answer "not modified" while the
 * client's hash is current; a query (messages.getBotWidgetQueryAnswer, its older layer, and
 * bots.getProfileWidgetQueryAnswer) to a bot sets that bot's public data to the answer its data
 * maps to, bumps the hash and returns it; data the bot doesn't know gets 400 WIDGET_QUERY_INVALID,
 * and a widget without the query right 403 WIDGET_QUERY_FORBIDDEN.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.tgnet.tl.TL_update;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.DeflaterOutputStream;

public class StandInWidgets {

    static class Data {
        long botId;
        String publicData;
        long hash;
        boolean canQuery;
    }

    private final StandInServer server;
    final HashMap<Long, TL_bots.TL_botProfileWidget> profiles = new HashMap<>();
    final HashMap<Long, Data> profileData = new HashMap<>();
    final HashMap<String, Data> messageData = new HashMap<>();
    private JSONObject answers = new JSONObject();
    private int period = 30;

    private StandInWidgets(StandInServer server) {
        this.server = server;
    }

    public static void register(StandInServer server, JSONObject data) throws Exception {
        StandInWidgets widgets = new StandInWidgets(server);
        if (data != null) {
            widgets.period = data.optInt("period", 30);
            widgets.answers = data.optJSONObject("answers") != null ? data.getJSONObject("answers") : new JSONObject();
            JSONArray list = data.optJSONArray("profiles");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                TL_bots.TL_botProfileWidget widget = new TL_bots.TL_botProfileWidget();
                widget.payload = deflate(o.getString("html"));
                widget.can_query = o.optBoolean("can_query");
                widget.background_query = o.optBoolean("background_query");
                widget.chat_data = o.optString("chat_data", null);
                Data state = new Data();
                state.botId = o.getLong("bot");
                state.publicData = o.optString("public_data", "");
                state.hash = 1;
                state.canQuery = widget.can_query;
                widget.public_data = state.publicData;
                widget.public_data_hash = state.hash;
                widgets.profiles.put(state.botId, widget);
                widgets.profileData.put(state.botId, state);
            }
            list = data.optJSONArray("messages");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Data state = new Data();
                state.botId = o.optLong("bot", o.getLong("dialog"));
                state.publicData = o.optString("public_data", "");
                state.hash = 1;
                state.canQuery = o.optBoolean("can_query", true);
                widgets.messageData.put(o.getLong("dialog") + "/" + o.getInt("msg_id"), state);
                if (o.has("html")) {
                    TLRPC.TL_messageMediaWidget media = new TLRPC.TL_messageMediaWidget();
                    media.widget_id = o.getLong("dialog") * 1000 + o.getInt("msg_id");
                    media.payload = deflate(o.getString("html"));
                    media.can_query = state.canQuery;
                    media.public_data = state.publicData;
                    media.public_data_hash = state.hash;
                    media.width = o.optInt("width");
                    media.height = o.optInt("height");
                    server.setMedia(o.getLong("dialog"), o.getInt("msg_id"), media);
                    widgets.media.put(o.getLong("dialog") + "/" + o.getInt("msg_id"), media);
                }
            }
        }
        server.sentHooks.add(widgets::onSent);
        server.handlers.put(TLRPC.TL_users_getFullUser.constructor, widgets::getFullUser);
        server.handlers.put(TLRPC.TL_messages_getWidgetPublicData.constructor, widgets::getWidgetPublicData);
        server.handlers.put(TL_bots.getProfileWidgetPublicData.constructor, widgets::getProfileWidgetPublicData);
        server.handlers.put(TLRPC.TL_messages_getBotWidgetQueryAnswer.constructor, stream -> widgets.getBotWidgetQueryAnswer(stream, new TLRPC.TL_messages_getBotWidgetQueryAnswer()));
        server.handlers.put(TLRPC.TL_messages_getBotWidgetQueryAnswer_layer233.constructor, stream -> widgets.getBotWidgetQueryAnswer(stream, new TLRPC.TL_messages_getBotWidgetQueryAnswer_layer233()));
        server.handlers.put(TL_bots.getProfileWidgetQueryAnswer.constructor, widgets::getProfileWidgetQueryAnswer);
    }

    static byte[] deflate(String html) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
            zip.write(html.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private long userOf(TLRPC.InputUser input) {
        long id = input instanceof TLRPC.TL_inputUserSelf ? server.selfId
                : input instanceof TLRPC.TL_inputUser ? ((TLRPC.TL_inputUser) input).user_id : 0;
        TLRPC.User user = server.users.get(id);
        if (user == null || input instanceof TLRPC.TL_inputUser && user.access_hash != ((TLRPC.TL_inputUser) input).access_hash) {
            throw new StandInServer.Error(400, "USER_ID_INVALID");
        }
        return id;
    }

    private TLObject getFullUser(InputSerializedData stream) {
        TLRPC.TL_users_getFullUser req = new TLRPC.TL_users_getFullUser();
        req.readParams(stream, true);
        TLRPC.UserFull full = new TLRPC.UserFull();
        full.id = userOf(req.id);
        full.bot_profile_widget = profiles.get(full.id);
        return full;
    }

    private TLObject publicData(Data state, long hash) {
        if (state.hash == hash) {
            TLRPC.TL_messages_widgetPublicDataNotModified answer = new TLRPC.TL_messages_widgetPublicDataNotModified();
            answer.period = period;
            return answer;
        }
        TLRPC.TL_messages_widgetPublicData answer = new TLRPC.TL_messages_widgetPublicData();
        answer.period = period;
        answer.hash = state.hash;
        answer.data = state.publicData;
        return answer;
    }

    private Data messageState(TLRPC.InputPeer peer, int msgId) {
        Data state = messageData.get(server.dialogOf(peer) + "/" + msgId);
        if (state == null) throw new StandInServer.Error(400, "MESSAGE_ID_INVALID");
        return state;
    }

    private TLObject getWidgetPublicData(InputSerializedData stream) {
        TLRPC.TL_messages_getWidgetPublicData req = new TLRPC.TL_messages_getWidgetPublicData();
        req.readParams(stream, true);
        return publicData(messageState(req.peer, req.msg_id), req.hash);
    }

    private TLObject getProfileWidgetPublicData(InputSerializedData stream) {
        TL_bots.getProfileWidgetPublicData req = new TL_bots.getProfileWidgetPublicData();
        req.readParams(stream, true);
        Data state = profileData.get(userOf(req.bot));
        if (state == null) throw new StandInServer.Error(400, "BOT_WIDGET_NOT_FOUND");
        return publicData(state, req.hash);
    }

    /** The bot answers the query's data with its new public data, which every copy of its widget then polls. */
    private TLObject answer(Data state, byte[] data) {
        if (!state.canQuery) throw new StandInServer.Error(403, "WIDGET_QUERY_FORBIDDEN");
        JSONObject bot = answers.optJSONObject(String.valueOf(state.botId));
        String query = new String(data, StandardCharsets.UTF_8);
        if (bot == null || !bot.has(query)) throw new StandInServer.Error(400, "WIDGET_QUERY_INVALID");
        String result = bot.optString(query);
        for (Data each : profileData.values()) {
            if (each.botId == state.botId) update(each, result);
        }
        for (Data each : messageData.values()) {
            if (each.botId == state.botId) update(each, result);
        }
        TLRPC.TL_messages_botWidgetQueryAnswer answer = new TLRPC.TL_messages_botWidgetQueryAnswer();
        answer.result = result;
        return answer;
    }

    private void update(Data state, String publicData) {
        if (!publicData.equals(state.publicData)) {
            state.publicData = publicData;
            state.hash++;
            TL_bots.TL_botProfileWidget widget = profiles.get(state.botId);
            if (widget != null && profileData.get(state.botId) == state) {
                widget.public_data = publicData;
                widget.public_data_hash = state.hash;
            }
        }
    }

    private TLObject getBotWidgetQueryAnswer(InputSerializedData stream, TLRPC.TL_messages_getBotWidgetQueryAnswer req) {
        req.readParams(stream, true);
        return answer(messageState(req.peer, req.msg_id), req.data);
    }

    private TLObject getProfileWidgetQueryAnswer(InputSerializedData stream) {
        TL_bots.getProfileWidgetQueryAnswer req = new TL_bots.getProfileWidgetQueryAnswer();
        req.readParams(stream, true);
        Data state = profileData.get(userOf(req.bot));
        if (state == null) throw new StandInServer.Error(400, "BOT_WIDGET_NOT_FOUND");
        return answer(state, req.data);
    }

    private final HashMap<String, TLRPC.TL_messageMediaWidget> media = new HashMap<>();

    /**
     * A bot that knows the words sent to it edits its widget messages there to the public data they
     * map to, and its profile widget's chat data to the words.
     */
    private void onSent(long dialogId, String text, TLRPC.TL_updates updates) {
        JSONObject bot = answers.optJSONObject(String.valueOf(dialogId));
        if (bot == null || !bot.has(text)) return;
        for (java.util.Map.Entry<String, Data> each : messageData.entrySet()) {
            TLRPC.TL_messageMediaWidget widget = media.get(each.getKey());
            if (each.getValue().botId != dialogId || widget == null) continue;
            update(each.getValue(), bot.optString(text));
            widget.public_data = each.getValue().publicData;
            widget.public_data_hash = each.getValue().hash;
            updates.updates.add(server.edited(dialogId, Integer.parseInt(each.getKey().substring(each.getKey().indexOf('/') + 1))));
        }
        // the bot keeps the city as its profile widget's chat data, and says so
        TL_bots.TL_botProfileWidget profile = profiles.get(dialogId);
        if (profile != null && !text.equals(profile.chat_data)) {
            profile.chat_data = text;
            TL_update.TL_updateBotProfileWidgetData update = new TL_update.TL_updateBotProfileWidgetData();
            update.bot_id = dialogId;
            update.chat_data = text;
            updates.updates.add(update);
        }
    }
}
