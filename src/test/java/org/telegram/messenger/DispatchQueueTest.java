/*
 * Tests DispatchQueue, a thread that accepts posts before start. On start those posts are replayed
 * with front-posted ones first and cancelled ones left out. A recycle requested before start makes
 * the thread end within the join's wait.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DispatchQueueTest {

    @Test
    public void postsBeforeStartAreReplayedInOrderAndCancelledOnesDropped() throws Exception {
        DispatchQueue queue = new DispatchQueue("test", false);
        // Synchronized because entries are added on the queue's thread and read on the test
        // thread.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        Runnable cancelled = () -> ran.add("cancelled");
        queue.postRunnable(() -> ran.add("first"));
        queue.postRunnable(cancelled);
        queue.postToFrontRunnable(() -> ran.add("front"));
        // Posted last, so once the latch opens every earlier post has already run.
        queue.postRunnable(done::countDown);
        queue.cancelRunnable(cancelled);
        queue.start();

        assertNotNull(queue.getHandlerSync());
        assertTrue(queue.isReady());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // "front" comes ahead of "first" though it was posted later, and the cancelled post never
        // ran.
        assertEquals(List.of("front", "first"), ran);
        queue.recycle();
    }

    @Test
    public void recycleBeforeStartQuitsRightAfterReplay() throws Exception {
        DispatchQueue queue = new DispatchQueue("test", false);
        queue.recycle();
        queue.start();
        queue.join(5000);
        assertTrue(!queue.isAlive());
    }
}
