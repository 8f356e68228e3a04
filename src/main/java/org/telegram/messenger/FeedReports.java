/*
 * Connects the feed telemetry engine to live app state and the network. Visibility helpers decide
 * whether a chat screen or view counts as seen. Screen open and close calls, plus foreground
 * tracking, decide whether a visit still earns dwell time. Read metrics and feed events are turned
 * into TL requests: events go through one outbox per owner, whose work runs on the single
 * "feedEvents" queue and is stored in shared preferences, while every request is sent on the UI
 * thread through sendAs and recorded in an in-flight registry so it can be cancelled on deadline,
 * connection loss or logout. A held event can be rewritten into an external open_link when its
 * link is left to the browser.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_feed;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.BubbleActivity;
import org.telegram.ui.Components.ForegroundDetector;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.MainTabsActivity;
import org.telegram.ui.PhotoViewer;

/** Wires {@link FeedTelemetry} to the live app. */
public final class FeedReports {
    /**
     * Open chat screens per account; openChat and closeChat update it and isVisitOn asks it
     * whether a screen is still the latest.
     */
    private static final FeedTelemetry.Screens screens = new FeedTelemetry.Screens();
    /**
     * One string set per account, created lazily in listViews and handed to every ListViews built
     * for that account, so a new tracker keeps the same set.
     */
    private static final HashMap<Integer, HashSet<String>> listViewsSent = new HashMap<>();

    /** Long time away: open visits came from an earlier state, so no dwell. */
    private static long backgroundSince;
    /**
     * elapsedRealtime at which the last absence of over five minutes ended; 0 until one happens,
     * which lets every visit pass the check in isVisitOn.
     */
    private static long longAwayEnded;
    static {
        // Without a detector, neither field ever changes, so absences never end a visit.
        if (ForegroundDetector.getInstance() != null) {
            ForegroundDetector.getInstance().addListener(new ForegroundDetector.Listener() {
                @Override
                public void onBecameForeground() {
                    long now = SystemClock.elapsedRealtime();
                    // The backgroundSince != 0 guard skips a foreground without an earlier
                    // background. Example: background at 1,000,000 ms and foreground at 1,400,000
                    // ms gives a 400,000 ms gap, over 300,000, so longAwayEnded becomes 1,400,000;
                    // a four-minute gap leaves it unchanged.
                    if (backgroundSince != 0 && now - backgroundSince > 5 * 60 * 1000) {
                        longAwayEnded = now;
                    }
                    // Reset so a second foreground callback does not measure the same absence
                    // again.
                    backgroundSince = 0;
                }

                @Override
                public void onBecameBackground() {
                    backgroundSince = SystemClock.elapsedRealtime();
                }
            });
        }
    }

    /** The app is in front and nothing hides this one. */
    public static boolean isVisible(BaseFragment fragment) {
        // A null fragment is never visible; a fragment in a BubbleActivity follows the external
        // interface pause flag and any other follows the main one.
        boolean inForeground = fragment == null ? false : fragment.getParentActivity() instanceof BubbleActivity
                ? !ApplicationLoader.externalInterfacePaused
                : !ApplicationLoader.mainInterfacePaused;
        return inForeground && !isCovered(fragment);
    }

    /** Like {@link #isVisible}, but a tab shown inside {@link MainTabsActivity} counts
     *  through its host. */
    public static boolean isOnView(BaseFragment fragment) {
        // A tab is never the last fragment of the stack, so isCovered would always report it
        // covered; the host's visibility is used instead. The tab's own dialog is checked
        // separately because isVisible(prev) only sees the host's dialogs.
        if (fragment.getParentLayout() != null) {
            for (BaseFragment prev : fragment.getParentLayout().getFragmentStack()) {
                if (prev instanceof MainTabsActivity) {
                    MainTabsActivity tabs = (MainTabsActivity) prev;
                    if (tabs.getCurrentVisibleFragment() == fragment) {
                        return isVisible(prev) && !hasDialog(fragment);
                    }
                }
            }
        }
        return isVisible(fragment);
    }

