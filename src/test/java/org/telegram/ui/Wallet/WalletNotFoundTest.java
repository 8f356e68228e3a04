/*
 * Starts the app against server data whose wallet has its first account removed, then checks that
 * the wallet screen shows the WALLET_NOT_FOUND text and no TON text. The data is edited once,
 * before any test in the class starts the app.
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

/** A user the server has no wallet for sees the server's error, not a balance. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletNotFoundTest {

    @BeforeClass
    public static void setUpServer() throws Exception {
        WalletScreen.serverData(data -> data.getJSONObject("wallet").getJSONArray("accounts").remove(0));
    }

    @AfterClass
    public static void tearDownServer() {
        // Clearing the property lets later test classes in this JVM read the unedited server data
        // again.
        System.clearProperty("standin.data");
    }

    @Test
    public void userWithoutWalletSeesServerError() throws Exception {
        View root = WalletScreen.open();
        // waitFor gives null after its 200 rounds, so this fails if the error text never appears.
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "WALLET_NOT_FOUND")));
        assertNull(WalletScreen.find(root, "TON"));
    }
}
