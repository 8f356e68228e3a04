/*
 * Resolves names through GramWalletDns under Robolectric and checks which names normalizeDomain
 * accepts. The resolve callback may deliver null, so the helper uses a sentinel string to mean no
 * answer yet and waits until the value changes.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.UserConfig;

import java.util.concurrent.atomic.AtomicReference;

/** .ton names resolved through the server's chain API proxy. */
@RunWith(RobolectricTestRunner.class)
public class GramWalletDnsTest {

    private static String resolve(String name) throws InterruptedException {
        // The sentinel cannot be null, because an unknown name is answered with null.
        AtomicReference<String> result = new AtomicReference<>("none");
        // The name goes through normalizeDomain first, so a mixed-case input reaches the lookup in
        // the form it expects.
        GramWalletDns.resolve(UserConfig.selectedAccount, GramWalletDns.normalizeDomain(name), result::set);
        WalletScreen.waitFor(() -> "none".equals(result.get()) ? null : true);
        return result.get();
    }

    @Test
    public void resolvesNameToItsWalletAddress() throws Exception {
        String address = resolve("Dana.TON");
        // The answer is compared after WalletEngine2.toRawAddress, in raw form.
        assertEquals("0:2c9e0a2585dc7406589a3724f0027811506e0f133726303a15d6779d532a2573", WalletEngine2.toRawAddress(address));
    }

    @Test
    public void unknownNameResolvesToNothing() throws Exception {
        assertNull(resolve("nobody.ton"));
    }

    @Test
    public void onlyTonNamesAreLookedUp() {
        // A space in the name, or a suffix other than .ton, makes normalizeDomain return null.
        assertNull(GramWalletDns.normalizeDomain("a b.ton"));
        assertNull(GramWalletDns.normalizeDomain("dana.com"));
    }
}
