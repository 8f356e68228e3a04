package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.tgnet.tl.TL_aicompose;

import java.util.ArrayList;
import java.util.HashMap;

/** One account's sticker and emoji sets: the installed ones by type and the sets loaded by name. */
public class MediaDataController {

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_EMOJIPACKS = 5;

    private static final MediaDataController[] Instance = new MediaDataController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final HashMap<Integer, ArrayList<TLRPC.TL_messages_stickerSet>> stickerSets = new HashMap<>();
    private final HashMap<String, TLRPC.TL_messages_stickerSet> setsByName = new HashMap<>();
    private final HashMap<String, ArrayList<Utilities.Callback<TLRPC.TL_messages_stickerSet>>> loadingSets = new HashMap<>();
    /** The chats' AI compose styles known so far; a chat with no style maps to null. */
    private final HashMap<Long, TL_aicompose.inputAiComposeStyle> aiChatStyles = new HashMap<>();
    private final java.util.HashSet<Long> loadingAiChatStyles = new java.util.HashSet<>();

    public static MediaDataController getInstance(int num) {
        MediaDataController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (MediaDataController.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new MediaDataController(num);
                }
            }
        }
        return localInstance;
    }

    public MediaDataController(int num) {
        currentAccount = num;
    }

    /**
     * The installed sets of a type (5: emoji packs). The emoji packs are loaded on the first call;
     * stickersDidLoad is posted with the type when they arrive.
     */
    public ArrayList<TLRPC.TL_messages_stickerSet> getStickerSets(int type) {
        ArrayList<TLRPC.TL_messages_stickerSet> sets = stickerSets.get(type);
        if (sets == null) {
            stickerSets.put(type, sets = new ArrayList<>());
            if (type == TYPE_EMOJIPACKS) loadEmojiPacks(sets);
        }
        return sets;
    }

    private void loadEmojiPacks(ArrayList<TLRPC.TL_messages_stickerSet> sets) {
        ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_messages_getEmojiStickers(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof Vector)) return;
            sets.clear();
            for (Object o : ((Vector<?>) response).objects) {
                if (o instanceof TLRPC.TL_messages_stickerSet) sets.add((TLRPC.TL_messages_stickerSet) o);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.stickersDidLoad, TYPE_EMOJIPACKS, true);
        }));
    }

    /**
     * The set when it is loaded already, else null; then it is requested and onResponse gets it
     * (or null) on the UI thread, and stickersDidLoad is posted for the emoji packs.
     */
    public TLRPC.TL_messages_stickerSet getStickerSet(TLRPC.InputStickerSet inputStickerSet, Integer hash, boolean cacheOnly, boolean notify, Utilities.Callback<TLRPC.TL_messages_stickerSet> onResponse) {
        String name = inputStickerSet instanceof TLRPC.TL_inputStickerSetShortName ? ((TLRPC.TL_inputStickerSetShortName) inputStickerSet).short_name : null;
        if (TextUtils.isEmpty(name)) return null;
        String key = name.toLowerCase();
        TLRPC.TL_messages_stickerSet set = setsByName.get(key);
        if (set != null || cacheOnly) return set;
        ArrayList<Utilities.Callback<TLRPC.TL_messages_stickerSet>> waiting = loadingSets.get(key);
        if (waiting != null) {
            if (onResponse != null) waiting.add(onResponse);
            return null;
        }
        loadingSets.put(key, waiting = new ArrayList<>());
        if (onResponse != null) waiting.add(onResponse);
        TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
        req.stickerset = inputStickerSet;
        req.hash = hash != null ? hash : 0;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            TLRPC.TL_messages_stickerSet loaded = response instanceof TLRPC.TL_messages_stickerSet ? (TLRPC.TL_messages_stickerSet) response : null;
            if (loaded != null) setsByName.put(key, loaded);
            ArrayList<Utilities.Callback<TLRPC.TL_messages_stickerSet>> callbacks = loadingSets.remove(key);
            for (int i = 0; callbacks != null && i < callbacks.size(); i++) {
                callbacks.get(i).run(loaded);
            }
            if (loaded != null && notify) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.stickersDidLoad, TYPE_EMOJIPACKS, true);
            }
        }));
        return null;
    }

    /**
     * The chat's AI compose style as the server keeps it, or null. The first call for a chat
     * loads it; aiChatStyleLoaded is posted with the dialog id when it arrives.
     */
    public TL_aicompose.inputAiComposeStyle getAiChatStyle(long dialogId) {
        if (!aiChatStyles.containsKey(dialogId) && loadingAiChatStyles.add(dialogId)) {
            TL_aicompose.getChatStyle req = new TL_aicompose.getChatStyle();
            req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
                loadingAiChatStyles.remove(dialogId);
                // a style set while this was loading wins
                if (res == null || aiChatStyles.containsKey(dialogId)) return;
                aiChatStyles.put(dialogId, res.style);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.aiChatStyleLoaded, dialogId);
            });
        }
        return aiChatStyles.get(dialogId);
    }

    /** Keeps the chat's AI compose style (null clears it) here and at the server. */
    public void setAiChatStyle(long dialogId, TL_aicompose.inputAiComposeStyle style) {
        aiChatStyles.put(dialogId, style);
        TL_aicompose.setChatStyle req = new TL_aicompose.setChatStyle();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
        req.style = style;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, null);
    }

    /**
     * The entities of the text's style spans: bold, italic, underline, strike (when allowed),
     * spoiler, monospace as code, and links.
     */
    public ArrayList<TLRPC.MessageEntity> getEntities(CharSequence[] message, boolean allowStrike) {
        ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        if (!(message[0] instanceof android.text.Spanned)) return entities;
        android.text.Spanned spanned = (android.text.Spanned) message[0];
        for (Object span : spanned.getSpans(0, spanned.length(), Object.class)) {
            int start = spanned.getSpanStart(span), end = spanned.getSpanEnd(span);
            if (start >= end) continue;
            if (span instanceof org.telegram.ui.Components.TextStyleSpan) {
                int flags = ((org.telegram.ui.Components.TextStyleSpan) span).getTextStyleRun().flags;
                if ((flags & org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_BOLD) != 0) addEntity(entities, new TLRPC.TL_messageEntityBold(), start, end);
                if ((flags & org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_ITALIC) != 0) addEntity(entities, new TLRPC.TL_messageEntityItalic(), start, end);
                if ((flags & org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_UNDERLINE) != 0) addEntity(entities, new TLRPC.TL_messageEntityUnderline(), start, end);
                if (allowStrike && (flags & org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_STRIKE) != 0) addEntity(entities, new TLRPC.TL_messageEntityStrike(), start, end);
                if ((flags & org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_SPOILER) != 0) addEntity(entities, new TLRPC.TL_messageEntitySpoiler(), start, end);
                if ((flags & org.telegram.ui.Components.TextStyleSpan.FLAG_STYLE_MONO) != 0) addEntity(entities, new TLRPC.TL_messageEntityCode(), start, end);
            } else if (span instanceof org.telegram.ui.Components.URLSpanMono) {
                addEntity(entities, new TLRPC.TL_messageEntityCode(), start, end);
            } else if (span instanceof android.text.style.URLSpan) {
                TLRPC.MessageEntity entity = addEntity(entities, new TLRPC.TL_messageEntityTextUrl(), start, end);
                entity.url = ((android.text.style.URLSpan) span).getURL();
            }
        }
        return entities;
    }

    private static TLRPC.MessageEntity addEntity(ArrayList<TLRPC.MessageEntity> entities, TLRPC.MessageEntity entity, int start, int end) {
        entity.offset = start;
        entity.length = end - start;
        entities.add(entity);
        return entity;
    }

    /** The people the user talks with most lately, best first. */
    public final ArrayList<TLRPC.TL_topPeer> hints = new ArrayList<>();

    /**
     * Rebuilds the hints from the account's chats with users, the latest chat rated highest, and
     * posts reloadHints.
     */
    public void loadHints(boolean cache) {
        ArrayList<TLRPC.Dialog> dialogs = MessagesController.getInstance(currentAccount).dialogsUsersOnly;
        hints.clear();
        for (int i = 0; i < dialogs.size(); i++) {
            TLRPC.TL_topPeer peer = new TLRPC.TL_topPeer();
            peer.peer = new TLRPC.TL_peerUser();
            peer.peer.user_id = dialogs.get(i).id;
            peer.rating = dialogs.size() - i;
            hints.add(peer);
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.reloadHints);
    }
}
