package org.telegram.ui.Wallet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.LaunchActivity;

/**
 * The wallet's staking card opens the intro, whose Stake opens the stake screen: an amount under
 * the pool's minimum shows its message, 2 grams move from the balance into the position the card
 * then shows, and the position sheet's Unstake of all pays them back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
public class WalletStakingTest {

    /** The button (or link) whose text is exactly the text. */
    private static View button(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view.isClickable() ? view : (View) view.getParent();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static WalletStakeFragment stakeScreen() throws Exception {
        return WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof WalletStakeFragment ? (WalletStakeFragment) LaunchActivity.getSafeLastFragment() : null);
    }

    /** Sends from the stake screen; the phrase may still be unlocked from an earlier send. */
    private static void sendAndUnlock(View root, View button, String shownWhenDone) throws Exception {
        button.performClick();
        WalletScreen.waitFor(() -> WalletScreen.findInDialogs("UNLOCK") != null || WalletScreen.find(root, shownWhenDone) != null ? true : null);
        if (WalletScreen.find(root, shownWhenDone) == null) {
            WalletSendTest.unlock();
        }
        assertNotNull(WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof WalletActivity ? WalletScreen.find(root, shownWhenDone) : null));
    }

    @Test
    public void stakeFromTheCardAndUnstakeFromThePosition() throws Exception {
        View root = WalletScreen.open();
        GramWallet wallet = GramWallet.getInstance(UserConfig.selectedAccount);
        WalletSendTest.importPhrase(wallet);
        long before = wallet.getBalance();

        WalletScreen.tap(WalletScreen.waitFor(() -> WalletScreen.find(root, "Earn 4.5% a year")));
        WalletScreen.waitFor(() -> button(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Stake")).performClick();
        WalletStakeFragment stake = stakeScreen();
        WalletSendTest.findEdit((ViewGroup) stake.getFragmentView()).setText("0.5");
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(stake.getFragmentView(), "The minimum is 1 TON.")));
        WalletSendTest.findEdit((ViewGroup) stake.getFragmentView()).setText("2");
        sendAndUnlock(root, WalletScreen.waitFor(() -> button(stake.getFragmentView(), "Stake G 2")), "Staked 2 TON");
        // the pool keeps 2 and returns the extra gram; the fee is the wallet's
        assertTrue(WalletScreen.waitFor(() -> wallet.getBalance() < before - 2_000_000_000L && wallet.getBalance() > before - 2_100_000_000L ? true : null));

        WalletScreen.tap(WalletScreen.find(root, "Staked 2 TON"));
        WalletScreen.waitFor(() -> button(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "SUnstake")).performClick();
        WalletStakeFragment unstake = stakeScreen();
        WalletScreen.waitFor(() -> button(unstake.getFragmentView(), "All")).performClick();
        sendAndUnlock(root, WalletScreen.waitFor(() -> button(unstake.getFragmentView(), "Unstake G 2")), "Earn 4.5% a year");
        assertTrue(WalletScreen.waitFor(() -> wallet.getBalance() > before - 200_000_000L ? true : null));
        // nothing of this wallet's left loading for the next test
        assertNotNull(WalletScreen.waitFor(() -> !wallet.isLoading() && !wallet.getCollectibles().isLoading() ? true : null));
    }
}