    /** A dialog of this fragment is showing. */
    public static boolean hasDialog(BaseFragment fragment) {
        return fragment.getVisibleDialog() != null && fragment.getVisibleDialog().isShowing();
    }

    /** Something is over the fragment: another fragment, a sheet, a dialog, the
     *  passcode screen, a layers layout or the photo viewer. */
    public static boolean isCovered(BaseFragment fragment) {
        // A null fragment or one without a layout counts as covered. The layers layout covers only
        // when it differs from the fragment's layout and holds a fragment; the top sheet covers
        // only when it is not the fragment's own layout.
        INavigationLayout layout = fragment == null ? null : fragment.getParentLayout();
        LaunchActivity launch = fragment != null && fragment.getParentActivity() instanceof LaunchActivity
                ? (LaunchActivity) fragment.getParentActivity() : null;
        INavigationLayout layers = launch != null ? launch.getLayersActionBarLayout() : null;
        INavigationLayout sheet = launch != null && !launch.sheetFragmentsStack.isEmpty()
                ? launch.sheetFragmentsStack.get(launch.sheetFragmentsStack.size() - 1) : null;
        return layout == null
                || layout.getSafeLastFragment() != fragment
                || BaseFragment.hasSheets(fragment)
                || hasDialog(fragment)
                || SharedConfig.isWaitingForPasscodeEnter
                || ((layers != null && layers != layout && layers.getLastFragment() != null)
                || (sheet != null && sheet != layout))
                || (PhotoViewer.hasInstance() && PhotoViewer.getInstance().isVisible());
    }

    /** Server time in seconds. */
    public static int now(int account) {
        // Used for event and metric timestamps, so they follow the server clock rather than the
        // device clock.
        return ConnectionsManager.getInstance(account).getCurrentTime();
    }

    /** The frontmost fragment: the top sheet's, then the layers layout's, then the
     *  last one of the fragment's own stack. */
    public static Object top(BaseFragment fragment) {
        // Same precedence as in isCovered: the top sheet first, then the layers layout, then the
        // fragment's own stack; null when none applies.
        LaunchActivity launch = fragment != null && fragment.getParentActivity() instanceof LaunchActivity
                ? (LaunchActivity) fragment.getParentActivity() : null;
        if (launch != null && !launch.sheetFragmentsStack.isEmpty()) {
            return launch.sheetFragmentsStack.get(launch.sheetFragmentsStack.size() - 1).getLastFragment();
        }
        INavigationLayout layers = launch != null ? launch.getLayersActionBarLayout() : null;
        if (layers != null && layers.getLastFragment() != null) {
            return layers.getLastFragment();
        }
        return fragment != null && fragment.getParentLayout() != null
                ? fragment.getParentLayout().getSafeLastFragment() : null;
    }

    /** The view is at least half opaque and at least half of its width lies inside
     *  the root view. */
    public static boolean isHalfOnScreen(View view) {
        // A view that is hidden or has zero width fails at once, before any position is measured.
        if (view == null || !view.isShown() || view.getWidth() <= 0) {
            return false;
        }
        float alpha = 1.0f;
        // Effective opacity is the product along the parent chain; a 0.8 view inside a 0.5 parent
        // gives 0.4 and fails.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            alpha *= v.getAlpha();
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Only the horizontal span is measured, clamped to the left at 0 and to the right at the
        // root's width. Example: width 200 at x = -120 leaves 80 < 100 and fails; at x = -80 it
        // leaves 120 and passes.
        return alpha >= 0.5f && Math.min(location[0] + view.getWidth(), view.getRootView().getWidth())
                - Math.max(location[0], 0) >= view.getWidth() / 2.0f;
    }

    public static FeedTelemetry.Visit newVisit(FeedTelemetry.Attribution attribution, int[] messages, long viewId) {
        // The visit's start uses elapsedRealtime, the same clock as longAwayEnded, so the
        // comparison in isVisitOn holds across deep sleep.
        return new FeedTelemetry.Visit(attribution, messages, viewId, SystemClock.elapsedRealtime());
    }

