/*
 * Keeps one Entry per widget url: chat messages, inline-result previews and bot profile widgets.
 * When a view asks through find, it builds a WidgetSandboxMessage from the inflated payload.
 * Blocks report showing and hiding through onShown and onHidden, which move a per-entry shown
 * counter; that counter decides what starts, what trim unloads and which public-data polls run. A
 * UI-thread queue measures hidden widgets, three at a time, to fill a per-width height cache that
 * MessagesStorage persists. Sandbox callbacks arrive through one shared Events object, which finds
 * the entry by the message's file and routes actions, queries, wallet calls, storage commits and
 * crashes to it.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.RichWidgetBlock;
import org.telegram.ui.LaunchActivity;

/**
 * Registry of widget media: sandbox messages, cached heights, per-message storage and public
 * data polling.
 */
public final class WidgetMedia {

    /**
     * Static-only holder; nothing creates an instance.
     */
    private WidgetMedia() {}

    public static boolean isWidget(TLRPC.MessageMedia media) {
        return media instanceof TLRPC.TL_messageMediaWidget;
    }

    public static boolean isWidgetUrl(String url) {
        // Every entry key starts with URL_PREFIX, so callers check the prefix before any map
        // lookup and other embed urls never reach the registry.
        return url != null && url.startsWith(URL_PREFIX);
    }

    // Message urls: tg-widget:<account>/<dialogId>/<messageId>/<payloadHash>; previews and
    // profile widgets use their own prefixes after it.
    public static final String URL_PREFIX = "tg-widget:";

    /**
     * Prevents stacked confirmations: openLink sets it before showing its dialog and clears it on
     * dismiss or when the dialog could not be shown.
     */
    private static boolean linkDialogShown;

    /**
     * Bounds are in dp, which css() treats as CSS px. clamp keeps every reported or cached height
     * within 50..600, and widgetWidthPx never narrows a frame below 200 unless the bubble itself
     * is narrower.
     */
    public static final int MAX_HEIGHT = 600;
    public static final int MIN_HEIGHT = 50;
    public static final int MIN_WIDTH = 200;

    /**
     * Keyed by the full widget url. entryOf looks entries up by the message's file, so a sandbox
     * event reaches an entry only while that file equals a live key.
     */
    private static final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * One listener shared by every sandbox message. Each callback resolves its entry again and may
     * find none, for example after releasePage removed a profile entry.
     */
    private static final WidgetSandboxMessage.Events events = new WidgetSandboxMessage.Events() {
        @Override
        public void onDiagnostics(WidgetSandboxMessage message, JSONObject diagnostics) {
            // Throttle statistics are logged for every diagnostics report, including those that
            // carry no crash.
            WidgetMedia.logThrottled(WidgetMedia.entryOf(message), message, diagnostics);
            String dead = diagnostics.optString("dead");
            if (TextUtils.isEmpty(dead)) return;
            Entry entry = WidgetMedia.entryOf(message);
            // One crash is counted per session.
            if (entry == null || entry.crashedSession == message.sessions()) return;
            // Remembering the session keeps repeated dead reports of one session from counting
            // twice. The dead flag makes the next start unload and reactivate, and it makes
            // measureNext skip the entry.
            entry.crashedSession = message.sessions();
            entry.crashes++;
            entry.dead = true;
            FileLog.d("widget " + message.file + " stopped (" + entry.crashes + "): " + dead);
            // A crash during measuring frees its slot here. shownHeightsKnown ignores dead
            // entries, so pending height waiters may now be able to run.
            WidgetMedia.onMeasured(entry);
            WidgetMedia.checkShownHeights();
        }

        @Override
        public void onLoadedFrame(WidgetSandboxMessage message) {
            // A loaded frame stops a shown entry from counting as unknown height, so the waiters
            // are checked first; onMeasured then frees the slot if the load came from measuring.
            WidgetMedia.checkShownHeights();
            Entry entry = WidgetMedia.entryOf(message);
            if (entry != null) WidgetMedia.onMeasured(entry);
        }

        @Override
        public void onAction(WidgetSandboxMessage message, JSONObject action) {
            Entry entry = WidgetMedia.entryOf(message);
            String kind = action.optString("kind");
            // Link actions are handled even when no entry matches the message.
            if ("openLink".equals(kind) || "openTelegramLink".equals(kind)) {
                WidgetMedia.openLink(action.optString("url"), "openTelegramLink".equals(kind));
                return;
            }
            if (!"haptic".equals(kind)) return;
            // Haptics need a visible host: the owning chat block's view, or failing that the
            // profile page's view, and only while the entry is shown.
            View view = null;
            if (entry != null && entry.shown != 0) {
                if (entry.owner != null) {
                    view = entry.owner.hostView();
                } else if (entry.page != null) {
                    view = entry.page.hostView();
                }
            }
            if (view == null) return;
            String haptic = action.optString("haptic");
            // HapticFeedbackConstants: CLOCK_TICK, CONFIRM, KEYBOARD_TAP.
            int feedback = "selection".equals(haptic) ? 4 : "notification".equals(haptic) ? 16 : 3;
            view.performHapticFeedback(feedback);
        }

        @Override
        public void onRequest(WidgetSandboxMessage message, long id, String data, boolean wallet) {
            // request answers a failure itself when the entry is null, so the widget is not left
            // waiting.
            WidgetMedia.request(WidgetMedia.entryOf(message), message, id, data, wallet);
        }

        @Override
        public void onWallet(WidgetSandboxMessage message, long id, JSONObject call) {
            WidgetMedia.wallet(WidgetMedia.entryOf(message), message, id, call);
        }

        @Override
        public void onCopyText(WidgetSandboxMessage message, String text) {
            WidgetMedia.copyText(text);
        }

        @Override
        public void onWatchPublicData(WidgetSandboxMessage message) {
            // The watch flag decides whether an entry needs a poll, so the poll set is rebuilt.
            WidgetMedia.updatePolls();
        }

        @Override
        public void onFailure(WidgetSandboxMessage message, String error) {
            FileLog.e("widget " + message.file + ": " + error);
        }

        @Override
        public void onEngineDied(WidgetSandboxMessage message, boolean restart) {
            Entry entry = WidgetMedia.entryOf(message);
            FileLog.d("widget " + message.file + ": engine process died" + (restart ? ", restarting" : ""));
            // Only a holder can restart the widget: the owner block first, then the profile page.
            // Otherwise the death is only logged.
            if (restart && entry != null && entry.owner != null) {
                entry.owner.restartWidget();
            } else if (restart && entry != null && entry.page != null) {
                entry.page.restartWidget();
            }
        }

        @Override
        public void onResized(WidgetSandboxMessage message) {
            Entry entry = WidgetMedia.entryOf(message);
            // A frame without a height tells nothing to cache or lay out.
            if (entry == null || message.heightPx() <= 0) return;
            // Heights are cached in dp per frame width. Example at density 2.75: a 990 px wide,
            // 1100 px tall frame stores width 360, height 400. Entries with explicit TL height,
            // previews and profile widgets never write to the cache.
            int width = WidgetMedia.css(message.frameWidthPx());
            int height = WidgetMedia.clamp(WidgetMedia.css(message.heightPx()));
            boolean anchorBottom = message.anchorBottom();
            if (width > 0 && entry.height == 0 && !entry.preview && !entry.profile
                    && WidgetMedia.heightsOf(entry.storageKey()).put(width, height, anchorBottom)) {
                // The put above returns false when the same width already leads with the same
                // height and anchor, so unchanged resizes cause no database write.
                MessagesStorage.getInstance(entry.account).putWidgetHeight(entry.dialogId, entry.messageId, width, height, anchorBottom ? 1 : 0, KEEP_WIDTHS);
            }
            // The registered block re-lays out whether or not anything was cached.
            if (entry.block != null) {
                entry.block.onResizedAway("frame off screen");
            }
        }

        @Override
        public void onStorageCommit(WidgetSandboxMessage message, String area, JSONObject values) {
            Entry entry = WidgetMedia.entryOf(message);
            if (entry == null) return;
            // Storage lives per message key, so every entry of one message shares it. A commit
            // replaces the whole named area; a failure of JSONObject.put is swallowed and the blob
            // is still republished.
            String key = entry.storageKey();
            JSONObject storage = WidgetMedia.storages.get(key);
            if (storage == null) storage = new JSONObject();
            try {
                storage.put(area, values);
            } catch (Exception ignore) {
            }
            WidgetMedia.storages.put(key, storage);
            // Every session of the same message sees the committed storage.
            for (Entry other : WidgetMedia.entries.values()) {
                if (other.message != null && key.equals(other.storageKey())) {
                    other.message.setSdk(WidgetMedia.locale(), storage.toString());
                }
            }
            // Only the "local" area is persisted, and writes are debounced: each commit restarts
            // the one-second timer, so a burst of commits ends in one write per message key.
            if ("local".equals(area)) {
                WidgetMedia.pendingWrites.put(key, entry);
                AndroidUtilities.cancelRunOnUIThread(WidgetMedia.writePending);
                AndroidUtilities.runOnUIThread(WidgetMedia.writePending, STORAGE_DELAY_MS);
            }
        }
    };

