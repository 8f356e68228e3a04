/*
 * Builds the link a QR card encodes for a user or chat, then keeps the card's server-side state in
 * step with the view: the rotating contact token, the optional no-paid-messages free code and the
 * share theme. resolveLink builds a Link first; an instance then needs start() before anything
 * else and release() when the card closes, and callbacks check the released flag before touching
 * the view. A one-second tick drives token rotation, while theme picks go through a static
 * per-account map, so a card opened again soon after still shows the pick before the server echoes
 * it.
 */
package org.telegram.ui.QrShare;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

// The server and settings side of a QR Share screen: it loads and saves the share theme,
// drives the no-paid-message token modes, and keeps the rotating contact-link QR fresh.
final class QrShareServer implements NotificationCenter.NotificationCenterDelegate {

	/**
	 * Seconds before a temporary token's expires at which it already counts as due, compared
	 * against the server clock; a token expiring at 1000 is replaced from server time 995.
	 */
	private static final int TEMPORARY_CODE_MARGIN = 5;
	/**
	 * Elapsed-time rotation in milliseconds: a temporary code is replaced 30 s after it arrived,
	 * even if the server's expiry is later.
	 */
	private static final long TEMPORARY_CODE_ROTATION = 30_000L;
	/**
	 * Also used as the back-off after a failed no-paid token request.
	 */
	private static final long CONTACT_TOKEN_RETRY = 5_000L;
	/**
	 * Debounce for theme saves: each pick restarts this 700 ms timer, so a burst of picks sends
	 * one request.
	 */
	private static final long THEME_SAVE_DELAY = 700L;
	// Guards against a not-yet-propagated server copy overwriting what was just picked.
	private static final long LOCAL_THEME_HOLD = 10_000L;
	/**
	 * The permanent token and its URL are persisted so a restored permanent mode can show a code
	 * before the server answers.
	 */
	private static final String PREF_NO_PAID_PERMANENT = "qrNoPaidPermanent";
	private static final String PREF_NO_PAID_TOKEN = "qrNoPaidToken";
	private static final String PREF_NO_PAID_URL = "qrNoPaidUrl";

	// Theme picks per account and peer. Entries are kept until the server copy matches, or
	// until the hold after a successful save runs out.
	private static final LongSparseArray<LocalTheme>[] localThemes = new LongSparseArray[4];

	/**
	 * Immutable description of what the QR shows; peerId is positive for a user and the negated
	 * chat id for a chat, and url may be null while a contact token is still awaited.
	 */
	static final class Link {

		final String url;
		final String caption;
		final boolean captionIsUsername;
		final boolean contactToken;
		final boolean self;
		final long peerId;
		final boolean themeEditable;

		Link(String url, String caption, boolean captionIsUsername, boolean contactToken, boolean self, long peerId, boolean themeEditable) {
			this.url = url;
			this.caption = caption;
			this.captionIsUsername = captionIsUsername;
			this.contactToken = contactToken;
			this.self = self;
			this.peerId = peerId;
			this.themeEditable = themeEditable;
		}
	}

	/**
	 * savedAt is the elapsedRealtime of a successful save and stays 0 while unsaved or in flight;
	 * onFullTheme and cancelThemeSave both branch on that 0.
	 */
	private static final class LocalTheme {
		TLRPC.ShareTheme theme;
		long savedAt;
	}

	private final int account;
	private final QrShareView view;
	private final Link link;
	/**
	 * Held as fields so cancelRunOnUIThread gets the same Runnable instance that was posted; a new
	 * method reference would be a different object.
	 */
	private final Runnable tick = this::tick;
	private final Runnable saveTheme = this::saveTheme;