    public static void openChat(int account, Object fragment) {
        screens.open(account, fragment);
    }

    public static void closeChat(int account, Object fragment) {
        screens.close(account, fragment);
    }

    /** The screen is still the latest one and no long absence ended since the visit began. */
    public static boolean isVisitOn(int account, Object fragment, FeedTelemetry.Visit visit) {
        return screens.isLatest(account, fragment) && longAwayEnded <= visit.since;
    }

    public static FeedTelemetry.ListViews listViews(int account) {
        // Create the account's set on first use so later calls share it.
        if (!listViewsSent.containsKey(account)) {
            listViewsSent.put(account, new HashSet<>());
        }
        return new FeedTelemetry.ListViews(
            SystemClock::uptimeMillis,
            listViewsSent.get(account),
            (dialogId, id, beganAt, now) -> {
                // The chat is looked up under the negated dialog id. A missing or min chat gives
                // access hash 0, which leaves peer() to resolve the channel again when the event
                // is sent.
                TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
                // The event time is back-dated by the whole seconds since beganAt: began 12,500 ms
                // ago means 12 s off the server time, truncated. A random long is passed as the
                // event's last field.
                FeedTelemetry.Event event = new FeedTelemetry.Event(
                    dialogId,
                    chat == null || chat.min ? 0 : chat.access_hash,
                    id,
                    "list_view",
                    null,
                    "chat_list",
                    null,
                    now(account) - (int) ((SystemClock.uptimeMillis() - beganAt) / 1000L),
                    Utilities.random.nextLong()
                );
                // Duration in ms from the ListViews clock, which is uptimeMillis.
                event.duration = (int) (now - beganAt);
                event(account, event);
            }
        );
    }

    /** Queues an event in the outbox of the account's owner. */
    public static void event(int account, FeedTelemetry.Event event) {
        enqueue(owner(account), event);
    }

    private static void enqueue(String owner, FeedTelemetry.Event event) {
        // Without an activated account the event is dropped silently.
        if (owner == null) {
            return;
        }
        // The outbox is looked up inside the queue runnable; every shown call to outbox() runs on
        // this queue, so the outboxes map is only touched there.
        queue.postRunnable(() -> outbox(owner).enqueue(event));
    }

    /** Media kind of a message; null for stickers. */
    public static String mediaKind(MessageObject message) {
        // The first matching test wins, so a message that passes isRoundVideo or isGif is reported
        // as that even if isVideo would also hold. Anything with no document falls through to
        // "photo".
        return message.isSticker() || message.isAnimatedSticker() ? null
            : message.isRoundVideo() ? "round"
            : message.isGif() ? "gif"
            : message.isVideo() ? "video"
            : message.isVoice() ? "voice"
            : message.getDocument() != null ? "document"
            : "photo";
    }

    /** Timed events are queued once their duration is known. */
    public static FeedTelemetry.Timed timed(int account) {
        // The owner is taken when the tracker is made, so its events go to that owner's outbox
        // even if the account later changes user.
        String owner = owner(account);
        return new FeedTelemetry.Timed(SystemClock::uptimeMillis, (event, duration) -> {
            // Once the held event is finished, it is forgotten, so a later Instant View answer
            // cannot rewrite an event already queued.
            if (event == ivEvent) {
                ivEvent = null;
            }
            event.duration = duration;
            enqueue(owner, event);
        });
    }

    /** The held event and the url whose Instant View answer it waits for. */
    private static FeedTelemetry.Event ivEvent;
    private static String ivUrl;

    public static void hold(int account, FeedTelemetry.Event event, String resolvedUrl) {
        // A null url clears any earlier hold, so no answer can match it.
        ivEvent = resolvedUrl != null ? event : null;
        ivUrl = resolvedUrl;
        String owner = owner(account);
        // The outbox gets a separate object rebuilt from the encoded form. Later changes to event,
        // such as its duration or the open_link rewrite, do not reach the held copy.
        FeedTelemetry.Event copy = FeedTelemetry.Event.decode(event.encode());
        if (owner != null) {
            queue.postRunnable(() -> outbox(owner).hold(copy));
        }
    }