    /**
     * Example: account 0, dialog -100, message 42 gives "0/-100/42". The leading "account/" is the
     * prefix removeAccount matches when an account is cleared.
     */
    private static String storageKey(int account, long dialogId, int messageId) {
        return account + "/" + dialogId + "/" + messageId;
    }

    // Registers the entry for the message and returns a rich message embedding the widget url.
    public static TL_iv.RichMessage richMessage(MessageObject messageObject, TLRPC.TL_messageMediaWidget widget) {
        // The payload hash is part of the url, so a message whose payload changes gets a new url
        // and a fresh entry.
        String url = URL_PREFIX + messageObject.currentAccount + "/" + messageObject.getDialogId()
                + "/" + messageObject.messageOwner.id + "/" + Arrays.hashCode(widget.payload);
        entry(messageObject, url, widget);
        return layout(messageObject, url);
    }

    // A local id gets the real id: storage and measured heights move under the new id.
    public static void onMessageSent(int account, long dialogId, int fromId, int toId) {
        // Nothing moves when the ids match.
        if (fromId == toId) return;
        // Pending writes go out under the old id before the move.
        flushStorage();
        // Storage already under the new id wins over the old-id blob.
        String fromKey = storageKey(account, dialogId, fromId);
        // putIfAbsent keeps any heights already recorded under the new key; the old-id set is
        // dropped either way.
        String toKey = storageKey(account, dialogId, toId);
        Heights fromHeights = heights.remove(fromKey);
        if (fromHeights != null) {
            heights.putIfAbsent(toKey, fromHeights);
        }
        JSONObject fromStorage = storages.remove(fromKey);
        if (fromStorage != null && !storages.containsKey(toKey)) {
            storages.put(toKey, fromStorage);
        }
        // The persisted rows are moved as well, so loadState for an entry under the new id finds
        // them.
        MessagesStorage.getInstance(account).moveWidgetState(dialogId, fromId, toId);
        // Entry ids are final, so entries created under the local id still match fromId. Their
        // live frame height is written under the new key instead of being lost.
        for (Entry entry : entries.values()) {
            if (entry.account != account || entry.dialogId != dialogId || entry.messageId != fromId) continue;
            // Keep the height measured under the old id.
            if (entry.message != null && entry.height == 0) {
                int width = css(entry.message.frameWidthPx());
                int height = clamp(css(entry.message.heightPx()));
                boolean anchorBottom = entry.message.anchorBottom();
                if (width > 0 && entry.message.heightPx() > 0 && heightsOf(toKey).put(width, height, anchorBottom)) {
                    MessagesStorage.getInstance(account).putWidgetHeight(dialogId, toId, width, height, anchorBottom ? 1 : 0, KEEP_WIDTHS);
                }
            }
        }
    }

    /**
     * Picks the bot that owns the widget: the via-bot first, then a forwarded message's original
     * sender if that was a user, then a positive sender id. Example: a message forwarded from a
     * channel returns 0 without looking at the sender.
     */
    private static long botOf(MessageObject messageObject) {
        TLRPC.Message message = messageObject.messageOwner;
        if (message.via_bot_id != 0) return message.via_bot_id;
        if (message.fwd_from != null) {
            return message.fwd_from.from_id instanceof TLRPC.TL_peerUser ? message.fwd_from.from_id.user_id : 0;
        }
        long sender = messageObject.getFromChatId();
        return sender > 0 ? sender : 0;
    }

    private static Entry entry(MessageObject messageObject, String url, TLRPC.TL_messageMediaWidget widget) {
        // Two threads may build the same url at once. putIfAbsent keeps the first entry, and only
        // that winner starts loading state; the losing copy is discarded.
        Entry entry = entries.get(url);
        if (entry == null) {
            entry = new Entry(url, messageObject.currentAccount, messageObject.getDialogId(),
                    messageObject.messageOwner.id, botOf(messageObject), widget, false);
            WidgetSandboxSession.expectSession();
            Entry prev = entries.putIfAbsent(url, entry);
            if (prev != null) {
                entry = prev;
            } else {
                loadState(entry);
            }
        } else if (entry.media != widget) {
            // A re-rendered message can carry a fresh media object: adopt it and its data.
            Entry target = entry;
            TLRPC.TL_messageMediaWidget updated = widget;
            // The media swap is posted to the UI thread, so the entry returned now may still carry
            // the previous data for a moment.
            AndroidUtilities.runOnUIThread(() -> {
                target.media = updated;
                target.publicDataHash = updated.public_data_hash;
                applyData(target, text(updated.chat_data), text(updated.public_data));
            });
        }
        return entry;
    }

    private static TL_iv.RichMessage layout(MessageObject messageObject, String url) {
        // A single embed block with empty html and captions; the renderer finds the widget only
        // through the url.
        TL_iv.pageBlockEmbed embed = new TL_iv.pageBlockEmbed();
        embed.url = url;
        embed.html = "";
        embed.caption = new TL_iv.PageCaption();
        embed.caption.text = new TL_iv.textEmpty();
        embed.caption.credit = new TL_iv.textEmpty();
        TL_iv.RichMessage rich = new TL_iv.RichMessage();
        rich.blocks.add(embed);
        return rich;
    }

    public static WidgetSandboxMessage find(String url) {
        // Returns null for unknown urls and whenever the config disables widgets, so no sandbox is
        // built in either case.
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        if (entry == null) return null;
        if (WidgetSandboxSession.disabledByConfig()) return null;
        // Locking on the entry makes concurrent callers share one sandbox message.
        synchronized (entry) {
            if (entry.message == null) {
                if (entry.html == null) {
                    // The inflated page is cached on the entry. A failed inflate leaves html null,
                    // so a later call tries again.
                    entry.html = inflate(entry.payload);
                }
                if (entry.html == null) return null;
                WidgetSandboxMessage message = new WidgetSandboxMessage(
                        ApplicationLoader.applicationContext, entry.messageId, entry.url, "",
                        entry.html, false, 1);
                // Storage starts empty here; onStateLoaded and storage commits push the stored
                // blob later.
                message.setSdk(locale(), null);
                // The process key combines account and bot, grouping widgets of one bot on one
                // account.
                message.setProcessKey(WidgetSandboxSession.processKey(entry.account, entry.botId));
                message.setContext(contextOf(entry));
                message.setData(dataOf(entry.chatData, entry.publicData));
                message.setEvents(events);
                entry.message = message;
            }
            return entry.message;
        }
    }

