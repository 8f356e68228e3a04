/*
 * Stand-in for the server's QR-share side (part of the messaging-server stand-in, hooked into
 * StandInServer's constructor), from server.json "qr": "paid_stars" (the stars non-contacts pay
 * to write the signed-in user), "privacy" (rules per privacy key: allow_all, disallow_all,
 * allow_contacts), "backdrops" (the QR theme backdrops), "preset_set" (the short name and
 * document ids of the free preset emoji set) and "emoji_packs" (the user's installed emoji packs).
 * contacts.resolveUsername finds a user by username; contacts.exportContactToken and
 * contacts.exportNoPaidMessagesToken make new random tokens (a temporary one expires in a minute,
 * the permanent one stays until revoked); messages.setShareTheme keeps a peer's theme, which
 * users.getFullUser then carries; messages.getStickerSet and messages.getEmojiStickers answer the
 * sets with documents of the emoji files (<id>.png as image/png, <id>.tgs as an animated one,
 * served by StandInFiles); account.getWallPaper answers a wallpaper of "wallpapers" (slug, id and
 * the id of its pattern file <id>.png) by slug, else 400 WALLPAPER_INVALID; "chat_wallpapers" gives a
 * user's chat the wallpaper of a slug, which users.getFullUser carries.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class StandInQr {

    private final StandInServer server;
    private final JSONObject data;
    private final HashMap<Long, TLRPC.ShareTheme> themes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String permanentToken;

    private StandInQr(StandInServer server, JSONObject data) {
        this.server = server;
        this.data = data != null ? data : new JSONObject();
    }

    static void register(StandInServer server, JSONObject data) {
        StandInQr qr = new StandInQr(server, data);
        server.handlers.put(TLRPC.TL_contacts_resolveUsername.constructor, qr::resolveUsername);
        server.handlers.put(TLRPC.TL_contacts_exportContactToken.constructor, qr::exportContactToken);
        server.handlers.put(TLRPC.TL_contacts_exportNoPaidMessagesToken.constructor, qr::exportNoPaidMessagesToken);
        server.handlers.put(TLRPC.TL_account_getGlobalPrivacySettings.constructor, qr::getGlobalPrivacySettings);
        server.handlers.put(TLRPC.TL_account_getPrivacy.constructor, qr::getPrivacy);
        server.handlers.put(TLRPC.TL_messages_setShareTheme.constructor, qr::setShareTheme);
        server.handlers.put(TLRPC.TL_messages_getShareThemeBackdrops.constructor, qr::getBackdrops);
        server.handlers.put(TLRPC.TL_messages_getStickerSet.constructor, qr::getStickerSet);
        server.handlers.put(TLRPC.TL_messages_getEmojiStickers.constructor, qr::getEmojiStickers);
        server.handlers.put(org.telegram.tgnet.tl.TL_account.getWallPaper.constructor, qr::getWallPaper);
        StandInServer.Handler fullUser = server.handlers.get(TLRPC.TL_users_getFullUser.constructor);
        if (fullUser != null) {
            server.handlers.put(TLRPC.TL_users_getFullUser.constructor, stream -> {
                TLObject answer = fullUser.answer(stream);
                if (answer instanceof TLRPC.UserFull) {
                    ((TLRPC.UserFull) answer).share_theme = qr.themes.get(((TLRPC.UserFull) answer).id);
                    JSONObject wallpapers = qr.data.optJSONObject("chat_wallpapers");
                    ((TLRPC.UserFull) answer).wallpaper = wallpapers != null ? qr.wallPaper(wallpapers.optString(String.valueOf(((TLRPC.UserFull) answer).id))) : null;
                }
                return answer;
            });
        }
    }

    private String token() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02x", b));
        return builder.toString();
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * This stub searches only users, matching the username while ignoring case; the Telegram API
     * also resolves channels and groups.
     */
    private TLObject resolveUsername(InputSerializedData stream) {
        TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
        req.readParams(stream, true);
        for (TLRPC.User user : server.users.values()) {
            if (user.username != null && user.username.equalsIgnoreCase(req.username)) {
                TLRPC.TL_contacts_resolvedPeer answer = new TLRPC.TL_contacts_resolvedPeer();
                TLRPC.TL_peerUser peer = new TLRPC.TL_peerUser();
                peer.user_id = user.id;
                answer.peer = peer;
                answer.users.add(user);
                return answer;
            }
        }
        throw new StandInServer.Error(400, "USERNAME_NOT_OCCUPIED");
    }

    private TLObject exportContactToken(InputSerializedData stream) {
        TLRPC.TL_exportedContactToken answer = new TLRPC.TL_exportedContactToken();
        answer.url = "tg://contact?token=" + token();
        answer.expires = now() + 3600;
        return answer;
    }

    private TLObject exportNoPaidMessagesToken(InputSerializedData stream) {
        TLRPC.TL_contacts_exportNoPaidMessagesToken req = new TLRPC.TL_contacts_exportNoPaidMessagesToken();
        req.readParams(stream, true);
        if (data.optLong("paid_stars") <= 0) {
            throw new StandInServer.Error(400, "PAID_MESSAGES_DISABLED");
        }
        TLRPC.TL_exportedNoPaidMessagesToken answer = new TLRPC.TL_exportedNoPaidMessagesToken();
        if (req.temporary) {
            answer.token = token();
            answer.expires = now() + 60;
        } else {
            if (permanentToken == null || req.revoke) permanentToken = token();
            answer.token = permanentToken;
        }
        answer.url = "";
        return answer;
    }

    /**
     * This stub fills in only the paid-stars amount; every other global privacy setting stays at
     * its default.
     */
    private TLObject getGlobalPrivacySettings(InputSerializedData stream) {
        TLRPC.TL_globalPrivacySettings answer = new TLRPC.TL_globalPrivacySettings();
        answer.noncontact_peers_paid_stars = data.optLong("paid_stars");
        return answer;
    }

    private TLObject getPrivacy(InputSerializedData stream) {
        TLRPC.TL_account_getPrivacy req = new TLRPC.TL_account_getPrivacy();
        req.readParams(stream, true);
        // This stub answers a bare vector of rules, where the Telegram API answers
        // account.privacyRules with users and chats; a key with no entry gives an empty list.
        Vector<TLRPC.PrivacyRule> answer = new Vector<>(TLRPC.PrivacyRule::TLdeserialize);
        JSONObject privacy = data.optJSONObject("privacy");
        JSONArray rules = privacy != null ? privacy.optJSONArray(String.valueOf(req.key)) : null;
        for (int i = 0; rules != null && i < rules.length(); i++) {
            String rule = rules.optString(i);
            answer.objects.add("allow_all".equals(rule) ? new TLRPC.TL_privacyValueAllowAll()
                : "allow_contacts".equals(rule) ? new TLRPC.TL_privacyValueAllowContacts() : new TLRPC.TL_privacyValueDisallowAll());
        }
        return answer;
    }

    private TLObject setShareTheme(InputSerializedData stream) {
        TLRPC.TL_messages_setShareTheme req = new TLRPC.TL_messages_setShareTheme();
        req.readParams(stream, true);
        long peerId;
        if (req.peer instanceof TLRPC.TL_inputPeerSelf) {
            peerId = server.selfId;
        } else if (req.peer instanceof TLRPC.TL_inputPeerUser && ((TLRPC.TL_inputPeerUser) req.peer).user_id == server.selfId) {
            peerId = server.selfId;
        } else {
            throw new StandInServer.Error(403, "CHAT_ADMIN_REQUIRED");
        }
        if (req.theme instanceof TLRPC.TL_inputShareThemeGift) {
            throw new StandInServer.Error(400, "STARGIFT_NOT_FOUND");
        }
        themes.put(peerId, req.theme instanceof TLRPC.TL_shareThemeDefault ? null : req.theme);
        return new TLRPC.TL_boolTrue();
    }

    private TLObject getBackdrops(InputSerializedData stream) {
        Vector<TLRPC.TL_shareThemeBackdropOption> answer = new Vector<>(TLRPC.TL_shareThemeBackdropOption::TLdeserialize);
        JSONArray list = data.optJSONArray("backdrops");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            TLRPC.TL_shareThemeBackdropOption option = new TLRPC.TL_shareThemeBackdropOption();
            option.id = o.optLong("id");
            option.center_color = (int) Long.parseLong(o.optString("center_color", "FF3E5A8C"), 16);
            option.edge_color = (int) Long.parseLong(o.optString("edge_color", "FF1B2640"), 16);
            option.pattern_color = (int) Long.parseLong(o.optString("pattern_color", "33FFFFFF"), 16);
            option.text_color = (int) Long.parseLong(o.optString("text_color", "FF1B2640"), 16);
            option.pattern_slug = o.optString("pattern_slug", "");
            answer.objects.add(option);
        }
        return answer;
    }

    private TLRPC.TL_messages_stickerSet set(JSONObject o) {
        TLRPC.TL_messages_stickerSet answer = new TLRPC.TL_messages_stickerSet();
        answer.set = new TLRPC.StickerSet();
        answer.set.id = o.optLong("id");
        answer.set.title = o.optString("title");
        answer.set.short_name = o.optString("short_name");
        JSONArray ids = o.optJSONArray("documents");
        File dir = StandInFiles.directory();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            long id = ids.optLong(i);
            File file = new File(dir, id + ".png");
            boolean lottie = !file.exists();
            if (lottie) file = new File(dir, id + ".tgs");
            if (!file.exists()) continue;
            // These documents carry only a file name attribute, with no sticker or custom-emoji
            // attribute and no thumbnails, unlike the sticker documents of the Telegram API.
            TLRPC.TL_document document = new TLRPC.TL_document();
            document.id = id;
            document.dc_id = 1;
            document.mime_type = lottie ? "application/x-tgsticker" : "image/png";
            document.size = file.length();
            TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
            name.file_name = file.getName();
            document.attributes.add(name);
            answer.documents.add(document);
        }
        return answer;
    }

    private TLObject getStickerSet(InputSerializedData stream) {
        TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
        req.readParams(stream, true);
        // This stub matches only a short-name lookup; a set asked for by id or any other input
        // gives STICKERSET_INVALID here, whereas the Telegram API resolves those too.
        String name = req.stickerset instanceof TLRPC.TL_inputStickerSetShortName ? ((TLRPC.TL_inputStickerSetShortName) req.stickerset).short_name : null;
        ArrayList<JSONObject> sets = new ArrayList<>();
        if (data.optJSONObject("preset_set") != null) sets.add(data.optJSONObject("preset_set"));
        JSONArray packs = data.optJSONArray("emoji_packs");
        for (int i = 0; packs != null && i < packs.length(); i++) sets.add(packs.optJSONObject(i));
        for (JSONObject o : sets) {
            if (o.optString("short_name").equalsIgnoreCase(name)) return set(o);
        }
        throw new StandInServer.Error(400, "STICKERSET_INVALID");
    }

    private TLObject getWallPaper(InputSerializedData stream) {
        org.telegram.tgnet.tl.TL_account.getWallPaper req = new org.telegram.tgnet.tl.TL_account.getWallPaper();
        req.readParams(stream, true);
        // This stub matches only a slug; a wallpaper asked for by id gives WALLPAPER_INVALID here,
        // unlike the Telegram API.
        String slug = req.wallpaper instanceof TLRPC.TL_inputWallPaperSlug ? ((TLRPC.TL_inputWallPaperSlug) req.wallpaper).slug : null;
        TLRPC.TL_wallPaper answer = wallPaper(slug);
        if (answer == null) throw new StandInServer.Error(400, "WALLPAPER_INVALID");
        return answer;
    }

    private TLRPC.TL_wallPaper wallPaper(String slug) {
        JSONArray list = data.optJSONArray("wallpapers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            File file = new File(StandInFiles.directory(), o.optLong("document") + ".png");
            if (!o.optString("slug").equals(slug) || !file.exists()) continue;
            TLRPC.TL_wallPaper answer = new TLRPC.TL_wallPaper();
            answer.id = o.optLong("id");
            answer.slug = slug;
            TLRPC.TL_document document = new TLRPC.TL_document();
            document.id = o.optLong("document");
            document.dc_id = 1;
            document.mime_type = "image/png";
            document.size = file.length();
            TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
            name.file_name = file.getName();
            document.attributes.add(name);
            answer.document = document;
            return answer;
        }
        return null;
    }

    /**
     * This stub answers a bare vector of sets, where the Telegram API answers
     * messages.allStickers.
     */
    private TLObject getEmojiStickers(InputSerializedData stream) {
        Vector<TLRPC.TL_messages_stickerSet> answer = new Vector<>(TLRPC.TL_messages_stickerSet::TLdeserialize);
        JSONArray packs = data.optJSONArray("emoji_packs");
        for (int i = 0; packs != null && i < packs.length(); i++) answer.objects.add(set(packs.optJSONObject(i)));
        return answer;
    }
}
