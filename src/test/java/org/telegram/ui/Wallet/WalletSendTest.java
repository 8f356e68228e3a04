/*
 * Gives the other wallet tests their shared helpers for importing the phrase, typing the unlock
 * passcode and finding edits and chat action cells. Its two tests call GramWallet directly. The
 * first emulates a 1.5 TON send to user 1002 to learn the fee, then sends it. It checks the
 * balance, the history, the dialog's last message and the card in the chat. The second sends
 * twice, checks the seqno moved from 1 to 3, and then submits a hand-signed transfer that reuses
 * seqno 2. The server must refuse it.
 */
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
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.LaunchActivity;

import java.io.File;
import java.nio.file.Files;

/** Grams sent from the wallet: signed with the imported phrase, taken by the server, then seen in the history and the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletSendTest {

    /**
     * Waits until the wallet is ready, then imports with passcode 1234, which unlock later types.
     * String.valueOf turns a null error into "null". So "null" means success, while a slot still
     * at null means the callback hasn't run.
     */
    static void importPhrase(GramWallet wallet) throws Exception {
        File file = new File("stubs/wallet-phrase.txt").exists() ? new File("stubs/wallet-phrase.txt") : new File("../stubs/wallet-phrase.txt");
        String[] result = new String[1];
        WalletScreen.waitFor(() -> wallet.isReady() ? true : null);
        wallet.importSecretPhrase(new String(Files.readAllBytes(file.toPath())).trim().split(" "), "1234", error -> result[0] = String.valueOf(error));
        assertEquals("null", WalletScreen.waitFor(() -> result[0]));
    }

    /** Types the passcode into the unlock that the send asks for (none while an earlier unlock holds). */
    static void unlock() throws Exception {
        // Idling first lets a dialog opened by the send appear before the latest one is read.
        WalletScreen.idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog may be an old, dismissed one, so an unshown dialog counts as no unlock
        // request.
        EditText passcode = dialog == null || !dialog.isShowing() ? null : findEdit((android.view.ViewGroup) dialog.getWindow().getDecorView());
        if (passcode == null) {
            return;
        }
        passcode.setText("1234");
        WalletScreen.findInDialogs("UNLOCK").performClick();
    }

    /**
     * Same depth-first search as in the secret phrase test. It is package-visible so the other
     * wallet tests can find their input fields.
     */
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
        // -1 marks no answer yet and -2 marks an emulation that returned no transaction, so the
        // next assert fails on either.
        long[] fee = {-1};
        wallet.emulateSend(dana, 1_500_000_000L, "For the tickets", null, (tx, err) -> fee[0] = tx == null ? -2 : tx.fee);
        WalletScreen.waitFor(() -> fee[0] != -1 ? true : null);
        assertTrue(fee[0] > 0);

        String[] done = new String[1];
        TLRPC.User danaUser = MessagesController.getInstance(account).getUser(1002L);
        // The callback follows the importPhrase convention: "null" in done[0] means the send
        // succeeded.
        wallet.send(danaUser, dana, 1_500_000_000L, "For the tickets", null, null, e -> done[0] = String.valueOf(e), null);
        unlock();
        assertEquals("null", WalletScreen.waitFor(() -> done[0]));
        // polling finds the transfer and the wallet reloads
        assertNotNull(WalletScreen.waitFor(() -> wallet.getBalance() == before - 1_500_000_000L - fee[0] ? true : null));
        // Index 0 is expected to be the newest transaction, so this waits until it is no longer
        // pending.
        TL_wallet.walletTransaction last = WalletScreen.waitFor(() -> !wallet.transactions.isEmpty() && !wallet.transactions.get(0).pending ? wallet.transactions.get(0) : null);
        assertEquals(-1_500_000_000L, last.amount);
        assertEquals("For the tickets", last.comment);
        org.telegram.messenger.MessageObject message = MessagesController.getInstance(account).dialogMessage.get(1002L);
        assertTrue(message.messageOwner.action instanceof TLRPC.TL_messageActionGramTransfer);
        // The dialog's last message must be the transfer action, rendered from the sender's side.
        assertEquals("You sent 1.5 TON", message.messageText.toString());
        // Dana's chat shows the transfer
        android.os.Bundle args = new android.os.Bundle();
        args.putLong("user_id", 1002L);
        // presentFragment returns true only when the chat actually opened.
        assertTrue(LaunchActivity.getSafeLastFragment().presentFragment(new org.telegram.ui.ChatActivity(args)));
        // as the transfer card, with the comment under it
        org.telegram.ui.Cells.ChatActionCell cell = WalletScreen.waitFor(() -> findActionCell(LaunchActivity.instance.getWindow().getDecorView()));
        assertNotNull(cell);
        assertTrue(cell.getMessageObject().isOut());
        assertNotNull(cell.walletActionLayout);
        // The card must be taller than 140 dp at this density, and the cell must fit the whole
        // card.
        assertTrue(cell.walletActionLayout.getHeight() > org.telegram.messenger.AndroidUtilities.dp(140));
        assertTrue(cell.getHeight() >= cell.walletActionLayout.getHeight());
        // nothing of this wallet's left loading for the next test
        assertNotNull(WalletScreen.waitFor(() -> !wallet.isLoading() && !wallet.getCollectibles().isLoading() ? true : null));
    }

    @Test
    public void twoSendsInARowTakeTheNextSeqnosAndAStaleOneIsRefused() throws Exception {
        WalletScreen.open();
        int account = UserConfig.selectedAccount;
        GramWallet wallet = GramWallet.getInstance(account);
        importPhrase(wallet);
        // the data file's wallet sent once before
        assertEquals(1, wallet.getSeqno());
        TLRPC.User dana = MessagesController.getInstance(account).getUser(1002L);
        String danaAddress = "EQAsngolhdx0BliaNyTwAngRUG4PEzcmMDoV1nedUyolc7GB";
        byte[] danaKey = Utilities.hexToBytes("818781abf5fa7f45fb58ea1980c2d92fd9ac10ae1686f886b60f53ba8f7df0aa");
        String[] done = new String[2];
        // an empty comment kept private sends no comment
        wallet.send(dana, danaAddress, 100_000_000L, "", danaKey, null, e -> done[0] = String.valueOf(e), null);
        unlock();
        assertEquals("null", WalletScreen.waitFor(() -> done[0]));
        wallet.send(dana, danaAddress, 200_000_000L, null, null, null, e -> done[1] = String.valueOf(e), null);
        unlock();
        // Two accepted sends move the seqno from 1 to 3. Waiting for no pending outgoing transfers
        // ensures both settled before their callbacks are checked.
        assertNotNull(WalletScreen.waitFor(() -> wallet.getSeqno() == 3 && !wallet.hasPendingOutgoing() ? true : null));
        assertEquals("null", done[0]);
        assertEquals("null", done[1]);
        // The newest transaction sits at index 0, so the first send of 100_000_000 should be at
        // index 1.
        TL_wallet.walletTransaction first = WalletScreen.waitFor(() -> wallet.transactions.size() > 1 && wallet.transactions.get(1).amount == -100_000_000L ? wallet.transactions.get(1) : null);
        assertNotNull(first);
        assertEquals(null, first.comment);
        assertEquals(-200_000_000L, wallet.transactions.get(0).amount);

        // a transfer signed against the state before them is refused, and the wallet reloads its state
        String[] refused = new String[1];
        // Rebuilds the phrase outside GramWallet so a transfer can be signed by hand. This lookup
        // checks for the stubs directory, not the file itself.
        GramWallet.SecretPhrase phrase = new GramWallet.SecretPhrase(new String(Files.readAllBytes(new File(new File("stubs").exists() ? "stubs/wallet-phrase.txt" : "../stubs/wallet-phrase.txt").toPath())).trim().split(" "));
        java.util.ArrayList<WalletEngine2.Out> out = new java.util.ArrayList<>();
        out.add(new WalletEngine2.Out(danaAddress, 100_000_000L, null));
        TL_wallet.sendTransfer stale = new TL_wallet.sendTransfer();
        // Seqno 2 was already used and the wallet is now at 3, so this transfer is stale even
        // though it is correctly signed.
        stale.data_normal = WalletEngine2.transferMessage(phrase.privateKey(), wallet.getAddress(), 2, ConnectionsManager.getInstance(account).getCurrentTime(), out);
        // Runnable::run runs the callback on the thread that answers the request. "sent" would
        // mean the server wrongly accepted the transfer.
        ConnectionsManager.getInstance(account).sendRequestTyped(stale, Runnable::run, (res, err) -> refused[0] = err == null ? "sent" : err.text);
        assertEquals("WALLET_KEY_MISMATCH", WalletScreen.waitFor(() -> refused[0]));
        assertNotNull(WalletScreen.waitFor(() -> !wallet.isLoading() && !wallet.getCollectibles().isLoading() ? true : null));
    }

    /**
     * Depth-first search for the first shown ChatActionCell. The loop condition stops at non-group
     * views, so leaves return null.
     */
    static org.telegram.ui.Cells.ChatActionCell findActionCell(View view) {
        if (view instanceof org.telegram.ui.Cells.ChatActionCell && view.isShown()) {
            return (org.telegram.ui.Cells.ChatActionCell) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            org.telegram.ui.Cells.ChatActionCell found = findActionCell(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