    /** The held url was answered: shown as an Instant View (true) or left for the
     *  browser (false), which turns the held event into an external open_link. */
    public static void instantViewAnswered(String url, boolean native_) {
        // Answers for other urls, or arriving when nothing is held, are ignored.
        if (ivEvent == null || !url.equals(ivUrl)) {
            return;
        }
        // Cleared so a repeated answer for the same url does nothing; ivEvent stays set until the
        // timed sink sends it.
        ivUrl = null;
        if (native_) {
            return;
        }
        // Rewrites the original event, which the timed sink later queues in its changed form.
        ivEvent.action = "open_link";
        ivEvent.kind = "external";
    }

    public static void resume(int account) {
        String owner = owner(account);
        if (owner != null) {
            queue.postRunnable(() -> outbox(owner).resume());
        }
    }

    /** Thread for all outbox work. */
    private static final DispatchQueue queue = new DispatchQueue("feedEvents");

    /**
     * A single instance shared by all accounts.
     */
    public static final FeedTelemetry.PendingLink pendingLink = new FeedTelemetry.PendingLink();

    /** Outbox key: the user id, with a "t" suffix on the test backend; null when the
     *  account is not activated. */
    private static String owner(int account) {
        // Example: user 12345 gives "12345" on production and "12345t" on the test backend,
        // keeping the two backends' outboxes and stored data apart.
        UserConfig config = UserConfig.getInstance(account);
        return config.isClientActivated()
            ? config.getClientUserId() + (ConnectionsManager.getInstance(account).isTestBackend() ? "t" : "") : null;
    }

    /**
     * The cache is consulted only when no access hash is given, and a usable cached hash wins.
     * With a hash, the channel is addressed directly. Without one, it is reached through message
     * viaMessage in peer via; this returns null when via is 0, unknown or empty.
     */
    private static TLRPC.InputPeer peer(int account, long dialogId, long accessHash, long via, int viaMessage) {
        TLRPC.Chat chat = accessHash == 0 ? MessagesController.getInstance(account).getChat(-dialogId) : null;
        long access = chat != null && !chat.min && chat.access_hash != 0 ? chat.access_hash : accessHash;
        if (access != 0) {
            TLRPC.TL_inputPeerChannel peer = new TLRPC.TL_inputPeerChannel();
            peer.channel_id = -dialogId;
            peer.access_hash = access;
            return peer;
        } else {
            TLRPC.InputPeer source = via != 0 ? MessagesController.getInstance(account).getInputPeer(via) : null;
            if (source == null || source instanceof TLRPC.TL_inputPeerEmpty) {
                return null;
            }
            TLRPC.TL_inputPeerChannelFromMessage peer = new TLRPC.TL_inputPeerChannelFromMessage();
            peer.peer = source;
            peer.msg_id = viaMessage;
            peer.channel_id = -dialogId;
            return peer;
        }
    }

    /** One outbox per owner. */
    private static final HashMap<String, FeedTelemetry.Outbox> outboxes = new HashMap<>();

    private static FeedTelemetry.Outbox outbox(String owner) {
        // Created on first use with an Env bound to the owner, so the outbox stores and sends as
        // that owner.
        if (outboxes.get(owner) == null) {
            outboxes.put(owner, new FeedTelemetry.Outbox(new Env(owner), 1000, 2000));
        }
        return outboxes.get(owner);
    }

    /** Requests sent and not yet answered. */
    private static final FeedTelemetry.InFlight inFlight = new FeedTelemetry.InFlight();

