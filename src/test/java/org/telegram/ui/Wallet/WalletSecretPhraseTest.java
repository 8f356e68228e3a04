/*
 * Checks a secret phrase imported through the wallet screen's 24 cells and read back through the
 * passcode unlock, including one wrong passcode first. It also checks that
 * GramWallet.importSecretPhrase refuses a phrase for another wallet and a phrase with one word
 * swapped, and stores neither. Both tests start the app afresh through WalletScreen.open. They
 * read the phrase from stubs/wallet-phrase.txt.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.UserConfig;

import java.io.File;
import java.nio.file.Files;

/** The secret phrase imported on the wallet screen, then shown after the passcode unlocks it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletSecretPhraseTest {

    /**
     * Looks in the working directory first, then its parent, so the test runs from either the
     * module or the project root.
     */
    private static String phrase() throws Exception {
        File file = new File("stubs/wallet-phrase.txt").exists() ? new File("stubs/wallet-phrase.txt") : new File("../stubs/wallet-phrase.txt");
        // trim drops a trailing newline, so splitting on spaces and the final equals compare only
        // the words.
        return new String(Files.readAllBytes(file.toPath())).trim();
    }

    @Test
    public void importThenUnlockShowsThePhrase() throws Exception {
        View root = WalletScreen.open();
        WalletScreen.tap(WalletScreen.waitFor(() -> WalletScreen.find(root, "Secret phrase")));
        WalletScreen.idle();
        // The whole phrase typed into the first cell spreads over the 24 cells.
        EditText first = findEdit((android.view.ViewGroup) WalletScreen.waitFor(() -> WalletScreen.find(root, "1.")).getParent());
        first.setText(phrase());
        WalletScreen.idle();
        assertNotNull(WalletScreen.find(root, "observe"));
        // the passcode typed next goes into the passcode field, and Import takes both
        ((EditText) root.findFocus()).getText().append("1234");
        WalletScreen.idle();
        WalletScreen.tap(WalletScreen.find(root, "Import"));
        GramWallet wallet = GramWallet.getInstance(UserConfig.selectedAccount);
        assertNotNull(WalletScreen.waitFor(() -> wallet.hasSecretPhrase() ? true : null));

        GramWallet.SecretPhrase[] shown = new GramWallet.SecretPhrase[1];
        // The callback fills a one-slot array because a lambda can only write to an effectively
        // final holder. The call opens the passcode dialog that the next line searches.
        wallet.getSecretPhrase(true, true, (value, error) -> shown[0] = value);
        EditText passcode = findEdit((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        passcode.setText("4321");
        WalletScreen.findInDialogs("UNLOCK").performClick();
        // A wrong passcode keeps the dialog open and puts this text in the field's hint. Waiting
        // for it keeps the second attempt from racing the first.
        assertNotNull(WalletScreen.waitFor(() -> "Wrong passcode.".equals(String.valueOf(passcode.getHint())) ? true : null));
        passcode.setText("1234");
        WalletScreen.findInDialogs("UNLOCK").performClick();
        assertNotNull(WalletScreen.waitFor(() -> shown[0]));
        // Joining with single spaces only matches if the file separates its words with exactly one
        // space.
        assertEquals(phrase(), String.join(" ", shown[0].getWords()));
    }

    @Test
    public void anotherWalletsPhraseIsRefused() throws Exception {
        WalletScreen.open();
        GramWallet wallet = GramWallet.getInstance(UserConfig.selectedAccount);
        WalletScreen.waitFor(() -> wallet.isReady() ? true : null);
        String[] result = new String[2];
        // This phrase belongs to a different wallet, so the server's wallet must reject it as a
        // mismatch rather than as invalid.
        wallet.importSecretPhrase("electric arrest silver wild absurd rifle citizen early train walnut like avoid chronic creek wife senior color legend destroy goose dawn kingdom engage soup".split(" "), "1234", error -> result[0] = String.valueOf(error));
        // replace swaps every occurrence of "sketch" in the phrase, and the result must be
        // reported as WALLET_PHRASE_INVALID.
        wallet.importSecretPhrase(phrase().replace("sketch", "zoo").split(" "), "1234", error -> result[1] = String.valueOf(error));
        assertEquals("WALLET_PHRASE_MISMATCH", WalletScreen.waitFor(() -> result[0]));
        assertEquals("WALLET_PHRASE_INVALID", WalletScreen.waitFor(() -> result[1]));
        // Neither refused import may leave a phrase stored.
        assertFalse(wallet.hasSecretPhrase());
    }

    /**
     * Depth-first search in child order that returns the first EditText found. It returns null
     * when the group holds none.
     */
    private static EditText findEdit(android.view.ViewGroup group) {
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
}
