/*
 * Moves a collectible to another wallet through the UI, then checks the list. The gift's tile
 * opens its sheet, and the transfer button leads to the recipient screen, where a .ton name must
 * resolve to a full address. The sheet's Confirm and the unlock then send it, and the test waits
 * for the wallet screen to reload without that item.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.LaunchActivity;

/** A collectible's sheet transfers it to a .ton name: signed, moved by the server, gone from the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class WalletCollectibleTransferTest {

    @Test
    public void collectibleGoesToDanaAndLeavesTheList() throws Exception {
        View root = WalletScreen.open();
        GramWallet wallet = GramWallet.getInstance(UserConfig.selectedAccount);
        WalletSendTest.importPhrase(wallet);
        WalletScreen.tap(WalletScreen.waitFor(() -> WalletScreen.find(root, "Plush Pepe #1204")));
        View transfer = WalletScreen.waitFor(() -> WalletScreen.findInDialogs("Transfer Collectible"));
        ((View) transfer.getParent()).performClick();

        WalletSendSelectSender select = WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof WalletSendSelectSender ? (WalletSendSelectSender) LaunchActivity.getSafeLastFragment() : null);
        EditText recipient = WalletSendTest.findEdit((android.view.ViewGroup) select.getFragmentView());
        // Typing the .ton name should resolve it, and the wait checks that the full friendly
        // address appears.
        recipient.setText("dana.ton");
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "EQAsngolhdx0BliaNyTwAngRUG4PEzcmMDoV1nedUyolc7GB")));
        ((View) WalletScreen.find(root, "Continue").getParent()).performClick();
        // the emulated transfer in the sheet, then the unlock
        View confirm = WalletScreen.waitFor(() -> WalletScreen.findInDialogs("Confirm"));
        ((View) confirm.getParent()).performClick();
        WalletSendTest.unlock();

        // All conditions must hold at once: the wallet screen is back on top, and the collectibles
        // have loaded and are not empty, so an empty or loading list is not taken for a removal.
        // The sent item's raw address must also no longer be held.
        assertNotNull(WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof WalletActivity && !wallet.getCollectibles().isLoading() && !wallet.getCollectibles().collectibles.isEmpty() && !wallet.getCollectibles().has("0:17672a6b8d8bdf54459aa7fff543c71622ac1417b1f18a557a18aa9c952dc75e") ? true : null));
        WalletScreen.idle();
        // The tile is gone while another collectible still shows, so the list was refreshed and
        // not just cleared.
        assertNull(WalletScreen.find(root, "Plush Pepe #1204"));
        assertNotNull(WalletScreen.find(root, "Star Cap #57"));
        // Once the item has left, it must no longer be marked as sending.
        assertFalse(wallet.getCollectibles().isSending("0:17672a6b8d8bdf54459aa7fff543c71622ac1417b1f18a557a18aa9c952dc75e"));
        assertNotNull(WalletScreen.waitFor(() -> !wallet.isLoading() && !wallet.getCollectibles().isLoading() ? true : null));
    }
}
