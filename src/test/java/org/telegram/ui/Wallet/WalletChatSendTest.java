/*
 * Drives a TON transfer from a chat through the real UI, then checks the chat. The chat with user
 * 1002 is opened, and the incoming transfer's card and the contrast of its comment are checked.
 * The attach sheet then leads to the amount screen, and after 0.7 is entered and the wallet
 * unlocked, the flow must return to the same chat with one new transfer card. Views are found by
 * text through WalletScreen or by content description through the helpers below, and each waitFor
 * returns its lambda's value once that value is non-null.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.ChatActionCell;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;

/** Grams sent from Dana's chat: its attach sheet opens the amount for her, and the card lands in the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class WalletChatSendTest {

    /**
     * Taps through the root view's touch dispatch at the view's centre, so hit testing and touch
     * handling run as they would for a finger, which performClick would skip; the up follows the
     * down by 50 ms.
     */
    static void touch(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        WalletScreen.idle();
    }

    @Test
    public void sendFromDanasChatLandsItsCardThere() throws Exception {
        // start() is used instead of open(), so the wallet screen is never shown and the amount
        // screen must load the balance on its own.
        View root = WalletScreen.start();
        GramWallet wallet = GramWallet.getInstance(UserConfig.selectedAccount);
        // presentFragment returns false when the push is refused, and that fails the test here.
        assertTrue(LaunchActivity.getSafeLastFragment().presentFragment(ChatActivity.of(1002L)));
        ChatActivity chat = WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof ChatActivity ? (ChatActivity) LaunchActivity.getSafeLastFragment() : null);
        // the data file's transfer from Dana shows as received
        ChatActionCell received = (ChatActionCell) WalletScreen.waitFor(() -> findDescribed(root, "You received 0.5 TON\nCoffee is on me"));
        // its comment reads clearly under the card: its text stands out from what is behind it
        assertTrue(commentContrast(root, received) >= 3);
        // The attach button and the sheet item are touched rather than clicked, so their real
        // touch handling runs.
        touch(WalletScreen.waitFor(() -> findDescribed(root, "Attach media")));
        touch(WalletScreen.waitFor(() -> WalletScreen.findInDialogs("Send TON")));

        WalletSendEnterAmount amount = WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() instanceof WalletSendEnterAmount ? (WalletSendEnterAmount) LaunchActivity.getSafeLastFragment() : null);
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "Dana Reyes")));
        // her address in the user-friendly form, as the rest of the wallet shows it
        assertNotNull(WalletScreen.waitFor(() -> findDescribed(root, "EQAsngolhdx0")));
        // the wallet's balance, though the wallet screen hasn't been opened in this run
        assertNotNull(WalletScreen.waitFor(() -> WalletScreen.find(root, "Balance: 12.75 TON")));
        WalletSendTest.importPhrase(wallet);
        // Read just before sending. The later check wants the balance below before − 700,000,000,
        // which is 0.7 TON in getBalance's units, so any fee must also have been taken.
        long before = wallet.getBalance();
        // The amount goes into the first edit field of the fragment's view, and the button label
        // should then read "Send 0.7 TON".
        WalletSendTest.findEdit((android.view.ViewGroup) amount.getFragmentView()).setText("0.7");
        View send = WalletScreen.waitFor(() -> WalletScreen.find(root, "Send 0.7 TON"));
        // The label is a child of the button, so the enabled state and the click are taken from
        // its parent.
        WalletScreen.waitFor(() -> ((View) send.getParent()).isEnabled() ? true : null);
        ((View) send.getParent()).performClick();
        WalletSendTest.unlock();

        // back in her chat, with the card
        assertNotNull(WalletScreen.waitFor(() -> LaunchActivity.getSafeLastFragment() == chat ? true : null));
        // The lookup runs twice because waitFor needs either the cast cell or null, so a described
        // view that is not a ChatActionCell keeps the wait going.
        ChatActionCell card = WalletScreen.waitFor(() -> findDescribed(root, "You sent 0.7 TON") instanceof ChatActionCell ? (ChatActionCell) findDescribed(root, "You sent 0.7 TON") : null);
        assertNotNull(card);
        // The card must carry the gram transfer action, not just matching text.
        assertTrue(card.getMessageObject().messageOwner.action instanceof TLRPC.TL_messageActionGramTransfer);
        assertNotNull(WalletScreen.waitFor(() -> card.getMessageObject().getId() > 0 ? true : null));
        assertNotNull(WalletScreen.waitFor(() -> wallet.getBalance() < before - 700_000_000L ? true : null));
        // Exactly one described view, so the sent card does not show twice.
        assertEquals(1, count(root, "You sent 0.7 TON"));
        // Waits for the wallet and collectibles loads to finish, so the test does not end while
        // they are still running.
        assertNotNull(WalletScreen.waitFor(() -> !wallet.isLoading() && !wallet.getCollectibles().isLoading() ? true : null));
    }

    /** The contrast of the lightest and darkest pixels of the screen where the card's comment is, inside its ends. */
    private static double commentContrast(View root, ChatActionCell cell) {
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Draws the whole view tree into an ARGB bitmap so its pixels can be read back.
        root.draw(new android.graphics.Canvas(screen));
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        // Centres the action layout in the cell and steps 12 dp in; the x loop stops 24 dp before
        // the layout's width, so each side loses 12 dp.
        int left = at[0] + (cell.getWidth() - cell.walletActionLayout.getWidth()) / 2 + AndroidUtilities.dp(12);
        float lightest = 0, darkest = 1;
        for (int y = at[1] + AndroidUtilities.dp(149); y < at[1] + AndroidUtilities.dp(6 - 7) + cell.walletActionLayout.getHeight(); y++) {
            for (int x = left; x < left + cell.walletActionLayout.getWidth() - AndroidUtilities.dp(24); x++) {
                // Color.luminance gives relative luminance, from 0 for black to 1 for white.
                float l = android.graphics.Color.luminance(screen.getPixel(x, y));
                lightest = Math.max(lightest, l);
                darkest = Math.min(darkest, l);
            }
        }
        // White over black gives (1 + 0.05) / (0 + 0.05) = 21, while an area of a single colour
        // gives 1.
        return (lightest + .05) / (darkest + .05);
    }

    /**
     * Searches depth first and returns the first shown view whose content description contains the
     * text; substring matching lets a prefix such as "EQAsngolhdx0" find a view described by the
     * full address.
     */
    static View findDescribed(View view, String text) {
        if (view.isShown() && view.getContentDescription() != null && view.getContentDescription().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = findDescribed(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Matches the same way as findDescribed, but counts every hit in the tree, nested ones
     * included, instead of stopping at the first.
     */
    private static int count(View view, String text) {
        int n = view.isShown() && view.getContentDescription() != null && view.getContentDescription().toString().contains(text) ? 1 : 0;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            n += count(((android.view.ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }
}
