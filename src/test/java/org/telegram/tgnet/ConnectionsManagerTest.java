/*
 * Sends requests through ConnectionsManager for account 0 and checks the served answers. The first
 * test blocks on a latch until its callback runs. The second asks for delivery through
 * AndroidUtilities.runOnUIThread, so it drains the main looper while it waits.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.AndroidUtilities;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsManagerTest {

    @Test
    public void requestRoundTripsThroughTheServer() throws Exception {
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        req.limit = 3;
        // Slot 0 holds the response, slot 1 the error.
        Object[] answer = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        ConnectionsManager.getInstance(0).sendRequest(req, (response, error) -> {
            answer[0] = response;
            answer[1] = error;
            done.countDown();
        });
        // The wait's result is not checked; a timeout leaves answer empty and the asserts below
        // fail.
        done.await(5, TimeUnit.SECONDS);

        assertNull(answer[1]);
        TLRPC.messages_Dialogs dialogs = (TLRPC.messages_Dialogs) answer[0];
        // The data file's dialogs, newest top message first, cut to the limit.
        assertEquals(3, dialogs.dialogs.size());
        // Each dialog's peer is of a different kind: a channel, a user, then a chat.
        assertEquals(3001, dialogs.dialogs.get(0).peer.channel_id);
        assertEquals(1002, dialogs.dialogs.get(1).peer.user_id);
        assertEquals(2001, dialogs.dialogs.get(2).peer.chat_id);
        // The user dialog has one unread message.
        assertEquals(1, dialogs.dialogs.get(1).unread_count);
        assertEquals("Great, see you there!", dialogs.messages.get(1).message);
    }

    @Test
    public void unknownRequestGetsAnError() throws Exception {
        TLRPC.TL_error[] error = new TLRPC.TL_error[1];
        // a request of a constructor that no handler knows
        TLMethod<TLRPC.Bool> request = new TLMethod<TLRPC.Bool>() {
            public TLRPC.Bool deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
                return null;
            }

            public void serializeToStream(OutputSerializedData stream) {
                // Only the constructor id is written, with no other fields.
                stream.writeInt32(0x0badc0de);
            }
        };
        // The callback is posted to the UI thread, that is, the main looper.
        ConnectionsManager.getInstance(0).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, e) -> error[0] = e);
        // Polls for up to about five seconds, running queued main-looper tasks each round.
        for (int i = 0; i < 500 && error[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The server answers such a request with 400 METHOD_NOT_SUPPORTED.
        assertEquals(400, error[0].code);
        assertEquals("METHOD_NOT_SUPPORTED", error[0].text);
    }
}
