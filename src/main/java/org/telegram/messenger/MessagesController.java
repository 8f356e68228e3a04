package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One account's users, chats and dialogs as the server sent them, and the requests that load and
 * change them. Answers are applied on the UI thread and announced through the account's
 * {@link NotificationCenter}.
 */
public class MessagesController {

    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, TLObject> objectsByUsernames = new ConcurrentHashMap<>();

    /** The account's dialogs, newest top message first. UI thread only. */
    public final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    /** The dialogs with users, in allDialogs' order. */
    public final ArrayList<TLRPC.Dialog> dialogsUsersOnly = new ArrayList<>();
    private final ConcurrentHashMap<Long, TLRPC.Dialog> dialogs_dict = new ConcurrentHashMap<>();
    /** Each dialog's top message, by dialog id. */
    public final ConcurrentHashMap<Long, MessageObject> dialogMessage = new ConcurrentHashMap<>();
    private boolean loadingDialogs;

    public final AppGlobalConfig config;
    /** The datacenter that serves web files and the chain API proxy. */
    public int webFileDatacenterId = 4;

    public static MessagesController getInstance(int num) {
        MessagesController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (MessagesController.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new MessagesController(num);
                }
            }
        }
        return localInstance;
    }

    public MessagesController(int num) {
        currentAccount = num;
        config = AppGlobalConfig.getInstance(num);
        // the server's kill switch unloads running widgets
        config.widgetsDisabled.addListener(org.telegram.utils.twidget.WidgetMedia::onKillSwitch);
    }

    public static SharedPreferences getMainSettings(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig" + account, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    /** Speech recognition on this device; a setting the account can switch off. */
    public boolean speechToTextAllowed() {
        return getMainSettings(currentAccount).getBoolean("speech_to_text_allowed", true);
    }

    public TLRPC.User getUser(Long id) {
        return id == null ? null : users.get(id);
    }

    private final ConcurrentHashMap<Long, TLRPC.UserFull> fullUsers = new ConcurrentHashMap<>();

    /** The user's full info as last loaded by {@link #loadFullUser}, or null. */
    public TLRPC.UserFull getUserFull(long id) {
        return fullUsers.get(id);
    }

    /** Loads the user's full info (a bot's profile widget, blocked); posts userInfoDidLoad with (id, UserFull). */
    public void loadFullUser(TLRPC.User user, int classGuid, boolean force) {
        if (user == null || !force && fullUsers.containsKey(user.id)) return;
        TLRPC.TL_users_getFullUser req = new TLRPC.TL_users_getFullUser();
        req.id = getInputUser(user.id);
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof TLRPC.UserFull)) return;
            TLRPC.UserFull full = (TLRPC.UserFull) response;
            fullUsers.put(user.id, full);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.userInfoDidLoad, user.id, full);
        }));
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }

    public TLRPC.Chat getChat(Long id) {
        return id == null ? null : chats.get(id);
    }

    /** The cached user or chat with this public username, or null. */
    public TLObject getUserOrChat(String username) {
        return TextUtils.isEmpty(username) ? null : objectsByUsernames.get(username.toLowerCase());
    }

    /** Caches the user; the user marked self becomes the account's current user. */
    public boolean putUser(TLRPC.User user, boolean fromCache) {
        if (user == null) {
            return false;
        }
        users.put(user.id, user);
        if (!TextUtils.isEmpty(user.username)) {
            objectsByUsernames.put(user.username.toLowerCase(), user);
        }
        if (user.self && !fromCache) {
            UserConfig.getInstance(currentAccount).setCurrentUser(user);
            UserConfig.getInstance(currentAccount).saveConfig();
        }
        return true;
    }

    public void putUsers(ArrayList<TLRPC.User> users, boolean fromCache) {
        if (users == null) {
            return;
        }
        for (int i = 0; i < users.size(); i++) {
            putUser(users.get(i), fromCache);
        }
    }

    public void putChat(TLRPC.Chat chat, boolean fromCache) {
        if (chat == null) {
            return;
        }
        TLRPC.Chat old = chats.get(chat.id);
        if (chat.min && old != null && !old.min) {
            return;
        }
        chats.put(chat.id, chat);
    }

    public void putChats(ArrayList<TLRPC.Chat> chats, boolean fromCache) {
        if (chats == null) {
            return;
        }
        for (int i = 0; i < chats.size(); i++) {
            putChat(chats.get(i), fromCache);
        }
    }

    /** Name colours beyond the 7 built-in ones, as the server lists them; null until it does. */
    public PeerColors peerColors;

    public static class PeerColors {
        public final java.util.ArrayList<PeerColor> colors = new java.util.ArrayList<>();

        public PeerColor getColor(int colorId) {
            for (PeerColor color : colors) {
                if (color.id == colorId) return color;
            }
            return null;
        }
    }

    public static class PeerColor {
        public int id;
        public int[] colors = new int[0];

        /** The i-th colour of the set (the first is the name's). */
        public int getColor(int i, org.telegram.ui.ActionBar.Theme.ResourcesProvider resourcesProvider) {
            return colors[Math.max(0, Math.min(i, colors.length - 1))];
        }
    }

    /** Content of the chat may not be copied or forwarded. */
    public boolean isPeerNoForwards(long dialogId) {
        if (dialogId >= 0) return false;
        TLRPC.Chat chat = getChat(-dialogId);
        return chat != null && chat.noforwards;
    }

    public TLRPC.Dialog getDialog(long dialogId) {
        return dialogs_dict.get(dialogId);
    }

    public TLRPC.Peer getPeer(long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) {
            TLRPC.TL_peerUser peer = new TLRPC.TL_peerUser();
            peer.user_id = dialogId;
            return peer;
        }
        TLRPC.Chat chat = getChat(-dialogId);
        if (chat instanceof TLRPC.TL_channel) {
            TLRPC.TL_peerChannel peer = new TLRPC.TL_peerChannel();
            peer.channel_id = -dialogId;
            return peer;
        }
        TLRPC.TL_peerChat peer = new TLRPC.TL_peerChat();
        peer.chat_id = -dialogId;
        return peer;
    }

    public boolean isDialogMuted(long dialogId, long topicId) {
        return NotificationsController.getInstance(currentAccount).isDialogMuted(dialogId, topicId);
    }

    public TLRPC.InputPeer getInputPeer(long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) {
            if (dialogId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                return new TLRPC.TL_inputPeerSelf();
            }
            TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
            peer.user_id = dialogId;
            TLRPC.User user = getUser(dialogId);
            if (user != null) {
                peer.access_hash = user.access_hash;
            }
            return peer;
        }
        TLRPC.Chat chat = getChat(-dialogId);
        if (chat instanceof TLRPC.TL_channel) {
            TLRPC.TL_inputPeerChannel peer = new TLRPC.TL_inputPeerChannel();
            peer.channel_id = -dialogId;
            peer.access_hash = chat.access_hash;
            return peer;
        }
        TLRPC.TL_inputPeerChat peer = new TLRPC.TL_inputPeerChat();
        peer.chat_id = -dialogId;
        return peer;
    }

    public TLRPC.InputUser getInputUser(long userId) {
        if (userId == UserConfig.getInstance(currentAccount).getClientUserId()) {
            return new TLRPC.TL_inputUserSelf();
        }
        TLRPC.TL_inputUser inputUser = new TLRPC.TL_inputUser();
        inputUser.user_id = userId;
        TLRPC.User user = getUser(userId);
        if (user != null) {
            inputUser.access_hash = user.access_hash;
        }
        return inputUser;
    }

    /** Asks the server which user this account is signed in as; the answer becomes the current user. */
    public void loadCurrentUser() {
        TLRPC.TL_users_getUsers req = new TLRPC.TL_users_getUsers();
        req.id.add(new TLRPC.TL_inputUserSelf());
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof Vector) || ((Vector<?>) response).objects.isEmpty()) {
                return;
            }
            putUser((TLRPC.User) ((Vector<?>) response).objects.get(0), false);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces);
        }), ConnectionsManager.RequestFlagWithoutLogin);
    }

    /** Fetches the server's app config; a changed one is applied to {@link #config}. */
    public void loadAppConfig() {
        TLRPC.TL_help_getAppConfig req = new TLRPC.TL_help_getAppConfig();
        req.hash = config.getHash();
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.TL_help_appConfig) {
                config.apply((TLRPC.TL_help_appConfig) response);
            }
        }));
    }

    /** Loads the first {@code count} dialogs; {@link NotificationCenter#dialogsNeedReload} follows. */
    public void loadDialogs(int count) {
        if (loadingDialogs) {
            return;
        }
        loadingDialogs = true;
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        req.limit = count;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingDialogs = false;
            if (!(response instanceof TLRPC.messages_Dialogs)) {
                return;
            }
            TLRPC.messages_Dialogs res = (TLRPC.messages_Dialogs) response;
            putUsers(res.users, false);
            putChats(res.chats, false);
            HashMap<Integer, TLRPC.Message> messagesById = new HashMap<>();
            for (TLRPC.Message message : res.messages) {
                messagesById.put(message.id, message);
            }
            allDialogs.clear();
            dialogs_dict.clear();
            dialogMessage.clear();
            for (TLRPC.Dialog dialog : res.dialogs) {
                dialog.id = DialogObject.getPeerDialogId(dialog.peer);
                dialogs_dict.put(dialog.id, dialog);
                allDialogs.add(dialog);
                TLRPC.Message top = messagesById.get(dialog.top_message);
                if (top != null) {
                    dialogMessage.put(dialog.id, new MessageObject(currentAccount, top));
                }
            }
            sortDialogs();
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        }));
    }

    private void sortDialogs() {
        Collections.sort(allDialogs, (a, b) -> {
            MessageObject ma = dialogMessage.get(a.id);
            MessageObject mb = dialogMessage.get(b.id);
            return Integer.compare(mb == null ? 0 : mb.messageOwner.date, ma == null ? 0 : ma.messageOwner.date);
        });
        dialogsUsersOnly.clear();
        for (TLRPC.Dialog dialog : allDialogs) {
            if (dialog.id > 0) {
                dialogsUsersOnly.add(dialog);
            }
        }
    }

    /**
     * Loads up to {@code count} messages of the dialog older than {@code offsetId} (0: the newest),
     * newest first; posts {@link NotificationCenter#messagesDidLoad} with the dialog id, the
     * messages and {@code classGuid}.
     */
    public void loadMessages(long dialogId, int count, int offsetId, int classGuid) {
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = getInputPeer(dialogId);
        req.offset_id = offsetId;
        req.limit = count;
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof TLRPC.messages_Messages)) {
                return;
            }
            TLRPC.messages_Messages res = (TLRPC.messages_Messages) response;
            putUsers(res.users, false);
            putChats(res.chats, false);
            ArrayList<MessageObject> objects = new ArrayList<>();
            for (TLRPC.Message message : res.messages) {
                objects.add(new MessageObject(currentAccount, message));
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.messagesDidLoad, dialogId, objects, classGuid);
        }));
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }

    /**
     * Sends {@code text} to the dialog; blank text sends nothing and gives false. The sent message
     * comes back as an update ({@link NotificationCenter#didReceiveNewMessages}); a refusal posts
     * {@link NotificationCenter#messageSendError} with the dialog id and the error.
     */
    public boolean sendMessage(String text, long dialogId) {
        return sendMessage(text, dialogId, null);
    }

    /** As {@link #sendMessage(String, long)}, as a reply when {@code replyTo} is set (with its quote). */
    public boolean sendMessage(String text, long dialogId, TLRPC.TL_inputReplyToMessage replyTo) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = getInputPeer(dialogId);
        req.reply_to = replyTo;
        req.message = text.trim();
        req.random_id = Utilities.random.nextLong();
        putSendingMessage(req.random_id, dialogId);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                processUpdates((TLRPC.Updates) response, false);
            } else {
                removeSendingMessage(req.random_id);
                AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.messageSendError, dialogId, error));
            }
        });
        return true;
    }

    /** Applies updates from the server: new messages join their dialogs and are announced. */
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        if (!(updates instanceof TLRPC.TL_updates)) {
            return;
        }
        TLRPC.TL_updates res = (TLRPC.TL_updates) updates;
        AndroidUtilities.runOnUIThread(() -> {
            putUsers(res.users, false);
            putChats(res.chats, false);
            for (TLRPC.Update update : res.updates) {
                if (update instanceof TLRPC.TL_updateMessageID) {
                    TLRPC.TL_updateMessageID sent = (TLRPC.TL_updateMessageID) update;
                    long[] local = sendingMessages.remove(sent.random_id);
                    if (local != null) {
                        org.telegram.utils.twidget.WidgetMedia.onMessageSent(currentAccount, local[0], (int) local[1], sent.id);
                    }
                    continue;
                }
                if (update instanceof org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction) {
                    // a transfer the wallet sent: its balance and history changed
                    org.telegram.ui.Wallet.GramWallet.getInstance(currentAccount).invalidateState();
                }
                if (update instanceof org.telegram.tgnet.tl.TL_update.TL_updateBotProfileWidgetData) {
                    // a bot's profile widget data changed: the full info keeps it, and an open page shows it
                    org.telegram.tgnet.tl.TL_update.TL_updateBotProfileWidgetData edited = (org.telegram.tgnet.tl.TL_update.TL_updateBotProfileWidgetData) update;
                    TLRPC.UserFull full = getUserFull(edited.bot_id);
                    if (full != null && full.bot_profile_widget != null) full.bot_profile_widget.chat_data = edited.chat_data;
                    org.telegram.utils.twidget.WidgetMedia.onProfileDataEdited(currentAccount, edited.bot_id, edited.chat_data);
                    continue;
                }
                if (update instanceof TLRPC.TL_updateEditMessage) {
                    TLRPC.Message edited = ((TLRPC.TL_updateEditMessage) update).message;
                    if (edited.media instanceof TLRPC.TL_messageMediaWidget) {
                        TLRPC.TL_messageMediaWidget widget = (TLRPC.TL_messageMediaWidget) edited.media;
                        long did = DialogObject.getPeerDialogId(edited.peer_id);
                        MessagesStorage.getInstance(currentAccount).updateMessageWidgetData(did, edited.id, widget.public_data, widget.public_data_hash, widget.chat_data);
                        org.telegram.utils.twidget.WidgetMedia.onDataEdited(currentAccount, did, edited.id, widget.public_data, widget.public_data_hash, widget.chat_data);
                    }
                    continue;
                }
                if (!(update instanceof TLRPC.TL_updateNewMessage)) {
                    continue;
                }
                MessageObject messageObject = new MessageObject(currentAccount, ((TLRPC.TL_updateNewMessage) update).message);
                long dialogId = messageObject.getDialogId();
                TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
                if (dialog == null) {
                    dialog = new TLRPC.TL_dialog();
                    dialog.peer = messageObject.messageOwner.peer_id;
                    dialog.id = dialogId;
                    dialogs_dict.put(dialogId, dialog);
                    allDialogs.add(dialog);
                }
                dialog.top_message = messageObject.getId();
                dialogMessage.put(dialogId, messageObject);
                ArrayList<MessageObject> objects = new ArrayList<>();
                objects.add(messageObject);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didReceiveNewMessages, dialogId, objects, false);
            }
            sortDialogs();
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        });
    }


    // ----- QR share: the link host, full infos kept in memory, the contact token, username lookups.

    /** The host of public links ("https://" + linkPrefix + "/" + username). */
    public String linkPrefix = "t.me";

    private final ConcurrentHashMap<Long, TLRPC.ChatFull> fullChats = new ConcurrentHashMap<>();
    private TLRPC.TL_exportedContactToken cachedContactToken;
    private UserNameResolver userNameResolver;

    public TLRPC.ChatFull getChatFull(long chatId) {
        return fullChats.get(chatId);
    }

    void putUserFull(TLRPC.UserFull full) {
        if (full != null) fullUsers.put(full.id, full);
    }

    void putChatFull(TLRPC.ChatFull full) {
        if (full != null) fullChats.put(full.id, full);
    }

    public void loadUserInfo(TLRPC.User user, boolean force, int classGuid) {
        loadFullUser(user, classGuid, force);
    }

    /** The last contact token while it has not expired, or null. */
    public TLRPC.TL_exportedContactToken getCachedContactToken() {
        TLRPC.TL_exportedContactToken token = cachedContactToken;
        return token != null && token.expires > System.currentTimeMillis() / 1000L ? token : null;
    }

    /** Asks the server for a new contact link; the callback gets it (or null) on the UI thread. */
    public void requestContactToken(Utilities.Callback<TLRPC.TL_exportedContactToken> callback) {
        ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_contacts_exportContactToken(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            TLRPC.TL_exportedContactToken token = response instanceof TLRPC.TL_exportedContactToken ? (TLRPC.TL_exportedContactToken) response : null;
            if (token != null) cachedContactToken = token;
            callback.run(token);
        }));
    }

    public UserNameResolver getUserNameResolver() {
        if (userNameResolver == null) userNameResolver = new UserNameResolver();
        return userNameResolver;
    }

    /** Finds the peer of a public username: from the cache, else through contacts.resolveUsername. */
    public class UserNameResolver {
        /** The callback gets the peer's dialog id on the UI thread, or null when nobody has the name. */
        public void resolve(String username, Utilities.Callback<Long> callback) {
            TLObject cached = getUserOrChat(username);
            if (cached instanceof TLRPC.User) {
                callback.run(((TLRPC.User) cached).id);
                return;
            }
            TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
            req.username = username;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (!(response instanceof TLRPC.TL_contacts_resolvedPeer)) {
                    callback.run(null);
                    return;
                }
                TLRPC.TL_contacts_resolvedPeer res = (TLRPC.TL_contacts_resolvedPeer) response;
                putUsers(res.users, false);
                putChats(res.chats, false);
                callback.run(DialogObject.getPeerDialogId(res.peer));
            }));
        }
    }

    private TonesController tonesController;

    /** The AI compose tones; the first call loads them. */
    public TonesController getTonesController() {
        if (tonesController == null) {
            tonesController = new TonesController();
            tonesController.load();
        }
        return tonesController;
    }

    /** The tones AI compose offers, as aicompose.getTones lists them. */
    public class TonesController {
        public final ArrayList<org.telegram.tgnet.tl.TL_aicompose.AiComposeTone> tones = new ArrayList<>();

        private void load() {
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new org.telegram.tgnet.tl.TL_aicompose.getTones(), AndroidUtilities::runOnUIThread, (res, err) -> {
                if (res == null) return;
                tones.clear();
                tones.addAll(res.objects);
            });
        }
    }

    /** A frozen account may only read; the server says since when in its config. */
    public boolean isFrozen() {
        return config.freezeSinceDate.get() > 0;
    }

    // ----- Bots: blocking (stopping) and unblocking, the main app.

    /** The peers this account blocked, as far as this session knows. */
    public final android.util.LongSparseArray<Boolean> blockePeers = new android.util.LongSparseArray<>();

    private void setBlocked(long peerId, boolean blocked) {
        if (blocked) blockePeers.put(peerId, true); else blockePeers.remove(peerId);
        TLRPC.UserFull full = fullUsers.get(peerId);
        if (full != null) full.blocked = blocked;
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, 0);
    }

    /** Blocks the peer (a bot: stops it) through contacts.block. */
    public void blockPeer(long peerId) {
        TLRPC.TL_contacts_block req = new TLRPC.TL_contacts_block();
        req.id = getInputPeer(peerId);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error == null) setBlocked(peerId, true);
        }));
    }

    /** Unblocks the peer through contacts.unblock; {@code onDone} runs once the server agreed. */
    public void unblockPeer(long peerId, Runnable onDone) {
        TLRPC.TL_contacts_unblock req = new TLRPC.TL_contacts_unblock();
        req.id = getInputPeer(peerId);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error != null) return;
            setBlocked(peerId, false);
            if (onDone != null) onDone.run();
        }));
    }

    /** Opens the bot's main app: the server gives its address (messages.requestMainWebView), the browser opens it. */
    public void openApp(org.telegram.ui.ActionBar.BaseFragment fragment, TLRPC.User bot, String startParam, int classGuid, Runnable onLoaded) {
        if (bot == null) return;
        TLRPC.TL_messages_requestMainWebView req = new TLRPC.TL_messages_requestMainWebView();
        req.peer = getInputPeer(bot.id);
        req.bot = getInputUser(bot.id);
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (onLoaded != null) onLoaded.run();
            if (response instanceof TLRPC.TL_webViewResultUrl && fragment.getParentActivity() != null) {
                org.telegram.messenger.browser.Browser.openUrl(fragment.getParentActivity(), ((TLRPC.TL_webViewResultUrl) response).url);
            }
        }));
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }

    /** Loads the user's full info as {@link #loadFullUser(TLRPC.User, int, boolean)} does; done gets it, or null (on the network thread). */
    public void loadFullUser(TLRPC.User user, int classGuid, boolean force, Utilities.Callback<TLRPC.UserFull> done) {
        if (user == null) {
            done.run(null);
            return;
        }
        TLRPC.TL_users_getFullUser req = new TLRPC.TL_users_getFullUser();
        req.id = getInputUser(user.id);
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            TLRPC.UserFull full = response instanceof TLRPC.UserFull ? (TLRPC.UserFull) response : null;
            if (full != null) {
                AndroidUtilities.runOnUIThread(() -> {
                    fullUsers.put(user.id, full);
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.userInfoDidLoad, user.id, full);
                });
            }
            done.run(full);
        });
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }

    // ----- Messages being sent: each has a local id until the server's updateMessageID names its id.

    private final ConcurrentHashMap<Long, long[]> sendingMessages = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger lastSendMessageId = new java.util.concurrent.atomic.AtomicInteger();

    /** Gives the message sent with this random id to the dialog its local id (negative), which it keeps until the server answers. */
    public void putSendingMessage(long randomId, long dialogId) {
        sendingMessages.put(randomId, new long[]{dialogId, lastSendMessageId.decrementAndGet()});
    }

    public void removeSendingMessage(long randomId) {
        sendingMessages.remove(randomId);
    }

    /** Asks the server for a chat's full info (its voice chat among it); chatInfoDidLoad carries it. */
    public void loadFullChat(long chatId, int classGuid) {
        TLRPC.TL_messages_getFullChat req = new TLRPC.TL_messages_getFullChat();
        req.chat_id = chatId;
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.ChatFull) {
                AndroidUtilities.runOnUIThread(() -> {
                    TLRPC.ChatFull full = (TLRPC.ChatFull) response;
                    TLRPC.ChatFull old = fullChats.get(chatId);
                    if (old != null && full.share_theme == null) {
                        full.share_theme = old.share_theme;
                    }
                    fullChats.put(chatId, full);
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.chatInfoDidLoad, full);
                });
            }
        });
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }
}
