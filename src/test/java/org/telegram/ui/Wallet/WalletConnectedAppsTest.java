/*
 * Exercises the TON Connect sessions that the wallet loads from the server. One test opens the
 * sessions screen, disconnects an app from its sheet and checks that only that app leaves the
 * list. The other asks to disconnect a session the server does not have, and expects the error
 * with the list still at two.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.LaunchActivity;

/** The wallet's connected apps, listed from the server and disconnected from a session's sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletConnectedAppsTest {

    @Test
    public void disconnectRemovesTheApp() throws Exception {
        View root = WalletScreen.open();
        // The balance showing marks the wallet as loaded before the sessions screen is pushed.
        WalletScreen.waitFor(() -> WalletScreen.find(root, "12.75 TON"));
        LaunchActivity.getSafeLastFragment().presentFragment(new WalletTonConnectSessionsFragment());
        WalletScreen.tap(WalletScreen.waitFor(() -> WalletScreen.find(root, "Gift Market")));
        WalletScreen.waitFor(() -> WalletScreen.findInDialogs("Gift Market"));
        // The Disconnect button is found by its exact content description in the latest dialog's
        // window, then clicked directly.
        View disconnect = byDescription(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Disconnect");
        disconnect.performClick();
        // Waits until the tapped app's row has left the list; the other app must stay.
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "Gift Market") == null ? true : null));
        assertNotNull(WalletScreen.find(root, "Ton Swap"));
    }

    @Test
    public void unknownSessionIsRefused() throws Exception {
        WalletScreen.open();
        GramWallet wallet = GramWallet.getInstance(UserConfig.selectedAccount);
        // Waits for both server sessions, so the final count is compared with the loaded list.
        WalletScreen.waitFor(() -> wallet.tonConnect.sessions.size() == 2 ? true : null);
        TL_wallet.tonConnectSession unknown = new TL_wallet.tonConnectSession();
        // A client id with no session on the server, so the server should answer
        // SESSION_NOT_FOUND.
        unknown.dapp_client_id = "ffff";
        String[] result = new String[1];
        // String.valueOf turns a null error into "null", so a success callback would still end the
        // wait and then fail the equality check.
        wallet.tonConnect.disconnectSession(unknown, error -> result[0] = String.valueOf(error));
        assertEquals("SESSION_NOT_FOUND", WalletScreen.waitFor(() -> result[0]));
        assertEquals(2, wallet.tonConnect.sessions.size());
    }

    /**
     * Uses exact matching; String.valueOf makes a missing description "null", so the comparison
     * never gets a null.
     */
    private static View byDescription(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = byDescription(((android.view.ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
