/*
 * Drives a send the way a user does it. The user taps Send on the wallet home, types dana.ton on
 * WalletSendSelectSender and waits for its resolved address. Then they continue to
 * WalletSendEnterAmount, set a comment and 1.5, and send. Each step waits for the next fragment or
 * text before acting, since the screens load through the main looper. The test then checks the
 * confirmed transaction, the balance drop and the return to WalletActivity.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.LaunchActivity;

/** The home's Send: a .ton name picked, then the amount with a comment, confirmed in the sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletSendScreensTest {

    /**
     * find matches the label TextView, and its parent is the view that takes the click. The result
     * is null while the text isn't shown.
     */
    private static View button(View root, String text) {
        View view = WalletScreen.find(root, text);
        return view == null ? null : (View) view.getParent();
    }

    @Test
    public void sendToADotTonNameFromTheHome() throws Exception {
        View root = WalletScreen.open();
        GramWallet wallet = GramWallet.getInstance(UserConfig.selectedAccount);
        WalletSendTest.importPhrase(wallet);
        // Read after the import so that the later balance check measures only this send.
        long before = wallet.getBalance();
        WalletScreen.tap(WalletScreen.waitFor(() -> WalletScreen.find(root, "Send")));

        WalletSendSelectSender select = WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof WalletSendSelectSender ? (WalletSendSelectSender) LaunchActivity.getSafeLastFragment() : null);
        EditText recipient = WalletSendTest.findEdit((android.view.ViewGroup) select.getFragmentView());
        recipient.setText("dana.ton");
        // the name resolves to Dana's address, and Continue opens the amount
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "EQAsngolhdx0BliaNyTwAngRUG4PEzcmMDoV1nedUyolc7GB")));
        button(root, "Continue").performClick();

        WalletSendEnterAmount amount = WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof WalletSendEnterAmount ? (WalletSendEnterAmount) LaunchActivity.getSafeLastFragment() : null);
        // The check below finds the transaction by this comment as plain text.
        amount.setComment("For the tickets", false);
        WalletSendTest.findEdit((android.view.ViewGroup) amount.getFragmentView()).setText("1.5");
        // Waiting for the fee line lets the emulated fee arrive before Send is pressed. The result
        // is ignored, and contains matches any fee beginning with 0.0.
        WalletScreen.waitFor(() -> WalletScreen.find(root, "Network fee: 0.0"));
        button(root, "Send 1.5 TON").performClick();
        // the sheet shows the emulated fee; confirming asks for the unlock
        View confirm = WalletScreen.waitFor(() -> WalletScreen.findInDialogs("Confirm"));
        ((View) confirm.getParent()).performClick();
        WalletSendTest.unlock();

        // Only a settled, non-pending newest entry carrying this comment counts, so an older
        // transaction is never picked.
        TL_wallet.walletTransaction sent = WalletScreen.waitFor(() -> !wallet.transactions.isEmpty() && !wallet.transactions.get(0).pending && "For the tickets".equals(wallet.transactions.get(0).comment) ? wallet.transactions.get(0) : null);
        assertNotNull(sent);
        assertEquals(-1_500_000_000L, sent.amount);
        // 1.5 TON is 1_500_000_000 units here, so the balance must fall by that plus the fee the
        // server charged on this transaction.
        assertEquals(before - 1_500_000_000L - sent.fee, wallet.getBalance());
        assertNotNull(WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof WalletActivity ? true : null));
        // nothing of this wallet's left loading for the next test
        assertNotNull(WalletScreen.waitFor(() -> !wallet.isLoading() && !wallet.getCollectibles().isLoading() ? true : null));
    }
}
