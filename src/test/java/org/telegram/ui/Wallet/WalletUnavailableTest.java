/*
 * Checks that when the server's app config sets wallet_available to false, the opened wallet
 * screen shows a "not available" text and no "TON" text. The config is changed once, before any
 * test in the class runs.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The server's app config turns the wallet off: the screen says so and shows no wallet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletUnavailableTest {

    @BeforeClass
    public static void setUpServer() throws Exception {
        // Edits the app_config JSON that the screen will receive, so the wallet flag is already
        // off when the screen opens.
        WalletScreen.serverData(data -> data.getJSONObject("app_config").put("wallet_available", false));
    }

    @AfterClass
    public static void tearDownServer() {
        System.clearProperty("standin.data");
    }

    @Test
    public void walletOffInConfigShowsNoWallet() throws Exception {
        View root = WalletScreen.open();
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "not available")));
        // Lets pending work settle first, so the absence of "TON" is checked after the screen has
        // finished updating rather than before it had a chance to show it.
        WalletScreen.idle();
        assertNull(WalletScreen.find(root, "TON"));
    }
}
