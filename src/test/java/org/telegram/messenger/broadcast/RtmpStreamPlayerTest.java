/*
 * Starts an RtmpStreamPlayer for group call 7301 and waits for its listener to report the stream's
 * channels from the server. The latch waits up to ten seconds and its result is not checked, so a
 * missed report shows up as the size assert failing. The player is released before the asserts
 * run.
 */
package org.telegram.messenger.broadcast;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RtmpStreamPlayerTest {

    @Test
    public void aStartedStreamLearnsItsChannelsFromTheServer() throws Exception {
        TLRPC.TL_inputGroupCall call = new TLRPC.TL_inputGroupCall();
        call.id = 7301;
        call.access_hash = 7302;
        ArrayList<Integer> channels = new ArrayList<>();
        CountDownLatch heard = new CountDownLatch(1);
        RtmpStreamPlayer player = new RtmpStreamPlayer(0, call, 1, false, new RtmpStreamPlayer.Listener() {
            @Override
            public void onStreamChannels(ArrayList<TL_phone.TL_groupCallStreamChannel> list) {
                for (TL_phone.TL_groupCallStreamChannel c : list) {
                    channels.add(c.channel);
                }
                heard.countDown();
            }

            @Override
            public void onRejoinRequested() {
            }
        });

        player.start();
        heard.await(10, TimeUnit.SECONDS);
        player.release(null);

        // The server lists a single channel, numbered 1.
        assertEquals(1, channels.size());
        assertEquals(1, (int) channels.get(0));
    }
}