	// no-paid token state
	private int mode = MODE_OFF;
	/**
	 * tokenTime is the elapsedRealtime at which the current token arrived, feeding the rotation
	 * check.
	 */
	private TLRPC.TL_exportedNoPaidMessagesToken token;
	private long tokenTime;
	/**
	 * Non-zero only while a no-paid token request is in flight; the callback compares it with its
	 * own id to drop stale replies.
	 */
	private int tokenRequestId;
	/**
	 * Reset to 0 on success, so the next expiry retries at once instead of waiting out the retry
	 * delay.
	 */
	private long contactTokenRequestTime;
	private long tokenErrorTime;
	/**
	 * Makes the permanent-mode restore in updateFee happen at most once per instance, on the first
	 * positive fee.
	 */
	private boolean freeModeRestored;

	private TLRPC.TL_exportedContactToken contactToken;

	// theme state
	private TLRPC.ShareTheme loadedTheme;
	/**
	 * Once set, themes loaded from the server no longer override the view.
	 */
	private boolean themeChangedByUser;
	/**
	 * The input form of the pick waiting for the debounced save; cleared when sent or cancelled.
	 */
	private TLRPC.ShareTheme pendingTheme;
	private int themeRequestId;
	/**
	 * Set when a backdrop pick could not be saved because the backdrop ids were not loaded;
	 * onPaletteChanged retries it.
	 */
	private boolean backdropWaitsForIds;

	private boolean released;

	/**
	 * Only MODE_PERMANENT is persisted, as a boolean, so the other two restore as off.
	 */
	private static final int MODE_OFF = 0;
	private static final int MODE_TEMPORARY = 1;
	private static final int MODE_PERMANENT = 2;

	/**
	 * Does no work; start() performs the initial load.
	 */
	QrShareServer(int account, QrShareView view, Link link) {
		this.account = account;
		this.view = view;
		this.link = link;
	}

	// Resolves which link the QR encodes from what caches already know. Contact tokens arrive
	// later from the server; plain peers can show their username synchronously.
	static Link resolveLink(int account, long peerId, long chatId) {
		MessagesController mc = MessagesController.getInstance(account);
		String prefix = "https://" + mc.linkPrefix + "/";

		// A chat is addressed by chatId with peerId 0; chat 42 yields a Link with peerId -42.
		if (peerId == 0 && chatId != 0) {
			TLRPC.Chat chat = mc.getChat(chatId);
			String username = ChatObject.getPublicUsername(chat);
			if (username != null) {
				return new Link(prefix + username, username, true, false, false, -chatId, ChatObject.canChangeChatInfo(chat));
			} else {
				// Without a public username the URL is the bare prefix and the caption falls back
				// to the title.
				return new Link(prefix, chat != null ? chat.title : "", false, false, false, -chatId, false);
			}
		}

		boolean self = peerId == UserConfig.getInstance(account).getClientUserId();
		TLRPC.User user = mc.getUser(peerId);
		String username = user != null ? UserObject.getPublicUsername(user) : null;
		if (username != null) {
			// Only the own profile may edit its theme; another user's card is read-only.
			return new Link(prefix + username, username, true, false, self, peerId, self);
		}
		// Other users without a username get the bare prefix, since only the own account can
		// export phone links or contact tokens.
		if (!self) {
			return new Link(prefix, user != null ? UserObject.getUserName(user) : "", false, false, false, peerId, false);
		}
		// The phone is used only when privacy allows it, and gets a leading plus: "12345" becomes
		// "+12345".
		if (user != null && user.phone != null && isPhonePublic(account)) {
			String phone = user.phone.startsWith("+") ? user.phone : "+" + user.phone;
			return new Link(prefix + phone, phone, false, false, true, peerId, true);
		}
		// Last resort for the own account: a contact-token link whose url stays null until
		// requestContactToken delivers one.
		TLRPC.TL_exportedContactToken cached = mc.getCachedContactToken();
		return new Link(cached != null ? cached.url : null, user != null ? UserObject.getUserName(user) : "", false, true, true, peerId, true);
	}