    /**
     * Returns 0, meaning not sent, when the owner is null or the account no longer belongs to it,
     * such as after logout or a user switch. The id is boxed because the callback captures it
     * before sendRequestSync returns. Posting answered to the UI thread keeps it after
     * inFlight.add when sendAs itself runs there, as the outbox sends do.
     */
    private static int sendAs(String owner, int account, TLObject request, RequestDelegate done, int flags, int expires) {
        if (owner == null || !owner.equals(owner(account))) {
            return 0;
        }
        int[] box = new int[]{0};
        box[0] = ConnectionsManager.getInstance(account).sendRequestSync(request, (response, error) -> {
            AndroidUtilities.runOnUIThread(() -> inFlight.answered(account, box[0]));
            done.run(response, error);
        }, null, null, flags, Integer.MAX_VALUE, 1, true);
        inFlight.add(account, box[0], expires);
        return box[0];
    }

    /**
     * Each entry is {account, request id}.
     */
    private static void cancel(List<int[]> requests) {
        for (int[] request : requests) {
            ConnectionsManager.getInstance(request[0]).cancelRequest(request[1], false);
        }
    }

    private static void cancelSent(int account, int request) {
        cancel(inFlight.take(account, request));
    }

    /** Cancels the account's requests in flight when the connection is lost. */
    public static void connectionChanged(int account, int state) {
        // Any state other than 3 or 5 cancels what inFlight.dropped returns for the account.
        if (state != 3 && state != 5) {
            cancel(inFlight.dropped(account));
        }
    }

    /**
     * Logout uses the same take-and-cancel path as a single send, with request id 0.
     */
    public static void loggedOut(int account) {
        cancelSent(account, 0);
    }

    /** Collects read metrics and reports them in batches per peer. */
    public static final class Reads implements FeedTelemetry.Reads.Sink {
        private final int account;
        private final String owner;
        private final ArrayList<FeedTelemetry.Metric> pending = new ArrayList<>();
        /**
         * Kept as one Runnable instance so flush can cancel exactly the scheduled copy.
         */
        private final Runnable flush = this::flush;

        public final FeedTelemetry.Reads tracker;

        public Reads(int account, String surface) {
            this.account = account;
            // Captured once; if the account later changes user, sendAs refuses and those metrics
            // are lost.
            owner = owner(account);
            tracker = new FeedTelemetry.Reads(SystemClock::uptimeMillis, surface, this);
        }

        @Override
        public void add(FeedTelemetry.Metric metric) {
            metric.eventTime = now(account);
            // Only the first metric schedules a flush, one second later; metrics added at 0.3 s
            // and 0.9 s join the same batch.
            if (pending.isEmpty()) {
                AndroidUtilities.runOnUIThread(flush, 1000);
            }
            pending.add(metric);
        }

        public void finish() {
            // The tracker is deactivated before the flush, which then sends whatever is pending at
            // that point.
            tracker.setActive(false);
            flush();
        }

