/*
 * Tests DownloadRequestPacer's wait between requests, which shrinks with each send down to a fixed
 * floor.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DownloadRequestPacerTest {

    @Test
    public void spacingShrinksByAFifthDownToTheFloor() {
        DownloadRequestPacer pacer = new DownloadRequestPacer();
        assertEquals(0, pacer.remainingDelay(1000));
        // After each send at time 1000 the wait is four fifths of the last one: 50, 40, 32, then
        // 25.6 comes out as 26.
        long[] expected = {50, 40, 32, 26};
        for (long delay : expected) {
            pacer.onRequestSent(1000);
            assertEquals(delay, pacer.remainingDelay(1000));
        }
        // 16 ms after the last send, 26 - 16 = 10 remain.
        assertEquals(10, pacer.remainingDelay(1016));
        for (int i = 0; i < 30; i++) {
            pacer.onRequestSent(1000);
        }
        // Thirty more sends bottom out at 3.
        assertEquals(3, pacer.remainingDelay(1000));
    }
}
