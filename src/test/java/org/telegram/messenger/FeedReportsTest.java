/*
 * Launches LaunchActivity under Robolectric, waits for the selected account to be activated, then
 * pushes feed events through FeedReports.event and polls StandInFeed.current until the server side
 * shows their effect. The setUp wait means every test starts with an activated client. Each event
 * comes from event(), which fixes the peer and surface and stamps the time from FeedReports.now.
 * One test follows a post's like and dislike counters, and the other checks the fields of the
 * open_post events that arrive.
 */
package org.telegram.messenger;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.StandInFeed;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

import java.time.Duration;

/** Feed events from the app reach the stand-in server through the outbox. */
@RunWith(RobolectricTestRunner.class)
public class FeedReportsTest {

    private int account;


    @Before
    public void setUp() throws Exception {
        // Building and setting up the launch activity starts the app, so
        // UserConfig.selectedAccount is set when it is read on the next line.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        account = UserConfig.selectedAccount;
        // waitFor returns null when time runs out and treats false as not yet ready, so the
        // assertion fails only if activation never happened within the wait.
        assertNotNull(waitFor(() -> UserConfig.getInstance(account).isClientActivated()));
    }

    /**
     * The dialog -3001 and message id match the post the like test looks up as (3001, msgId). The
     * last argument is a fresh random long on every call.
     */
    private FeedTelemetry.Event event(int msgId, String action) {
        return new FeedTelemetry.Event(-3001, 9001, msgId, action, null, "feed", null,
                FeedReports.now(account), Utilities.random.nextLong());
    }

    @Test
    public void aLikeIsCountedOnTheServer() throws Exception {
        // The lambda returns null until StandInFeed.current exists and holds the post, so waitFor
        // keeps retrying. The Post object is then read live, so later waits see its counters
        // change.
        StandInFeed.Post post = waitFor(() -> StandInFeed.current != null ? StandInFeed.current.post(3001, 102) : null);
        assertEquals(0, post.likes);
        FeedReports.event(account, event(102, FeedTelemetry.Event.LIKE));
        assertTrue(waitFor(() -> post.likes == 1));

        // After a like, a dislike on the same message both raises dislikes and brings likes back
        // to 0, so the server keeps one reaction per message.
        FeedReports.event(account, event(102, FeedTelemetry.Event.DISLIKE));
        assertTrue(waitFor(() -> post.dislikes == 1));
        assertEquals(0, post.likes);
    }

    @Test
    public void actionsReachTheServerAsFeedEvents() throws Exception {
        FeedReports.event(account, event(101, "open_post"));
        FeedReports.event(account, event(103, "open_post"));
        // the chats list behind may report its own views meanwhile: only the posts' opens count here
        java.util.function.Supplier<java.util.List<TLRPC.TL_inputFeedEvent>> opens = () -> {
            try {
                // Only open_post events are counted, so views reported by other screens don't
                // change the expected count of two.
                return StandInFeed.current == null ? java.util.Collections.emptyList()
                        : StandInFeed.current.events.stream().filter(e -> "open_post".equals(e.action)).collect(java.util.stream.Collectors.toList());
            } catch (java.util.ConcurrentModificationException e) {
                return java.util.Collections.emptyList(); // the server's thread was adding one: read again
            }
        };
        // Two opens were sent, so the wait ends once both have arrived.
        assertTrue(waitFor(() -> opens.get().size() == 2));
        // The test expects the server's list to keep the order the events were sent in, so message
        // 101 comes first.
        TLRPC.TL_inputFeedEvent first = opens.get().get(0);
        assertEquals("open_post", first.action);
        assertEquals("feed", first.surface);
        assertEquals(101, first.msg_id);
        // The negative dialog -3001 is expected to reach the server as a channel peer.
        assertTrue(first.peer instanceof TLRPC.TL_inputPeerChannel);
    }
}
