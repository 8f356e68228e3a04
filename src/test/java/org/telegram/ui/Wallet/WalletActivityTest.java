package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The wallet opened from the settings tab, with its balance and history from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class WalletActivityTest {

    @Test
    public void showsBalanceAndHistoryFromServer() throws Exception {
        View root = WalletScreen.open();
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "12.75 TON")));
        // Sent to Dana (a user with a wallet): her name and the amount out.
        assertNotNull(WalletScreen.find(root, "Dana Reyes"));
        assertNotNull(WalletScreen.find(root, "−2.25"));
        // Received from an address no user owns: the shortened address and the amount in.
        assertNotNull(WalletScreen.find(root, "+15"));
        assertNotNull(WalletScreen.find(root, "Withdrawal"));
        // The fiat value (12.75 × 3.25 $/TON from the config × 1.0 from the rates) and a gift among the collectibles.
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "≈ $41.44")));
        assertNotNull(WalletScreen.find(root, "Plush Pepe #1204"));
        // The card carries the holder's name and the address as its number.
        assertNotNull(WalletScreen.find(root, "Alex Morgan"));
        assertNotNull(WalletScreen.find(root, "EQBB Naqd •••• MdH9 8CBg"));
    }

    @Test
    public void transactionTapShowsItsDetails() throws Exception {
        View root = WalletScreen.open();
        View row = WalletScreen.waitFor(() -> WalletScreen.find(root, "Lunch"));
        WalletScreen.tap(row);
        WalletScreen.idle();
        View sheet = WalletScreen.waitFor(() -> WalletScreen.findInDialogs("0.005 TON"));
        assertNotNull(sheet);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // An incoming transfer's sheet names the other side as its sender.
        WalletScreen.tap(WalletScreen.find(root, "Withdrawal"));
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.findInDialogs("Sender")));
        assertNull(WalletScreen.findInDialogs("Recipient"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // A collectible's sheet lists its traits.
        WalletScreen.tap(WalletScreen.find(root, "Star Cap"));
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.findInDialogs("Night Sky")));
    }

    @Test
    public void addressFormsAndChecksum() {
        String raw = "0:" + "ab".repeat(32);
        String friendly = WalletEngine2.toUserFriendlyAddress(raw);
        assertEquals(48, friendly.length());
        assertTrue(GramWallet.addressEquals(raw, friendly));
        // One changed character breaks the checksum.
        char c = friendly.charAt(10);
        String tampered = friendly.substring(0, 10) + (c == 'A' ? 'B' : 'A') + friendly.substring(11);
        assertFalse(WalletEngine2.isValidAddress(tampered));
        assertFalse(GramWallet.addressEquals(raw, "0:" + "cd".repeat(32)));
    }
}
