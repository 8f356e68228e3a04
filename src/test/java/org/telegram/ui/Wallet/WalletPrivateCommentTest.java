package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.LaunchActivity;

/** A comment to a recipient with a key goes encrypted, shows hidden, and its text shows on a tap after the unlock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletPrivateCommentTest {

    /** Waits longer than one waitFor: the send goes through the unlock, the server and polling. */
    static <T> T await(java.util.function.Supplier<T> condition) throws InterruptedException {
        T value = null;
        for (int i = 0; i < 5 && value == null; i++) {
            value = WalletScreen.waitFor(condition);
        }
        return value;
    }

    @Test
    public void privateCommentToDanaTonGoesEncryptedAndRevealsOnTap() throws Exception {
        View root = WalletScreen.open();
        GramWallet wallet = GramWallet.getInstance(UserConfig.selectedAccount);
        WalletSendTest.importPhrase(wallet);
        WalletScreen.tap(WalletScreen.waitFor(() -> WalletScreen.find(root, "Send")));
        WalletSendSelectSender select = WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof WalletSendSelectSender ? (WalletSendSelectSender) LaunchActivity.getSafeLastFragment() : null);
        EditText recipient = WalletSendTest.findEdit((android.view.ViewGroup) select.getFragmentView());
        recipient.setText("dana.ton");
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "EQAsngolhdx0BliaNyTwAngRUG4PEzcmMDoV1nedUyolc7GB")));
        ((View) WalletScreen.find(root, "Continue").getParent()).performClick();

        // the comment stays private: "Make the comment public" left unchecked
        WalletSendEnterAmount amount = WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof WalletSendEnterAmount ? (WalletSendEnterAmount) LaunchActivity.getSafeLastFragment() : null);
        amount.setComment("Seat 14B", true);
        WalletSendTest.findEdit((android.view.ViewGroup) amount.getFragmentView()).setText("0.5");
        WalletScreen.waitFor(() -> WalletScreen.find(root, "Network fee: 0.0"));
        ((View) WalletScreen.find(root, "Send 0.5 TON").getParent()).performClick();
        View confirm = WalletScreen.waitFor(() -> WalletScreen.findInDialogs("Confirm"));
        ((View) confirm.getParent()).performClick();
        WalletSendTest.unlock();

        // the server has it encrypted, and the history shows it hidden
        TL_wallet.walletTransaction sent = await(() -> !wallet.transactions.isEmpty() && !wallet.transactions.get(0).pending && wallet.transactions.get(0).amount == -500_000_000L ? wallet.transactions.get(0) : null);
        assertNotNull(sent);
        assertTrue(sent.comment_encrypted);
        // the keys XORed, the message key, then the padded text's AES blocks
        assertEquals(48 + 32, android.util.Base64.decode(sent.comment, android.util.Base64.DEFAULT).length);
        WalletActivity home = await(() -> LaunchActivity.getSafeLastFragment() instanceof WalletActivity ? (WalletActivity) LaunchActivity.getSafeLastFragment() : null);
        home.showTransactions();
        View row = WalletScreen.waitFor(() -> WalletScreen.find(root, "Encrypted comment"));
        assertNotNull(row);
        // Dana's chat shows its card with the comment hidden; a tap reveals it (the unlock still holds)
        assertTrue(home.presentFragment(org.telegram.ui.ChatActivity.of(1002L)));
        View card = await(() -> WalletChatSendTest.findDescribed(root, "You sent 0.5 TON\nEncrypted comment"));
        assertNotNull(card);
        WalletChatSendTest.touch(card);
        assertNotNull(await(() -> WalletChatSendTest.findDescribed(root, "You sent 0.5 TON\nSeat 14B")));
        // Dana's chat card carries it encrypted too
        TLRPC.TL_messageActionGramTransfer action = (TLRPC.TL_messageActionGramTransfer) org.telegram.messenger.MessagesController.getInstance(UserConfig.selectedAccount).dialogMessage.get(1002L).messageOwner.action;
        assertTrue(action.comment_encrypted);
        assertEquals(sent.comment, action.comment);
        assertNotNull(WalletScreen.waitFor(() -> !wallet.isLoading() && !wallet.getCollectibles().isLoading() ? true : null));
    }
}
