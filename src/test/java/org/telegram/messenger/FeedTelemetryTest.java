/*
 * Plain JUnit tests for the parts of FeedTelemetry, with no Android runtime. Outbox runs against
 * Env, a fake that records posted tasks with their delays, sent batches and answer callbacks, so a
 * test steps time forward by running tasks by hand and choosing each answer. Reads, ListViews and
 * Timed read a clock lambda over a one-element long array that the test moves forward. The static
 * helpers (inView, classify, place, source, linkKind and others) are checked with direct inputs.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class FeedTelemetryTest {

    /**
     * In-memory Outbox.Env. stored holds the persisted text and wall is the clock in seconds.
     * posted and delays are parallel lists, so the task at index i was posted with the delay at
     * index i.
     */
    private static final class Env implements FeedTelemetry.Outbox.Env {
        String stored = "";
        int wall = 10_000;
        final ArrayList<Runnable> posted = new ArrayList<>();
        final ArrayList<Long> delays = new ArrayList<>();
        final ArrayList<List<FeedTelemetry.Event>> sent = new ArrayList<>();
        final ArrayList<FeedTelemetry.Outbox.Done> answers = new ArrayList<>();
        int cancelled;

        @Override public String load() { return stored; }
        @Override public void save(String embed) { stored = embed; }
        /**
         * Records the batch and its Done callback and returns a canceller that only increments
         * cancelled, which lets a test check that a timed-out call was cancelled.
         */
        @Override public Runnable send(List<FeedTelemetry.Event> batch, FeedTelemetry.Outbox.Done done) {
            sent.add(batch);
            answers.add(done);
            return () -> cancelled++;
        }
        @Override public void post(Runnable run, long delay) { posted.add(run); delays.add(delay); }
        @Override public void cancel(Runnable run) { posted.remove(run); }
        @Override public int wallSeconds() { return wall; }
        @Override public void log(String message) {}

        /** Runs the first posted task that is not an answer timeout. */
        void runFlush() {
            // Tasks posted with the ANSWER_TIMEOUT delay are the watchdogs for calls still in
            // flight. Skipping them lets a test run just the next send. Both lists lose the same
            // index, so they stay aligned.
            for (int i = 0; i < posted.size(); i++) {
                if (delays.get(i) != FeedTelemetry.Outbox.ANSWER_TIMEOUT) {
                    delays.remove(i);
                    posted.remove(i).run();
                    return;
                }
            }
            throw new AssertionError("no flush posted");
        }

        /**
         * Completes only the callback of the most recent send.
         */
        void answer(int result) {
            answers.get(answers.size() - 1).done(result);
        }

        List<FeedTelemetry.Event> last() {
            return sent.get(sent.size() - 1);
        }
    }

    /**
     * Every event gets dialog -100, the same attribution and the message number as its last
     * argument, so each message carries a distinct value there.
     */
    private static FeedTelemetry.Event event(int msg, String action, int time) {
        return new FeedTelemetry.Event(-100, 7, msg, action, null, "feed",
                new FeedTelemetry.Attribution(5L, 2, "opened"), time, msg);
    }

    @Test
    public void queuedEventsGoOutInOneBatchAndLeaveOnAcceptance() {
        Env env = new Env();
        // The test shows 500 as the delay of the first flush after an enqueue. The floodWaits test
        // shows the second argument, 1000, as the retry delay after an answer timeout.
        FeedTelemetry.Outbox outbox = new FeedTelemetry.Outbox(env, 500, 1000);
        for (int i = 1; i <= 3; i++) outbox.enqueue(event(i, "open", env.wall));
        // Three enqueues post only one flush, with the 500 delay.
        assertEquals(Long.valueOf(500), env.delays.get(0));
        assertEquals(1, env.posted.size());
        env.runFlush();
        assertEquals(3, env.last().size());
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        assertEquals(0, outbox.size());
        // Once the batch is accepted, the queue is empty and the saved text is rewritten to empty.
        assertEquals("", env.stored);
    }

    @Test
    public void refusedBatchesHalveUntilTheBadEventIsAloneThenDropIt() {
        Env env = new Env();
        FeedTelemetry.Outbox outbox = new FeedTelemetry.Outbox(env, 0, 1000);
        for (int i = 1; i <= 4; i++) outbox.enqueue(event(i, "open", env.wall));
        // Trace: the batch of 4 is refused, so the next send has 2 (events 1 and 2), which is
        // accepted. The remaining 2 (events 3 and 4) are refused together, so event 3 is then sent
        // alone.
        env.runFlush();
        env.answer(FeedTelemetry.Outbox.REFUSED);
        env.runFlush();
        assertEquals(2, env.last().size());
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        env.runFlush();
        assertEquals(2, env.last().size());
        env.answer(FeedTelemetry.Outbox.REFUSED);
        env.runFlush();
        assertEquals(1, env.last().size());
        // Refused alone: it moves behind the others, and the third lone refusal drops it.
        env.answer(FeedTelemetry.Outbox.REFUSED);
        env.runFlush();
        // Event 3, refused alone, went behind event 4, so event 4 is sent next.
        assertEquals(4, env.last().get(0).msgId);
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        // From here event 3 is sent by itself after each refusal, until the outbox drops it and is
        // empty.
        for (int round = 0; round < 3; round++) {
            env.runFlush();
            assertEquals(1, env.last().size());
            assertEquals(3, env.last().get(0).msgId);
            env.answer(FeedTelemetry.Outbox.REFUSED);
        }
        assertEquals(0, outbox.size());
    }

    @Test
    public void floodWaitsAndMissingAnswersRetryLater() {
        Env env = new Env();
        FeedTelemetry.Outbox outbox = new FeedTelemetry.Outbox(env, 0, 1000);
        outbox.enqueue(event(1, "open", env.wall));
        env.runFlush();
        // A positive answer is read as a flood wait in seconds: 30 gives a retry posted 30_000 ms
        // later.
        env.answer(30);
        assertEquals(Long.valueOf(30_000), env.delays.get(env.delays.size() - 1));
        // Running the retry sends the event again, which also posts an ANSWER_TIMEOUT watchdog for
        // that call.
        env.runFlush();
        // The answer timeout cancels the call and retries after the base delay.
        int timeout = env.delays.lastIndexOf(FeedTelemetry.Outbox.ANSWER_TIMEOUT);
        // Running the watchdog by hand stands for no answer arriving. It cancels the call through
        // the returned canceller and posts a retry at the base 1000 ms delay.
        env.posted.get(timeout).run();
        assertEquals(1, env.cancelled);
        assertEquals(Long.valueOf(1000), env.delays.get(env.delays.size() - 1));
        // A late answer to the timed-out call changes nothing.
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        assertEquals(1, outbox.size());
    }

    @Test
    public void likesGoAloneAndOldEventsAreDropped() {
        Env env = new Env();
        FeedTelemetry.Outbox outbox = new FeedTelemetry.Outbox(env, 0, 1000);
        // Event 1 is stamped exactly MAX_AGE seconds before the wall clock, and it appears in
        // neither batch below.
        outbox.enqueue(event(1, "open", env.wall - FeedTelemetry.Outbox.MAX_AGE));
        outbox.enqueue(event(2, "open", env.wall));
        outbox.enqueue(event(3, FeedTelemetry.Event.LIKE, env.wall));
        outbox.enqueue(event(4, "open", env.wall));
        env.runFlush();
        // The first batch stops before the like, so it holds only event 2. The like then goes out
        // alone, marked as a call by isCall().
        assertEquals(1, env.last().size());
        assertEquals(2, env.last().get(0).msgId);
        env.answer(FeedTelemetry.Outbox.ACCEPTED);
        env.runFlush();
        assertEquals(1, env.last().size());
        assertTrue(env.last().get(0).isCall());
    }

    @Test
    public void savedQueueAndHeldEventSurviveARestart() {
        Env env = new Env();
        FeedTelemetry.Outbox first = new FeedTelemetry.Outbox(env, 0, 1000);
        FeedTelemetry.Event queued = event(1, "open", env.wall);
        // duration and via are given non-default values, so the round trip through the saved text
        // covers them.
        queued.duration = 1500;
        queued.via = -200;
        first.enqueue(queued);
        // A held event with no attribution and kind "link" must also survive in the saved text.
        first.hold(new FeedTelemetry.Event(-100, 0, 2, "open_iv", "link", "channel", null, env.wall, 99));
        // An unparsable line is appended to the saved text. The second outbox must skip it when
        // reading and leave it out when it saves again.
        env.stored += "garbage line\n";
        // The first outbox's pending flush is discarded, so runFlush below runs only the one
        // posted by the second outbox's resume.
        env.posted.clear();
        env.delays.clear();

        FeedTelemetry.Outbox second = new FeedTelemetry.Outbox(env, 0, 1000);
        second.resume();
        env.runFlush();
        List<FeedTelemetry.Event> batch = env.last();
        assertEquals(2, batch.size());
        // Equal toString output for the reloaded and original events shows that every field the
        // string shows round-tripped.
        assertEquals(queued.toString(), batch.get(0).toString());
        assertEquals(-200, batch.get(0).via);
        assertNull(batch.get(1).attr);
        assertEquals("link", batch.get(1).kind);
        assertFalse(env.stored.contains("garbage"));
    }

    @Test
    public void answersAreClassified() {
        // classify takes the error text, the error code and the call's boolean result. A true
        // result with no error is ACCEPTED, and false with no error is REFUSED. ACCESS_DENIED is
        // DENIED, and FLOOD_WAIT_30 gives 30 seconds. Code 500 and RPC_TIMEOUT are RETRY, while
        // other 400 errors such as MSG_ID_INVALID are REFUSED.
        assertEquals(FeedTelemetry.Outbox.ACCEPTED, FeedTelemetry.Outbox.classify(null, 0, true));
        assertEquals(FeedTelemetry.Outbox.REFUSED, FeedTelemetry.Outbox.classify(null, 0, false));
        assertEquals(FeedTelemetry.Outbox.DENIED, FeedTelemetry.Outbox.classify("ACCESS_DENIED", 403, false));
        assertEquals(30, FeedTelemetry.Outbox.classify("FLOOD_WAIT_30", 420, false));
        assertEquals(FeedTelemetry.Outbox.RETRY, FeedTelemetry.Outbox.classify("INTERNAL", 500, false));
        assertEquals(FeedTelemetry.Outbox.RETRY, FeedTelemetry.Outbox.classify("RPC_TIMEOUT", 400, false));
        assertEquals(FeedTelemetry.Outbox.REFUSED, FeedTelemetry.Outbox.classify("MSG_ID_INVALID", 400, false));
    }

    @Test
    public void readsTimeHalfVisiblePosts() {
        long[] now = {0};
        ArrayList<FeedTelemetry.Metric> sink = new ArrayList<>();
        // The Reads tracker gets a millisecond clock, a place name and a sink for each finished
        // Metric.
        FeedTelemetry.Reads reads = new FeedTelemetry.Reads(() -> now[0], "channel", sink::add);
        reads.setActive(true);
        // The post spans 0 to 800 in a viewport that spans 0 to 800. Its metric reports height and
        // seen in thousandths: 800/800 gives height 1000, and the fully visible post gives seen
        // 1000.
        reads.update(Collections.singletonList(FeedTelemetry.inView(-100, 42, 0, 0, 800, 0, 800, null)));
        now[0] = 2000;
        reads.endAll();
        assertEquals(1, sink.size());
        FeedTelemetry.Metric m = sink.get(0);
        assertEquals(2000, m.inView);
        assertEquals(2000, m.active);
        assertEquals(1000, m.seen);
        assertEquals(1000, m.height);
        // After endAll no post is still being timed.
        assertTrue(reads.idle());
    }

    @Test
    public void readsEndAfterGraceAndSkipShortViews() {
        long[] now = {0};
        ArrayList<FeedTelemetry.Metric> sink = new ArrayList<>();
        FeedTelemetry.Reads reads = new FeedTelemetry.Reads(() -> now[0], "channel", sink::add);
        reads.setActive(true);
        // Top half of a 1600 px post in an 800 px viewport.
        reads.update(Collections.singletonList(FeedTelemetry.inView(-100, 1, 0, 0, 1600, 0, 800, null)));
        now[0] = 1000;
        // The post leaves view at 1000 ms. It is only reported once a tick comes GRACE later, and
        // inView still counts just to 1000.
        reads.update(Collections.emptyList());
        now[0] = 1000 + FeedTelemetry.Reads.GRACE;
        reads.tick();
        assertEquals(1, sink.size());
        assertEquals(1000, sink.get(0).inView);
        assertEquals(500, sink.get(0).seen);
        assertEquals(2000, sink.get(0).height);
        // A 100 px post stays in view for only 100 ms before deactivation ends it, and the sink
        // gets no second metric.
        reads.update(Collections.singletonList(FeedTelemetry.inView(-100, 2, 0, 0, 100, 0, 800, null)));
        now[0] += 100;
        reads.setActive(false);
        assertEquals(1, sink.size());
    }

    @Test
    public void visibilityAndAlbumBounds() {
        // Post 0 to 300 against viewport 200 to 1000 shows 100 of 300 px, under half, so it gives
        // null. With the viewport from 100, 200 px show, and the third argument 9 makes the key
        // "-1:g9".
        assertNull(FeedTelemetry.inView(-1, 1, 0, 0, 300, 200, 1000, null));
        assertEquals("-1:g9", FeedTelemetry.inView(-1, 1, 9, 0, 300, 100, 1000, null).key());
        // A tall post needs half the viewport, not half of itself.
        assertTrue(FeedTelemetry.inView(-1, 1, 0, 0, 2000, 1600, 2400, null) != null);
        assertArrayEquals(new float[]{0, 400}, FeedTelemetry.albumBounds(50, 350, 100, 300, new float[]{1, 2, 1}, 1, 1), 0f);
        // The spans 0 to 100 and 50 to 150 overlap and cover 150 together, and the result is held
        // to the 120 limit.
        assertEquals(120f, FeedTelemetry.Reads.union(new ArrayList<>(Arrays.asList(new float[]{50, 150}, new float[]{0, 100})), 120), 0f);
    }

    @Test
    public void stillListRowsAreReportedOncePerPost() {
        long[] now = {0};
        HashSet<String> sent = new HashSet<>();
        ArrayList<long[]> sink = new ArrayList<>();
        // Rows are {dialog, message, third value}. The sent set is shared between trackers, and
        // the callback gets the dialog, message, start and end.
        FeedTelemetry.ListViews views = new FeedTelemetry.ListViews(() -> now[0], sent,
                (dialog, msg, start, end) -> sink.add(new long[]{dialog, msg, start, end}));
        views.still(Collections.singletonList(new long[]{-100, 5, 0}));
        now[0] = 1500;
        views.moved();
        // A row still from 0 to 1500 ms is not reported.
        assertEquals(0, sink.size());
        views.still(Collections.singletonList(new long[]{-100, 5, 0}));
        now[0] = 4000;
        views.moved();
        // Still from 1500 to 4000 ms, 2.5 s, is reported once with those bounds.
        assertEquals(1, sink.size());
        assertArrayEquals(new long[]{-100, 5, 1500, 4000}, sink.get(0));
        // The second tracker shares the sent set, so the same post is not reported again even
        // after 7.5 s still.
        FeedTelemetry.ListViews other = new FeedTelemetry.ListViews(() -> now[0], sent, (d, m, s, e) -> sink.add(null));
        other.still(Collections.singletonList(new long[]{-100, 5, 0}));
        now[0] = 9000;
        other.moved();
        assertEquals(1, sink.size());
    }

    @Test
    public void timedEventsEndWhenTheUserMovesOn() {
        long[] now = {0};
        ArrayList<Integer> durations = new ArrayList<>();
        // The callback gets each finished event with its duration in ms, or null.
        FeedTelemetry.Timed timed = new FeedTelemetry.Timed(() -> now[0], (e, d) -> durations.add(d));
        Object feedTop = new Object();
        timed.begin(event(1, "open", 0), false, true);
        now[0] = 3000;
        // Ticks that pass the same top object keep the opened event running.
        timed.tick(false, false, true, feedTop);
        timed.tick(false, false, true, feedTop);
        assertTrue(durations.isEmpty());
        // Back in the list with another item on top: the opened post was read for 4 s.
        now[0] = 4000;
        // A different top object at 4000 ms ends the event that began at 0, giving 4000.
        timed.tick(false, false, true, new Object());
        assertEquals(Collections.singletonList(4000), durations);
        // Media seen at once ends on close with its duration; other events lose it.
        timed.begin(event(2, "open", 0), true, true);
        now[0] = 5000;
        timed.close();
        timed.begin(event(3, "open", 0), false, true);
        timed.close();
        assertEquals(Arrays.asList(4000, 1000, null), durations);
    }

    @Test
    public void placesSourcesLinksAndVisits() {
        // The dialog id and four flags choose the place. Negative -1 gives channel or discussion
        // through the first two flags, and positive 5 gives bot, or saved when the fourth flag is
        // also set.
        assertEquals("channel", FeedTelemetry.place(-1, true, false, false, false));
        assertEquals("discussion", FeedTelemetry.place(-1, false, true, false, false));
        assertEquals("bot", FeedTelemetry.place(5, false, false, true, false));
        assertEquals("saved", FeedTelemetry.place(5, false, false, true, true));
        // The fourth argument 123 is negated into the dialog -123, paired with message 7. A
        // message of 0 gives null.
        assertArrayEquals(new long[]{-123, 7}, FeedTelemetry.source(false, 5, 0, 123, 7));
        assertNull(FeedTelemetry.source(false, 5, 0, 123, 0));
        // With the flag true, the uppercase HTTPS link still counts as in_app, while mailto gives
        // no kind.
        assertEquals("in_app", FeedTelemetry.linkKind("@name", false));
        assertEquals("external", FeedTelemetry.linkKind("https://example.com/x", false));
        assertEquals("in_app", FeedTelemetry.linkKind("HTTPS://example.com", true));
        assertNull(FeedTelemetry.linkKind("mailto:a@b.c", true));
        // A saved place gives no header. In a chat the header's dialogId is -3, the third number
        // negated.
        assertNull(FeedTelemetry.forwardHeader("saved", 1, 2, 3, 4, 5, 6));
        assertEquals(-3, FeedTelemetry.forwardHeader("chat", 1, 2, 3, 4, 5, 6).dialogId);

        // of(msg, group) gives "opened" for a message in the listed ids {4} or for the group 77,
        // and "neighbour" otherwise.
        FeedTelemetry.Visit visit = new FeedTelemetry.Visit(new FeedTelemetry.Attribution(9L, 1, null), new int[]{4}, 77, 0);
        assertEquals("opened", visit.of(4, 0).role);
        assertEquals("opened", visit.of(5, 77).role);
        assertEquals("neighbour", visit.of(5, 0).role);
    }

    @Test
    public void heldLinksInFlightRequestsAndRepeats() {
        int[] runs = {0};
        FeedTelemetry.PendingLink link = new FeedTelemetry.PendingLink();
        // The held action runs once, on the first open of the same link. left() discards the held
        // "v", so opening it later runs nothing.
        link.hold("u", () -> runs[0]++);
        link.opened("u");
        link.opened("u");
        assertEquals(1, runs[0]);
        link.hold("v", () -> runs[0]++);
        link.left();
        link.opened("v");
        assertEquals(1, runs[0]);

        FeedTelemetry.InFlight inFlight = new FeedTelemetry.InFlight();
        // Three requests are added under keys 0 and 1. due(600) finds one of them, dropped(1)
        // gives the one under key 1, and after 11 is answered take(0, 0) gives none.
        inFlight.add(0, 11, 0);
        inFlight.add(0, 12, 500);
        inFlight.add(1, 13, 900);
        assertEquals(1, inFlight.due(600).size());
        assertEquals(1, inFlight.dropped(1).size());
        inFlight.answered(0, 11);
        assertEquals(0, inFlight.take(0, 0).size());

        FeedTelemetry.SameLink same = new FeedTelemetry.SameLink();
        // A second "a" 900 ms after the first counts as a repeat, while one at 1000 ms does not.
        assertFalse(same.repeat("a", 0));
        assertTrue(same.repeat("a", 900));
        assertFalse(same.repeat("a", 1000));
        // 250 entries need three calls, so one call holds fewer than 125.
        assertEquals(3, FeedTelemetry.calls(Collections.nCopies(250, 0)).size());
    }
}
