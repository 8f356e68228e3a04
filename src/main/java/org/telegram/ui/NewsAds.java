/*
 * Keeps sponsored-post display settings and a per-feed queue of sponsored messages. Setters write
 * each choice to the global main settings under its own key. A Queue fetches sponsored messages
 * for one account, wraps them as Ad objects in pending, and tracks the ones put into the feed in
 * placed. The server response sets the ad spacing. markViewed and markClicked report back by each
 * message's random_id. blurred makes a small blurred copy of an image.
 */
package org.telegram.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_feed;

public class NewsAds {

	public static final boolean CONSTRUCTOR = false;

	/**
	 * Design and button constants index DESIGN_NAMES and BUTTON_NAMES, and a label value indexes
	 * LABELS.
	 */
	public static final int DESIGN_OFF = 0, DESIGN_POST = 1, DESIGN_CARD = 2, DESIGN_BANNER = 3;
	public static final String[] DESIGN_NAMES = {"No ads", "Post", "Card", "Banner"};
	public static final String[] LABELS = {"Ad", "what's this?", "Ad · what's this?", "Sponsored"};
	public static final int BUTTON_BELOW = 0, BUTTON_PHOTO_PILL = 1, BUTTON_PHOTO_BAR = 2, BUTTON_PHOTO_ISLANDS = 3, BUTTON_NONE = 4;
	public static final String[] BUTTON_NAMES = {"Under the photo", "On the photo · pill", "On the photo · bar", "On the photo · islands", "No button"};

	private static final String DESIGN_KEY = "news_ads_design";
	private static final String LABEL_KEY = "news_ads_label";
	private static final String LABEL_BOLD_KEY = "news_ads_label_bold";
	private static final String LABEL_DOTS_KEY = "news_ads_label_dots";
	private static final String BUTTON_KEY = "news_ads_button";
	private static final int DEFAULT_POSTS_BETWEEN = 10;
	/**
	 * Shared counter that gives each Ad a distinct id for the life of the process.
	 */
	private static long nextId = 1;

	public static int getDesign() {
		return DESIGN_POST;
	}

	public static void setDesign(int design) {
		// apply() stores the value in memory at once and writes it to disk asynchronously.
		MessagesController.getGlobalMainSettings().edit().putInt(DESIGN_KEY, design).apply();
	}

	public static int getLabel() {
		return 0;
	}

	public static void setLabel(int label) {
		MessagesController.getGlobalMainSettings().edit().putInt(LABEL_KEY, label).apply();
	}

	public static boolean isLabelBold() {
		return false;
	}

	public static void setLabelBold(boolean bold) {
		MessagesController.getGlobalMainSettings().edit().putBoolean(LABEL_BOLD_KEY, bold).apply();
	}

	public static boolean hasLabelDots() {
		return true;
	}

	public static void setLabelDots(boolean dots) {
		MessagesController.getGlobalMainSettings().edit().putBoolean(LABEL_DOTS_KEY, dots).apply();
	}

	public static int getButton() {
		return BUTTON_NONE;
	}

	public static void setButton(int button) {
		MessagesController.getGlobalMainSettings().edit().putInt(BUTTON_KEY, button).apply();
	}

