/*
 * Checks GramWalletPolling, which queries the wallet history for a message hash and passes each
 * answer to a callback; a true return from the callback ends the polling. A found transfer stops
 * the polling on its own, while empty answers keep it going until stop() is called. Both tests
 * start polling and then wait through WalletScreen.waitFor for the callback's effects.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.tl.TL_wallet;

import java.util.ArrayList;

/** Polling the wallet history for a sent message's hash until the transfer shows up. */
@RunWith(RobolectricTestRunner.class)
public class GramWalletPollingTest {

    private static final String SENT_HASH = "5f2c8e1a9b7d4c3e6a0f1b2d3c4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f6a";

    @Test
    public void stopsOnceTheSentTransferIsFound() throws Exception {
        ArrayList<TL_wallet.walletTransaction> seen = new ArrayList<>();
        // Collects the transactions and returns true once an answer holds any, which ends the
        // polling.
        GramWalletPolling polling = new GramWalletPolling(UserConfig.selectedAccount, SENT_HASH, null, transactions -> {
            seen.addAll(transactions.transactions);
            return !transactions.transactions.isEmpty();
        }, null);
        polling.start();
        WalletScreen.waitFor(() -> seen.isEmpty() ? null : true);
        // Exactly one transfer matches; it is outgoing, and polling has stopped.
        assertEquals(1, seen.size());
        assertEquals("t2", seen.get(0).id);
        assertFalse(seen.get(0).incoming);
        assertFalse(polling.isRunning());
    }

    @Test
    public void keepsPollingWhileNothingMatches() throws Exception {
        int[] answers = new int[1];
        // Uses a hash other than SENT_HASH, whose answers stay empty, so the callback returns
        // false every time.
        GramWalletPolling polling = new GramWalletPolling(UserConfig.selectedAccount, "00".repeat(32), null, transactions -> {
            answers[0]++;
            return !transactions.transactions.isEmpty();
        }, null);
        polling.start();
        // 0.5 s, then 1 s later: two empty answers, and the polling goes on.
        WalletScreen.waitFor(() -> answers[0] >= 2 ? true : null);
        // After two empty answers the polling is still running.
        assertTrue(polling.isRunning());
        // stop() ends the polling explicitly.
        polling.stop();
        assertFalse(polling.isRunning());
    }
}
