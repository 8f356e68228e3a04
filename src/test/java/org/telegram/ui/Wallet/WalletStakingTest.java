package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;

/**
 * The wallet's staking card from the pool's info; a stake sent as the stake screen sends it moves
 * the balance into the position the card then shows, and unstaking pays it back; a stake under the
 * pool's minimum is refused with its message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class WalletStakingTest {

    /** The phrase may still be unlocked from an earlier send. */
    private static void unlockIfAsked(String[] result) throws Exception {
        WalletScreen.waitFor(() -> result[0] != null || WalletScreen.findInDialogs("UNLOCK") != null ? true : null);
        if (result[0] == null) {
            WalletSendTest.unlock();
        }
    }

    @Test
    public void stakeShowsOnTheCardAndUnstakePaysBack() throws Exception {
        View root = WalletScreen.open();
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "Earn 4.5% a year")));
        int account = UserConfig.selectedAccount;
        GramWallet wallet = GramWallet.getInstance(account);
        WalletSendTest.importPhrase(wallet);
        GramWalletStaking staking = GramWalletStaking.getInstance(account);

        String[] tooSmall = new String[1];
        staking.stake(500_000_000L, false, error -> tooSmall[0] = error);
        assertEquals("WALLET_STAKE_AMOUNT_TOO_SMALL", WalletScreen.waitFor(() -> tooSmall[0]));
        assertEquals(LocaleController.getString(R.string.WalletStakingErrorTooSmall), GramWalletStaking.errorText(tooSmall[0]).toString());

        long before = wallet.getBalance();
        String[] sent = new String[1];
        staking.stake(2_000_000_000L, false, error -> sent[0] = String.valueOf(error));
        unlockIfAsked(sent);
        assertEquals("null", WalletScreen.waitFor(() -> sent[0]));
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "Staked 2 TON")));
        // the pool keeps 2 and returns the extra gram; the fee is the wallet's
        assertTrue(WalletScreen.waitFor(() -> wallet.getBalance() < before - 2_000_000_000L && wallet.getBalance() > before - 2_100_000_000L ? true : null));

        String[] unstaked = new String[1];
        staking.unstake(0, true, error -> unstaked[0] = String.valueOf(error));
        unlockIfAsked(unstaked);
        assertEquals("null", WalletScreen.waitFor(() -> unstaked[0]));
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "Earn 4.5% a year")));
        assertTrue(WalletScreen.waitFor(() -> wallet.getBalance() > before - 200_000_000L ? true : null));
    }
}
