/*
 * Measures which chat messages are on screen and reports them, plus link, media and forward
 * actions, to feed telemetry. `init` binds the chat, container and list, and it has to run before
 * the first tick, which attaching schedules 100 ms later, because `tick` reads `chat` and `timed`.
 * Scroll and layout events set a flag, so the next pre-draw rebuilds `rows` from the list's
 * message cells, with the parts of an album merged under one key. Each tick also rebuilds `rows`,
 * then feeds the `timed` tracker and the `reads` tracker. Action methods build events keyed by
 * source channel and message id and restart the tick; `finish` stops it and closes both trackers.
 */
package org.telegram.ui.Components.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FeedReports;
import org.telegram.messenger.FeedTelemetry;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.PhotoViewer;

public class ChatActivityMessageMetricsView extends View implements
    ViewTreeObserver.OnPreDrawListener,
    ViewTreeObserver.OnScrollChangedListener,
    ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * `setViewportPadding` sets these insets; `viewPort` is the measured bounds minus them;
     * `tmpRect` holds each child's rect within `root` during a frame.
     */
    private final RectF viewPortInsets = new RectF();
    private final RectF viewPort = new RectF();
    private final RectF tmpRect = new RectF();

    /**
     * One row per message, or per album keyed by `grouped_id`, rebuilt every frame: `rect` is the
     * union of its cells, `photo` the union of their image bounds, `layout` the per-row heights
     * from `albumLayout`, and `offsets` where each group's rows start in `layout`.
     */
    private static final class Row {
        long channel;
        long groupId;
        final RectF rect = new RectF();
        final RectF photo = new RectF();
        float[] layout;
        /**
         * Album layout rows covered by visible parts; `last` stays -1 when no album part was
         * placed, which keeps `albumBounds` from running for the row.
         */
        int first = Integer.MAX_VALUE, last = -1;
        final HashMap<MessageObject.GroupedMessages, Integer> offsets = new HashMap<>();
        int id = Integer.MAX_VALUE;
        int message;
    }

    private ChatActivity chat;
    private ViewGroup root, list;
    private long dialogId;
    private boolean channel;
    private String surface;
    private FeedTelemetry.Timed timed;
    private FeedReports.Reads reads;
    /**
     * Cleared and refilled by `processCurrentFrame`, so the size checks in `tick` and `onPreDraw`
     * reflect the last processed frame only.
     */
    private final LongSparseArray<Row> rows = new LongSparseArray<>();

    private ViewTreeObserver observer;
    private boolean updateInNextDraw;
    /**
     * Guards against posting `tick` twice; `tick` clears it first so it can reschedule itself.
     */
    private boolean ticking;
    private final Runnable tick = this::tick;
    /**
     * Shared by `feedLink` and `feedInstantView`, so a URL reported through either path and seen
     * again right away is reported once.
     */
    private final FeedTelemetry.SameLink sameLink = new FeedTelemetry.SameLink();

    /**
     * Read once per instance, so changing the setting affects only views created afterwards.
     */
    private final boolean DRAW_DEBUG = SharedConfig.debugViewMetrics;

    public ChatActivityMessageMetricsView(Context context) {
        super(context);
    }

    public void init(ChatActivity chat, long dialogId, ViewGroup containerView, ViewGroup listView) {
        this.chat = chat;
        this.dialogId = dialogId;
        root = containerView;
        list = listView;
        timed = FeedReports.timed(chat.getCurrentAccount());
        channel = ChatObject.isChannelAndNotMegaGroup(chat.getCurrentChat());
        surface = FeedTelemetry.place(dialogId, channel, chat.isComments,
            UserObject.isBot(chat.getCurrentUser()),
            dialogId == UserConfig.getInstance(chat.getCurrentAccount()).getClientUserId());
        // For the "saved" surface `reads` stays null: `processCurrentFrame` then returns early and
        // `tick` skips the read tracker, so no views are reported there.
        if (!surface.equals("saved")) {
            reads = new FeedReports.Reads(chat.getCurrentAccount(), surface);
        }
    }

    /**
     * `invalidateViewPort` uses the measured size, so before the first measure the right and
     * bottom edges come out negative; `onLayout` recomputes it.
     */
    public void setViewportPadding(float left, float top, float right, float bottom) {
        viewPortInsets.set(left, top, right, bottom);
        invalidateViewPort();
    }

    /**
     * Marks activity in the read tracker and moves the timed tracker's last-touch time to now.
     */
    public void setIsUserActive() {
        if (reads != null) {
            reads.tracker.userActivity();
        }
        timed.touch(SystemClock.uptimeMillis());
    }

    public void feedLink(MessageObject message, String url) {
        // A null kind means the URL is not reported at all; for "iv" the preview is the URL with
        // web auth tokens stripped, and "iv" and "external" events are deferred through
        // `pendingLink` keyed by the URL, while other kinds are reported immediately.
        String kind = FeedTelemetry.linkKind(url, url != null && Browser.isInternalUrl(url, null));
        if (kind == null) return;
        // the same URL reported again right away is ignored
        if (sameLink.repeat(url, SystemClock.uptimeMillis())) return;
        if ("iv".equals(kind)) {
            String preview = Browser.withoutWebAuthTokens(Uri.parse(url)).toString();
            FeedReports.pendingLink.hold(url, () -> feedAction(message,
                "open_iv", null, preview));
        } else if ("external".equals(kind)) {
            FeedReports.pendingLink.hold(url, () -> feedAction(message, "open_link",
                kind, null));
        } else {
            feedAction(message, "open_link", kind, null);
        }
    }

    public void feedInstantView(MessageObject message, String url) {
        if (sameLink.repeat(url, SystemClock.uptimeMillis())) return;
        feedAction(message, "open_iv", null, null);
    }

    public void feedAction(MessageObject message, String action, String linkKind, String preview) {
        action(message, action, linkKind, preview, false);
    }

    /**
     * Reports only when the message has a positive id and was forwarded from exactly the `source`
     * channel; `source` is dereferenced only after that forward check, and the event is held under
     * the `simple` bundle rather than sent now.
     */
    public void feedForwardHeader(MessageObject message, TLRPC.Chat source, Bundle simple) {
        TLRPC.MessageFwdHeader fwd =
            message != null && message.getId() > 0 ? message.messageOwner.fwd_from : null;
        if (fwd == null || !(fwd.from_id instanceof TLRPC.TL_peerChannel) ||
            fwd.from_id.channel_id != source.id) {
            return;
        }
        int account = chat.getCurrentAccount();
        FeedTelemetry.Event event = FeedTelemetry.forwardHeader(surface,
            message.getDialogId(), message.getId(), source.id, fwd.channel_post,
            FeedReports.now(account), Utilities.random.nextLong());
        // `forwardHeader` may return null, in which case nothing is held.
        if (event != null) {
            FeedReports.pendingLink.hold(simple,
                () -> FeedReports.event(account, event));
        }
    }

    public void feedPlay(MessageObject message) {
        // `full` = true makes this message the `playing` one, so `tick` measures time while it is
        // actually playing and not paused.
        action(message, "open_media", FeedReports.mediaKind(message), null,
            true);
    }

    /**
     * Drops messages from other dialogs and those `source` rejects, then builds one event for the
     * source message, or for the album's lowest id, and starts timing it; `startTick(100)` keeps
     * the timed tracker updated.
     */
    private void action(MessageObject message, String action, String kind, String preview, boolean full) {
        long[] source = message != null && message.getDialogId() == dialogId ? source(message) : null;
        if (source == null) return;
        long groupId = message.messageOwner.grouped_id;
        // `source[1]` is a long message id narrowed to `int` for the event and album comparison.
        int id = (int) source[1];
        // an album's id is the minimum over all its entries
        androidx.collection.LongSparseArray<MessageObject.GroupedMessages> groups =
            chat.getGroupedMessagesMap();
        // The `groupId != 0` guard skips the loop entirely for messages that are not in an album.
        for (int i = 0; groupId != 0 && i < groups.size(); i++) {
            MessageObject.GroupedMessages group = groups.valueAt(i);
            if (!group.messages.isEmpty() && group.messages.get(0).messageOwner.grouped_id == groupId) {
                id = Math.min(id, lowestId(group));
            }
        }
        TLRPC.Chat tlChat = MessagesController.getInstance(chat.getCurrentAccount()).getChat(-source[0]);
        // The access hash is sent as 0 when the chat is not cached or is a min chat.
        FeedTelemetry.Event event = new FeedTelemetry.Event(source[0],
            tlChat != null && !tlChat.min ? tlChat.access_hash : 0L, id, action, kind, surface,
            chat.feedVisit != null ? chat.feedVisit.of(id, groupId) : null,
            FeedReports.now(chat.getCurrentAccount()), Utilities.random.nextLong());
        // In non-channel dialogs the event also records the dialog and local message through which
        // the source was seen.
        if (!channel) {
            event.via = dialogId;
            event.viaMsg = message.getId();
        }
        // Only full actions keep a message to watch; `tick` drops it once the timed event ends.
        playing = full ? message : null;
        // Playback counts as visible from the start; other actions count only while the photo
        // viewer is open.
        boolean visible = full || PhotoViewer.hasInstance() && PhotoViewer.getInstance().isVisible();
        timed.begin(event, action.equals("open_media"), visible);
        FeedReports.hold(chat.getCurrentAccount(), event, preview);
        startTick(100);
    }

    private void invalidateViewPort() {
        viewPort.set(
            viewPortInsets.left, viewPortInsets.top,
            getMeasuredWidth() - viewPortInsets.right,
            getMeasuredHeight() - viewPortInsets.bottom);
    }

    public void finish() {
        stopTick();
        timed.close();
        if (reads != null) {
            reads.finish();
        }
    }

    /**
     * A no-op while a tick is already pending, so the earlier delay wins: a pending 400 ms tick is
     * not shortened by `startTick(100)`.
     */
    private void startTick(long delay) {
        if (ticking) return;
        ticking = true;
        AndroidUtilities.runOnUIThread(tick, delay);
    }

    private void stopTick() {
        AndroidUtilities.cancelRunOnUIThread(tick);
        ticking = false;
    }

    /* Runs every 100 milliseconds while the list is active and every 400 milliseconds otherwise. */
    private void tick() {
        // Cleared before the work so the `startTick` at the end can post the next run.
        ticking = false;
        boolean visible = FeedReports.isVisible(chat);
        // Reading counts as active only when the chat is visible, no search list is shown, the
        // list is at least half on screen and no news preview is pending.
        boolean active = visible &&
            !chat.isSearchListShown() && FeedReports.isHalfOnScreen(list) &&
            !chat.isNewsPreviewPending();
        MediaController controller = MediaController.getInstance();
        if (timed.event == null) playing = null;
        // The third argument is the media state: for a `playing` message it is true only while
        // that message plays and is not paused, and otherwise it follows the photo viewer's
        // visibility.
        timed.tick(visible, visible, playing != null ? controller.isPlayingMessage(playing) &&
            !controller.isMessagePaused() : PhotoViewer.hasInstance() && PhotoViewer.getInstance().isVisible(),
            FeedReports.top(chat));
        // Rebuilding rows on every tick catches position changes that raise no scroll or layout
        // event.
        processCurrentFrame();
        if (reads != null) {
            reads.tracker.setActive(active);
            reads.tracker.tick();
        }
        // The loop stops when none of these hold; only attaching, a new action or a pre-draw with
        // rows present restarts it.
        if (channel || rows.size() > 0 || timed.event != null ||
            reads != null && !reads.tracker.idle()) {
            startTick(active ? 100 : 400);
        }
    }

    private MessageObject playing;

    /** (source channel, id of the message in that channel), or null for a message without a positive id. */
    private long[] source(MessageObject m) {
        TLRPC.MessageFwdHeader fwd = m.messageOwner.fwd_from;
        // `from` is the forwarding channel's id, or 0; `channel_post` is passed as 0 when there is
        // no forward header.
        long from = fwd != null && fwd.from_id instanceof TLRPC.TL_peerChannel ?
            fwd.from_id.channel_id : 0;
        return m.getId() > 0 ?
            FeedTelemetry.source(channel, dialogId, m.getId(), from, fwd != null ? fwd.channel_post : 0) : null;
    }

    /** Computes a row's per-group offsets and the heights of all rows of its album. */
    private void albumLayout(Row row, MessageObject.GroupedMessages current) {
        ArrayList<MessageObject.GroupedMessages> groups = new ArrayList<>();
        androidx.collection.LongSparseArray<MessageObject.GroupedMessages> map =
            chat.getGroupedMessagesMap();
        // Collects the distinct non-empty groups whose first message carries this album's
        // `grouped_id`.
        for (int i = 0; i < map.size(); i++) {
            MessageObject.GroupedMessages g = map.valueAt(i);
            if (groups.contains(g) || g.messages.isEmpty()) continue;
            if (g.messages.get(0).messageOwner.grouped_id == row.groupId) groups.add(g);
        }
        // The cell's own group is added in case the chat's map does not hold it.
        if (current != null && !current.messages.isEmpty() && !groups.contains(current)) {
            groups.add(current);
        }
        // Set before the empty check so `layout` is never null afterwards and the album is laid
        // out once per frame, even when no group is found.
        row.layout = new float[0];
        if (groups.isEmpty()) return;
        // Groups are stacked in order of their lowest source id, and the row's id drops to the
        // album minimum.
        Collections.sort(groups, (a, b) -> Integer.compare(lowestId(a), lowestId(b)));
        row.id = Math.min(row.id, lowestId(groups.get(0)));
        // The last positive `compactUnit` over all positions, or 1 if there is none, scales rows
        // from `loneRow`.
        float unit = 1;
        for (MessageObject.GroupedMessages g : groups) {
            for (MessageObject.GroupedMessagePosition p : g.posArray) {
                if (p.compactUnit > 0) unit = p.compactUnit;
            }
        }
        for (MessageObject.GroupedMessages g : groups) {
            // Each group's rows start after the previous group's rows; if the first group spans
            // rows 0–1, the next starts at index 2.
            int offset = row.layout.length;
            row.offsets.put(g, offset);
            // A group without positions takes a single row sized by `loneRow`.
            if (g.posArray.isEmpty()) {
                row.layout = Arrays.copyOf(row.layout, offset + 1);
                row.layout[offset] = loneRow(g.messages.get(0), unit);
            }
            for (MessageObject.GroupedMessagePosition p : g.posArray) {
                if (p.maxY + offset >= row.layout.length) {
                    row.layout = Arrays.copyOf(row.layout, p.maxY + offset + 1);
                }
            }
            for (MessageObject.GroupedMessagePosition p : g.posArray) {
                // A row's height is the largest share among the positions spanning it; ph 0.6 over
                // rows 0–1 with `compactUnit` 100 gives 60 / 2 = 30 per row.
                for (int y = p.minY; y <= p.maxY; y++) {
                    row.layout[offset + y] = Math.max(row.layout[offset + y],
                        p.ph * (p.compactUnit > 0 ? p.compactUnit : 1) / (p.maxY - p.minY + 1));
                }
            }
        }
    }

    /** Height of a group without positions: fixed for documents and music, from the photo's aspect otherwise. */
    private static float loneRow(MessageObject m, float unit) {
        // Documents and music get a fixed 100 that is not scaled by `unit`.
        if (m.isDocument() || m.isMusic()) return 100;
        TLRPC.PhotoSize thumb = FileLoader.getClosestPhotoSizeWithSize(m.photoThumbs,
            AndroidUtilities.getPhotoSize());
        // The height/width ratio scaled by the constant and capped at 1; a 1000×500 thumb gives
        // 500 × 0.98280096 / 1000 ≈ 0.49, and a missing or zero-sized thumb gives 1.
        float fit = thumb != null && thumb.w > 0 && thumb.h > 0 ?
            Math.min(1f, thumb.h * 0.98280096F / thumb.w) : 1f;
        return fit * unit;
    }

    /**
     * Returns the laid-out group containing the message id, or null when none does.
     */
    private static MessageObject.GroupedMessages partOf(Row row, int messageId) {
        for (MessageObject.GroupedMessages g : row.offsets.keySet()) {
            for (MessageObject message : g.messages) {
                if (message.getId() == messageId) return g;
            }
        }
        return null;
    }

    /** The lowest source id over all entries of a group. */
    private int lowestId(MessageObject.GroupedMessages group) {
        int id = Integer.MAX_VALUE;
        for (MessageObject message : group.messages) {
            long[] source = source(message);
            if (source != null) id = (int) Math.min(id, source[1]);
        }
        return id;
    }

    private void processCurrentFrame() {
        // Does nothing before `init` and for the "saved" surface, where `reads` is null.
        if (root == null || list == null || reads == null) return;
        // A visit that is no longer on is dropped so later entries and events carry none.
        if (chat.feedVisit != null &&
                !FeedReports.isVisitOn(chat.getCurrentAccount(), chat, chat.feedVisit)) {
            chat.feedVisit = null;
        }
        rows.clear();
        for (int i = 0, n = list.getChildCount(); i < n; i++) {
            View child = list.getChildAt(i);
            ChatMessageCell cell = child instanceof ChatMessageCell ? (ChatMessageCell) child : null;
            MessageObject message = cell != null ? cell.getMessageObject() : null;
            long[] source = message != null && message.getDialogId() == dialogId ?
                source(message) : null;
            // Skips views that are not message cells, messages from other dialogs or without a
            // source, and cells whose rect within `root` cannot be computed.
            if (source == null ||
                !ViewPositionWatcher.computeRectInParent(child, root, tmpRect)) continue;

            long groupId = message.messageOwner.grouped_id;
            // Album parts share their `grouped_id` key, so several cells merge into one row whose
            // `rect` covers them all.
            Row row = rows.get(groupId != 0 ? groupId : message.getId());
            if (row == null) {
                rows.put(groupId != 0 ? groupId : message.getId(), row = new Row());
                row.rect.set(tmpRect);
                row.groupId = groupId;
                row.channel = source[0];
                row.message = message.getId();
            }
            row.rect.union(tmpRect);
            row.id = (int) Math.min(row.id, source[1]);

            MessageObject.GroupedMessages current = cell.getCurrentMessagesGroup();
            MessageObject.GroupedMessagePosition position = cell.getCurrentPosition();
            if (groupId != 0) {
                // Layout runs on the first visible part of each album, using that cell's group.
                if (row.layout == null) albumLayout(row, current);
                MessageObject.GroupedMessages part = current != null ? current :
                    partOf(row, message.getId());
                Integer offset = part != null ? row.offsets.get(part) : null;
                // Skips parts missing from the layout, and cells without a position when their
                // group has positions, since their rows cannot be placed.
                if (offset == null || position == null && !part.posArray.isEmpty()) continue;

                // use the image bounds when the whole photo lies inside the cell, else the cell bounds
                ImageReceiver photoImage = cell.getPhotoImage();
                // A photo counts only when it is not a document or music and its image lies fully
                // inside the cell vertically.
                boolean photo = !part.isDocuments && !message.isDocument() && !message.isMusic() &&
                    photoImage.getImageHeight() > 0 &&
                    photoImage.getImageY() >= 0 && photoImage.getImageY2() <= child.getHeight();
                float top = tmpRect.top + (photo ? photoImage.getImageY() : 0);
                row.photo.union(tmpRect.left, top, tmpRect.right,
                    photo ? top + photoImage.getImageHeight() : tmpRect.bottom);
                // Layout indices are the group's offset plus the position's rows; a lone group
                // uses its single row at the offset.
                row.first = Math.min(row.first, offset + (position != null ? position.minY : 0));
                row.last = Math.max(row.last, offset + (position != null ? position.maxY : 0));
            }
        }
        ArrayList<FeedTelemetry.Entry> visible = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.valueAt(i);
            if (row.last >= 0) {
                // `albumBounds` replaces the row's vertical extent using the photo bounds and the
                // layout rows from `first` to `last`.
                float[] span = FeedTelemetry.albumBounds(row.rect.top, row.rect.bottom,
                    row.photo.top, row.photo.bottom, row.layout, row.first, row.last);
                row.rect.top = span[0];
                row.rect.bottom = span[1];
            }
            // `inView` returns null for rows it does not count within the viewport; only non-null
            // entries reach the tracker.
            FeedTelemetry.Entry entry = FeedTelemetry.inView(row.channel, row.id, row.groupId,
                row.rect.top, row.rect.bottom, viewPort.top, viewPort.bottom,
                chat.feedVisit != null ? chat.feedVisit.of(row.id, row.groupId) : null);
            if (entry != null) {
                if (!channel) {
                    entry.via = dialogId;
                    entry.viaMsg = row.message;
                }
                visible.add(entry);
            }
        }
        // The tracker receives the whole visible set each time, including an empty set when
        // nothing qualifies.
        reads.tracker.update(visible);
        if (DRAW_DEBUG) {
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The observer is kept so detach removes the listeners from the same instance; `isAlive`
        // is checked there because a dead observer cannot be used.
        observer = getViewTreeObserver();
        observer.addOnPreDrawListener(this);
        observer.addOnGlobalLayoutListener(this);
        observer.addOnScrollChangedListener(this);
        startTick(100);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
            observer.removeOnGlobalLayoutListener(this);
            observer.removeOnScrollChangedListener(this);
        }
        observer = null;

        // Detaching stops the tick and marks reading inactive, but does not close the trackers;
        // `finish` does that.
        stopTick();
        if (reads != null) {
            reads.tracker.setActive(false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Measured size is now known, so the viewport gets its real right and bottom edges.
        invalidateViewPort();
    }

    @Override
    public void onScrollChanged() {
        // Only sets the flag, so several scroll or layout events in one frame cause a single
        // rebuild at pre-draw.
        updateInNextDraw = true;
    }

    @Override
    public void onGlobalLayout() {
        updateInNextDraw = true;
    }

    @Override
    public boolean onPreDraw() {
        // Returning true lets the draw proceed; the tick restarts only when the rebuilt frame
        // found rows.
        if (updateInNextDraw) {
            processCurrentFrame();
            updateInNextDraw = false;
            if (rows.size() > 0) {
                startTick(100);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Debug only: the viewport is drawn in red and each row's rect in green.
        if (!DRAW_DEBUG) return;
        canvas.drawRect(viewPort, Theme.DEBUG_RED_STROKE);
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.valueAt(i);
            canvas.drawRect(row.rect, Theme.DEBUG_GREEN_STROKE);
        }
    }
}
