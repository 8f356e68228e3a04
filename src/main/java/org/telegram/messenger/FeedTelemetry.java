/*
 * Classifies where posts are read and where links lead, measures how long and how much of each
 * visible post stays in view, times single events, and queues finished events for batched
 * delivery. Entry values made by inView, with album bounds from albumBounds, are passed in
 * per-frame lists to Reads.update. Reads keeps one Phase per post or album key and hands a Metric
 * to its sink when the post leaves view past a grace period, hits the cap, or measuring stops.
 * Timed ends one Event at a time into its sink, and Outbox persists Events through its Env, sends
 * them in batches and retries on failure. All millisecond timing comes from the injected Clock,
 * and no class here locks, so calls must be serialized by the caller.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public final class FeedTelemetry {

    /**
     * Printed in place of a missing Attribution; it is exactly what an Attribution with a null id,
     * rank 0 and a null role prints.
     */
    static final String NO_SLATE = "-#0 -";

    /**
     * Where a shown post came from, as an id and a rank, plus the role the post played; all fields
     * are final, so with() is the only way to change the role and it returns a copy.
     */
    public static final class Attribution {
        public final Long id;
        public final int rank;
        public final String role; // "opened", "neighbour" or null

        public Attribution(Long id, int rank, String role) {
            this.id = id;
            this.rank = rank;
            this.role = role;
        }

        public Attribution with(String role) {
            return new Attribution(id, rank, role);
        }

        @Override
        public String toString() {
            // For example, id 42, rank 3 and role "opened" print as "42#3 opened", and a null id
            // or role prints as "-".
            return (id == null ? "-" : id.toString()) + "#" + rank + " " + (role != null ? role : "-");
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares the printed forms, so two attributions are equal exactly when id,
            // rank and role print the same; hashCode uses the same string, so both agree, which
            // the Objects.equals check in Reads relies on.
            return o instanceof Attribution && o.toString().equals(toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }

    // The kind of a link: "in_app", "iv", "external", or null for schemes that are not followed.
    public static String linkKind(String url, boolean canOpenInApp) {
        if (url == null) {
            return null;
        }
        // The scheme is the lowercased text before the first colon; a URL with no colon, or one
        // starting with a colon, gets an empty scheme and ends up as null below.
        String scheme = url.indexOf(':') > 0 ? url.substring(0, url.indexOf(':')).toLowerCase() : "";
        String part = url.toLowerCase();
        // Usernames starting with "@" and tg: links stay in the app whatever canOpenInApp says.
        if (url.startsWith("@") || scheme.equals("tg")) {
            return "in_app";
        }
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("tonsite")) {
            String host = part.substring(scheme.length() + 1).replaceFirst("^//", "").split("[/?#:]", 2)[0];
            if (host.equals("telegra.ph") || host.equals("te.legra.ph") || host.equals("graph.org")) {
                return "iv";
            }
            // On that host only URLs containing faq, privacy or blog right after "telegram.org/"
            // count as instant view; the pattern is matched against the whole lowercased URL.
            if (host.equals("telegram.org") && part.matches(".*telegram\\.org/(faq|privacy|blog).*")) {
                return "iv";
            }
            // Every other web link depends only on the caller's canOpenInApp flag.
            return canOpenInApp ? "in_app" : "external";
        }
        return null;
    }

    /**
     * Source of millisecond timestamps for Timed, Reads and ListViews; Outbox reads seconds from
     * its Env instead.
     */
    public interface Clock {
        long now();
    }

    // Where a post is being read.
    public static String place(long dialogId, boolean isChannel, boolean megagroup, boolean isBot, boolean saved) {
        // Saved takes precedence over every other flag; then a positive dialogId gives "bot" or
        // "chat", and the rest fall to "channel", "discussion" or "group", with isChannel checked
        // before megagroup.
        if (saved) return "saved";
        if (dialogId > 0) return isBot ? "bot" : "chat";
        return isChannel ? "channel" : megagroup ? "discussion" : "group";
    }

    // The channel post a message stands for: the message itself in a channel, else its forward source,
    // or null when there is none.
    public static long[] source(boolean isFeed, long dialogId, int feedPost, long fwdChannelId, int fwdPost) {
        // The result is a {dialog id, post id} pair; a feed message is taken as its own channel
        // post.
        if (isFeed) return new long[]{dialogId, feedPost};
        // The forward's channel id is negated into dialog form, so channel 123, post 7 gives
        // {-123, 7}; both values must be non-zero.
        if (fwdChannelId != 0 && fwdPost != 0) return new long[]{-fwdChannelId, fwdPost};
        return null;
    }

    // An "open_channel" event for a tap on a forward header, or null in saved messages.
    public static Event forwardHeader(String surface, long ownerDialogId, int listMessageId, long fwdChannelId,
                                      int fwdPost, int wall, long randomId) {
        // The surface is compared with equals, so it must not be null.
        if (surface.equals("saved")) {
            return null;
        }
        // The event points at the forward source with access hash 0 and no kind or attribution;
        // via and viaMsg record the list message the tap came from.
        Event e = new Event(-fwdChannelId, 0, fwdPost, "open_channel", null, surface, null, wall, randomId);
        e.via = ownerDialogId;
        e.viaMsg = listMessageId;
        return e;
    }

    /**
     * One post or album as measured in one frame: top and bottom are the visible span in the
     * post's own coordinates, with 0 at its top, height is the whole post and viewport the
     * viewport height, all as computed by inView.
     */
    public static final class Entry {
        final long dialogId;
        final int msgId;
        final long groupId;
        final float top;
        final float bottom;
        final float height;
        final float viewport;
        final Attribution attr;
        public long via;
        public int viaMsg;

        Entry(long dialogId, int msgId, long groupId, float top, float bottom, float height, float viewport, Attribution attr) {
            this.dialogId = dialogId;
            this.msgId = msgId;
            this.groupId = groupId;
            this.top = top;
            this.bottom = bottom;
            this.height = height;
            this.viewport = viewport;
            this.attr = attr;
        }

        String key() {
            // Album messages share one key by group id, so every message of an album feeds one
            // Phase; dialog -5 with group 9 gives "-5:g9", while a lone message 7 gives "-5:7".
            return dialogId + ":" + (groupId != 0 ? "g" + groupId : msgId);
        }
    }

    // The visible part of a post, or null if it covers less than half of the post or of the viewport.
    public static Entry inView(long dialogId, int msgId, long groupId, float top, float bottom,
                               float viewportTop, float viewportBottom, Attribution attr) {
        // A post counts when its visible span reaches half of the smaller of its height and the
        // viewport height. For a post at 0..1000 and a viewport at 200..600, the visible span
        // 200..600 is 400 against a threshold of min(1000, 400) / 2 = 200, so it counts. For a
        // post at 0..100 and a viewport at 60..500, the span of 40 is below 50, so the result is
        // null.
        float viewport = viewportBottom - viewportTop;
        float visibleTop = Math.max(top, viewportTop);
        float visibleBottom = Math.min(bottom, viewportBottom);
        if (viewport <= 0 || visibleTop >= visibleBottom || visibleBottom - visibleTop < Math.min(bottom - top, viewport) / 2f) {
            return null;
        }
        // Coordinates are shifted so the post's top is 0; the first example above yields top 200,
        // bottom 600 and height 1000.
        return new Entry(dialogId, msgId, groupId, visibleTop - top, visibleBottom - top, bottom - top, viewport, attr);
    }

    // Extends an album's bounds by the rows above and below the shown ones, scaled like the shown rows.
    public static float[] albumBounds(float frameTop, float frameBottom, float photoTop, float photoBottom,
                                      float[] widthHeightRatios, int firstShown, int lastShown) {
        // Rows before firstShown add to above and rows after lastShown add to below, and the shown
        // rows' sum sets pixels per unit of ratio.
        float above = 0;
        float shown = 0;
        float below = 0;
        for (int i = 0; i < widthHeightRatios.length; i++) {
            if (i < firstShown) {
                above += widthHeightRatios[i];
            } else if (i > lastShown) {
                below += widthHeightRatios[i];
            } else {
                shown += widthHeightRatios[i];
            }
        }
        // With ratios {1, 2, 1}, only row 1 shown and the photo at 100..300, shown is 2 and scale
        // is 100, so the bounds grow to at most 0 at the top and at least 400 at the bottom. With
        // nothing shown the scale is 0 and the frame bounds are kept, widened by the photo bounds.
        float scale = shown > 0 ? (photoBottom - photoTop) / shown : 0;
        return new float[]{
            Math.min(frameTop, photoTop - above * scale),
            Math.max(frameBottom, photoBottom + below * scale)
        };
    }

    // The attribution of an opened post: its own messages or group are "opened", others "neighbour".
    public static final class Visit {
        public final Attribution rec;
        private final int[] ids;
        public final long groupId;
        public final long since;

        public Visit(Attribution rec, int[] ids, long groupId, long since) {
            this.rec = rec;
            this.ids = ids;
            this.groupId = groupId;
            this.since = since;
        }

        public Attribution of(int msgId, long groupId) {
            // A group id of 0 means no group, so ungrouped messages can only match through the ids
            // list.
            boolean opened = groupId != 0 && groupId == this.groupId;
            for (int id : ids) opened |= id == msgId;
            return rec.with(opened ? "opened" : "neighbour");
        }
    }

    // Times one event and hands it with its duration to the sink when it ends.
    public static final class Timed {
        // An event ends at the latest an hour after it began.
        static final long HOLD = 60 * 60 * 1000;
        public interface Sink {
            void end(Event event, Integer duration);
        }

        private final Clock clock;
        private final Sink sink;
        public Event event;
        public long start;
        /**
         * Only a seen event reports a duration to the sink; the others end with a null duration.
         */
        private boolean media;
        private boolean seen;
        /**
         * Holds the inFullscreen value of the previous tick, so tick can tell when fullscreen has
         * just come back.
         */
        private boolean wasActive;
        // The top item when the event's item first went out of view.
        private Object cover;

        public Timed(Clock clock, Sink sink) {
            this.clock = clock;
            this.sink = sink;
        }

        public void begin(Event event, boolean isMedia, boolean isVisible) {
            // At most one event is timed, so beginning a new one first hands the current one to
            // the sink.
            end();
            this.event = event;
            this.start = clock.now();
            this.media = isMedia;
            // Media starts as seen only when it is visible at the start; other events become seen
            // in tick once the user is away from the feed.
            this.seen = isMedia && isVisible;
            this.cover = null;
            this.wasActive = true;
        }

        // Ends a seen event once the user moved on: the viewer closed for media, otherwise a return to
        // the active state or a change of the top item; or once HOLD has passed.
        public void tick(boolean inFeed, boolean inFullscreen, boolean covered, Object cover) {
            // held is true once HOLD ms have passed since the start.
            boolean held = event != null && clock.now() - start >= HOLD;
            // Being away from the feed, or the hold running out, marks the event as seen.
            if (event != null && !(inFeed && !held)) {
                seen = true;
            }
            // The cover is recorded only on the first tick away from the feed; later ticks compare
            // against it.
            if (event != null && !inFeed && this.cover == null) {
                this.cover = cover;
            }
            // The comparison is by reference, so revealed means a different object is now on top
            // than when the item first went out of view.
            boolean revealed = this.cover != null && cover != this.cover;
            // Media ends when it is no longer covered. Other events end when inFullscreen turns
            // true after a tick where it was false, or once revealed. Either way the event must
            // already be seen, unless the hold has run out.
            if (event != null && seen && (held || (media ? !covered : inFullscreen && !wasActive || revealed))) {
                end();
            }
            // Updated on every tick, with or without an event, so the next begin compares against
            // a current value.
            this.wasActive = inFullscreen;
        }

        // A touch at least a second after the start ends the event, unless it is media already seen.
        public void touch(long now) {
            // With a start at 10000, a touch at 10500 is ignored and one at 11000 ends the event.
            if (event != null && !(media && seen) && now >= start + 1000) {
                end();
            }
        }

        public void end() {
            if (event == null) return;
            Event e = event;
            // The event is cleared before the sink runs, so an end or begin called from inside the
            // sink finds no current event to end again.
            event = null;
            sink.end(e, seen ? (int) (clock.now() - start) : null);
        }

        // Closing keeps the duration only for media that was seen.
        public void close() {
            // A non-media event loses its seen flag here, so it ends with a null duration.
            seen &= media;
            end();
        }
    }

    // The screen last opened on each account.
    public static final class Screens {
        /**
         * Maps each account to the screen last opened on it; screens are compared by reference.
         */
        private final HashMap<Integer, Object> latest = new HashMap<>();

        public void open(int account, Object screen) {
            latest.put(account, screen);
        }

        public void close(int account, Object screen) {
            // Only the latest screen is removed, so closing an older screen after a newer one
            // opened leaves the newer one in place.
            if (latest.get(account) == screen) {
                latest.remove(account);
            }
        }

        public boolean isLatest(int account, Object screen) {
            return latest.get(account) == screen;
        }
    }

    // Tells whether the same link comes again within a second.
    public static final class SameLink {
        private String url;
        private long at;

        public boolean repeat(String next, long now) {
            // The window runs from the last non-repeat, since a repeat does not update url or at:
            // "a" at 0 gives false, at 600 true, and at 1200 false again, which also restarts the
            // window.
            if (next != null && next.equals(url) && now - at < 1000) {
                return true;
            }
            // A null link clears the stored one and never counts as a repeat.
            url = next;
            at = now;
            return false;
        }
    }

    // Times how long visible posts stay in view and how much of each was seen, reporting a Metric per view.
    public static final class Reads {
        /**
         * MIN is the shortest time in view, in ms, for a Metric and for a kept seen part; GRACE is
         * how long a post may be out of view before its phase ends.
         */
        static final long MIN = 300;
        static final long GRACE = 300;
        /**
         * ACTIVE is how long after the last user activity time still counts as active; CAP limits
         * both reported times and how long a phase runs before it restarts.
         */
        static final long ACTIVE = 15 * 1000;
        static final long CAP = 300 * 1000;
        private static final Random random = new Random();
        public interface Sink {
            void add(Metric metric);
        }

        private final Clock clock;
        private final Sink sink;
        private final String surface;
        /**
         * One phase per Entry key: timing, in grace with lastTick below 0, or parked.
         */
        private final HashMap<String, Phase> phases = new HashMap<>();
        /**
         * The last list passed to update, kept even while inactive, so that setActive and
         * userActivity can act on what is on screen.
         */
        private List<Entry> visible = new ArrayList<>();
        private long lastActivity;
        private boolean active;

        public Reads(Clock clock, String surface, Sink sink) {
            this.clock = clock;
            this.surface = surface;
            this.sink = sink;
            this.lastActivity = clock.now();
        }

        static float union(java.util.List<float[]> parts, float height) {
            // The parts are sorted in place by top; each one then adds only what lies below the
            // highest bottom so far and above height. Parts {0, 300}, {200, 500} and {800, 1200}
            // with height 1000 add 300, 200 and 200, giving 700.
            java.util.Collections.sort(parts, (a, b) -> Float.compare(a[0], b[0]));
            float shown = 0;
            float previous = 0;
            for (float[] part : parts) {
                float top = Math.max(part[0], previous);
                float bottom = Math.min(part[1], height);
                if (bottom > top) shown += bottom - top;
                previous = Math.max(previous, bottom);
            }
            return shown;
        }

        // Whether nothing is being timed or waiting out its grace.
        public boolean idle() {
            return phases.isEmpty();
        }

        public void update(List<Entry> current) {
            // The list is stored before the active check, so re-activating measures what is
            // currently shown.
            visible = current;
            if (!active) return;
            long now = clock.now();
            java.util.HashSet<String> inView = new java.util.HashSet<>();
            for (Entry e : current) {
                inView.add(e.key());
            }
            for (Phase phase : phases.values()) {
                // A timing phase whose key left view is accrued up to now and put into grace:
                // lastTick -1 stops accrual and graceStart lets tick end it later.
                if (phase.lastTick >= 0 && !inView.contains(phase.first.key())) {
                    phase.accrue(now);
                    phase.lastTick = -1;
                    phase.graceStart = now;
                }
            }
            for (Entry e : current) {
                Phase phase = phases.get(e.key());
                // The same key with a different attribution ends the old phase and starts a new
                // one, so each Metric carries a single attribution; Objects.equals also handles
                // null attributions.
                if (phase != null && !Objects.equals(phase.first.attr, e.attr)) {
                    end(phase, now);
                    phase = null;
                }
                if (phase == null) {
                    phases.put(e.key(), new Phase(e, now));
                } else {
                    // A post back in view within its grace resumes timing from now, so the gap is
                    // not counted.
                    if (phase.lastTick < 0) phase.lastTick = now;
                    phase.see(e, now);
                }
            }
        }

        public void userActivity() {
            long now = clock.now();
            // Phases accrue before lastActivity moves, so the time up to now counts as active only
            // as far as the old lastActivity plus ACTIVE reaches.
            for (Phase phase : phases.values()) {
                phase.accrue(now);
            }
            lastActivity = now;
            if (active) {
                for (Entry e : visible) {
                    // A parked phase of a post still on screen is replaced, not ended, so it
                    // reports nothing and a fresh view starts from this activity.
                    if (phases.get(e.key()) != null && phases.get(e.key()).parked) {
                        phases.put(e.key(), new Phase(e, now));
                    }
                }
            }
        }

        // Nothing is measured while inactive; deactivating ends every phase.
        public void setActive(boolean value) {
            if (active == value) {
                return;
            }
            active = value;
            if (!value) {
                endAll();
            } else {
                // Resetting lastActivity makes time right after activation count as active; update
                // then rebuilds phases from the stored list.
                lastActivity = clock.now();
                update(visible);
            }
        }

        public void tick() {
            long now = clock.now();
            // Iterates over a copy because end and put change the map.
            for (Phase phase : new ArrayList<>(phases.values())) {
                // A phase is capped when it is timing, not parked, and has run CAP ms; a phase in
                // grace ends GRACE ms after leaving view, so one that left at 10000 ends on the
                // first tick at or after 10300.
                boolean capped = !phase.parked && phase.lastTick >= 0 && now - phase.start >= CAP;
                if (capped || (phase.lastTick < 0 && now - phase.graceStart >= GRACE)) {
                    end(phase, now);
                }
                if (!capped) {
                    continue;
                }
                // A capped post still on screen starts over with a new phase, unless the user has
                // been inactive for more than ACTIVE ms. In that case the ended phase is put back
                // parked, which neither accrues nor reports until userActivity replaces it or it
                // leaves view and ends.
                for (Entry e : visible) {
                    if (!e.key().equals(phase.first.key())) continue;
                    phase.parked = now - lastActivity > ACTIVE;
                    phase.lastTick = now;
                    phases.put(e.key(), phase.parked ? phase : new Phase(e, now));
                }
            }
        }

        public void endAll() {
            long now = clock.now();
            // Iterates over a copy because end removes from the map.
            for (Phase phase : new ArrayList<>(phases.values())) {
                end(phase, now);
            }
        }

        private void end(Phase phase, long now) {
            // Accrues up to now before reporting; the metric is null for a parked phase or for one
            // in view less than MIN ms.
            phase.accrue(now);
            phase.lastTick = -1;
            phases.remove(phase.first.key());
            Metric m = phase.parked ? null : phase.metric();
            if (m != null) {
                sink.add(m);
            }
        }

        private final class Phase {
            final long start;
            final Entry first;
            /**
             * Each phase gets its own random view id, so a restart after the cap reports as a
             * separate view.
             */
            final long viewId = random.nextLong();
            long total;
            long activeTime;
            long lastTick;
            long graceStart;
            boolean parked;
            /**
             * Closed spans in post coordinates that stayed in view at least MIN ms; partTop and
             * partBottom hold the open span, with MAX_VALUE and 0 meaning empty.
             */
            final java.util.ArrayList<float[]> seenParts = new java.util.ArrayList<>();
            float partTop = Float.MAX_VALUE;
            float partBottom;
            long partStart;
            float lastTop;
            float lastBottom;
            float height;
            float viewport;

            Phase(Entry entry, long now) {
                start = now;
                first = entry;
                lastTick = now;
                partStart = now;
                see(entry, now);
            }

            void see(Entry e, long now) {
                // A frame whose span does not overlap the previous frame's span closes the open
                // part, and the part is kept only if it lasted MIN ms. Frames at 0..400 then
                // 300..700 merge into 0..700, while 0..400 then 600..900 start a new part.
                // partBottom > 0 skips this check on the first frame.
                if (partBottom > 0 && (e.top > lastBottom || e.bottom < lastTop)) {
                    if (now - partStart >= MIN) {
                        seenParts.add(new float[]{partTop, partBottom});
                    }
                    partTop = Float.MAX_VALUE;
                    partBottom = 0;
                    partStart = now;
                }
                lastTop = e.top;
                lastBottom = e.bottom;
                partTop = Math.min(partTop, e.top);
                partBottom = Math.max(partBottom, e.bottom);
                height = e.height;
                viewport = e.viewport;
            }

            void accrue(long now) {
                if (lastTick >= 0 && !parked) {
                    total += now - lastTick;
                    // Active time counts only up to lastActivity + ACTIVE: with lastTick 1000,
                    // lastActivity 0 and now 20000, total gains 19000 but active time gains 15000
                    // - 1000 = 14000.
                    activeTime += Math.max(0, Math.min(now, lastActivity + ACTIVE) - lastTick);
                    lastTick = now;
                }
            }

            Metric metric() {
                if (total < MIN) {
                    return null;
                }
                java.util.ArrayList<float[]> parts = new java.util.ArrayList<>(seenParts);
                // The open part is added even when shorter than MIN, so the span in view at the
                // end always counts.
                parts.add(new float[]{partTop, partBottom});
                // seen is per mille of the post height, so parts covering 700 of a post 1000 high
                // give 700.
                int seen = Math.round(union(parts, height) / height * 1000);
                // Both durations are capped at CAP ms; the height is the post height per mille of
                // the viewport, so a post 1500 high in a viewport 1000 high gives 1500.
                Metric m = new Metric(first.dialogId, first.msgId, viewId, (int) Math.min(total, CAP),
                    (int) Math.min(activeTime, CAP), Math.round(height / viewport * 1000), seen, first.attr, surface);
                m.via = first.via;
                m.viaMsg = first.viaMsg;
                return m;
            }
        }
    }

    public static final class Metric {
        public final long dialogId;
        public final int msgId;
        // A random id for this view.
        public final long viewId;
        public int eventTime;
        /**
         * inView and active are in ms; height and seen are per mille, as set by Reads.
         */
        public final int inView;
        public final int active;
        public final int height;
        public final int seen;
        public final Attribution attr;
        public final String surface;
        public long via;
        public int viaMsg;

        Metric(long dialogId, int msgId, long viewId, int inView, int active, int height, int seen, Attribution attr, String surface) {
            this.dialogId = dialogId;
            this.msgId = msgId;
            this.viewId = viewId;
            this.inView = inView;
            this.active = active;
            this.height = height;
            this.seen = seen;
            this.attr = attr;
            this.surface = surface;
        }

        @Override
        public String toString() {
            // For example "7 1200/900ms 1500/700‰ chat 42#3 opened", with NO_SLATE in place of a
            // missing attribution.
            return msgId + " " + inView + "/" + active + "ms " + height + "/" + seen + "‰ " + surface + " " + (attr != null ? attr : NO_SLATE);
        }
    }

    // Reports, once per post, list rows that stayed still for at least STILL ms.
    public static final class ListViews {
        static final long STILL = 2000;
        private final Clock clock;
        private final Sink sink;
        /**
         * Maps "dialogId:msgId" to {dialogId, msgId, state, start ms} for each row being timed;
         * the state is the third value of the row passed in.
         */
        private java.util.HashMap<String, long[]> rows = new java.util.LinkedHashMap<>();
        /**
         * Keys already reported, shared by whoever passes this set in, so a post is reported once
         * across every instance using the same set.
         */
        private final java.util.HashSet<String> sent;

        public interface Sink {
            void add(long dialogId, int msgId, long start, long now);
        }

        public ListViews(Clock clock, java.util.HashSet<String> sent, Sink sink) {
            this.clock = clock;
            this.sent = sent;
            this.sink = sink;
        }

        public void still(java.util.List<long[]> visibleRows) {
            long now = clock.now();
            java.util.HashMap<String, long[]> next = new java.util.LinkedHashMap<>();
            for (long[] row : visibleRows) {
                // A row kept with the same third value keeps its start; a changed value ends the
                // old timing and restarts it from now.
                long[] was = rows.remove(row[0] + ":" + row[1]);
                if (was != null && was[2] != row[2]) {
                    end(was, now);
                }
                next.put(row[0] + ":" + row[1], was != null && was[2] == row[2] ? was : new long[]{row[0], row[1], row[2], now});
            }
            // Matching rows were removed from rows above, so this ends only the rows that are no
            // longer shown before the new map takes over.
            moved();
            rows = next;
        }

        // Ends every row being timed.
        public void moved() {
            long now = clock.now();
            for (long[] row : rows.values()) {
                end(row, now);
            }
            rows = new java.util.LinkedHashMap<>();
        }

        private void end(long[] row, long now) {
            // A row must have stayed STILL ms, and sent.add is reached only then, so a short stay
            // neither reports nor marks the post. A start of 1000 ending at 3500 reports (1000,
            // 3500), while ending at 2500 reports nothing.
            if (now - row[3] >= STILL && sent.add(row[0] + ":" + row[1])) {
                sink.add(row[0], (int) row[1], row[3], now);
            }
        }
    }

    // An action held until the screen with its key is opened.
    public static final class PendingLink {
        private Object key;
        private Runnable action;

        public void hold(Object owner, Runnable apply) {
            // Only one action is held, and a new hold replaces the previous key and action.
            key = owner;
            action = apply;
        }

        public void opened(Object owner) {
            // The owner is compared with equals, so it must not be null.
            if (action != null && owner.equals(key)) {
                Runnable apply = action;
                // The action is cleared before it runs, so it may hold a new action without that
                // being dropped.
                action = null;
                apply.run();
            }
        }

        // Leaving drops an action held for a String key.
        public void left() {
            // Actions held for any other key type survive leaving.
            if (key instanceof String) {
                action = null;
            }
        }
    }

    // Requests in flight as {account, token, cancel time}.
    public static final class InFlight {
        /**
         * Each entry is {account, token, cancel time}; a cancel time of 0 means none.
         */
        private final java.util.ArrayList<int[]> requests = new java.util.ArrayList<>();

        public void add(int account, int done, int until) {
            requests.add(new int[]{account, done, until});
        }

        public void answered(int account, int done) {
            // Removes the matching requests and discards them.
            take(account, done, false, 0);
        }

        // The account's requests with this token, or all of them for token 0.
        public java.util.List<int[]> take(int account, int done) {
            return take(account, done, false, 0);
        }

        // The requests whose cancel time has come.
        public java.util.List<int[]> due(int today) {
            return take(0, 0, true, today);
        }

        // The account's requests that have a cancel time.
        public java.util.List<int[]> dropped(int ownAccount) {
            return take(ownAccount, 0, true, 0);
        }

        private java.util.List<int[]> take(int account, int done, boolean all, int today) {
            java.util.ArrayList<int[]> taken = new java.util.ArrayList<>();
            for (int[] r : new java.util.ArrayList<>(requests)) {
                // An entry is skipped when all is set and it has no cancel time. With a today
                // value it is also skipped when its cancel time is later than today, whatever its
                // account. Otherwise it is skipped when its account differs, or when a non-zero
                // token differs. Every entry not skipped is removed from the list and returned.
                if (all && r[2] == 0 || (today != 0 ? r[2] > today : r[0] != account || done != 0 && r[1] != done)) {
                    continue;
                }
                taken.add(r);
                requests.remove(r);
            }
            return taken;
        }
    }

    // A feed event sent with reportFeedEvents.
    public static final class Event {
        public static final String LIKE = "feed.likePost";
        public static final String DISLIKE = "feed.dislikePost";

        /**
         * dialogId is in dialog form, which is why toString negates it.
         */
        public final long dialogId;
        public final long accessHash;
        public final int msgId;
        public final String surface;
        public final Attribution attr;
        public int eventTime;
        public String action;
        public String kind;
        /**
         * Duration in ms, or null when the event was not timed as seen.
         */
        public Integer duration;
        public long via;
        public int viaMsg;
        // Unique id of this event.
        public final long randomId;

        public Event(long dialogId, long accessHash, int msgId, String action, String kind, String surface, Attribution attr, int eventTime, long randomId) {
            this.dialogId = dialogId;
            this.accessHash = accessHash;
            this.msgId = msgId;
            this.action = action;
            this.kind = kind;
            this.surface = surface;
            this.attr = attr;
            this.eventTime = eventTime;
            this.randomId = randomId;
        }

        public boolean isCall() {
            // The action must not be null.
            return action.equals(LIKE) || action.equals(DISLIKE);
        }

        @Override
        public String toString() {
            return action + (kind != null ? "(" + kind + ")" : "") + " " + -dialogId + ":" + msgId + " " + surface + " " + (attr != null ? attr : NO_SLATE)
                + (duration != null ? " " + duration + "ms" : "");
        }

        // One tab-separated line; null fields are written as "null".
        String encode() {
            // Fourteen tab-separated fields in the order decode reads them, with an absent
            // attribution written as three fields: "null", 0 and "null".
            return dialogId + "\t" + accessHash + "\t" + msgId + "\t" + action + "\t" + kind + "\t" + surface + "\t"
                + (attr == null ? "null\t0\tnull" : attr.id + "\t" + attr.rank + "\t" + attr.role) + "\t"
                + duration + "\t" + eventTime + "\t" + randomId + "\t" + via + "\t" + viaMsg;
        }

        static Event decode(String line) {
            // Fields 6 to 8 are the attribution, 9 the duration, 10 the event time and 11 the
            // random id; a short or malformed line throws a RuntimeException, which Outbox.load
            // catches.
            String[] f = line.split("\t");
            Long id = f[6].equals("null") ? null : Long.valueOf(f[6]);
            Event e = new Event(Long.parseLong(f[0]), Long.parseLong(f[1]), Integer.parseInt(f[2]), f[3],
                nul(f[4]), f[5], id == null && f[8].equals("null") ? null
                    : new Attribution(id, Integer.parseInt(f[7]), nul(f[8])),
                Integer.parseInt(f[10]), Long.parseLong(f[11]));
            e.duration = f[9].equals("null") ? null : Integer.valueOf(f[9]);
            e.via = Long.parseLong(f[12]);
            e.viaMsg = Integer.parseInt(f[13]);
            return e;
        }

        private static String nul(String s) {
            return s.equals("null") ? null : s;
        }
    }

    // A persistent queue of events sent with reportFeedEvents in batches, with retries.
    public static final class Outbox {
        /**
         * MAX_AGE is in seconds, matching Env.wallSeconds; the result codes are negative, so any
         * non-negative result is a flood wait in seconds.
         */
        static final int MAX_AGE = 60 * 60;
        public static final int ACCEPTED = -1;
        public static final int DENIED = -2;
        public static final int REFUSED = -3;
        public static final int RETRY = -4;
        // No answer arrived within ANSWER_TIMEOUT.
        public static final int NO_ANSWER = -5;
        /**
         * In ms, as passed to Env.post.
         */
        static final long ANSWER_TIMEOUT = 60 * 1000;

        // Maps an answer to ACCEPTED, DENIED, REFUSED, RETRY, or a flood wait in seconds.
        public static int classify(String error, int code, boolean accepted) {
            // Without an error, a false accepted flag still counts as a refusal.
            if (error == null) {
                return accepted ? ACCEPTED : REFUSED;
            }
            if (error.equals("ACCESS_DENIED")) {
                return DENIED;
            }
            if (code == 420) {
                try {
                    // With code 420 the number after the last '_' is the wait, so an error ending
                    // in "_30" gives 30 and a negative number gives 0; an error without a number
                    // falls through.
                    return Math.max(0, Integer.parseInt(error.substring(error.lastIndexOf('_') + 1)));
                } catch (NumberFormatException e) {
                    // No wait in the error; classified below.
                }
            }
            // Negative codes, server errors from 500 up, timeouts and the two listed errors are
            // retried; anything else is refused.
            return code < 0 || code >= 500 || error.contains("TIMEOUT")
                || error.equals("ENGINE_SWITCHED") || error.equals("TL_VERIFICATION_ERROR") ? RETRY : REFUSED;
        }

        public interface Done {
            void done(int result);
        }

        public interface Env {
            String load();
            void save(String embed);
            /**
             * Returns a Runnable that cancels the send, or null, and reports through done later.
             */
            Runnable send(List<Event> batch, Done done);
            void post(Runnable run, long delay);
            void cancel(Runnable run);
            int wallSeconds();
            void log(String message);
        }

        private final Env env;
        private final long batchDelay;
        private final long retryDelay;
        private final ArrayList<Event> events = new ArrayList<>();
        /**
         * Maps an event's random id to how often it was refused while sent alone; such events go
         * after the others.
         */
        private final HashMap<Long, Integer> refusals = new HashMap<>();
        /**
         * An event persisted with a '~' prefix that is not sent until it is enqueued.
         */
        private Event held;
        private boolean loaded;
        /**
         * sending stays true from send until done, timer while a flush is posted, and cuttable
         * while that flush is a backoff after a refusal that a new event may cut short.
         */
        private boolean sending;
        private boolean timer;
        private boolean cuttable;
        private int failures;
        /**
         * Raised on every send, so a late answer or timeout of an older send fails the check in
         * done.
         */
        private int generation;
        /**
         * One Runnable instance, so that env.cancel removes the same one env.post got.
         */
        private final Runnable flush = this::flush;
        // Halved on a refused batch, reset after a lone refusal or a success.
        private int batchLimit = 100;

        public Outbox(Env env, long batchDelay, long retryDelay) {
            this.env = env;
            this.batchDelay = batchDelay;
            this.retryDelay = retryDelay;
        }

        public void hold(Event e) {
            load();
            held = e;
            save();
        }

        public void enqueue(Event e) {
            load();
            // The held copy of this event is dropped, so it is not saved twice.
            if (held != null && held.randomId == e.randomId) {
                held = null;
            }
            events.add(e);
            save();
            // A new event cuts short the backoff after a refusal and is sent after batchDelay
            // instead.
            if (cuttable) {
                env.cancel(flush);
                timer = false;
                cuttable = false;
            }
            schedule(batchDelay);
        }

        public void resume() {
            // Flushes at once unless a flush is already posted or a send is pending.
            schedule(0);
        }

        public int size() {
            return events.size();
        }

        private void load() {
            if (loaded) {
                return;
            }
            loaded = true;
            // Saved events go ahead of those queued since; an unreadable line is dropped alone.
            ArrayList<Event> saved = new ArrayList<>();
            boolean drop = false;
            for (String raw : env.load().split("\n")) {
                String line = raw.trim();
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    // A held event is loaded as a queued one, so the file is rewritten.
                    boolean hold = line.startsWith("~");
                    Event e = Event.decode(hold ? line.substring(1) : line);
                    saved.add(e);
                    // A held line is loaded as a queued event, so held stays null and the file is
                    // rewritten without the '~'.
                    drop |= hold;
                } catch (RuntimeException e) {
                    env.log("The event outbox has an unreadable line, dropped");
                    drop = true;
                }
            }
            // Saved events go in front, because events enqueued before the first load are newer.
            events.addAll(0, saved);
            if (drop) {
                save();
            }
        }

        private void save() {
            // The whole queue is rewritten on every change, with the held event last.
            StringBuilder embed = new StringBuilder();
            for (Event e : events) {
                embed.append(e.encode()).append('\n');
            }
            if (held != null) {
                embed.append('~').append(held.encode()).append('\n');
            }
            env.save(embed.toString());
        }

        private void schedule(long delay) {
            if (!timer && !sending) {
                timer = true;
                env.post(flush, delay);
            }
        }

        private void flush() {
            cuttable = false;
            timer = false;
            // A pending send schedules the next flush itself when it ends.
            if (sending) {
                return;
            }
            load();
            // Events older than MAX_AGE, counted from their end, are dropped.
            int now = env.wallSeconds();
            int oldSize = events.size();
            Iterator<Event> aged = events.iterator();
            while (aged.hasNext()) {
                Event e = aged.next();
                // Age counts from the event's end: at 10000 s, an event from 6000 s lasting 500000
                // ms is 10000 - 6000 - 500 = 3500 s old and is kept.
                if (now - e.eventTime - (e.duration != null ? e.duration / 1000 : 0) >= MAX_AGE) {
                    env.log("reportFeedEvents: " + e + " dropped, too old");
                    aged.remove();
                    refusals.remove(e.randomId);
                }
            }
            if (events.size() < oldSize) {
                save();
            }
            if (events.isEmpty()) {
                return;
            }
            // Events refused before go after the others.
            ArrayList<Event> front = new ArrayList<>();
            ArrayList<Event> back = new ArrayList<>();
            // Events keep their relative order within the never-refused and refused groups.
            for (Event e : events) {
                (refusals.containsKey(e.randomId) ? back : front).add(e);
            }
            events.clear();
            events.addAll(front);
            events.addAll(back);
            // Only events never refused fill a batch; otherwise one refused event goes alone.
            int count = 0;
            for (Event e : events) {
                count += refusals.containsKey(e.randomId) ? 0 : 1;
            }
            // With no event left that was never refused, the batch is the one refused event now at
            // the front.
            count = count > 0 ? Math.min(batchLimit, count) : 1;
            int size = count;
            // A like or dislike is never sent in one batch with the events before it.
            for (int i = 0; i < size; i++) {
                if (events.get(i).isCall()) {
                    // A like or dislike always goes alone: in [view, view, like] the size drops to
                    // 2, and on the next flush the like, at index 0, gets size 1.
                    size = Math.max(1, i);
                }
            }
            List<Event> batch = new ArrayList<>(events.subList(0, size));
            sending = true;
            final int callId = ++generation;
            final Runnable cancel = env.send(batch, result -> done(callId, batch, result));
            // If no answer came within ANSWER_TIMEOUT and this send is still pending, the send is
            // cancelled and treated as NO_ANSWER.
            env.post(() -> {
                if (callId == generation && sending) {
                    if (cancel != null) {
                        cancel.run();
                    }
                    done(callId, batch, NO_ANSWER);
                }
            }, ANSWER_TIMEOUT);
        }

        private void done(int callId, List<Event> batch, int result) {
            // Ignores answers for an older send and answers arriving after a timeout already ended
            // this one.
            if (callId != generation || !sending) {
                return;
            }
            sending = false;
            int size = batch.size();
            if (result == ACCEPTED || result == DENIED) {
                if (result == DENIED) {
                    env.log("reportFeedEvents(" + size + "): access denied, dropped");
                }
                // The batch is the head of the queue, because nothing reorders or prepends events
                // while sending is true.
                events.subList(0, size).clear();
                for (Event e : batch) {
                    refusals.remove(e.randomId);
                }
                save();
                batchLimit = 100;
                failures = 0;
                if (!events.isEmpty()) {
                    schedule(0);
                }
                return;
            }
            if (result >= 0) {
                env.log("reportFeedEvents(" + size + "): flood wait " + result + " s");
                // A flood wait retries after the longer of the wait and retryDelay, without
                // counting a failure.
                schedule(Math.max(result * 1000L, retryDelay));
                return;
            }
            env.log("reportFeedEvents(" + size + "): "
                + (result == NO_ANSWER ? "no answer in 60 s" : result == REFUSED ? "refused" : "failed") + ", retrying");
            // A refused batch is split in half until the refused event is alone.
            if (result == REFUSED && size > 1) {
                // Each refusal halves the limit and retries at once, so a batch of 100 shrinks to
                // 50, 25 and so on, down to 1.
                batchLimit = size / 2;
                schedule(0);
                return;
            }
            // A lone refused event goes to the back and is dropped on its third refusal.
            if (result == REFUSED) {
                Event alone = events.remove(0);
                Integer seen = refusals.remove(alone.randomId);
                int refusedCount = seen == null ? 1 : seen + 1;
                if (refusedCount < 3) {
                    events.add(alone);
                    refusals.put(alone.randomId, refusedCount);
                } else {
                    env.log("reportFeedEvents(1): dropped (refused alone 3 times)");
                }
                save();
                batchLimit = 100;
                // If an event that was never refused remains, it is sent at once; otherwise the
                // backoff below applies.
                for (Event e : events) {
                    if (!refusals.containsKey(e.randomId)) {
                        schedule(0);
                        return;
                    }
                }
            }
            // A missing answer retries after the base delay; other failures back off exponentially.
            if (result != NO_ANSWER) {
                failures = Math.min(failures + 1, 8);
            }
            cuttable = result == REFUSED;
            // The shift applies to failures - 1, so a retryDelay of 1000 gives 1000, 2000, 4000
            // and so on, up to 128000 at the cap of 8 failures.
            schedule(result != NO_ANSWER ? retryDelay << failures - 1 : retryDelay);
        }
    }

    // Splits items into calls of at most MAX_CALL.
    public static <T> List<List<T>> calls(List<T> parts) {
        List<List<T>> calls = new ArrayList<>();
        for (int i = 0; i < parts.size(); i += MAX_CALL) {
            // Each call is a subList view of parts, so 250 items give calls of 100, 100 and 50,
            // and an empty list gives no calls.
            calls.add(parts.subList(i, Math.min(parts.size(), i + MAX_CALL)));
        }
        return calls;
    }

    public static final int MAX_CALL = 100;
}
