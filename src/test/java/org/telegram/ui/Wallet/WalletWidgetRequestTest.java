/*
 * Drives the bot widget's wallet flow on a Robolectric screen. A wallet is imported from a phrase,
 * then three requests are opened through GramWalletWidget with a delegate that writes each outcome
 * as a string into a one-slot array. An expired transfer must come back as badRequest. A fresh
 * transfer is confirmed by clicking the last button of the newest dialog and unlocking; it must
 * report a sent hash and lower the balance. A cell signData request is confirmed the same way and
 * must return JSON with a signature. The slot is reset to null between requests, so waitFor sees
 * only the new outcome.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

import java.util.ArrayList;

/** A bot widget's wallet request: the sheet shows it, Confirm sends it signed, an expired one is refused; a cell is signed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletWidgetRequestTest {

    /**
     * One-element array so the anonymous delegate can write the latest outcome and the test can
     * poll it; null means no outcome yet.
     */
    private final String[] outcome = new String[1];
    private final GramWalletWidget.Delegate delegate = new GramWalletWidget.Delegate() {
        public void sendOutcome(TLRPC.WidgetQueryType result) {
            // Encodes the result type as a prefix: "sent:" plus the message hash, "signed:" plus
            // the signed data, or "other". A single string check then tells which branch fired.
            outcome[0] = result instanceof TLRPC.TL_widgetQueryTypeSentTransaction ? "sent:" + ((TLRPC.TL_widgetQueryTypeSentTransaction) result).msg_hash
                : result instanceof TLRPC.TL_widgetQueryTypeSignData ? "signed:" + ((TLRPC.TL_widgetQueryTypeSignData) result).sign_data.data : "other";
        }

        public void rejected() {
            outcome[0] = "rejected";
        }

        public void badRequest() {
            outcome[0] = "badRequest";
        }

        public void failed() {
            outcome[0] = "failed";
        }
    };

    /**
     * Builds a sendTransaction request with one message of 250000000, in the same units as
     * getBalance, to a fixed address. The test passes now - 10 to get a request that is refused as
     * bad, and now + 300 to get one the sheet accepts.
     */
    private static JSONObject transfer(int validUntil) throws Exception {
        JSONObject message = new JSONObject().put("address", "EQAsngolhdx0BliaNyTwAngRUG4PEzcmMDoV1nedUyolc7GB").put("amount", "250000000");
        return new JSONObject().put("method", "sendTransaction").put("transaction", new JSONObject().put("valid_until", validUntil).put("messages", new JSONArray().put(message)));
    }

    /**
     * Depth-first walk that appends every ButtonWithCounterView in view-tree order; it does not
     * descend into a button it has matched.
     */
    private static void collect(View view, ArrayList<ButtonWithCounterView> out) {
        if (view instanceof ButtonWithCounterView) {
            out.add((ButtonWithCounterView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void confirmedTransferIsSentAndAnExpiredOneRefused() throws Exception {
        WalletScreen.open();
        int account = UserConfig.selectedAccount;
        GramWallet wallet = GramWallet.getInstance(account);
        WalletSendTest.importPhrase(wallet);
        long before = wallet.getBalance();
        TLRPC.User bot = MessagesController.getInstance(account).getUser(1002L);
        int now = ConnectionsManager.getInstance(account).getCurrentTime();

        GramWalletWidget.open(LaunchActivity.instance, account, bot, transfer(now - 10), null, delegate);
        assertEquals("badRequest", WalletScreen.waitFor(() -> outcome[0]));

        outcome[0] = null;
        GramWalletWidget.open(LaunchActivity.instance, account, bot, transfer(now + 300), null, delegate);
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.findInDialogs("Network fee")));
        // Waits real time and then drains the main looper, so the sheet's buttons are in place
        // before they are collected and clicked.
        Thread.sleep(800);
        WalletScreen.idle();
        ArrayList<ButtonWithCounterView> buttons = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), buttons);
        // The last button found in the newest dialog's view tree is the one clicked to confirm, so
        // this relies on the confirm button coming after any other such button.
        buttons.get(buttons.size() - 1).performClick();
        // The unlock step follows the confirm click, and only then is the outcome awaited.
        WalletSendTest.unlock();
        String sent = WalletScreen.waitFor(() -> outcome[0]);
        assertTrue(sent, sent.startsWith("sent:"));
        // The balance must end up strictly below the old balance minus the 250000000 sent, which
        // leaves room for the network fee shown on the sheet. waitFor polls until the lambda
        // returns non-null, hence true or null.
        assertNotNull(WalletScreen.waitFor(() -> wallet.getBalance() < before - 250_000_000L ? true : null));

        outcome[0] = null;
        // Serialises a cell holding a 32-bit zero followed by the bytes of "hi", and
        // Base64-encodes it without line breaks to serve as the cell payload of a signData
        // request.
        String boc = android.util.Base64.encodeToString(new WalletEngine2.Cell().uint(0, 32).bytes("hi".getBytes()).serialize(), android.util.Base64.NO_WRAP);
        JSONObject cell = new JSONObject().put("type", "cell").put("schema", "message#_ text:string = Message;").put("cell", boc);
        GramWalletWidget.open(LaunchActivity.instance, account, bot, new JSONObject().put("method", "signData").put("payload", cell), null, delegate);
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.findInDialogs("Sign")));
        Thread.sleep(800);
        WalletScreen.idle();
        buttons.clear();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), buttons);
        buttons.get(buttons.size() - 1).performClick();
        WalletSendTest.unlock();
        String signed = WalletScreen.waitFor(() -> outcome[0]);
        // substring(7) strips the seven-character "signed:" prefix, leaving the sign_data JSON,
        // which must contain a signature field.
        assertTrue(signed, signed.startsWith("signed:") && new JSONObject(signed.substring(7)).has("signature"));
    }
}