        /** Groups pending metrics by peer (and source message, if reached through one)
         *  and sends each group in calls. */
        private void flush() {
            // Cancelling first stops the scheduled run from firing again after a direct call from
            // finish.
            AndroidUtilities.cancelRunOnUIThread(flush);
            // Whole seconds of elapsedRealtime, the same scale as the wallNow + 3600 deadlines
            // given below, so a read request still unanswered an hour later is cancelled on the
            // next flush.
            int wallNow = (int) (SystemClock.elapsedRealtime() / 1000L);
            // Cancel sends past their deadline.
            cancel(inFlight.due(wallNow));
            LinkedHashMap<String, ArrayList<FeedTelemetry.Metric>> groups = new LinkedHashMap<>();
            HashMap<String, TLRPC.InputPeer> peers = new HashMap<>();
            for (FeedTelemetry.Metric metric : pending) {
                // Metrics whose peer can't be resolved are dropped.
                TLRPC.InputPeer target = peer(account, metric.dialogId, 0, metric.via, metric.viaMsg);
                if (target == null) {
                    continue;
                }
                // Example: a direct channel gives "-100", one reached through message 42 of peer
                // 555 gives "-100/555:42". Each route needs its own peer, so each is its own
                // group.
                String key = metric.dialogId + (target instanceof TLRPC.TL_inputPeerChannelFromMessage ? "/" + metric.via + ":" + metric.viaMsg : "");
                if (!groups.containsKey(key)) {
                    groups.put(key, new ArrayList<>());
                }
                groups.get(key).add(metric);
                peers.put(key, target);
            }
            // Cleared after grouping, so metrics whose peer could not be resolved are gone for
            // good.
            pending.clear();
            for (String key : groups.keySet()) {
                // FeedTelemetry.calls splits a group into lists, and each list becomes one
                // request.
                for (List<FeedTelemetry.Metric> call : FeedTelemetry.calls(groups.get(key))) {
                    TLRPC.TL_messages_reportReadMetrics request = new TLRPC.TL_messages_reportReadMetrics();
                    request.peer = peers.get(key);
                    request.metrics = new ArrayList<>();
                    for (FeedTelemetry.Metric metric : call) {
                        TLRPC.TL_inputMessageReadMetric m = new TLRPC.TL_inputMessageReadMetric();
                        m.msg_id = metric.msgId;
                        m.view_id = metric.viewId;
                        m.time_in_view_ms = metric.inView;
                        m.active_time_in_view_ms = metric.active;
                        m.height_to_viewport_ratio_permille = metric.height;
                        m.seen_range_ratio_permille = metric.seen;
                        // 0x18 is always set; attribution adds 3 when it has an id and 4 when it
                        // has a role, and the id defaults to 0.
                        m.flags = 0x18;
                        m.surface = metric.surface;
                        m.event_time = metric.eventTime;
                        if (metric.attr != null) {
                            m.flags |= (metric.attr.role != null ? 4 : 0) | (metric.attr.id != null ? 3 : 0);
                            m.recommendation_id = metric.attr.id != null ? metric.attr.id : 0;
                            m.recommendation_rank = metric.attr.rank;
                            m.recommendation_role = metric.attr.role;
                        }
                        request.metrics.add(m);
                    }
                    // Responses are ignored; the only follow-up is the one-hour deadline.
                    sendAs(owner, account, request, (r, e) -> {
                    }, 2, wallNow + 3600);
                }
            }
        }
    }

    /** Where events wait between sessions. */
    private static SharedPreferences prefs() {
        // One file for all owners; each outbox is stored under "outbox" plus its owner.
        return ApplicationLoader.applicationContext.getSharedPreferences("feed_events", 0);
    }

    /** Outbox environment of one owner; the sending account is the one that owner
     *  belongs to. */
    private static final class Env implements FeedTelemetry.Outbox.Env {
        private final String owner;

        Env(String owner) {
            this.owner = owner;
        }

        @Override
        public void post(Runnable r, long delay) {
            queue.postRunnable(r, delay);
        }

        @Override
        public void cancel(Runnable r) {
            queue.cancelRunnable(r);
        }

        @Override
        public int wallSeconds() {
            // The last of accounts 0 to 3 whose owner matches supplies the clock, falling back to
            // the selected account.
            int current = UserConfig.selectedAccount;
            for (int a = 0; a < 4; a++) {
                if (owner.equals(owner(a))) {
                    current = a;
                }
            }
            return now(current);
        }

        @Override
        public String load() {
            // An owner with nothing stored gets an empty string.
            return prefs().getString("outbox" + owner, "");
        }

        @Override
        public void save(String data) {
            prefs().edit().putString("outbox" + owner, data).apply();
        }

        @Override
        public void log(String text) {
        }

