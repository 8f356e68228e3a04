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
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

import java.io.File;
import java.nio.file.Files;

/** Grams sent from the wallet: signed with the imported phrase, taken by the server, then seen in the history and the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletSendTest {

    static void importPhrase(GramWallet wallet) throws Exception {
        File file = new File("stubs/wallet-phrase.txt").exists() ? new File("stubs/wallet-phrase.txt") : new File("../stubs/wallet-phrase.txt");
        String[] result = new String[1];
        WalletScreen.waitFor(() -> wallet.isReady() ? true : null);
        wallet.importSecretPhrase(new String(Files.readAllBytes(file.toPath())).trim().split(" "), "1234", error -> result[0] = String.valueOf(error));
        assertEquals("null", WalletScreen.waitFor(() -> result[0]));
    }

    /** Types the passcode into the unlock that the send asks for (none while an earlier unlock holds). */
    static void unlock() throws Exception {
        WalletScreen.idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        EditText passcode = dialog == null ? null : findEdit((android.view.ViewGroup) dialog.getWindow().getDecorView());
        if (passcode == null) {
            return;
        }
        passcode.setText("1234");
        WalletScreen.findInDialogs("UNLOCK").performClick();
    }

    static EditText findEdit(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof android.view.ViewGroup) {
                EditText found = findEdit((android.view.ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sendToDanaMovesTheBalanceAndShowsInHistoryAndChat() throws Exception {
        WalletScreen.open();
        int account = UserConfig.selectedAccount;
        GramWallet wallet = GramWallet.getInstance(account);
        importPhrase(wallet);
        long before = wallet.getBalance();
        String dana = "EQAsngolhdx0BliaNyTwAngRUG4PEzcmMDoV1nedUyolc7GB";
        long[] fee = {-1};
        wallet.emulateSend(dana, 1_500_000_000L, "For the tickets", null, (tx, err) -> fee[0] = tx == null ? -2 : tx.fee);
        WalletScreen.waitFor(() -> fee[0] != -1 ? true : null);
        assertTrue(fee[0] > 0);

        String[] done = new String[1];
        TLRPC.User danaUser = MessagesController.getInstance(account).getUser(1002L);
        wallet.send(danaUser, dana, 1_500_000_000L, "For the tickets", null, null, e -> done[0] = String.valueOf(e), null);
        unlock();
        assertEquals("null", WalletScreen.waitFor(() -> done[0]));
        // polling finds the transfer and the wallet reloads
        assertNotNull(WalletScreen.waitFor(() -> wallet.getBalance() == before - 1_500_000_000L - fee[0] ? true : null));
        TL_wallet.walletTransaction last = WalletScreen.waitFor(() -> !wallet.transactions.isEmpty() && !wallet.transactions.get(0).pending ? wallet.transactions.get(0) : null);
        assertEquals(-1_500_000_000L, last.amount);
        assertEquals("For the tickets", last.comment);
        TLRPC.Message message = MessagesController.getInstance(account).dialogMessage.get(1002L).messageOwner;
        assertTrue(message.action instanceof TLRPC.TL_messageActionGramTransfer);
        assertEquals(1_500_000_000L, ((TLRPC.TL_messageActionGramTransfer) message.action).amount);
    }
}