	/**
	 * Returns null for a null or recycled bitmap. Otherwise it shrinks each side to a twelfth, at
	 * least 1px, then blurs a mutable ARGB_8888 copy. For example, 1200x600 becomes 100x50 with
	 * radius max(3, 50/10) = 5.
	 */
	public static Bitmap blurred(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) return null;
		final int width = Math.max(1, bitmap.getWidth() / 12);
		final int height = Math.max(1, bitmap.getHeight() / 12);
		final Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
		Utilities.stackBlurBitmap(small, Math.max(3, Math.min(width, height) / 10));
		return small;
	}

	public static class Ad {
		public final long id = nextId++;
		public final TLRPC.TL_sponsoredMessage message;
		public final String name, text, button, url, sponsorInfo, additionalInfo;
		public final String[] inline = null;
		/**
		 * Set by markViewed so each Ad reports its view only once.
		 */
		boolean viewed;
		public String afterKey;
		public boolean hidden;

		Ad(TLRPC.TL_sponsoredMessage message) {
			this.message = message;
			// A null title, text or button becomes an empty string, while url, sponsorInfo and
			// additionalInfo can stay null.
			this.name = message.title != null ? message.title : "";
			this.text = message.message != null ? message.message : "";
			this.button = message.button_text != null ? message.button_text : "";
			this.url = message.url;
			this.sponsorInfo = message.sponsor_info;
			this.additionalInfo = message.additional_info;
		}

		public String displayUrl() {
			if (url == null) return "";
			String clean = url;
			try {
				Uri uri = Uri.parse(url);
				if (uri.getHost() != null) {
					clean = Browser.replaceHostname(uri, Browser.IDN_toUnicode(uri.getHost()), null);
				}
			} catch (Exception ignore) {}
			return clean.replaceFirst("(?i)^https?://", "");
		}

		public String domain() {
			if (url == null) return "";
			String domain = url.replaceFirst("(?i)^https?://", "");
			int slash = domain.indexOf('/');
			return slash > 0 ? domain.substring(0, slash) : domain;
		}
	}

	public static class Queue {
		public final ArrayList<Ad> pending = new ArrayList<>();
		public final ArrayList<Ad> placed = new ArrayList<>();
		/**
		 * firstAfterPosts is the number of posts before the first ad, and postsBetween is the gap
		 * between later ads.
		 */
		public int firstAfterPosts = 1, postsBetween = DEFAULT_POSTS_BETWEEN;
		private final int account;
		private final boolean forYou;
		/**
		 * loading blocks overlapping requests. exhausted stops loading after a failed or empty
		 * response until newSession. spacingSet makes only the first successful response set
		 * firstAfterPosts.
		 */
		private boolean loading, exhausted, spacingSet;
		private int requestId = -1;

		public Queue(int account, boolean forYou) {
			this.account = account;
			this.forYou = forYou;
		}

		public boolean isLoading() { return loading; }
		public Ad lastPlaced() { return placed.isEmpty() ? null : placed.get(placed.size() - 1); }

		public void load(int classGuid, Runnable done) {
			// A request goes out only when none is in flight, the queue is not exhausted, and
			// pending is empty.
			if (loading || exhausted || !pending.isEmpty()) return;
			loading = true;
			final TL_feed.TL_feed_getSponsoredMessages request = new TL_feed.TL_feed_getSponsoredMessages();
			request.for_you = forYou;
			final ConnectionsManager connections = ConnectionsManager.getInstance(account);
			// The callback runs on the UI thread, so it changes queue state on that thread only.
			requestId = connections.sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
				requestId = -1;
				loading = false;
				// An error or a wrong response type counts the same as an empty list and marks the
				// queue exhausted.
				if (!(response instanceof TLRPC.TL_messages_sponsoredMessages) || response.messages.isEmpty()) {
					exhausted = true;
					return;
				}
				// Users and chats from the response are stored in the account's controller before
				// the ads are queued.
				MessagesController.getInstance(account).putUsers(response.users, false);
				MessagesController.getInstance(account).putChats(response.chats, false);
				// posts_between is used only when flag bit 1 is set and the value is positive,
				// otherwise it is 10.
				postsBetween = TLObject.hasFlag(response.flags, 1) && response.posts_between > 0 ? response.posts_between : DEFAULT_POSTS_BETWEEN;
				if (!spacingSet) {
					spacingSet = true;
					// Flag bit 8 supplies first_after_posts, otherwise postsBetween is used, and
					// the result is at least 1. For example, with the flag absent and
					// posts_between 5 this gives 5, and first_after_posts 0 gives 1.
					firstAfterPosts = Math.max(1, TLObject.hasFlag(response.flags, 8) ? response.first_after_posts : postsBetween);
				}
				for (TLRPC.TL_sponsoredMessage message : response.messages) {
					if (message != null) pending.add(new Ad(message));
				}
				// done runs only when at least one message arrived.
				if (done != null) done.run();
			});
			// A classGuid of 0 leaves the request unbound.
			if (classGuid != 0) connections.bindRequestToGuid(requestId, classGuid);
		}

		/**
		 * Clears only the exhausted flag, so the next load can try again.
		 */
		public void newSession() { exhausted = false; }
		public void clearPlacements() { placed.clear(); }

		public void markViewed(Ad ad) {
			if (ad == null || ad.viewed) return;
			ad.viewed = true;
			TLRPC.TL_messages_viewSponsoredMessage request = new TLRPC.TL_messages_viewSponsoredMessage();
			request.random_id = ad.message.random_id;
			ConnectionsManager.getInstance(account).sendRequest(request, null);
		}

		/**
		 * Unlike views, every click is sent, and media tells the server whether the media was
		 * clicked.
		 */
		public void markClicked(Ad ad, boolean media) {
			if (ad == null) return;
			TLRPC.TL_messages_clickSponsoredMessage request = new TLRPC.TL_messages_clickSponsoredMessage();
			request.random_id = ad.message.random_id;
			request.media = media;
			ConnectionsManager.getInstance(account).sendRequest(request, null);
		}
	}
}
