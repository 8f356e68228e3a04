/*
 * Runs BroadcastNetwork against the served stream of group call 7301, both on its own and as the
 * source for a BroadcastController. The network posts its callbacks to the main looper, so the
 * tests move Robolectric's main clock forward in small steps until results come in. The first test
 * wires controller and network through a Host adapter and checks the order and payload of the
 * delivered segments. The others check how part requests outside the available range or for the
 * wrong call are answered, and that BroadcastPartHeader rejects a truncated part.
 */
package org.telegram.messenger.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BroadcastNetworkTest {

    /**
     * Network callbacks and controller timers run on this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Segments in delivery order, filled by the Host below.
     */
    private final ArrayList<BroadcastController.Segment> delivered = new ArrayList<>();
    /**
     * Stays -1 until the controller reports a position.
     */
    private long position = -1;

    /**
     * Only the access hash varies: 7302 matches the served call, and another value makes the
     * server treat the request as for another call.
     */
    private static TLRPC.InputGroupCall cityNewsStream(long accessHash) {
        TLRPC.TL_inputGroupCall call = new TLRPC.TL_inputGroupCall();
        call.id = 7301;
        call.access_hash = accessHash;
        return call;
    }

    private BroadcastNetwork network(TLRPC.InputGroupCall call) {
        // The last argument ignores channel updates, which these tests do not check.
        return new BroadcastNetwork(0, call, 1, true, main::post, channels -> { });
    }

    /**
     * idleFor moves the main looper's clock forward 10 ms each round, so delayed posts come due;
     * after 500 rounds it gives up quietly and leaves failure to the asserts.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void liveStreamPartsArriveInOrderFromTheLiveEdge() throws Exception {
        BroadcastNetwork network = network(cityNewsStream(7302));
        // The Host maps the controller's needs onto the network and the main looper: time from
        // uptimeMillis, which Robolectric's clock drives, parts from the network, and timers
        // through postDelayed.
        BroadcastController controller = new BroadcastController(new BroadcastController.Host() {
            public long nowMs() { return SystemClock.uptimeMillis(); }
            public void requestLiveEdge(BroadcastController.LiveEdgeCallback callback) { network.requestLiveEdge(callback); }
            public BroadcastController.Cancellable loadPart(BroadcastController.PartRequest request, BroadcastController.PartCallback callback) { return network.loadPart(request, callback); }
            public void deliver(BroadcastController.Segment segment) { delivered.add(segment); }
            public void setUnifiedPosition(long timestampMs) { position = timestampMs; }
            public BroadcastController.Cancellable schedule(long delayMs, Runnable run) {
                main.postDelayed(run, delayMs);
                // Cancelling removes the pending Runnable from the handler.
                return () -> main.removeCallbacks(run);
            }
            public void log(String message) { }
            public void requestRejoin() { }
        });
        controller.start();
        idleUntil(() -> delivered.size() >= 2);
        // Stopping before the asserts keeps more parts from being appended while the list is read.
        controller.stop();

        assertTrue(delivered.size() >= 2);
        // The unified position is the first segment's timestamp, and the next segment starts 1000
        // ms later, matching durationMs.
        assertEquals(delivered.get(0).timestampMs, position);
        assertEquals(delivered.get(0).timestampMs + 1000, delivered.get(1).timestampMs);
        BroadcastController.Segment first = delivered.get(0);
        // A part carries a header before the media; parse gives where the media slice lies in
        // data.
        BroadcastPartHeader header = BroadcastPartHeader.parse(first.data, first.length);
        assertNotNull(header);
        assertEquals(1000, first.durationMs);
        // The stub directory is looked up from either the module or the project root, whichever
        // the run's working directory is.
        byte[] media = Files.readAllBytes(new File(new File("stubs/files").exists() ? "stubs/files" : "../stubs/files", "city_news_live_1_2.mp4").toPath());
        // The slice from sliceOffset to sliceOffset + sliceLength must equal the file's bytes
        // exactly.
        assertArrayEquals(media, Arrays.copyOfRange(first.data, header.sliceOffset, header.sliceOffset + header.sliceLength));
    }

    @Test
    public void partsNotThereYetGoneOrOfAnotherCallAreRetriedResyncedOrRejoined() throws Exception {
        BroadcastNetwork network = network(cityNewsStream(7302));
        long[] edge = {-1};
        // The live edge comes first, since the three requests below are placed relative to it.
        network.requestLiveEdge(ts -> edge[0] = ts);
        idleUntil(() -> edge[0] >= 0);
        BroadcastController.PartAnswer[] answers = new BroadcastController.PartAnswer[3];
        // Five seconds past the edge is not produced yet: NOT_READY.
        network.loadPart(new BroadcastController.PartRequest(edge[0] + 5000, 1, 2), a -> answers[0] = a);
        // A minute behind the edge is no longer available: RESYNC.
        network.loadPart(new BroadcastController.PartRequest(edge[0] - 60_000, 1, 2), a -> answers[1] = a);
        // Same call id with another access hash: REJOIN.
        network(cityNewsStream(1)).loadPart(new BroadcastController.PartRequest(edge[0], 1, 2), a -> answers[2] = a);
        idleUntil(() -> answers[0] != null && answers[1] != null && answers[2] != null);

        assertEquals(BroadcastController.PartAnswer.NOT_READY, answers[0].type);
        assertEquals(BroadcastController.PartAnswer.RESYNC, answers[1].type);
        assertEquals(BroadcastController.PartAnswer.REJOIN, answers[2].type);
    }

    @Test
    public void aPartShorterThanItsHeaderSaysIsRejected() {
        byte[] part = {12, 0, 0, 0, (byte) 0xe8, 3, 0, 0, 3, 0, 0, 0, 1, 2, 3};
        // Without its last byte the part is shorter than its header declares, so parse returns
        // null; with all bytes it succeeds.
        assertNull(BroadcastPartHeader.parse(part, part.length - 1));
        assertEquals(12, BroadcastPartHeader.parse(part, part.length).sliceOffset);
    }
}
