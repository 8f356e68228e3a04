/*
 * Stand-in for the server's side of a bot's profile page (part of the messaging-server stand-in,
 * hooked into StandInServer's constructor after StandInWidgets), from server.json "bot_profiles":
 * "blocked" (the peers the user has stopped or blocked) and "main_apps" (per bot: its main app's
 * address). contacts.block and contacts.unblock change the blocked set, which users.getFullUser
 * reports as the full info's blocked flag (the rest of the answer is StandInWidgets'); a report
 * (messages.reportSpam) is counted per peer; messages.requestMainWebView gives the bot's main app
 * address with the user's id in its fragment, and BOT_APP_INVALID for a bot without one.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;

public class StandInBotProfileWidgets {

    private final StandInServer server;
    final HashSet<Long> blocked = new HashSet<>();
    final HashMap<Long, Integer> reports = new HashMap<>();
    private final HashMap<Long, String> mainApps = new HashMap<>();

    private StandInBotProfileWidgets(StandInServer server) {
        this.server = server;
    }

    public static void register(StandInServer server, JSONObject data) throws Exception {
        StandInBotProfileWidgets profiles = new StandInBotProfileWidgets(server);
        JSONArray list = data == null ? null : data.optJSONArray("blocked");
        for (int i = 0; list != null && i < list.length(); i++) {
            profiles.blocked.add(list.getLong(i));
        }
        JSONObject apps = data == null ? null : data.optJSONObject("main_apps");
        for (java.util.Iterator<String> it = apps == null ? null : apps.keys(); it != null && it.hasNext(); ) {
            String bot = it.next();
            profiles.mainApps.put(Long.parseLong(bot), apps.getString(bot));
            TLRPC.User user = server.users.get(Long.parseLong(bot));
            if (user != null) user.bot_has_main_app = true;
        }
        StandInServer.Handler fullUser = server.handlers.get(TLRPC.TL_users_getFullUser.constructor);
        server.handlers.put(TLRPC.TL_users_getFullUser.constructor, stream -> {
            TLRPC.UserFull full = (TLRPC.UserFull) fullUser.answer(stream);
            full.blocked = profiles.blocked.contains(full.id);
            return full;
        });
        server.handlers.put(TLRPC.TL_contacts_block.constructor, stream -> profiles.block(stream, new TLRPC.TL_contacts_block(), true));
        server.handlers.put(TLRPC.TL_contacts_unblock.constructor, stream -> profiles.block(stream, new TLRPC.TL_contacts_unblock(), false));
        server.handlers.put(TLRPC.TL_messages_reportSpam.constructor, profiles::reportSpam);
        server.handlers.put(TLRPC.TL_messages_requestMainWebView.constructor, profiles::requestMainWebView);
    }

    private TLObject block(InputSerializedData stream, TLRPC.TL_contacts_block req, boolean block) {
        req.readParams(stream, true);
        long peer = server.dialogOf(req.id);
        boolean changed = block ? blocked.add(peer) : blocked.remove(peer);
        return changed ? new TLRPC.TL_boolTrue() : new TLRPC.TL_boolFalse();
    }

    private TLObject reportSpam(InputSerializedData stream) {
        TLRPC.TL_messages_reportSpam req = new TLRPC.TL_messages_reportSpam();
        req.readParams(stream, true);
        reports.merge(server.dialogOf(req.peer), 1, Integer::sum);
        return new TLRPC.TL_boolTrue();
    }

    private TLObject requestMainWebView(InputSerializedData stream) {
        TLRPC.TL_messages_requestMainWebView req = new TLRPC.TL_messages_requestMainWebView();
        req.readParams(stream, true);
        long bot = req.bot instanceof TLRPC.TL_inputUser ? ((TLRPC.TL_inputUser) req.bot).user_id : 0;
        String app = mainApps.get(bot);
        if (app == null) throw new StandInServer.Error(400, "BOT_APP_INVALID");
        TLRPC.TL_webViewResultUrl answer = new TLRPC.TL_webViewResultUrl();
        answer.url = app + "#user=" + server.selfId;
        return answer;
    }
}
