/*
 * Tests how a live-stream player joins a group call and how it rejoins after losing its place. The
 * nested subclass counts each call to init() and records the clock at the latest one. setUp builds
 * a fresh player for a call with fixed id and access hash, then waits until it has a participant
 * and is connected. One test removes every participant source on the server and expects a second
 * join. The other calls onJoinMissing repeatedly and steps the main looper to show that the second
 * rejoin waits about 4 s and the third about 8 s, each counted from the previous join.
 */
package org.telegram.ui.Stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.telegram.messenger.MainLooperWait.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RtmpLivePlayerTest {

    /** Counts the joins the player makes. */
    private static class Player extends RtmpLivePlayer {
        /**
         * Number of init() calls so far. It is raised before super.init() runs, so a join counts
         * as soon as it starts.
         */
        int joins;
        /**
         * elapsedRealtime() at the start of the most recent join. idle() measures its deadline
         * from this value.
         */
        long joinedAt;

        Player(TLRPC.InputGroupCall call) {
            super(RuntimeEnvironment.getApplication(), 0, null, -3001, 0, call);
        }

        @Override
        protected void init() {
            joins++;
            joinedAt = android.os.SystemClock.elapsedRealtime();
            super.init();
        }
    }

    private Player player;

    @Before
    public void joinCityNewsStream() throws InterruptedException {
        // Each test starts with a newly built player for this call, so the join count always
        // begins at one.
        TLRPC.TL_inputGroupCall call = new TLRPC.TL_inputGroupCall();
        call.id = 7301;
        call.access_hash = 7302;
        player = new Player(call);
        // joined: the stream's channels make its participant
        assertNotNull(waitFor(() -> player.participant != null && player.isConnected()));
        // Exactly one join must happen before any test acts, so the later counts 2, 3 and 4 each
        // mean one rejoin.
        assertEquals(1, player.joins);
    }

    @After
    public void destroy() {
        // setUp builds a new player for every test, so the one from the previous test is destroyed
        // here.
        player.destroy();
    }

    /** Lets the main looper run until ms after the last join (the backoff counts from it). */
    private void idle(long ms) throws InterruptedException {
        // end is computed once, when the loop starts. A join that happens inside the loop
        // therefore does not move the deadline. After a join at T, idle(3500) and then idle(4200)
        // together run the clock from T to T+4200.
        for (long end = player.joinedAt + ms; android.os.SystemClock.elapsedRealtime() < end; ) {
            // Each pass runs the main looper's queued work through the next 100 ms of shadow clock
            // time. The short real sleep gives other threads a moment to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
    }

    @Test
    public void aViewerTheServerDroppedRejoins() throws InterruptedException {
        // the server no longer counts the viewer: every source it lists leaves
        TLRPC.TL_phone_getGroupCall req = new TLRPC.TL_phone_getGroupCall();
        // The test asks the server for the call's current state, then sends a leave for every
        // source it lists. The player is never told about this and has to notice it on its own.
        req.call = player.inputCall;
        // A one-slot array lets the callback lambda store the response, since the lambda may only
        // capture effectively final locals.
        TLRPC.TL_phone_groupCall[] answer = new TLRPC.TL_phone_groupCall[1];
        ConnectionsManager.getInstance(0).sendRequest(req, (response, error) -> answer[0] = (TLRPC.TL_phone_groupCall) response);
        assertNotNull(waitFor(() -> answer[0]));
        for (TLRPC.GroupCallParticipant p : answer[0].participants) {
            TLRPC.TL_phone_leaveGroupCall leave = new TLRPC.TL_phone_leaveGroupCall();
            leave.call = player.inputCall;
            leave.source = p.source;
            ConnectionsManager.getInstance(0).sendRequest(leave, (response, error) -> { });
        }
        // The only way this count reaches 2 is for the player to rejoin by itself after the
        // leaves.
        assertNotNull(waitFor(() -> player.joins == 2));
    }

    @Test
    public void rejoinsBackOffFourThenEightSeconds() throws InterruptedException {
        // The first miss rejoins at once: the count is 2 straight after the call, with no looper
        // stepping.
        player.onJoinMissing();
        assertEquals(2, player.joins);
        // Waits for that join to finish, so that the next miss starts a new backoff step.
        assertNotNull(waitFor(() -> !player.joinInFlight));
        player.onJoinMissing();
        // The second miss is still waiting 3.5 s after the last join, and has joined by 4.2 s.
        // That puts its delay between those two times, at about 4 s.
        idle(3500);
        assertEquals(2, player.joins);
        idle(4200);
        assertEquals(3, player.joins);
        assertNotNull(waitFor(() -> !player.joinInFlight));
        player.onJoinMissing();
        // The third miss is measured from the third join's joinedAt. Still 3 joins at 7.5 s and 4
        // joins at 8.2 s means the delay doubled to about 8 s.
        idle(7500);
        assertEquals(3, player.joins);
        idle(8200);
        assertEquals(4, player.joins);
    }
}