        @Override
        public Runnable send(List<FeedTelemetry.Event> batch, FeedTelemetry.Outbox.Done done) {
            // The owner is resolved to an account at send time. With none, the batch finishes with
            // -4 on the queue and no cancel handle is returned.
            int sending = -1;
            for (int a = 0; a < 4; a++) {
                if (owner.equals(FeedReports.owner(a))) {
                    sending = a;
                }
            }
            if (sending < 0) {
                queue.postRunnable(() -> done.done(-4), 0);
                return null;
            }
            TLRPC.TL_messages_reportFeedEvents request = new TLRPC.TL_messages_reportFeedEvents();
            for (FeedTelemetry.Event r : batch) {
                // One event whose peer cannot be resolved fails the whole batch with -3.
                TLRPC.InputPeer input = peer(sending, r.dialogId, r.accessHash, r.via, r.viaMsg);
                if (input == null) {
                    queue.postRunnable(() -> done.done(-3), 0);
                    return null;
                }
                // The first like or dislike event sends its own request and ends send there;
                // events already added to the shared request are not sent in that call.
                if (r.isCall()) {
                    TL_feed.TL_feed_likePost like = new TL_feed.TL_feed_likePost();
                    TL_feed.TL_feed_dislikePost dislike = new TL_feed.TL_feed_dislikePost();
                    like.peer = dislike.peer = input;
                    like.msg_id = dislike.msg_id = r.msgId;
                    // Only "feed.likePost" picks the like call; any other call action sends a
                    // dislike.
                    TLObject call = r.action.equals("feed.likePost") ? like : dislike;
                    int account = sending;
                    int[] box = new int[]{0};
                    // Sending runs on the UI thread; the handle below also reads the box there, so
                    // a cancel before the send finds 0 and does nothing.
                    AndroidUtilities.runOnUIThread(() -> {
                        box[0] = sendAs(owner, account, call, (response, error) -> {
                            String err = error != null ? error.text : null;
                            int code = error != null ? error.code : 0;
                            // The verdict comes from the error text and code and whether the
                            // answer was boolTrue, and is handed back on the queue thread.
                            int verdict = FeedTelemetry.Outbox.classify(err, code, response instanceof TLRPC.TL_boolTrue);
                            queue.postRunnable(() -> done.done(verdict), 0);
                        }, 2, 0);
                        if (box[0] == 0) {
                            // Not sent: the account no longer belongs to this owner.
                            queue.postRunnable(() -> done.done(-4), 0);
                        }
                    });
                    return () -> AndroidUtilities.runOnUIThread(() -> {
                        if (box[0] != 0) {
                            cancelSent(account, box[0]);
                        }
                    });
                }
                TLRPC.TL_inputFeedEvent e = new TLRPC.TL_inputFeedEvent();
                e.peer = input;
                e.msg_id = r.msgId;
                e.action = r.action;
                e.surface = r.surface;
                // 32 and 64 are always set; 8 is added with a kind and 16 with a duration.
                e.flags = 32 | 64;
                if (r.attr != null) {
                    e.flags |= (r.attr.role != null ? 4 : 0) | (r.attr.id != null ? 3 : 0);
                    e.recommendation_id = r.attr.id != null ? r.attr.id : 0;
                    e.recommendation_rank = r.attr.rank;
                    e.recommendation_role = r.attr.role;
                }
                if (r.kind != null) {
                    e.flags |= 8;
                    e.kind = r.kind;
                }
                if (r.duration != null) {
                    e.flags |= 16;
                    e.duration_ms = r.duration;
                }
                e.event_time = r.eventTime;
                e.random_id = r.randomId;
                request.events.add(e);
            }
            int account = sending;
            int[] box = new int[]{0};
            // Same sending path as a call event: sent on the UI thread, verdict posted back to the
            // queue, -4 if sendAs refuses.
            AndroidUtilities.runOnUIThread(() -> {
                box[0] = sendAs(owner, account, request, (response, error) -> {
                    String err = error != null ? error.text : null;
                    int code = error != null ? error.code : 0;
                    boolean committed = response instanceof TLRPC.TL_boolTrue;
                    int verdict = FeedTelemetry.Outbox.classify(err, code, committed);
                    queue.postRunnable(() -> done.done(verdict), 0);
                }, 2, 0);
                if (box[0] == 0) {
                    // Not sent: the account no longer belongs to this owner.
                    queue.postRunnable(() -> done.done(-4), 0);
                }
            });
            // The returned handle cancels the request through the in-flight registry once its id
            // is known.
            return () -> AndroidUtilities.runOnUIThread(() -> {
                if (box[0] != 0) {
                    cancelSent(account, box[0]);
                }
            });
        }
    }
}