    /**
     * Example at density 3: entry width 150 gives dp(200) = 600 px, and a 540 px bubble caps it at
     * 540. A width of 0 means none was given, so the bubble width is used.
     */
    public static int widgetWidthPx(String url, int bubbleWidth) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        if (entry == null || entry.width == 0) return bubbleWidth;
        return Math.min(bubbleWidth, AndroidUtilities.dp(Math.max(MIN_WIDTH, entry.width)));
    }

    // Explicit dimensions from the TL message win, then a measured height for this width,
    // then the nearest known width, and only then a placeholder.
    public static int contentHeightPx(String url, WidgetSandboxMessage message, int widthPx) {
        // An unknown url has no height.
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        if (entry == null) return 0;
        if (entry.height > 0) return AndroidUtilities.dp(WidgetMedia.clamp(entry.height));
        // The live frame counts only if it was laid out within 1 px of the asked width. Its height
        // is already in px, so it is clamped against dp(50) and dp(600) directly.
        if (message != null && Math.abs(message.frameWidthPx() - widthPx) <= 1 && message.heightPx() > 0)
            return Math.min(AndroidUtilities.dp(MAX_HEIGHT), Math.max(AndroidUtilities.dp(MIN_HEIGHT), message.heightPx()));
        Heights stored = heights.get(entry.storageKey());
        // Example: cached widths 300 and 360, asked 340 css, gives the height stored for 360. With
        // no cache, the result is dp(160).
        int cached = stored == null ? 0 : stored.near(css(widthPx));
        return AndroidUtilities.dp(clamp(cached > 0 ? cached : 160));
    }

    // A measured frame wins over cached heights.
    public static boolean anchorBottom(String url, WidgetSandboxMessage message) {
        // A frame with no height yet falls through to the newest cached anchor; no cache means top
        // anchoring.
        if (message != null && message.heightPx() > 0) {
            return message.anchorBottom();
        }
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        Heights stored = entry == null ? null : heights.get(entry.storageKey());
        return stored != null && stored.anchorBottom();
    }

    /**
     * Follows contentHeightPx branch by branch but returns a label. measureNext and
     * shownHeightsKnown treat "placeholder" and "cache of width N" as heights still to be
     * measured.
     */
    public static String heightSource(String url, WidgetSandboxMessage message, int widthPx) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        if (entry == null) return "none";
        if (entry.height > 0) return "anchor " + entry.height;
        if (message != null && Math.abs(message.frameWidthPx() - widthPx) <= 1 && message.heightPx() > 0)
            return "frame";
        Heights stored = heights.get(entry.storageKey());
        int[] nearest = stored == null ? null : stored.nearest(css(widthPx));
        // A cached height of 0 or less is reported as a placeholder, matching contentHeightPx,
        // which also falls back to 160 then.
        if (nearest == null || nearest[1] <= 0) return "placeholder";
        return nearest[0] == css(widthPx) ? "cache" : "cache of width " + nearest[0];
    }

    /**
     * Example at density 2.625: 525 px gives 200.
     */
    private static int css(int px) {
        return Math.round(px / AndroidUtilities.density);
    }

    private static int clamp(int heightDp) {
        return Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, heightDp));
    }

    // ----- Height cache and measuring -----

    private static final int KEEP_RUNNING = 4;
    /**
     * Slots for measuring hidden widgets. Alongside KEEP_RUNNING, which lets trim keep the four
     * most recently shown hidden widgets loaded.
     */
    private static final int MEASURE_AT_ONCE = 3;
    // A widget that never reports a frame must not hold a measure slot forever, or the queue
    // behind it never runs.
    private static final long MEASURE_LIMIT_MS = 4_000;
    // Unanswered widget queries fail after this long.
    private static final long REQUEST_LIMIT_MS = 30_000;
    // Heights remembered per widget, one per width.
    private static final int KEEP_WIDTHS = 4;
    /**
     * A concurrent map, because loadState fills it on the storage queue while the UI thread reads
     * and writes it.
     */
    private static final ConcurrentHashMap<String, Heights> heights = new ConcurrentHashMap<>();

    /**
     * putIfAbsent makes racing callers end up with the same instance.
     */
    private static Heights heightsOf(String storageKey) {
        Heights stored = heights.get(storageKey);
        if (stored == null) {
            Heights created = new Heights();
            stored = heights.putIfAbsent(storageKey, created);
            if (stored == null) stored = created;
        }
        return stored;
    }

    /**
     * Every method is synchronized, because the storage queue loads rows and the UI thread reads
     * and puts into the same instance.
     */
    static final class Heights {
        // Newest first, at most KEEP_WIDTHS entries, widths in CSS px; anchor bottom is stored
        // with every measurement and read off the newest one.
        private final ArrayList<int[]> byWidth = new ArrayList<>();

        /**
         * Returns the stored triple itself, or null when empty. On equal distance the earlier,
         * newer row wins because the comparison is strict.
         */
        synchronized int[] nearest(int widthCss) {
            int[] best = null;
            for (int[] entry : byWidth) {
                if (best == null || Math.abs(entry[0] - widthCss) < Math.abs(best[0] - widthCss)) {
                    best = entry;
                }
            }
            return best;
        }

        /**
         * Returns only the height, 0 when empty, which contentHeightPx treats as no cache.
         * Example: rows for widths 360 then 300, asked 330: both are 30 away and the newer 360
         * wins.
         */
        synchronized int near(int widthCss) {
            int height = 0;
            int distance = Integer.MAX_VALUE;
            for (int[] entry : byWidth) {
                int dist = Math.abs(entry[0] - widthCss);
                if (dist < distance) {
                    distance = dist;
                    height = entry[1];
                }
            }
            return height;
        }

        synchronized boolean anchorBottom() {
            return !byWidth.isEmpty() && byWidth.get(0).length > 2 && byWidth.get(0)[2] != 0;
        }

        /**
         * Records the measurement with top anchoring.
         */
        synchronized boolean put(int widthCss, int heightCss) {
            return put(widthCss, heightCss, false);
        }

        /**
         * Example: rows 360, 300, 280, 250 and put(300, 410) moves 300 to the front as 300, 360,
         * 280, 250. A new width 320 goes first and pushes out 250. Returns false only when the
         * identical measurement already leads.
         */
        synchronized boolean put(int widthCss, int heightCss, boolean anchorBottom) {
            int bottom = anchorBottom ? 1 : 0;
            for (int i = 0; i < byWidth.size(); i++) {
                int[] entry = byWidth.get(i);
                if (entry[0] == widthCss) {
                    if (entry[1] == heightCss && entry[2] == bottom && i == 0) return false;
                    byWidth.remove(i);
                    break;
                }
            }
            byWidth.add(0, new int[]{widthCss, heightCss, bottom});
            while (byWidth.size() > KEEP_WIDTHS) byWidth.remove(byWidth.size() - 1);
            return true;
        }

        /**
         * Ignored once any measurement exists, so a live measure taken before the database read
         * finished wins over the stored rows. At most KEEP_WIDTHS rows are kept, in stored order.
         */
        synchronized void load(ArrayList<int[]> rows) {
            if (!byWidth.isEmpty()) return;
            for (int i = 0; i < rows.size() && i < KEEP_WIDTHS; i++) {
                byWidth.add(rows.get(i));
            }
        }
    }

    public static void measure(String url, int widthPx, boolean isOut) {
        // Posted to the UI thread, because the queue lists are plain ArrayLists. Entries whose
        // message find has not built yet are ignored.
        AndroidUtilities.runOnUIThread(() -> {
            Entry entry = entries.get(url);
            if (entry == null || entry.message == null) return;
            if (measuring.contains(entry)) {
                // Already measuring: only the width changes.
                entry.measureWidthPx = widthPx;
                entry.message.setWidthPx(widthPx);
                return;
            }
            // The latest width wins.
            entry.measureWidthPx = widthPx;
            entry.measureOut = isOut;
            // Removing and re-adding moves the entry to the end. nextToMeasure scans from the end
            // with a strict comparison, so among equal distances the latest request goes first.
            toMeasure.remove(entry);
            toMeasure.add(entry);
            measureNext();
        });
    }

    // Entries nearest to a shown message are measured first.
    private static final ArrayList<Entry> toMeasure = new ArrayList<>();
    /**
     * Entries holding a measuring slot. They leave only through onMeasured, which runs on frame
     * load, crash or MEASURE_LIMIT_MS.
     */
    private static final ArrayList<Entry> measuring = new ArrayList<>();

    private static void measureNext() {
        // Pausing the app stops new measurements; onAppPaused(false) restarts the loop.
        while (measuring.size() < MEASURE_AT_ONCE && !appPaused) {
            Entry entry = nextToMeasure();
            if (entry == null) return;
            toMeasure.remove(entry);
            WidgetSandboxMessage message = entry.message;
            // Skipped entries are already off the queue and are not re-queued. Shown entries are
            // started by onShown rather than measured.
            if (message == null || entry.dead || entry.shown > 0) continue;
            // A cached height is for the exact width; a different one must re-measure.
            String source = heightSource(entry.url, message, entry.measureWidthPx);
            if (!source.equals("placeholder") && !source.startsWith("cache of width")) continue;
            message.setWidthPx(entry.measureWidthPx);
            if (!message.hasTheme()) {
                message.setTheme(WidgetSandboxTheme.build(null, entry.measureOut));
            }
            // A message that is already running for display needs no separate measuring slot.
            if (message.isActive()) continue;
            measuring.add(entry);
            start(entry);
            // The timeout runs the same onMeasured as a frame load, freeing the slot even when no
            // frame ever arrives.
            AndroidUtilities.runOnUIThread(entry.measured, MEASURE_LIMIT_MS);
        }
    }

    // Distance from a shown message in the same chat decides the order.
    private static Entry nextToMeasure() {
        // Candidates still waiting for stored state are skipped, since their cached heights may
        // make measuring unnecessary. Without a shown message in the same chat, a candidate's
        // distance is Long.MAX_VALUE - 1, still below the start value, so it is taken when nothing
        // nearer exists.
        Entry best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int i = toMeasure.size() - 1; i >= 0; i--) {
            Entry candidate = toMeasure.get(i);
            if (!candidate.stateLoaded) continue;
            long distance = Long.MAX_VALUE - 1;
            for (Entry shown : entries.values()) {
                if (shown.shown == 0 || shown.account != candidate.account || shown.dialogId != candidate.dialogId) continue;
                // Example: shown ids 100 and 120, candidates 90 and 118: distances 10 and 2, so
                // 118 goes first. A distance of 0 returns at once.
                distance = Math.min(distance, Math.abs((long) shown.messageId - candidate.messageId));
                if (distance == 0) return candidate;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Waiters registered by whenShownHeightsKnown. Each one removes itself when it runs, so its
     * then runs at most once.
     */
    private static final ArrayList<Runnable> heightWaiters = new ArrayList<>();

    // Runs then once every shown widget has a usable height, or after maxWaitMs.
    public static void whenShownHeightsKnown(Runnable then, long maxWaitMs) {
        if (shownHeightsKnown()) {
            then.run();
            return;
        }
        // The one-slot array lets the lambda refer to itself for removal and cancellation.
        Runnable[] waiter = new Runnable[1];
        waiter[0] = () -> {
            // Removal doubles as a run-once guard: the first to fire, the timeout or a posted
            // check, runs then, and the second finds the waiter gone.
            if (!heightWaiters.remove(waiter[0])) return;
            AndroidUtilities.cancelRunOnUIThread(waiter[0]);
            then.run();
        };
        heightWaiters.add(waiter[0]);
        AndroidUtilities.runOnUIThread(waiter[0], maxWaitMs);
    }

    /**
     * Only shown, live entries with a message and an owner block and no loaded frame can hold
     * things up. With none, the heights count as known.
     */
    private static boolean shownHeightsKnown() {
        for (Entry entry : entries.values()) {
            WidgetSandboxMessage message = entry.message;
            RichWidgetBlock block = entry.owner;
            if (entry.shown == 0 || message == null || block == null || entry.dead) continue;
            if (message.hasLoadedFrame()) continue;
            String source = heightSource(entry.url, message, block.widthPx());
            if (source.equals("placeholder") || source.startsWith("cache of width")) return false;
        }
        return true;
    }

    private static void checkShownHeights() {
        if (heightWaiters.isEmpty() || !shownHeightsKnown()) return;
        // The copy is iterated because waiters remove themselves; they are posted rather than run
        // inside the caller's event.
        for (Runnable waiter : new ArrayList<>(heightWaiters)) {
            AndroidUtilities.runOnUIThread(waiter);
        }
    }

    /**
     * Reached from frame loads, crashes and the measure timeout, so the timer is cancelled first.
     */
    private static void onMeasured(Entry entry) {
        AndroidUtilities.cancelRunOnUIThread(entry.measured);
        // An entry may be reported more than once.
        if (!measuring.remove(entry)) return;
        // The freed entry is now hidden and not measuring, so trim may unload it before the next
        // entry takes the slot.
        trim();
        measureNext();
    }

    private static final long STORAGE_DELAY_MS = 1_000;
    /**
     * One shared runnable, so cancelRunOnUIThread followed by runOnUIThread restarts a single
     * debounce timer.
     */
    private static final Runnable writePending = WidgetMedia::flushStorage;
    /**
     * Keyed by storage key; a later commit for the same message replaces the entry but still
     * yields one write.
     */
    private static final HashMap<String, Entry> pendingWrites = new HashMap<>();

    /**
     * Writes each pending message's "local" area as JSON, or an empty string when it is missing or
     * empty. Runs on hide, on pause, on page release and before an id move, as well as from the
     * debounce timer.
     */
    private static void flushStorage() {
        AndroidUtilities.cancelRunOnUIThread(writePending);
        if (pendingWrites.isEmpty()) return;
        for (Entry entry : pendingWrites.values()) {
            JSONObject storage = storages.get(entry.storageKey());
            JSONObject local = storage == null ? null : storage.optJSONObject("local");
            String json = local == null || local.length() == 0 ? "" : local.toString();
            MessagesStorage.getInstance(entry.account).putWidgetStorage(entry.dialogId, entry.messageId, json);
        }
        pendingWrites.clear();
    }

    // ----- Storage -----

    private static final HashMap<String, JSONObject> storages = new HashMap<>();

    // Hidden widgets beyond this count also lose their snapshot.
    private static final int KEEP_SNAPSHOTS = 12;

    /**
     * Reads the message's stored state on the storage queue: state[0] is the local storage JSON
     * and state[1] the height rows. Heights load there directly; storage is applied on the UI
     * thread.
     */
    private static void loadState(Entry entry) {
        MessagesStorage storage = MessagesStorage.getInstance(entry.account);
        storage.getStorageQueue().postRunnable(() -> {
            Object[] state = storage.getWidgetState(entry.dialogId, entry.messageId);
            ArrayList<int[]> rows = (ArrayList<int[]>) state[1];
            if (!rows.isEmpty()) {
                heightsOf(entry.storageKey()).load(rows);
            }
            AndroidUtilities.runOnUIThread(() -> onStateLoaded(entry, (String) state[0]));
        });
    }

    /**
     * Marks the entry ready, which lets nextToMeasure choose it and lets onShown start it
     * directly.
     */
    private static void onStateLoaded(Entry entry, String localJson) {
        entry.stateLoaded = true;
        String key = entry.storageKey();
        // A commit made before the read finished is newer, so the stored blob only fills an empty
        // slot. A JSON parse failure is logged and leaves no storage.
        if (localJson != null && !storages.containsKey(key)) {
            try {
                JSONObject storage = new JSONObject();
                storage.put("local", new JSONObject(localJson));
                storages.put(key, storage);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        WidgetSandboxMessage message = entry.message;
        if (message != null) {
            JSONObject storage = storages.get(key);
            message.setSdk(locale(), storage == null ? null : storage.toString());
        }
        // Without a measured frame the block re-lays out with the cached heights.
        if (entry.block != null && (message == null || message.heightPx() <= 0)) {
            entry.block.onResizedAway("cached heights read");
        }
        // A show that arrived before the state is honoured now, and only if the entry is still
        // shown and has a message.
        if (entry.activateOnLoad) {
            entry.activateOnLoad = false;
            if (entry.shown > 0 && message != null) {
                start(entry);
            }
        }
        // The entry has just become a candidate for measuring.
        measureNext();
    }

    // ----- Lifecycle -----

    private static final int POLL_DEFAULT_S = 30;
    // Server-given poll periods are clamped to this range.
    private static final int POLL_MIN_S = 5;
    /**
     * Example: a server period of 2 becomes 5, 7200 becomes 3600, and 0 or less falls back to 30.
     */
    private static final int POLL_MAX_S = 3_600;

    /**
     * Blocks measuring and polling and is handed to each message when it is shown.
     */
    private static boolean appPaused;

    // Unloads every running widget once the config disables widgets.
    public static void onKillSwitch() {
        AndroidUtilities.runOnUIThread(() -> {
            // The config is checked again on the UI thread; if widgets are enabled again, nothing
            // is unloaded.
            if (!WidgetSandboxSession.disabledByConfig()) return;
            toMeasure.clear();
            for (Entry entry : entries.values()) {
                if (entry.message == null || !entry.message.hasSession()) continue;
                entry.message.unload();
            }
        });
    }

    public static void onHeightsCleared(int account) {
        AndroidUtilities.runOnUIThread(() -> {
            // Drops this account's cached heights. Entries no block is attached to also forget
            // their measured state; entries still on screen keep theirs.
            removeAccount(((Map<String, Heights>) heights).keySet(), account + "/");
            // Widgets no block shows forget their measured state.
            for (Entry entry : entries.values()) {
                if (entry.account == account && entry.attached.isEmpty() && entry.message != null) {
                    entry.message.forget();
                }
            }
        });
    }

    public static void onStateCleared(int account) {
        AndroidUtilities.runOnUIThread(() -> {
            String prefix = account + "/";
            // Clears heights, storage blobs and queued writes for the account, so a later flush
            // writes nothing for it. The entries themselves stay registered.
            removeAccount(((Map<String, Heights>) heights).keySet(), prefix);
            removeAccount(storages.keySet(), prefix);
            removeAccount(pendingWrites.keySet(), prefix);
        });
    }

    /**
     * Removing through the key-set iterator removes the mapping from the backing map, for the
     * HashMap and the ConcurrentHashMap alike.
     */
    private static void removeAccount(java.util.Set<String> keys, String prefix) {
        for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
            if (i.next().startsWith(prefix)) i.remove();
        }
    }

    public static RichWidgetBlock registered(String url) {
        Entry entry = entries.get(url);
        // The block last passed to register, which is separate from the owner chosen by attach.
        return entry == null ? null : entry.block;
    }

    public static void register(String url, RichWidgetBlock block) {
        Entry entry = entries.get(url);
        if (entry != null) entry.block = block;
    }

    // The same message can be shown by several blocks at once. The newest owns it; an older
    // owner is demoted and promoted again when the newest goes.
    public static boolean attach(String url, RichWidgetBlock block) {
        // An unknown url returns true, so the caller acts as owner. A block attaching twice is
        // listed once. Example: owner with serial 5, then serial 7 attaches: 7 owns and 5 is
        // demoted, while a later serial 3 gets false.
        Entry entry = entries.get(url);
        if (entry == null) return true;
        if (!entry.attached.contains(block)) entry.attached.add(block);
        RichWidgetBlock newest = newest(entry.attached);
        if (newest != block) return false;
        RichWidgetBlock previous = entry.owner;
        entry.owner = block;
        if (previous != null && previous != block) previous.demote();
        return true;
    }

    /**
     * Detaching a non-owner leaves ownership alone. Detaching the owner promotes the highest
     * remaining serial, or leaves no owner.
     */
    public static void detach(String url, RichWidgetBlock block) {
        Entry entry = entries.get(url);
        if (entry == null) return;
        entry.attached.remove(block);
        if (entry.owner != block) return;
        entry.owner = newest(entry.attached);
        if (entry.owner != null) entry.owner.promote();
    }

    // The block with the highest serial.
    private static RichWidgetBlock newest(ArrayList<RichWidgetBlock> attached) {
        // On equal serials the earlier-attached block is kept.
        RichWidgetBlock newest = null;
        for (RichWidgetBlock block : attached) {
            if (newest == null || block.serial > newest.serial) newest = block;
        }
        return newest;
    }

    public static void onShown(WidgetSandboxMessage message) {
        Entry entry = entryOf(message);
        if (entry == null) return;
        // A counter, because several blocks and pages can show one message at once; lastShown
        // orders the hidden entries in trim.
        entry.shown++;
        entry.lastShown = System.currentTimeMillis();
        // A message shown while the app is paused starts paused.
        message.setPaused(appPaused);
        if (entry.stateLoaded) {
            start(entry);
        } else {
            entry.activateOnLoad = true;
        }
        // The newly shown entry leaves the hidden list, so trim may unload an older one, and it
        // may now need a poll.
        trim();
        updatePolls();
    }

    private static final int MAX_CRASHES = 2;

    private static void start(Entry entry) {
        WidgetSandboxMessage message = entry.message;
        // A dead entry is unloaded and activated again so it starts a fresh session. Example: the
        // first crash makes crashes 1 and the next start retries; after the second, start returns
        // and the entry stays dead.
        if (entry.dead) {
            // Gives up after MAX_CRASHES crashes.
            if (entry.crashes >= MAX_CRASHES) return;
            entry.dead = false;
            message.unload();
        }
        message.activate();
    }

    public static void onHidden(WidgetSandboxMessage message) {
        Entry entry = entryOf(message);
        if (entry == null) return;
        // Floored at 0, so a hide without a matching show cannot go negative.
        entry.shown = Math.max(0, entry.shown - 1);
        entry.lastShown = System.currentTimeMillis();
        trim();
        // Storage is written at once on hide instead of waiting for the debounce.
        flushStorage();
        updatePolls();
    }

    public static void onAppPaused(boolean paused) {
        // Repeated calls with the same state do nothing. Resuming restarts the measure queue,
        // which stops while paused.
        if (appPaused == paused) return;
        appPaused = paused;
        for (Entry entry : entries.values()) {
            if (entry.message != null) entry.message.setPaused(paused);
        }
        if (paused) {
            flushStorage();
        } else {
            measureNext();
        }
        updatePolls();
    }

    // Hidden widgets, most recently shown first: past KEEP_RUNNING they unload, past
    // KEEP_SNAPSHOTS they also drop their snapshot.
    private static void trim() {
        // Hidden entries sorted newest first. Example with 15: positions 0-3 stay loaded, 4-11
        // unload and keep their snapshot, 12-14 unload and drop it. Entries in a measuring slot
        // are left out.
        ArrayList<Entry> unshown = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.message == null || entry.shown > 0 || measuring.contains(entry)) continue;
            unshown.add(entry);
        }
        Collections.sort(unshown, (a, b) -> Long.compare(b.lastShown, a.lastShown));
        for (int i = 0; i < unshown.size(); i++) {
            WidgetSandboxMessage message = unshown.get(i).message;
            if (i >= KEEP_RUNNING) message.unload();
            if (i >= KEEP_SNAPSHOTS) message.dropSnapshot();
        }
    }

    private static Entry entryOf(WidgetSandboxMessage message) {
        return message == null ? null : entries.get(message.file);
    }

    /**
     * Null if the locale cannot be read; it is passed to setSdk as is.
     */
    private static String locale() {
        try {
            return LocaleController.getInstance().getCurrentLocale().toLanguageTag();
        } catch (Exception e) {
            return null;
        }
    }

    // ----- Queries and public data -----

    // Accounts whose server rejected the current query constructors.
    private static final boolean[] legacyQuery = new boolean[4];

    // One poll per widget per account, however many messages show it.
    private static final HashMap<String, Poll> polls = new HashMap<>();

    /**
     * One timer and at most one request in flight per poll key.
     */
    private static final class Poll {
        final int account;
        // 0 for a bot profile widget, whose public data comes through the bot request.
        final long widgetId;
        final long botId;
        /**
         * Sent with each request and replaced by the hash of each full data response.
         */
        long hash;
        int periodS = POLL_DEFAULT_S;
        /**
         * Non-zero while a request is in flight, so updatePolls can cancel it.
         */
        int requestId;
        /**
         * One runnable per poll, so cancelRunOnUIThread finds exactly the scheduled timer.
         */
        final java.lang.Runnable run = () -> poll(this);

        Poll(int account, long widgetId, long botId) {
            this.account = account;
            this.widgetId = widgetId;
            this.botId = botId;
        }

        /**
         * Must give the same string as pollKey for the entry that created the poll; poll responses
         * compare against the map with it.
         */
        String key() {
            return botId != 0 ? account + "/bot" + botId : account + "/" + widgetId;
        }
    }

    // Only shown widgets that watch their public data are polled.
    private static void updatePolls() {
        // Three passes: collect the keys still needed, cancel and drop polls no longer needed,
        // then create and schedule the missing ones.
        HashMap<String, Entry> needed = new HashMap<>();
        for (Entry entry : entries.values()) {
            // Message widgets without a widget id, previews, hidden or unwatched widgets and a
            // paused app need no poll.
            if ((entry.widgetId == 0 && !entry.profile) || entry.preview || entry.shown == 0 || appPaused
                    || entry.message == null || !entry.message.watchesPublicData()) continue;
            needed.put(pollKey(entry), entry);
        }
        for (Iterator<Map.Entry<String, Poll>> i = polls.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, Poll> item = i.next();
            if (needed.containsKey(item.getKey())) continue;
            Poll poll = item.getValue();
            AndroidUtilities.cancelRunOnUIThread(poll.run);
            if (poll.requestId != 0) {
                ConnectionsManager.getInstance(poll.account).cancelRequest(poll.requestId, true);
            }
            i.remove();
        }
        for (Map.Entry<String, Entry> item : needed.entrySet()) {
            if (polls.containsKey(item.getKey())) continue;
            Entry entry = item.getValue();
            Poll poll = new Poll(entry.account, entry.widgetId, entry.profile ? entry.botId : 0);
            poll.hash = entry.publicDataHash;
            polls.put(item.getKey(), poll);
            // The first request waits one default period (30 s) and carries the hash of the data
            // the entry already holds.
            AndroidUtilities.runOnUIThread(poll.run, poll.periodS * 1000L);
        }
    }

    private static String pollKey(Entry entry) {
        return entry.profile ? entry.account + "/bot" + entry.botId : entry.account + "/" + entry.widgetId;
    }

    private static void poll(Poll poll) {
        // A timer may fire before the poll set is updated: check for a shown carrier first.
        Entry carrier = null;
        for (Entry entry : entries.values()) {
            // Previews, hidden entries and unsent messages (id 0 or below) cannot carry the
            // request.
            if (entry.account != poll.account || entry.preview || entry.shown == 0) continue;
            boolean matches = poll.botId != 0
                    ? entry.profile && entry.botId == poll.botId
                    : entry.widgetId == poll.widgetId && entry.messageId > 0;
            if (matches) {
                carrier = entry;
                break;
            }
        }
        if (carrier == null) {
            // No carrier means the poll is stale; rebuilding the set cancels it and ends the
            // cycle.
            updatePolls();
            return;
        }
        final TLRPC.TL_messages_getWidgetPublicData widgetRequest;
        final TL_bots.getProfileWidgetPublicData profileRequest;
        if (poll.botId != 0) {
            TL_bots.getProfileWidgetPublicData request = new TL_bots.getProfileWidgetPublicData();
            profileRequest = request;
            widgetRequest = null;
            request.bot = MessagesController.getInstance(carrier.account).getInputUser(poll.botId);
            request.hash = poll.hash;
        } else {
            TLRPC.TL_messages_getWidgetPublicData request = new TLRPC.TL_messages_getWidgetPublicData();
            widgetRequest = request;
            profileRequest = null;
            request.peer = MessagesController.getInstance(carrier.account).getInputPeer(carrier.dialogId);
            request.msg_id = carrier.messageId;
            request.hash = poll.hash;
        }
        poll.requestId = ConnectionsManager.getInstance(poll.account).sendRequest(
                profileRequest != null ? profileRequest : widgetRequest, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                    TLRPC.messages_WidgetPublicData result = response instanceof TLRPC.messages_WidgetPublicData
                            ? (TLRPC.messages_WidgetPublicData) response : null;
                    poll.requestId = 0;
                    // A response for a poll that was replaced or removed is dropped without
                    // scheduling another.
                    if (polls.get(poll.key()) != poll) return;
                    if (result != null) {
                        // Errors and empty responses keep the previous period and still reschedule
                        // below.
                        poll.periodS = result.period <= 0 ? POLL_DEFAULT_S
                                : Math.max(POLL_MIN_S, Math.min(POLL_MAX_S, result.period));
                        // Only the full-data result carries new data; any other result only
                        // updates the period.
                        if (result instanceof TLRPC.TL_messages_widgetPublicData) {
                            TLRPC.TL_messages_widgetPublicData data = (TLRPC.TL_messages_widgetPublicData) result;
                            poll.hash = data.hash;
                            if (poll.botId != 0) {
                                onProfilePublicData(poll.account, poll.botId, data.data, data.hash);
                            } else {
                                onPublicData(poll.account, poll.widgetId, data.data, data.hash);
                            }
                        }
                    }
                    AndroidUtilities.runOnUIThread(poll.run, poll.periodS * 1000L);
                }));
    }

    // Profile data is not stored with messages; the cached bot info is updated instead.
    private static void onProfilePublicData(int account, long botId, String data, long hash) {
        String publicData = text(data);
        for (Entry entry : entries.values()) {
            if (!entry.profile || entry.account != account || entry.botId != botId) continue;
            entry.publicDataHash = hash;
            applyData(entry, entry.chatData, publicData);
        }
        TLRPC.UserFull full = MessagesController.getInstance(account).getUserFull(botId);
        if (full != null && full.bot_profile_widget != null) {
            full.bot_profile_widget.public_data = data;
            full.bot_profile_widget.public_data_hash = hash;
        }
    }

    // Applies changed public data and stores it with the message.
    private static void onPublicData(int account, long widgetId, String publicData, long hash) {
        String text = text(publicData);
        for (Entry entry : entries.values()) {
            if (entry.account != account || entry.widgetId != widgetId || entry.preview) continue;
            if (TextUtils.equals(entry.publicData, text) && entry.publicDataHash == hash) continue;
            entry.publicDataHash = hash;
            applyData(entry, entry.chatData, text);
            if (entry.media != null) entry.media.public_data_hash = hash;
            MessagesStorage.getInstance(account).updateMessageWidgetData(entry.dialogId, entry.messageId, publicData == null ? "" : publicData, hash, null);
        }
    }

    /**
     * One per url. Final fields are fixed by the media or profile widget at creation, so a change
     * of width, height, payload or query rights needs a new url.
     */
    static final class Entry {
        final String url;
        final int account;
        final long dialogId;
        final int messageId;
        final long botId;
        final int width;
        final int height;
        final byte[] payload;
        final boolean preview;
        final boolean isCopy;
        final boolean canQuery;
        final boolean backgroundQuery;
        final long widgetId;
        final String chatType;
        final boolean profile;
        // Live fields: start from the media, change as updates arrive.
        TLRPC.TL_messageMediaWidget media;
        String chatData;
        String publicData;
        long publicDataHash;

        String storageKey() {
            return WidgetMedia.storageKey(account, dialogId, messageId);
        }

        final ArrayList<org.telegram.ui.Components.RichWidgetBlock> attached = new ArrayList<>();
        String html;
        WidgetSandboxMessage message;
        org.telegram.ui.Components.RichWidgetBlock block;
        org.telegram.ui.Components.RichWidgetBlock owner;
        PageHost page;
        /**
         * Number of live shows, never negative; zero means hidden.
         */
        int shown;
        long lastShown;
        int measureWidthPx;
        boolean measureOut;
        boolean activateOnLoad;
        boolean stateLoaded;
        /**
         * The session whose crash was last counted, compared with message.sessions() in
         * onDiagnostics.
         */
        int crashedSession;
        int crashes;
        boolean dead;
        /**
         * Baseline of the last throttle log line, reset when the session changes; see
         * logThrottled.
         */
        int throttledSession;
        int throttledLogged;
        long throttledLoggedAt;
        double throttledJsMs;
        double throttledValidatorMs;
        double throttledQueryMs;
        /**
         * The measure-timeout runnable; reusing one instance lets onMeasured cancel it.
         */
        final java.lang.Runnable measured = () -> WidgetMedia.onMeasured(this);

        Entry(String url, int account, long dialogId, int messageId, long botId, TLRPC.TL_messageMediaWidget media, boolean preview) {
            this.url = url;
            this.account = account;
            this.dialogId = dialogId;
            this.messageId = messageId;
            this.botId = botId;
            // Negative sizes become 0, which every reader treats as no explicit size.
            width = Math.max(0, media.width);
            height = Math.max(0, media.height);
            payload = media.payload;
            this.preview = preview;
            isCopy = !preview && media.is_copy;
            // Queries need a sent message; previews have none.
            canQuery = !preview && media.can_query && messageId > 0;
            backgroundQuery = !preview && media.background_query && messageId > 0;
            widgetId = media.widget_id;
            // The chat type is only given to original, non-preview messages; copies and previews
            // get none.
            chatType = !preview && !isCopy ? chatTypeOf(account, dialogId) : null;
            this.media = media;
            chatData = text(media.chat_data);
            publicData = text(media.public_data);
            publicDataHash = media.public_data_hash;
            profile = false;
        }

        /**
         * Profile entries use the bot id as dialog and message id 0, so their storage key is
         * "account/botId/0". Query rights come straight from the profile widget, without the
         * sent-message check.
         */
        Entry(String url, int account, long botId, TL_bots.TL_botProfileWidget profileWidget) {
            this.url = url;
            this.account = account;
            this.botId = botId;
            dialogId = botId;
            messageId = 0;
            width = 0;
            height = 0;
            payload = profileWidget.payload;
            preview = false;
            isCopy = false;
            canQuery = profileWidget.can_query;
            backgroundQuery = profileWidget.background_query;
            widgetId = 0;
            chatType = null;
            media = null;
            chatData = text(profileWidget.chat_data);
            publicData = text(profileWidget.public_data);
            publicDataHash = profileWidget.public_data_hash;
            profile = true;
        }
    }

    /**
     * Empty strings become null, so absent and empty data compare as equal in applyData.
     */
    private static String text(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Example: a negative dialog for a basic group gives "group"; an unknown chat gives null and
     * the context omits chatType.
     */
    private static String chatTypeOf(int account, long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) return "private";
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
        if (chat == null) return null;
        if (!ChatObject.isChannel(chat)) return "group";
        return chat.megagroup ? "supergroup" : "channel";
    }

    /**
     * Missing values become JSON null rather than absent keys; a failure gives "{}".
     */
    private static String dataOf(String chatData, String publicData) {
        try {
            JSONObject data = new JSONObject();
            data.put("chatData", chatData == null ? JSONObject.NULL : chatData);
            data.put("publicData", publicData == null ? JSONObject.NULL : publicData);
            return data.toString();
        } catch (Exception ignore) {
            return "{}";
        }
    }

    /**
     * Wallet availability is computed when the message is built, so a later config change does not
     * reach an existing sandbox.
     */
    private static String contextOf(Entry entry) {
        try {
            JSONObject context = new JSONObject();
            context.put("isCopy", entry.isCopy);
            context.put("canQuery", entry.canQuery);
            context.put("backgroundQuery", entry.backgroundQuery);
            context.put("preview", entry.preview);
            context.put("wallet", walletAvailable(entry));
            if (entry.chatType != null) context.put("chatType", entry.chatType);
            if (entry.profile) context.put("surface", "profile");
            // The viewer's identity is shared only with widgets that can query.
            TLRPC.User viewer = entry.canQuery ? UserConfig.getInstance(entry.account).getCurrentUser() : null;
            if (viewer != null) {
                JSONObject user = new JSONObject();
                user.put("id", viewer.id);
                if (!TextUtils.isEmpty(viewer.first_name)) user.put("firstName", viewer.first_name);
                if (!TextUtils.isEmpty(viewer.last_name)) user.put("lastName", viewer.last_name);
                String username = UserObject.getPublicUsername(viewer);
                if (!TextUtils.isEmpty(username)) user.put("username", username);
                user.put("isPremium", viewer.premium);
                context.put("viewer", user);
            }
            return context.toString();
        } catch (Exception ignore) {
            return "{}";
        }
    }

    /**
     * No-op when both values are unchanged. An entry without a message only keeps the data; find
     * later builds the message with it.
     */
    private static void applyData(Entry entry, String chatData, String publicData) {
        if (TextUtils.equals(entry.chatData, chatData) && TextUtils.equals(entry.publicData, publicData)) return;
        entry.chatData = chatData;
        entry.publicData = publicData;
        // Mirror into the media so a re-rendered message keeps the current data.
        if (entry.media != null) {
            entry.media.chat_data = chatData;
            entry.media.public_data = publicData;
            entry.media.public_data_hash = entry.publicDataHash;
        }
        if (entry.message != null) entry.message.setData(dataOf(chatData, publicData));
    }

    // A remote edit of a message's widget data; a null field stays unchanged.
    public static void onDataEdited(int account, long dialogId, int messageId, String publicData, long hash, String chatData) {
        // Previews never receive edits, since their ids are not real messages.
        for (Entry entry : entries.values()) {
            if (entry.preview || entry.account != account || entry.dialogId != dialogId || entry.messageId != messageId) continue;
            if (publicData != null) {
                // Adopt the new hash so polling does not fetch the same data again.
                entry.publicDataHash = hash;
                if (entry.media != null) entry.media.public_data_hash = hash;
            }
            // Example: publicData null and chatData "x" replaces only the chat data and keeps
            // public data and hash.
            applyData(entry, chatData != null ? text(chatData) : entry.chatData,
                    publicData != null ? text(publicData) : entry.publicData);
        }
    }

    /**
     * Keyed by account, inline query id, result id and payload hash, so a new query builds a new
     * entry. The media is rebuilt from the inline message, and ids of 0 leave the preview without
     * storage or queries.
     */
    public static String previewUrl(int account, TLRPC.BotInlineResult result) {
        TLRPC.TL_botInlineMessageWidget message = (TLRPC.TL_botInlineMessageWidget) result.send_message;
        String url = URL_PREFIX + "preview/" + account + "/" + result.query_id + "/" + result.id + "/" + Arrays.hashCode(message.payload);
        if (!entries.containsKey(url)) {
            TLRPC.TL_messageMediaWidget media = new TLRPC.TL_messageMediaWidget();
            media.width = message.width;
            media.height = message.height;
            media.payload = message.payload;
            media.public_data = message.public_data;
            media.public_data_hash = message.public_data_hash;
            media.chat_data = message.chat_data;
            media.widget_id = message.widget_id;
            Entry entry = new Entry(url, account, 0, 0, 0, media, true);
            // A preview has no messages storage to wait for.
            entry.stateLoaded = true;
            entries.putIfAbsent(url, entry);
        }
        return url;
    }

    public static TL_iv.RichMessage previewRichMessage(int account, TLRPC.BotInlineResult result) {
        // The message object is not needed, since the url already carries the entry.
        return layout(null, previewUrl(account, result));
    }

    // ----- Profile widgets -----
    // They live as long as their page holds them.

    public static WidgetSandboxMessage profileWidget(int account, long botId, TL_bots.TL_botProfileWidget widget) {
        // The query flags are part of the url because the entry's query rights are final; changed
        // rights give a fresh entry.
        if (widget == null || widget.payload == null) return null;
        String url = URL_PREFIX + "profile/" + account + "/" + botId + "/" + Arrays.hashCode(widget.payload)
                + "/" + (widget.can_query ? 1 : 0) + (widget.background_query ? 1 : 0);
        Entry entry = entries.get(url);
        if (entry == null) {
            entry = new Entry(url, account, botId, widget);
            // Unlike chat messages this is a plain put with no race handling.
            entries.put(url, entry);
            loadState(entry);
        } else {
            // Refresh the data of an existing entry.
            entry.publicDataHash = widget.public_data_hash;
            applyData(entry, text(widget.chat_data), text(widget.public_data));
        }
        return find(url);
    }

    /**
     * Hosts a profile widget: supplies the view for haptics and restarts the widget after its
     * engine dies.
     */
    public interface PageHost {
        View hostView();

        void restartWidget();
    }

    public static void setPage(WidgetSandboxMessage message, PageHost page) {
        Entry entry = entryOf(message);
        if (entry != null) entry.page = page;
    }

    // The page owns a profile widget's lifetime.
    public static void releasePage(WidgetSandboxMessage message) {
        // Only profile entries are released this way. Storage is flushed before removal, since
        // pendingWrites may still hold the entry; afterwards events from this message find no
        // entry.
        Entry entry = entryOf(message);
        if (entry == null || !entry.profile) return;
        flushStorage();
        entry.page = null;
        entries.remove(entry.url);
        message.release();
        updatePolls();
    }

    /**
     * Replaces only chat data; public data stays as polled.
     */
    public static void onProfileDataEdited(int account, long botId, String chatData) {
        for (Entry entry : entries.values()) {
            if (!entry.profile || entry.account != account || entry.botId != botId) continue;
            applyData(entry, text(chatData), entry.publicData);
        }
    }

    public static boolean isPreview(String url) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        return entry != null && entry.preview;
    }

    private static void request(Entry entry, WidgetSandboxMessage message, long requestId, String requestJson, boolean wallet) {
        // Queries from unknown entries, from widgets without query rights and wallet queries where
        // the wallet is unavailable fail at once.
        if (entry == null || !entry.canQuery || (wallet && !walletAvailable(entry))) {
            // Answer rather than ignore: the widget awaits a reply.
            message.answerRequest(requestId, WidgetSandboxSession.REQUEST_FAILED, null);
            return;
        }
        TLRPC.TL_widgetQueryTypeData type = new TLRPC.TL_widgetQueryTypeData();
        type.with_wallet = wallet;
        query(entry, message, requestId, type, requestJson.getBytes(StandardCharsets.UTF_8));
    }

    // Answer codes: 0 ok, 1 timeout, 2 flood wait, 3 failed.
    private static void query(Entry entry, WidgetSandboxMessage message, long requestId, TLRPC.WidgetQueryType type, byte[] body) {
        // done is shared by the timeout and the response, so exactly one answer reaches the
        // widget. requestIdRef is filled by sendQuery, and again on a retry, so the timeout
        // cancels the request actually in flight.
        boolean[] done = new boolean[1];
        ConnectionsManager connections = ConnectionsManager.getInstance(entry.account);
        int[] requestIdRef = new int[1];
        java.lang.Runnable limit = () -> {
            if (done[0]) return;
            done[0] = true;
            connections.cancelRequest(requestIdRef[0], true);
            message.answerRequest(requestId, WidgetSandboxSession.REQUEST_FAILED, null);
        };
        sendQuery(entry, type, body, requestIdRef, (answer, error) -> {
            if (done[0]) return;
            done[0] = true;
            AndroidUtilities.cancelRunOnUIThread(limit);
            if (answer != null) {
                message.answerRequest(requestId, WidgetSandboxSession.REQUEST_ANSWERED, text(answer.result));
            } else {
                // Example: "WIDGET_RESPONSE_TIMEOUT" maps to timeout, "FLOOD_WAIT_5" to
                // rate-limited, and any other text or a missing error to failed.
                String code = error == null ? "" : error.text;
                int status = "WIDGET_RESPONSE_TIMEOUT".equals(code)
                        ? WidgetSandboxSession.REQUEST_TIMEOUT
                        : code != null && code.startsWith("FLOOD_WAIT")
                                ? WidgetSandboxSession.REQUEST_RATE_LIMITED
                                : WidgetSandboxSession.REQUEST_FAILED;
                message.answerRequest(requestId, status, null);
            }
        });
        // Without a reply within 30 s the request is cancelled and reported as failed.
        AndroidUtilities.runOnUIThread(limit, REQUEST_LIMIT_MS);
    }

    // A server on the older layer only takes plain data queries; other types fail locally.
    private static void sendQuery(
            Entry entry, TLRPC.WidgetQueryType type, byte[] body, int[] requestId,
            org.telegram.messenger.Utilities.Callback2<TLRPC.TL_messages_botWidgetQueryAnswer, TLRPC.TL_error> callback) {
        // Plain means a data query without wallet; only these go out once the account is marked
        // legacy.
        boolean plain = type instanceof TLRPC.TL_widgetQueryTypeData
                && !((TLRPC.TL_widgetQueryTypeData) type).with_wallet;
        boolean legacy = legacyQuery[entry.account];
        if (legacy && !plain) {
            TLRPC.TL_error error = new TLRPC.TL_error();
            error.code = 400;
            error.text = "WIDGET_QUERY_TYPE_UNSUPPORTED";
            // The local error is posted, so the callback runs on the UI thread like a server
            // answer.
            AndroidUtilities.runOnUIThread(() -> callback.run(null, error));
            return;
        }
        // Profile queries use one constructor and do not fall back.
        if (entry.profile) {
            TL_bots.getProfileWidgetQueryAnswer request = new TL_bots.getProfileWidgetQueryAnswer();
            request.bot = MessagesController.getInstance(entry.account).getInputUser(entry.botId);
            request.query_type = type;
            request.data = body;
            requestId[0] = ConnectionsManager.getInstance(entry.account).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (answer, error) -> callback.run(answer, error));
            return;
        }
        TLRPC.TL_messages_getBotWidgetQueryAnswer request = legacy
                ? new TLRPC.TL_messages_getBotWidgetQueryAnswer_layer233()
                : new TLRPC.TL_messages_getBotWidgetQueryAnswer();
        request.peer = MessagesController.getInstance(entry.account).getInputPeer(entry.dialogId);
        request.msg_id = entry.messageId;
        request.query_type = type;
        request.data = body;
        // On a constructor rejection the account is marked legacy and the same query is sent
        // again; that retry does the type check above first.
        requestId[0] = ConnectionsManager.getInstance(entry.account).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (answer, error) -> {
            // Fall back to the older layer once the server rejects the constructor.
            if (!legacy && error != null && error.text != null
                    && (error.text.startsWith("INPUT_METHOD_INVALID") || error.text.startsWith("INPUT_CONSTRUCTOR_INVALID"))) {
                legacyQuery[entry.account] = true;
                sendQuery(entry, type, body, requestId, callback);
                return;
            }
            callback.run(answer, error);
        });
    }

    /**
     * Needs query rights, a non-preview entry and the account's wallet config flag.
     */
    private static boolean walletAvailable(Entry entry) {
        return entry.canQuery && !entry.preview
                && MessagesController.getInstance(entry.account).config.walletAvailable.get();
    }

    // Wallet calls are confirmed in the app; the widget only gets the outcome.
    // Answer codes: 3 failed, 4 rejected, 5 bad request.
    private static void wallet(Entry entry, WidgetSandboxMessage message, long requestId, JSONObject requestJson) {
        // Fails as a bad request when the entry, wallet or bot user is missing, and as failed when
        // no fragment can host the confirmation. Only the request's "data" field is forwarded.
        TLRPC.User bot = entry == null || entry.botId == 0 ? null
                : MessagesController.getInstance(entry.account).getUser(entry.botId);
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (entry == null || !walletAvailable(entry) || bot == null || !bot.bot) {
            message.answerRequest(requestId, WidgetSandboxSession.REQUEST_BAD_REQUEST, null);
            return;
        }
        if (fragment == null || fragment.getContext() == null) {
            message.answerRequest(requestId, WidgetSandboxSession.REQUEST_FAILED, null);
            return;
        }
        byte[] body = requestJson.optString("data").getBytes(StandardCharsets.UTF_8);
        org.telegram.ui.Wallet.GramWalletWidget.open(
                fragment.getContext(), entry.account, bot, requestJson,
                fragment.getResourceProvider(), new org.telegram.ui.Wallet.GramWalletWidget.Delegate() {
                    @Override
                    public void sendOutcome(TLRPC.WidgetQueryType queryType) {
                        // The confirmed outcome is sent as a query with the type chosen by the
                        // wallet UI, under the same 30 s limit.
                        query(entry, message, requestId, queryType, body);
                    }

                    @Override
                    public void rejected() {
                        message.answerRequest(requestId, WidgetSandboxSession.REQUEST_REJECTED, null);
                    }

                    @Override
                    public void badRequest() {
                        message.answerRequest(requestId, WidgetSandboxSession.REQUEST_BAD_REQUEST, null);
                    }

                    @Override
                    public void failed() {
                        message.answerRequest(requestId, WidgetSandboxSession.REQUEST_FAILED, null);
                    }
                });
    }

    private static void copyText(String text) {
        // Empty text is ignored. The toast shows only when the clipboard does not show its own and
        // a fragment exists.
        if (TextUtils.isEmpty(text)) return;
        AndroidUtilities.addToClipboard(text);
        BaseFragment fragment = AndroidUtilities.shouldShowClipboardToast()
                ? LaunchActivity.getSafeLastFragment() : null;
        if (fragment == null) return;
        // The bulletin shows at most 80 characters of the copied text.
        String shown = text.length() > 80 ? text.substring(0, 80) + "\u2026" : text;
        BulletinFactory.of(fragment)
                .createSimpleBulletin(R.raw.copy, LocaleController.formatString(R.string.WidgetTextCopied, shown))
                .show();
    }

    private static final long THROTTLED_LOG_MS = 5_000;

    /**
     * The counts and times in diagnostics are totals for the session, so log lines print
     * differences from the last logged baseline. A new session or a falling count resets the
     * baseline. Example: logged 10 deferred at 200 ms JS, now 25 at 500 ms after 6 s: one line
     * with 15 tasks and 300 ms.
     */
    private static void logThrottled(Entry entry, WidgetSandboxMessage message, JSONObject diagnostics) {
        if (!BuildVars.LOGS_ENABLED || entry == null) return;
        int count = diagnostics.optInt("throttled");
        double js = diagnostics.optDouble("jsMs", 0);
        double events = diagnostics.optDouble("validatorMs", 0);
        double queries = diagnostics.optDouble("queryMs", 0);
        long now = SystemClock.elapsedRealtime();
        if (entry.throttledSession != message.sessions() || count < entry.throttledLogged) {
            entry.throttledSession = message.sessions();
            entry.throttledLogged = 0;
            entry.throttledQueryMs = 0;
            entry.throttledValidatorMs = 0;
            entry.throttledJsMs = 0;
            entry.throttledLoggedAt = now;
        }
        if (count > entry.throttledLogged) {
            // At most one line per THROTTLED_LOG_MS.
            if (now - entry.throttledLoggedAt < THROTTLED_LOG_MS) return;
            FileLog.d("widget " + message.file + " held by the CPU quota: "
                    + (count - entry.throttledLogged) + " tasks deferred in "
                    + (now - entry.throttledLoggedAt) + " ms (JavaScript "
                    + Math.round(js - entry.throttledJsMs) + " ms, validator "
                    + Math.round(events - entry.throttledValidatorMs) + " ms, layout queries "
                    + Math.round(queries - entry.throttledQueryMs) + " ms; " + count + " deferred in all); "
                    + "last: " + diagnostics.optString("throttle"));
            entry.throttledLogged = count;
        }
        // When nothing new was deferred, the baseline and timestamp move forward, so the next line
        // covers only time since then.
        entry.throttledJsMs = js;
        entry.throttledValidatorMs = events;
        entry.throttledQueryMs = queries;
        entry.throttledLoggedAt = now;
    }

    // External links are confirmed first; Telegram links open directly.
    private static void openLink(String url, boolean telegram) {
        // Ignored while a confirmation is open or without an activity to show it.
        if (TextUtils.isEmpty(url) || linkDialogShown) return;
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (fragment == null || fragment.getParentActivity() == null) return;
        Context context = fragment.getParentActivity();
        if (telegram) {
            Browser.openUrl(context, url);
            return;
        }
        linkDialogShown = true;
        AlertDialog dialog = new AlertDialog.Builder(context, fragment.getResourceProvider())
                .setTitle(LocaleController.getString(R.string.WidgetOpenLinkTitle))
                .setMessage(LocaleController.formatString(R.string.WidgetOpenLinkText, url))
                .setPositiveButton(LocaleController.getString(R.string.Open), (d, w) -> Browser.openUrl(context, url, true, false))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create();
        dialog.setOnDismissListener(d -> linkDialogShown = false);
        // showDialog returning null means nothing was shown and no dismiss will come, so the flag
        // is cleared here.
        if (fragment.showDialog(dialog) == null) {
            linkDialogShown = false;
        }
    }

    // ----- Inflate -----

    /** The most a widget's page may take once inflated; a larger one is dropped. */
    private static final int MAX_HTML_BYTES = 4 * 1024 * 1024;

    // The payload is gzip or zlib.
    private static String inflate(byte[] payload) {
        if (payload == null) {
            return null;
        }
        // The two-byte gzip magic picks GZIP; anything else is read as a zlib stream.
        boolean gzip = payload.length >= 2 && (payload[0] & 0xff) == 0x1f && (payload[1] & 0xff) == 0x8b;
        try (InputStream in = gzip
                ? new GZIPInputStream(new ByteArrayInputStream(payload))
                : new InflaterInputStream(new ByteArrayInputStream(payload));
             ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length * 4)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                // Checked after each chunk, so at most one 8 KB buffer past the limit is held
                // before the page is dropped.
                if (out.size() > MAX_HTML_BYTES) {
                    FileLog.e("widget payload inflates past " + MAX_HTML_BYTES + " bytes");
                    return null;
                }
            }
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("widget payload: " + (gzip ? "gzip" : "zlib") + ", " + payload.length + " -> " + out.size() + " bytes");
            }
            // The page is decoded as UTF-8; a corrupt stream is logged and gives null.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }
}