	void start() {
		// Push state down before any rotation ticker or server callback can run.
		view.setTimerOnly(link.contactToken);
		view.setTemporaryLink(link.contactToken);

		// A pick still held locally wins over the cached full info; the first paint is wrapped in
		// setInstantTheme so the view applies it at once.
		LocalTheme local = localThemes(account).get(link.peerId);
		TLRPC.ShareTheme initial = local != null ? local.theme : memoryFullTheme();
		if (initial != null) {
			view.setInstantTheme(true);
			applyTheme(initial);
			view.setInstantTheme(false);
		}
		view.setThemeEditable(link.themeEditable);
		if (link.themeEditable) {
			view.setGiftsOwner(link.peerId);
		}

		// Fee, free codes, privacy updates and the tick exist only on the own card, so other peers
		// just load the theme.
		if (!link.self) {
			view.setFeeStars(0);
			loadTheme();
			return;
		}

		// Privacy updates re-run updateFee, which may restore the free-code mode once a fee
		// appears.
		NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.privacyRulesUpdated);
		if (link.contactToken) {
			contactToken = MessagesController.getInstance(account).getCachedContactToken();
			if (contactToken == null) {
				requestContactToken();
			} else {
				view.setLinkExpires(contactToken.expires);
			}
		}
		updateFee();
		loadTheme();
		// Starts the one-second loop; tick reschedules itself until release.
		tick();
	}

	void release() {
		released = true;
		NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.privacyRulesUpdated);
		NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.userInfoDidLoad);
		NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.chatInfoDidLoad);
		AndroidUtilities.cancelRunOnUIThread(tick);
		AndroidUtilities.cancelRunOnUIThread(saveTheme);
		// A graceful close must not lose a picked theme.
		saveTheme();
		// The theme request is not cancelled, so the final save can complete; its callback skips
		// the view once released.
		if (tokenRequestId != 0) {
			ConnectionsManager.getInstance(account).cancelRequest(tokenRequestId, true);
			tokenRequestId = 0;
		}
	}

	@Override
	public void didReceivedNotification(int id, int account, Object... args) {
		if (id == NotificationCenter.privacyRulesUpdated) {
			updateFee();
		} else if (id == NotificationCenter.userInfoDidLoad) {
			// args[0] is the user id and args[1] its full info.
			if ((long) args[0] == link.peerId) {
				onFullTheme(((TLRPC.UserFull) args[1]).share_theme);
			}
		} else if (id == NotificationCenter.chatInfoDidLoad) {
			TLRPC.ChatFull full = (TLRPC.ChatFull) args[0];
			// ChatFull ids are positive while chat peer ids are negated, hence the sign flip.
			if (full != null && -full.id == link.peerId) {
				onFullTheme(full.share_theme);
			}
		}
	}

	private SharedPreferences getPrefs() {
		return MessagesController.getMainSettings(account);
	}

	private void updateFee() {
		long fee = getFeeStars();
		view.setFeeStars(fee);
		// Example: with fee 0 nothing happens; a later privacy update reporting 10 stars restores
		// the saved permanent mode exactly once.
		if (fee > 0 && !freeModeRestored) {
			freeModeRestored = true;
			// Restore the permanent free-code mode the card was left in, once a fee is set.
			if (!link.contactToken && mode == MODE_OFF && getPrefs().getBoolean(PREF_NO_PAID_PERMANENT, false)) {
				mode = MODE_PERMANENT;
				view.restoreFreeMode(false);
				// The cached permanent token is shown first, then requestToken(false, false)
				// refreshes it from the server.
				token = getCachedPermanentToken();
				if (token != null) {
					view.setFreeLink(getFreeLink(token));
				}
				requestToken(false, false);
			}
		}
	}

	// The star amount the user currently charges non-contacts; 0 while the settings are not loaded.
	private long getFeeStars() {
		TLRPC.GlobalPrivacySettings settings = ContactsController.getInstance(account).getGlobalPrivacySettings();
		if (settings == null) {
			// Starts a load and reports 0 for now, so the card shows no fee until settings exist.
			ContactsController.getInstance(account).loadGlobalPrivacySetting();
			return 0;
		}
		return settings.noncontact_peers_paid_stars;
	}

	private void tick() {
		// Cancelling first keeps a single pending tick even when start calls tick directly while
		// one is queued.
		AndroidUtilities.cancelRunOnUIThread(tick);
		if (released) {
			return;
		}
		if (mode == MODE_TEMPORARY && isTemporaryCodeDue()) {
			requestToken(false, true);
		}
		// Replace an expired contact token, retrying at most every CONTACT_TOKEN_RETRY ms.
		if (link.contactToken && (contactToken == null || System.currentTimeMillis() / 1000L >= contactToken.expires) && SystemClock.elapsedRealtime() - contactTokenRequestTime >= CONTACT_TOKEN_RETRY) {
			// expires is in Unix seconds, hence the division of currentTimeMillis by 1000.
			requestContactToken();
		}
		AndroidUtilities.runOnUIThread(tick, 1000L);
	}

	private void requestContactToken() {
		// Stamped before sending, so the throttle counts from the request; a null reply leaves the
		// stamp and the next try comes 5 s later.
		contactTokenRequestTime = SystemClock.elapsedRealtime();
		MessagesController.getInstance(account).requestContactToken(token -> {
			if (released || token == null) {
				return;
			}
			contactToken = token;
			contactTokenRequestTime = 0;
			view.setLinks(token.url, link.caption, false);
			view.setLinkExpires(token.expires);
		});
	}

	void onFeeMode(int newMode) {
		if (mode == newMode) {
			return;
		}
		// A contact-token card has no permanent code, so a permanent request is turned into
		// temporary.
		mode = link.contactToken && newMode == MODE_PERMANENT ? MODE_TEMPORARY : newMode;
		getPrefs().edit().putBoolean(PREF_NO_PAID_PERMANENT, mode == MODE_PERMANENT).apply();
		if (mode == MODE_OFF) {
			// Turning off only cancels the pending request; the last token stays in the field.
			if (tokenRequestId != 0) {
				ConnectionsManager.getInstance(account).cancelRequest(tokenRequestId, true);
				tokenRequestId = 0;
			}
			return;
		}
		if (mode == MODE_PERMANENT) {
			TLRPC.TL_exportedNoPaidMessagesToken cached = getCachedPermanentToken();
			if (cached != null) {
				token = cached;
				view.setFreeLink(getFreeLink(cached));
			}
		}
		// Asks for a fresh code even when a cached permanent one was just shown.
		requestToken(false, mode == MODE_TEMPORARY);
	}

	void onResetCode() {
		// revoke=true asks the server to invalidate the previous code of the same kind.
		requestToken(true, mode == MODE_TEMPORARY);
	}

	private boolean isTemporaryCodeDue() {
		// A request in flight is never duplicated by the tick.
		if (tokenRequestId != 0) {
			return false;
		}
		// After a failed request it waits CONTACT_TOKEN_RETRY ms before trying again.
		if (tokenErrorTime != 0 && SystemClock.elapsedRealtime() - tokenErrorTime < CONTACT_TOKEN_RETRY) {
			return false;
		}
		// Example: a token received at elapsed 100000 ms is due again at 130000 ms, or earlier
		// once server time reaches its expiry minus 5 s; permanent tokens skip the expiry test.
		return token == null
				|| SystemClock.elapsedRealtime() - tokenTime >= TEMPORARY_CODE_ROTATION
				|| isTemporary(token) && ConnectionsManager.getInstance(account).getCurrentTime() >= token.expires - TEMPORARY_CODE_MARGIN;
	}

	private static boolean isTemporary(TLRPC.TL_exportedNoPaidMessagesToken token) {
		// An expires of 0 marks a permanent token.
		return token != null && token.expires != 0;
	}

	private void requestToken(boolean revoke, boolean temporary) {
		if (tokenRequestId != 0) {
			ConnectionsManager.getInstance(account).cancelRequest(tokenRequestId, true);
		}
		TLRPC.TL_contacts_exportNoPaidMessagesToken req = new TLRPC.TL_contacts_exportNoPaidMessagesToken();
		req.revoke = revoke;
		req.temporary = temporary;
		// The array lets the callback compare against an id assigned only after sendRequestTyped
		// returns.
		int[] requestId = new int[1];
		requestId[0] = tokenRequestId = ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
			if (tokenRequestId != requestId[0] || released) {
				return;
			}
			tokenRequestId = 0;
			if (res != null) {
				// Ignore a response for a mode that has changed since the request.
				if (mode == MODE_OFF || temporary != (mode == MODE_TEMPORARY)) {
					return;
				}
				// Only permanent tokens are persisted; temporary ones rotate away.
				if (!isTemporary(res)) {
					getPrefs().edit().putString(PREF_NO_PAID_TOKEN, res.token).putString(PREF_NO_PAID_URL, res.url).apply();
				}
				token = res;
				tokenTime = SystemClock.elapsedRealtime();
				view.setFreeLink(getFreeLink(res));
				return;
			}
			String err = error != null ? error.text : null;
			FileLog.e("QrShare: exportNoPaidMessagesToken " + err);
			// While a code of the requested kind is still shown, keep the mode and only report the error.
			if (token != null && isTemporary(token) == temporary) {
				tokenErrorTime = SystemClock.elapsedRealtime();
				if (err != null) {
					view.showError(err);
				}
			} else {
				// No code of the requested kind is shown, so the mode falls back to off and the
				// stored permanent flag is cleared.
				mode = MODE_OFF;
				getPrefs().edit().putBoolean(PREF_NO_PAID_PERMANENT, false).apply();
				view.cancelFree(err);
			}
		});
	}

	private TLRPC.TL_exportedNoPaidMessagesToken getCachedPermanentToken() {
		String cached = getPrefs().getString(PREF_NO_PAID_TOKEN, null);
		if (TextUtils.isEmpty(cached)) {
			return null;
		}
		// The rebuilt token leaves expires at 0, so isTemporary treats it as permanent.
		TLRPC.TL_exportedNoPaidMessagesToken res = new TLRPC.TL_exportedNoPaidMessagesToken();
		res.token = cached;
		res.url = getPrefs().getString(PREF_NO_PAID_URL, null);
		return res;
	}

	private String getFreeLink(TLRPC.TL_exportedNoPaidMessagesToken token) {
		if (TextUtils.isEmpty(token.url) && link.url != null && !link.contactToken) {
			return link.url + "?free=" + token.token;
		}
		return TextUtils.isEmpty(token.url) ? null : token.url;
	}

	private void loadTheme() {
		MessagesController mc = MessagesController.getInstance(account);
		// The observer is registered only when the peer is cached; otherwise no server theme is
		// loaded and what start applied stays.
		if (link.peerId > 0) {
			TLRPC.User user = mc.getUser(link.peerId);
			if (user == null) {
				return;
			}
			NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.userInfoDidLoad);
			mc.loadUserInfo(user, true, 0);
		} else {
			TLRPC.Chat chat = mc.getChat(-link.peerId);
			if (chat == null) {
				return;
			}
			NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.chatInfoDidLoad);
			MessagesStorage.getInstance(account).loadChatInfo(chat.id, ChatObject.isChannel(chat), null, true, false);
		}
	}

	private void onFullTheme(TLRPC.ShareTheme res) {
		if (released) {
			return;
		}
		// A null server theme is normalised to the default so comparisons line up.
		TLRPC.ShareTheme theme = themeOf(res);
		LocalTheme local = localThemes(account).get(link.peerId);
		if (local != null) {
			// The server copy matches the pick, so the local hold is no longer needed.
			if (same(theme, local.theme)) {
				localThemes(account).remove(link.peerId);
			} else if (local.savedAt != 0 && SystemClock.elapsedRealtime() - local.savedAt >= LOCAL_THEME_HOLD) {
				// The hold after the save ran out: the server copy wins.
				localThemes(account).remove(link.peerId);
			} else {
				// Keep the pick and write it back over the loaded full info.
				putFullTheme(local.theme);
				return;
			}
		}
		if (themeChangedByUser) {
			return;
		}
		// The first server theme is painted instantly; later ones only if they differ.
		if (loadedTheme == null) {
			view.setInstantTheme(true);
			applyTheme(theme);
			view.setInstantTheme(false);
		} else if (!same(theme, loadedTheme)) {
			applyTheme(theme);
		}
	}

	// Reads the share theme from the peer's full info already in memory, if any.
	private TLRPC.ShareTheme memoryFullTheme() {
		MessagesController mc = MessagesController.getInstance(account);
		if (link.peerId > 0) {
			TLRPC.UserFull full = mc.getUserFull(link.peerId);
			return full != null ? themeOf(full.share_theme) : null;
		}
		TLRPC.ChatFull full = mc.getChatFull(-link.peerId);
		return full != null ? themeOf(full.share_theme) : null;
	}

	// Stores a theme into the peer's locally cached full info.
	private void putFullTheme(TLRPC.ShareTheme theme) {
		MessagesController mc = MessagesController.getInstance(account);
		if (link.peerId > 0) {
			TLRPC.UserFull full = mc.getUserFull(link.peerId);
			if (full != null) {
				full.share_theme = theme;
				// Also persisted to storage, so the theme is still there when full info is next
				// read.
				MessagesStorage.getInstance(account).updateUserInfo(full, false);
			}
		} else {
			TLRPC.ChatFull full = mc.getChatFull(-link.peerId);
			if (full != null) {
				full.share_theme = theme;
				MessagesStorage.getInstance(account).updateChatInfo(full, false);
			}
		}
	}

	private static TLRPC.ShareTheme themeOf(TLRPC.ShareTheme theme) {
		// Null and the explicit default theme are treated alike.
		return theme != null ? theme : new TLRPC.TL_shareThemeDefault();
	}

	private static boolean same(TLObject a, TLObject b) {
		// Compares serialized wire bytes; null equals only null, and a serialization failure
		// counts as different.
		if (a == null || b == null) {
			return a == b;
		}
		byte[] ba = toBytes(a);
		byte[] bb = toBytes(b);
		return ba != null && Arrays.equals(ba, bb);
	}

	private static byte[] toBytes(TLObject object) {
		try {
			SerializedData data = new SerializedData(object.getObjectSize());
			object.serializeToStream(data);
			byte[] bytes = data.toByteArray();
			// Releases the serialization buffer once the bytes are copied out.
			data.cleanup();
			return bytes;
		} catch (Exception e) {
			FileLog.e(e);
			return null;
		}
	}

	private static LongSparseArray<LocalTheme> localThemes(int account) {
		// Created lazily per account; the account index must be below the array length of 4.
		if (localThemes[account] == null) {
			localThemes[account] = new LongSparseArray<>();
		}
		return localThemes[account];
	}

	private TLRPC.InputPeer getInputPeer() {
		if (link.self) {
			return new TLRPC.TL_inputPeerSelf();
		}
		TLRPC.InputPeer peer = MessagesController.getInstance(account).getInputPeer(link.peerId);
		// An empty input peer becomes null, which makes saveTheme skip the request and
		// getInputGift return null.
		return peer instanceof TLRPC.TL_inputPeerEmpty ? null : peer;
	}

	// The backdrop palette changed: retry a save that waited for the backdrop ids, or re-apply
	// a loaded theme that uses a backdrop.
	void onPaletteChanged() {
		if (released) {
			return;
		}
		// Bit 0 of flags marks that backdrop_id is set, as onThemeChanged writes it.
		if (backdropWaitsForIds) {
			onThemeChanged();
		} else if (
			!themeChangedByUser &&
				loadedTheme instanceof TLRPC.TL_shareThemeEmojiBackdrop &&
				(((TLRPC.TL_shareThemeEmojiBackdrop) loadedTheme).flags & 1 << 0) != 0
		) {
			applyTheme(loadedTheme);
		}
	}

	private void applyTheme(TLRPC.ShareTheme theme) {
		loadedTheme = theme;
		// A gift theme is drawn only for a unique gift; any other gift falls through to the
		// default.
		if (theme instanceof TLRPC.TL_shareThemeGift && ((TLRPC.TL_shareThemeGift) theme).stargift instanceof TL_stars.TL_starGiftUnique) {
			view.applyThemeGift((TL_stars.TL_starGiftUnique) ((TLRPC.TL_shareThemeGift) theme).stargift);
		} else if (theme instanceof TLRPC.TL_shareThemeEmojiBackdrop) {
			TLRPC.TL_shareThemeEmojiBackdrop t = (TLRPC.TL_shareThemeEmojiBackdrop) theme;
			// Bit 1 marks that emojis is set; each flag decides whether its field is passed on or
			// left out.
			view.applyThemeEmojiBackdrop((t.flags & 1 << 0) != 0, t.backdrop_id, (t.flags & 1 << 1) != 0 ? t.emojis : null);
		} else {
			view.applyThemeDefault();
		}
	}

	void onThemeChanged() {
		// Marked even on a read-only card, so later server loads no longer override what the user
		// sees.
		themeChangedByUser = true;
		backdropWaitsForIds = false;
		if (!link.themeEditable) {
			return;
		}
		TLRPC.ShareTheme theme;
		TLRPC.ShareTheme shown = null;
		TL_stars.TL_starGiftUnique gift = view.getThemeGift();
		ArrayList<TLRPC.Reaction> emoji = view.getPickedEmoji();
		// The server gets a reference to the saved gift while the local copy keeps the full gift
		// object the view can draw.
		if (gift != null) {
			TL_stars.InputSavedStarGift input = getInputGift(gift);
			if (input == null) {
				cancelThemeSave();
				return;
			}
			TLRPC.TL_inputShareThemeGift t = new TLRPC.TL_inputShareThemeGift();
			t.stargift = input;
			theme = t;
			TLRPC.TL_shareThemeGift local = new TLRPC.TL_shareThemeGift();
			local.stargift = gift;
			shown = local;
		} else {
			int index = view.getThemeBackdropIndex();
			// Index -1 or the default backdrop means no backdrop; index 3, if not default, sends
			// Backdrops.IDS[3].
			boolean backdrop = index >= 0 && !view.isDefaultBackdrop(index);
			// The backdrop sent to the server must carry its id; without the ids loaded, the save
			// waits for them.
			if (backdrop && Backdrops.IDS == null) {
				cancelThemeSave();
				backdropWaitsForIds = true;
				return;
			}
			// With nothing picked the default theme is sent.
			if (!backdrop && emoji.isEmpty()) {
				theme = new TLRPC.TL_shareThemeDefault();
			} else {
				TLRPC.TL_shareThemeEmojiBackdrop t = new TLRPC.TL_shareThemeEmojiBackdrop();
				if (backdrop) {
					t.flags |= 1 << 0;
					t.backdrop_id = Backdrops.IDS[index];
				}
				if (!emoji.isEmpty()) {
					t.flags |= 1 << 1;
					t.emojis = emoji;
				}
				theme = t;
			}
		}
		// Show the pick at once and keep it locally until the server copy catches up; the save
		// itself is delayed.
		loadedTheme = shown != null ? shown : theme;
		LocalTheme local = new LocalTheme();
		local.theme = loadedTheme;
		localThemes(account).put(link.peerId, local);
		// Writing into the cached full info lets memoryFullTheme pick it up on the next card.
		putFullTheme(loadedTheme);
		pendingTheme = theme;
		// Each pick restarts the debounce, so only the last pick in 700 ms is sent.
		AndroidUtilities.cancelRunOnUIThread(saveTheme);
		AndroidUtilities.runOnUIThread(saveTheme, THEME_SAVE_DELAY);
	}

	private TL_stars.InputSavedStarGift getInputGift(TL_stars.TL_starGiftUnique gift) {
		// Own gifts are named by slug; chat gifts need the peer and its saved id, and null aborts
		// the save.
		if (link.self) {
			if (TextUtils.isEmpty(gift.slug)) {
				return null;
			}
			TL_stars.TL_inputSavedStarGiftSlug input = new TL_stars.TL_inputSavedStarGiftSlug();
			input.slug = gift.slug;
			return input;
		}
		long savedId = view.getThemeGiftSavedId();
		TLRPC.InputPeer peer = getInputPeer();
		if (savedId == 0 || peer == null) {
			return null;
		}
		TL_stars.TL_inputSavedStarGiftChat input = new TL_stars.TL_inputSavedStarGiftChat();
		input.peer = peer;
		input.saved_id = savedId;
		return input;
	}

	private void cancelThemeSave() {
		// The pending save is dropped and the debounce cancelled.
		pendingTheme = null;
		AndroidUtilities.cancelRunOnUIThread(saveTheme);
		// Drop the local pick unless it was already saved.
		LocalTheme local = localThemes(account).get(link.peerId);
		if (local != null && local.savedAt == 0) {
			localThemes(account).remove(link.peerId);
		}
	}

	private void saveTheme() {
		if (pendingTheme == null) {
			return;
		}
		TLRPC.TL_messages_setShareTheme req = new TLRPC.TL_messages_setShareTheme();
		req.peer = getInputPeer();
		req.theme = pendingTheme;
		// Cleared before sending, so a second call, such as release after the timer fired, sends
		// nothing.
		pendingTheme = null;
		if (req.peer == null) {
			return;
		}
		// A newer save supersedes an older request still in flight.
		if (themeRequestId != 0) {
			ConnectionsManager.getInstance(account).cancelRequest(themeRequestId, true);
		}
		int[] requestId = new int[1];
		// A later pick replaces the entry, so the callback must not touch a newer one.
		LocalTheme sent = localThemes(account).get(link.peerId);
		int account = this.account;
		// Captured so the callback keys the map to this card's account and peer.
		long peerId = link.peerId;
		requestId[0] = themeRequestId = ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
			if (themeRequestId == requestId[0]) {
				themeRequestId = 0;
			}
			// Only the entry that was sent is touched: success starts the hold and failure drops
			// it so the server copy wins next time.
			if (sent != null && localThemes(account).get(peerId) == sent) {
				if (error == null) {
					sent.savedAt = SystemClock.elapsedRealtime();
				} else {
					localThemes(account).remove(peerId);
				}
			}
			if (error != null) {
				FileLog.e("QrShare: setShareTheme " + error.text);
				if (!released) {
					view.showError(error.text);
				}
			}
		});
	}

	// Whether the own phone number may be shown as a link; unknown rules count as private.
	// Visibility: 0 everybody, 1 contacts, 2 nobody.
	private static boolean isPhonePublic(int account) {
		ArrayList<TLRPC.PrivacyRule> rules = ContactsController.getInstance(account).getPrivacyRules(6);
		if (rules == null) {
			return false;
		}
		// Nobody is assumed unless a rule says otherwise, and the first AllowAll, DisallowAll or
		// AllowContacts rule decides.
		int type = 2;
		for (TLRPC.PrivacyRule rule : rules) {
			if (rule instanceof TLRPC.TL_privacyValueAllowAll) {
				type = 0;
				break;
			}
			if (rule instanceof TLRPC.TL_privacyValueDisallowAll) {
				type = 2;
				break;
			}
			if (rule instanceof TLRPC.TL_privacyValueAllowContacts) {
				type = 1;
				break;
			}
		}
		// When the first list resolves to nobody, a second list decides: null or empty counts as
		// public, AllowAll as public, DisallowAll or AllowContacts as private, and no match falls
		// through to private.
		if (type == 2) {
			rules = ContactsController.getInstance(account).getPrivacyRules(7);
			if (rules == null || rules.isEmpty()) {
				return true;
			}
			for (TLRPC.PrivacyRule rule : rules) {
				if (rule instanceof TLRPC.TL_privacyValueAllowAll) {
					return true;
				}
				if (rule instanceof TLRPC.TL_privacyValueDisallowAll || rule instanceof TLRPC.TL_privacyValueAllowContacts) {
					return false;
				}
			}
		}
		// Everybody or contacts both count as public here.
		return type == 0 || type == 1;
	}
}
